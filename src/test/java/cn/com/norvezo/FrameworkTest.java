/*
 * Checks framework services of the running webapp through the FrameData singleton fd, SQL queries
 * and HTTP requests. Background tests sleep 2.5 seconds and then count runs. The licence tests
 * delete chx.license again at the end, and the expired-licence test works on a copy of the webapp
 * so the running one keeps its configuration.
 */
package cn.com.norvezo;

import static org.junit.Assert.*;

import cn.com.norvezo.bo.AppBo;
import cn.com.norvezo.frame.FrameData;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.LogHandler;
import cn.com.norvezo.util.Login;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** Background schemas and tasks, licence page and checks, dictionaries, JSP tags, application log. */
public class FrameworkTest {
	FrameData fd = FrameData.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * Public with a public no-argument method, since runTask looks the method up with getMethod,
	 * which finds only public methods.
	 */
	public static class Counter {
		/**
		 * volatile, so the test thread sees increments made on the task thread.
		 */
		public volatile int runs;

		public void run() {
			runs++;
		}
	}

	@Test
	public void enabledSchemaRunsItsTasksEveryCycleDisabledNone() throws Exception {
		// Only ticks from this point on count, not runs from earlier tests.
		int ticks = TestBo.ticks;
		Thread.sleep(2500);
		// the failing task before it is logged and the schema goes on
		assertTrue(TestBo.ticks >= ticks + 2);
		assertEquals(0, TestBo.idles);
	}

