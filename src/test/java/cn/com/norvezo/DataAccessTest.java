/*
 * Exercises the data-access calls against the running webapp and two databases: AppBo's SQL
 * helpers and paged Command queries, key generation through keytable (concurrency included),
 * transactions in DatabaseBo and DbUtil, table metadata, attachment encryption, file utilities and
 * the network listing in FrameData.main. The assertions read the seed as the administrator at id 1
 * and user uN at id N+1 for N from 1 to 25, 26 rows in all. Tests that change shared tables or
 * files restore them or clean up afterwards.
 */
package cn.com.norvezo;

import static org.junit.Assert.*;

import cn.com.norvezo.bo.AppBo;
import cn.com.norvezo.bo.DatabaseBo;
import cn.com.norvezo.database.AppDAO;
import cn.com.norvezo.database.DataSourceObject;
import cn.com.norvezo.database.DbAccessDAO;
import cn.com.norvezo.frame.FrameData;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.CommandVo;
import cn.com.norvezo.util.CryptoUtil;
import cn.com.norvezo.util.DbUtil;
import cn.com.norvezo.util.IOUtil;
import cn.com.norvezo.util.Pub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The calls an application's business objects make, where the webapp's DataSources are bound. */
public class DataAccessTest {
	/**
	 * JNDI names of the webapp's two DataSources; the second reaches the database that holds the
	 * item table.
	 */
	static final String DSN = "java:comp/env/jdbc/chx";
	static final String DSN2 = "java:comp/env/jdbc/chx2";
	AppBo bo = new AppBo();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		// Creates item in the second database over plain JDBC and leaves exactly one row, id 5, so
		// the item keys handed out later can be checked against it.
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/chx2", "chx", "chx");
				Statement st = con.createStatement()) {
			st.execute("create table if not exists item (id int primary key, name varchar(50), memo text)");
			st.execute("delete from item");
			st.execute("insert into item values (5, 'five', null)");
		}
	}

	@Before
	public void data() throws Exception {
		// Each test starts from the 25-user seed that its 26-row counts assume.
		WebApp.users(25);
	}

	/**
	 * Builds a map from alternating key and value arguments, so the argument count must be even.
	 */
	static HashMap map(String... pairs) {
		HashMap map = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void sqlHelpers() throws Exception {
		// The 26 rows are the administrator plus 25 users; the second call caps the result at 10
		// rows.
		assertEquals(26, bo.query("select * from ou_user").size());
		assertEquals(10, bo.query("select * from ou_user", 10).size());
		// Column names come back upper-case.
		assertEquals("用户3", bo.find("select username from ou_user where userid='u3'").get("USERNAME"));
		// find gives null, not an empty map, when no row matches.
		assertNull(bo.find("select * from ou_user where id=0"));
		// id>24 matches ids 25 and 26; the trailing 1 limits the result to one of them.
		assertEquals(2, bo.prepareQuery("select * from ou_user where id>?", new String[] { "24" }).size());
		assertEquals(1, bo.prepareQuery("select * from ou_user where id>?", new String[] { "24" }, 1).size());
		bo.prepareUpdate("update ou_user set username=? where id=?", new String[] { "改", "2" });
		assertEquals("改", WebApp.value("select username from ou_user where id=2"));
		// The single-parameter delete runs once for each array element, removing ids 2 and 3; with
		// id 4 also gone, 26 - 3 = 23 rows remain.
		bo.prepareDelete("delete from ou_user where id=?", new String[] { "2", "3" });
		bo.runSQL("delete from ou_user where id=4");
		assertEquals("23", WebApp.value("select count(*) from ou_user"));
		// The procedure lets executeSQL be shown running a JDBC call escape with bound parameters.
		WebApp.sql("drop procedure if exists rename_user",
				"create procedure rename_user(in uid varchar(50), in uname varchar(100)) update ou_user set username=uname where userid=uid");
		bo.executeSQL("{call rename_user(?,?)}", new String[] { "u5", "过程" });
		assertEquals("过程", WebApp.value("select username from ou_user where userid='u5'"));
		try {
			bo.prepareUpdate("update nowhere set x=?", new String[] { "1" });
			fail();
		} catch (Exception e) {
			// The thrown message carries the framework's text for a modify error.
			assertTrue(e.getMessage().contains("修改数据错误"));
		}
		// The low-level path: prepare, bind, query, then close the statement before disconnecting.
		DataSourceObject dso = new DataSourceObject(DSN);
		dso.prepareStatement("select username from ou_user where id=?");
		// Parameter indexes start at 1, and the string 1 is bound as an INTEGER.
		dso.setParameter(1, "1", java.sql.Types.INTEGER);
		ResultSet rs = dso.executeQuery();
		assertTrue(rs.next());
		assertEquals("管理员", rs.getString(1));
		dso.closeStatement();
		dso.disconnect();
	}

	@Test
	public void commandQueriesPageAndCountSeparately() throws Exception {
		Command cmd = new Command();
		cmd.dbEntity.defaultDS = DSN;
		// %WHERE% is filled from the q_ form fields; q_like_x_userid with u1 matches u1 and u10 to
		// u19, 11 users.
		cmd.dbEntity.querysql = "select id,userid from ou_user where 1=1 %WHERE% order by id";
		cmd.mapFormData.put("q_like_x_userid", "u1");
		cmd.pageControl.currentPage = 2;
		Pub.setRowsPerPage(cmd, 5);
		CommandVo vo = bo.query(cmd);
		// totalRow counts all 11 matches, while data holds only page 2's five rows; in id order,
		// u1 and u10 to u13 fill page 1, so page 2 starts at u14.
		assertEquals(11, vo.getCmd().pageControl.totalRow);
		assertEquals(5, vo.getCmd().data.size());
		assertEquals("u14", ((HashMap) vo.getCmd().data.get(0)).get("USERID"));
		// Both prepareQuery modes, chosen by the boolean, must page alike.
		for (int mass = 0; mass < 2; mass++) {
			cmd = new Command();
			cmd.dbEntity.defaultDS = DSN;
			cmd.dbEntity.SQL = "select id,userid from ou_user where id>? order by id";
			cmd.data.add("1");
			cmd.pageControl.currentPage = 3;
			Pub.setRowsPerPage(cmd, 10);
			// id>1 leaves 25 users; at 10 per page that makes 3 pages, and page 3 holds rows 21 to
			// 25, starting at u21.
			cmd = bo.prepareQuery(cmd, mass == 1).getCmd();
			assertEquals(25, cmd.pageControl.totalRow);
			assertEquals(3, cmd.pageControl.totalPage);
			assertEquals("u21", ((HashMap) cmd.data.get(0)).get("USERID"));
			assertEquals(5, cmd.data.size());
		}
	}

	@Test
	public void keysStartFromTheTablesMaxAndCatchUp() throws Exception {
		// With a highest id of 26, the first key handed out is 27 and the next 28, whether taken
		// through an AppBo or the static helper.
		assertEquals("27", bo.getNextKey("", "ou_user.id"));
		assertEquals("28", AppBo.getNextKeyValue(DSN, "ou_user.id"));
		bo.setKeyValue("counter.x", 100);
		assertEquals(100, bo.getKeyValue("counter.x"));
		// A counter that does not exist reads as 0.
		assertEquals(0, bo.getKeyValue("missing.x"));
		// Sets the ou_user counter below its table's maximum, and adds a counter for the second
		// DataSource's item table at 1, below item's maximum of 5.
		WebApp.sql("update keytable set keyvalue=5 where keyname='ou_user.id'",
				"replace into keytable values ('" + DSN2 + "|item.id', 1)");
		// checkKeyTable raises each counter to its table's highest id: 5 becomes 26 for ou_user
		// and 1 becomes 5 for item.
		bo.checkKeyTable();
		assertEquals("26", WebApp.value("select keyvalue from keytable where keyname='ou_user.id'"));
		assertEquals("5", WebApp.value("select keyvalue from keytable where keyname='" + DSN2 + "|item.id'"));
		// Removes the extra counters so that other tests do not see them.
		WebApp.sql("delete from keytable where keyname in ('counter.x','" + DSN2 + "|item.id')");
		// keys taken at the same time by several threads are all different
		final AppDAO dao = new AppDAO();
		final java.util.Set keys = Collections.synchronizedSet(new HashSet());
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 10; i++) {
					try {
						keys.add(dao.getNextKey(DSN, "ou_user.id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// 8 threads times 10 calls is 80; the set drops duplicates, so any key handed out twice
		// would leave fewer.
		assertEquals(80, keys.size());
	}

	@Test
	public void otherDataSourceKeepsItsKeysInTheDefaultKeytable() throws Exception {
		AppBo other = new AppBo();
		// Points this AppBo at the second database, which has no keytable of its own.
		other.setDefaultDSN(DSN2);
		// The counter lives in the default database's keytable under the DataSource name, a bar
		// and item.id; it starts from item's maximum of 5, so the two inserts get ids 6 and 7.
		other.insert(map("name", "six"), "item", "id", "item.id");
		// memo is named in the array of long-text columns.
		other.insert(map("name", "seven", "memo", "长文本"), "item", "id", "item.id", new String[] { "memo" }, null);
		other.update(map("id", "6", "name", "六"), "item", "id", null, null);
		List rows = other.query("select id,name,memo from item order by id");
		assertEquals(3, rows.size());
		assertEquals("六", ((HashMap) rows.get(1)).get("NAME"));
		assertEquals("长文本", ((HashMap) rows.get(2)).get("MEMO"));
		assertEquals("7", WebApp.value("select keyvalue from keytable where keyname='" + DSN2 + "|item.id'"));
		// Makes sure the item inserts did not land in the default database's ou_user.
		assertEquals("0", WebApp.value("select count(*) from ou_user where username in ('six','seven')"));
		WebApp.sql("delete from keytable where keyname='" + DSN2 + "|item.id'");
		other.runSQL("delete from item where id>5");
	}

	@Test
	public void databaseBoCommitsAndRollsBack() throws Exception {
		// Every call on one DatabaseBo shares one transaction until commit or rollback.
		DatabaseBo db = new DatabaseBo();
		db.insert(map("userid", "t1", "username", "事务"), "ou_user", "id", "ou_user.id");
		db.prepareUpdate("update ou_user set username=? where id=?", new String[] { "改", "2" });
		db.prepareDelete("delete from ou_user where id=?", new String[] { "3" });
		assertEquals(1, db.prepareQuery("select * from ou_user where userid=?", new String[] { "t1" }).size());
		// The rollback undoes the insert, the update and the delete, so the count is back to 26
		// and id 2 keeps its seeded name.
		db.rollback();
		assertEquals("26", WebApp.value("select count(*) from ou_user"));
		assertEquals("用户1", WebApp.value("select username from ou_user where id=2"));
		db.insert(map("userid", "t2"), "ou_user", "id", "ou_user.id");
		db.update(map("id", "4", "username", "提交"), "ou_user", "id", null, null);
		db.commit();
		db.close();
		assertEquals("提交", WebApp.value("select username from ou_user where id=4"));
		// the key taken by the rolled-back insert went back with it
		assertEquals("t2", WebApp.value("select userid from ou_user where id=27"));
		// The counter reads 27, the key t2 got, because the increment made for the rolled-back
		// insert was undone with it.
		assertEquals("27", WebApp.value("select keyvalue from keytable where keyname='ou_user.id'"));
		// a second transaction waits for the first one's key instead of taking the same one
		DatabaseBo first = new DatabaseBo();
		String key = first.getNextKey("ou_user.id");
		final String[] second = new String[1];
		Thread other = new Thread(() -> {
			try {
				DatabaseBo next = new DatabaseBo();
				second[0] = next.getNextKey("ou_user.id");
				next.commit();
				next.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		other.start();
		// The sleep gives the other thread time to block on the first transaction before it
		// commits; after that, the second key is one above the first, for example 28 and 29.
		Thread.sleep(500);
		first.commit();
		first.close();
		other.join();
		assertEquals(Integer.parseInt(key) + 1, Integer.parseInt(second[0]));
	}

	@Test
	public void dbUtilCommitsAndRollsBackOnItsOwnConnection() throws Exception {
		DbUtil db = new DbUtil();
		// With autocommit off, the insert, runSQL and the later writes form one transaction until
		// commit or rollback.
		db.setAutoCommit(false);
		db.insert("ou_user", map("userid", "d1"), "id", "ou_user.id", null, null);
		db.runSQL("delete from ou_user where id=2");
		db.rollback();
		// Still 26 rows: both the insert and the delete were undone.
		assertEquals("26", WebApp.value("select count(*) from ou_user"));
		db.insert("ou_user", map("userid", "d2"), "id", "ou_user.id", null, null);
		db.prepareUpdate("update ou_user set username=? where id=?", new String[] { "改", "3" });
		db.prepareDelete("delete from ou_user where id=?", new String[] { "4" });
		db.commit();
		// d2 got key 27; DbUtil rows here are keyed in lower case, unlike the upper-case keys from
		// AppBo.
		assertEquals("d2", ((HashMap) db.prepareQuery("select userid from ou_user where id=?", new String[] { "27" }).get(0)).get("userid"));
		// 26 rows: one user added and one deleted.
		assertEquals(26, db.query("select * from ou_user").size());
		db.close();
		// a database without a key table: the insert stops at the key table
		db = new DbUtil("org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:3306/chx2", "chx", "chx");
		try {
			db.insert("item", map("name", "x"), "id", "item.id", null, null);
			fail();
		} catch (Exception e) {
			// The message is also passed as the assertion's text, so a failure shows it.
			assertTrue(e.getMessage(), e.getMessage().contains("keytable"));
		} finally {
			db.close();
		}
	}

	@Test
	public void metadataOfTablesFieldsAndKeys() throws Exception {
		// A table created here gives the listing a known entry.
		WebApp.sql("create table if not exists t_meta (id int primary key, name varchar(20) not null)");
		DbAccessDAO dao = new DbAccessDAO();
		ArrayList tables = dao.getTableList(DSN, false);
		assertTrue(tables.contains("t_meta"));
		// With false, the list leaves out ou_user, keytable and applog, and holds only tables from
		// DSN's database.
		assertFalse(tables.contains("ou_user") || tables.contains("keytable") || tables.contains("applog"));
		assertFalse("a table of the second database", tables.contains("item"));
		ArrayList fields = dao.getFieldList(DSN, "t_meta");
		// getFieldList gives upper-case names in column order, and IS_NULLABLE as YES or NO.
		assertEquals("ID", ((HashMap) fields.get(0)).get("COLUMN_NAME"));
		assertEquals("NO", ((HashMap) fields.get(1)).get("IS_NULLABLE"));
		assertEquals(Arrays.asList("ID"), Arrays.asList(dao.getPrimaryKeys(DSN, "t_meta")));
		// getFieldByClause takes its columns from a query and keeps their case as written, so name
		// stays lower case.
		fields = dao.getFieldByClause(DSN, "select id, name from t_meta where id=1");
		assertEquals("name", ((HashMap) fields.get(1)).get("COLUMN_NAME"));
		// Computed and aliased columns count too: name and n make 2.
		fields = dao.getFieldByClause(DSN, "select name, count(*) as n from t_meta group by name order by name");
		assertEquals(2, fields.size());
		WebApp.sql("drop table t_meta");
	}

	@Test
	public void attachmentsEncryptAndDecryptOnlyWhenConfigured() throws Exception {
		File attach = new File("target/attach").getAbsoluteFile();
		WebApp.deleteTree(attach);
		File file = new File(attach, "doc/a.txt");
		file.getParentFile().mkdirs();
		byte[] original = "附件内容 attachment".getBytes("UTF-8");
		Files.write(file.toPath(), original);
		// Writes a key file into the webapp's lib folder before any encryption call.
		CryptoUtil.createKey(new File(WebApp.DIR, "WEB-INF/lib/key.bin").getPath());
		File config = new File(WebApp.DIR, "WEB-INF/eform-config.xml");
		String saved = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		WebApp.Browser browser = new WebApp.Browser();
		try {
			// With the configuration as saved, encryptFile leaves the bytes unchanged and
			// decryptFile returns the very same File object.
			CryptoUtil.encryptFile(file.getPath());
			assertArrayEquals(original, Files.readAllBytes(file.toPath()));
			assertSame(file, CryptoUtil.decryptFile(file));
			// With encryption off, deleteEncrytFile keeps the file.
			CryptoUtil.deleteEncrytFile(file);
			assertTrue(file.exists());
			// Turns every false attribute to true and fills every empty value with the attachment
			// folder, then a request to /AppAction.do reloads the configuration.
			Files.write(config.toPath(), saved.replace("\"false\"", "\"true\"").replace("value=\"\"", "value=\"" + attach + "\"").getBytes("UTF-8"));
			browser.get("/AppAction.do");
			CryptoUtil.encryptAttachFolder();
			// Now encryptAttachFolder changes the bytes on disk.
			assertFalse(Arrays.equals(original, Files.readAllBytes(file.toPath())));
			File plain = CryptoUtil.decryptFile(file);
			// The decrypted copy lands directly in the attachment folder under the same name, not
			// under doc.
			assertEquals(new File(attach, "a.txt").getCanonicalPath(), plain.getCanonicalPath());
			assertArrayEquals(original, Files.readAllBytes(plain.toPath()));
			CryptoUtil.deleteEncrytFile(plain);
			assertFalse(plain.exists());
		} finally {
			// Restores the saved configuration and reloads it even when an assertion failed.
			Files.write(config.toPath(), saved.getBytes("UTF-8"));
			browser.get("/AppAction.do");
		}
	}

	@Test
	public void fileUtilities() throws Exception {
		File dir = new File("target/ioutil").getAbsoluteFile();
		WebApp.deleteTree(dir);
		assertTrue(IOUtil.writeFile(dir + "/a", "t.txt", "text"));
		// writeFile ends the text with the platform line separator.
		assertEquals("text" + System.lineSeparator(), IOUtil.readTextFile(dir + "/a/t.txt"));
		IOUtil.writeUTF8File(dir + "/a", "u.txt", "中文\nline");
		// Reading back ends each line with CRLF: 中文, LF, line comes back as 中文, CRLF, line, CRLF.
		assertEquals("中文\r\nline\r\n", IOUtil.readUTF8File(dir + "/a/u.txt"));
		IOUtil.mkDirectory(dir + "/b/c");
		assertEquals(Arrays.asList("a", "b"), sorted(IOUtil.getSubDirs(dir.getPath())));
		// getSubDirs gives null, not an empty array, for a folder with no subfolders.
		assertNull(IOUtil.getSubDirs(dir + "/b/c"));
		IOUtil.copyFile(dir + "/a/t.txt", dir + "/b/t.txt");
		IOUtil.copyDirectoryfile(dir + "/a", dir + "/d");
		assertTrue(IOUtil.bIsExist(dir + "/b/t.txt") && IOUtil.bIsExist(dir + "/d/u.txt"));
		// The folder is removed with everything in it.
		IOUtil.deleteDirectory(dir);
		assertFalse(dir.exists());
	}

	/**
	 * Sorts in place before wrapping, because the order of a directory listing is unspecified.
	 */
	static List sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void mainListsTheNetworkInterfaces() throws Exception {
		// main prints to System.out, so the output is captured and the stream is put back in
		// finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			FrameData.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The expected text is an interface named lo followed directly by its ip= line.
		assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("lo\nip="));
	}
}