	@Test
	public void addTaskRunsTheObjectsMethodEveryCycle() throws Exception {
		Counter counter = new Counter();
		Counter unnamed = new Counter();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// An empty name is refused with a printed message, so unnamed never runs; the output
			// is captured to check for that message.
			fd.addTask("", unnamed, "run", 1);
		} finally {
			System.setOut(out);
		}
		// Passed a cycle of 0, yet the assertion below still expects at least two runs within 2.5
		// seconds.
		fd.addTask("count", counter, "run", 0);
		Thread.sleep(2500);
		assertTrue(counter.runs >= 2);
		assertEquals(0, unnamed.runs);
		assertTrue(printed.toString("UTF-8").contains("任务名称不能为空"));
	}

	@Test
	public void licencePageShowsAndSavesTheFieldsFromThisMachineOnly() throws Exception {
		File licence = new File(WebApp.DIR, "WEB-INF/lib/chx.license");
		// With no licence file, the page shows its read error.
		licence.delete();
		WebApp.Browser browser = new WebApp.Browser();
		assertTrue(browser.get("/license.jsp").contains("读取LICENSE错误"));
		// Clears earlier updlicense rows, so the queries below each find one row.
		WebApp.sql("delete from applog where actiontype='updlicense'");
		// Posting from the local address saves the fields and logs result 0.
		String page = browser.post("/license.jsp", "Name", "测试单位", "DeadLine", "2099-12-31");
		assertTrue(page, page.contains("LICENSE信息已保存") && page.contains("value=\"测试单位\""));
		// Read as ISO-8859-1, so the ASCII keys in the file match byte for byte.
		String saved = new String(Files.readAllBytes(licence.toPath()), "ISO-8859-1");
		assertTrue(saved.contains("DeadLine=2099-12-31") && saved.contains("UserNumber="));
		assertEquals("0", WebApp.value("select result from applog where actiontype='updlicense' and ip='127.0.0.1'"));
		try {
			// For a request from a remote address, saveLicense throws and logs result 1 for that
			// address.
			fd.saveLicense(WebApp.request("203.0.113.5", "/license.jsp"));
			fail();
		} catch (Exception e) {
			assertEquals("请在服务器上修改LICENSE信息！", e.getMessage());
		}
		assertEquals("1", WebApp.value("select result from applog where actiontype='updlicense' and ip='203.0.113.5'"));
		licence.delete();
	}

	@Test
	public void expiredLicenceStopsTheConfigurationAtTheNextStart() throws Exception {
		// A separate copy with a past deadline, so the running webapp is untouched.
		final File copy = new File("target/expired-webapp");
		WebApp.deleteTree(copy);
		WebApp.copyTree(WebApp.DIR, copy);
		Files.write(new File(copy, "WEB-INF/lib/chx.license").toPath(), "DeadLine=2000-01-01\n".getBytes("UTF-8"));
		// A proxy ServletContext that answers getRealPath with the copy's folder and null for
		// every other call.
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class },
				(proxy, method, args) -> "getRealPath".equals(method.getName()) ? copy.getAbsolutePath() : null);
		// The private constructor builds a second FrameData next to the singleton.
		Constructor<FrameData> c = FrameData.class.getDeclaredConstructor();
		c.setAccessible(true);
		FrameData next = c.newInstance();
		next.loadConfig(ctx);
		// The expired copy loads no actions, while the singleton still has /ouUser.do.
		assertNull(next.getAction("/ouUser.do"));
		assertNotNull(fd.getAction("/ouUser.do"));
	}

	@Test
	public void dictionariesAnswerUnderTheirAliases() throws Exception {
		// Each call names the dictionary by its alias, then a category and, where needed, an item.
		assertEquals("0001", fd.getConfigItem("ou-sysconfig", "global-config", "default-orgcode"));
		HashMap status = fd.getDictCatagory("ou-sysconfig", "user-status");
		assertEquals("正常", status.get("1"));
		assertEquals("停用", status.get("0"));
		// getDictItems gives rows of code and name; row 0's name is 正常.
		assertEquals("正常", fd.getDictItems("ou-sysconfig", "user-status")[0][1]);
		ArrayList seq = fd.getConfigBySequence("ou-sysconfig", "user-status");
		assertEquals("0", ((String[]) seq.get(1))[0]);
		// The second category of ou-sysconfig is user-status.
		assertEquals("user-status", fd.getCategoryList("ou-sysconfig")[1][0]);
		// An unknown category gives null.
		assertNull(fd.getDictCatagory("ou-sysconfig", "none"));
	}

	@Test
	public void lookupsReplaceCodesByNames() throws Exception {
		// A one-row Command whose codes the two lookups replace in place.
		Command cmd = new Command();
		HashMap row = new HashMap();
		row.put("STATUS", "0");
		row.put("ORGCODE", "0001");
		cmd.data.add(row);
		AppBo.lookupDictEx(cmd, "STATUS", "ou-sysconfig", "user-status");
		// lookupDict maps codes through a query, so orgcode 0001 becomes 总部.
		AppBo.lookupDict(cmd, "ORGCODE", "select orgcode, orgname from ou_organize", "orgcode");
		assertEquals("停用", row.get("STATUS"));
		assertEquals("总部", row.get("ORGCODE"));
		try {
			// An unknown table comes out as an SQLException that names it.
			AppBo.lookupDict(cmd, "ORGCODE", "select orgcode, orgname from no_dict", "orgcode");
			fail();
		} catch (java.sql.SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("no_dict"));
		}
	}

	@Test
	public void pagesShowDictionaryAndOrganisationNamesThroughTheTags() throws Exception {
		// With no extra users only the administrator remains; a branch and one user in it are then
		// added.
		WebApp.users(0);
		WebApp.sql("delete from ou_organize where id>1", "insert into ou_organize values (2,'0002','分部')",
				"insert into ou_user values (2,'b1','分部用户','p','0002','0')");
		WebApp.Browser browser = new WebApp.Browser();
		String page = browser.get("/ouUser.do?actionType=query");
		// The list shows names in place of codes, for both organisations and for the status.
		assertTrue(page, page.contains("<td>分部</td>") && page.contains("<td>停用</td>") && page.contains("<td>总部</td>"));
		page = browser.get("/ouUser.do?actionType=find&doKey=2");
		// On the edit page the tags mark the row's own codes as selected.
		assertTrue(page, page.contains("<option value=\"0002\" selected>分部</option>") && page.contains("<option value=\"0\" selected>停用</option>"));
		// contentID.jsp prints the ids and the names of the two users.
		assertEquals("[1, 2]|[管理员, 分部用户]", browser.get("/contentID.jsp").trim());
		WebApp.sql("delete from ou_organize where id>1");
	}

	@Test
	public void logEventsWriteTheirRowsWithKeysFromKeytable() throws Exception {
		WebApp.sql("delete from applog where ip='127.0.0.2'");
		Login lg = new Login();
		lg.id = "u1";
		lg.org_id = "0001";
		LogHandler log = new LogHandler();
		log.verifyPwd("0001", "u1", "用户1", "127.0.0.2");
		log.login(lg, "127.0.0.2");
		log.loginFail("0001", "u1", "127.0.0.2");
		log.logout(lg, "127.0.0.2");
		log.updatePwd("0001", "u2", "127.0.0.2", "u1");
		log.setActionType("custom");
		log.writeLog();
		// verifyPwd, login and loginFail each write actiontype login: three rows, exactly one of
		// them with result 1.
		assertEquals("3", WebApp.value("select count(*) from applog where ip='127.0.0.2' and actiontype='login'"));
		assertEquals("1", WebApp.value("select count(*) from applog where ip='127.0.0.2' and actiontype='login' and result='1'"));
		// The three other rows, in id order.
		assertEquals("logout,updatepwd,custom", WebApp.value("select group_concat(actiontype order by id) from applog where ip='127.0.0.2' and actiontype<>'login'"));
		// applog ids come from keytable, so the counter equals the highest id.
		assertEquals(WebApp.value("select keyvalue from keytable where keyname='applog.id'"), WebApp.value("select max(id) from applog"));
		// a failing write stays inside writeLog
		log.setIp(new String(new char[300]).replace('\0', 'x'));
		log.writeLog();
		// Still 6 rows: the oversized write added none and threw nothing.
		assertEquals("6", WebApp.value("select count(*) from applog where ip='127.0.0.2'"));
	}
}
