/*
 * Runs form-driven create, read, update, delete and query work against relational tables through
 * DataSourceObject connections, plus helpers for a keytable of key counters. Most public methods
 * open a DataSourceObject, take a Connection, build or accept SQL, bind every parameter as a
 * string, execute it, then close the connection and disconnect in finally. Form data sits in
 * cmd.mapFormData: keys starting with '$' name table columns, and keys starting with 'q' encode
 * query conditions. assembleSQL builds statement text from the '$' keys, and getSQLField reads
 * that text back to find which form key fills each '?'. Oracle tables with BLOB/CLOB columns take
 * a separate path: write the plain columns, put EMPTY_BLOB()/EMPTY_CLOB() in the LOB columns, then
 * select the row for update and stream the content in before commit.
 */
package cn.com.norvezo.database;

import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.CommandVo;
import cn.com.norvezo.util.DbEntity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 *
 * 〖应用对象DAO。提供实体数据CRUD操作 〗
 * ---------------------------------------
 * 通过{@link DataSourceObject}数据源对象访问数据库，Oracle的LOB字段单独处理。<p>
 * 「新增」：insert，更新：update，查询：query、find，删除：delete。<p>
 *
 */
public class AppDAO {
	/**
	 * Operation codes that pick the statement shape in assembleSQL and the parsing rule in
	 * getSQLField; QUERY is handled only by getSQLField.
	 */
	private static final int INSERT = 1, UPDATE = 2, FIND = 3, DELETE = 4,QUERY = 5;
	public AppDAO() {
	}

	/**
	 * 〖检查数据源能否初始化〗
	 *
	 * @param en
	 *            数据源定义，defaultDS为空时使用JDBC参数
	 * @return 初始化成功返回true
	 */
	public boolean dbConnected(DbEntity en) throws Exception {
		// Success only means the DataSourceObject constructor returned without throwing; the
		// object is disconnected at once, so no connection outlives the check. A non-empty
		// defaultDS takes priority over the JDBC driver, URL, user and password fields, and sDSN
		// holds whichever one is used so the error log names it.
		DataSourceObject ds = null;
		boolean bRet = false;
		String sDSN = "";
		try {
			if (!en.defaultDS.equals("")) {
				ds = new DataSourceObject(en.defaultDS);
				sDSN = en.defaultDS;
			} else {
				ds = new DataSourceObject(en.jdbcDriver, en.Url, en.user,
						en.password);
				sDSN = en.Url;
			}
			bRet = true;
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗数据源" + sDSN + "初始化错误："
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			if (ds != null) {
				ds.disconnect();
			}
		}
		return bRet;
	}

	/**
		 * 〖创建表{table}的数据。表添加主键字段{nextKey}，或应用键名。添加数据主键为{pKey}，或其他，CLOB,BLOB字段单独处理。〗
		 *
		 * @param map
		 *            键值对
		 * @param pKey
		 *            主键字段名称
		 * @param nextKey
		 *            按数据表.主键字段创建,为空值表示不生成主键值
		 * @param clob
		 *            CLOB字段，可以为空
		 * @param blob
		 *            BLOB字段,可以为空
		 */
	public void doInsert(Connection con, String table, HashMap map,
			String pKey, String nextKey, String[] clob, String[] blob)
			throws Exception {
		// The caller owns con: this method never closes it and commits only on the LOB path.
		// Values in map must be Strings, because each one is bound with setString.
		String pkValue = "";
		String sField = "";
		String sClause = "";
		Iterator it = null;
		boolean b = false;
		String s = "";
		// When nextKey is given, the value taken from keytable is stored under pKey in map. It is
		// then inserted like any other column and later used to find the row for the LOB write. A
		// null result from getNextKey is stored as is.
		if (nextKey != null && !nextKey.equals("")) {
			pkValue = getNextKey(con, nextKey); // nextKey应有表名+主键字段组成
			map.put(pKey, pkValue);
		}
		// The first pass builds the column list and the VALUES clause. LOB columns get
		// EMPTY_CLOB()/EMPTY_BLOB() literals instead of '?'. Example: keys A, MEMO (clob), B give
		// "insert into T(A,MEMO,B) values (?,EMPTY_CLOB(),?)". Both passes iterate the same
		// unchanged HashMap, so they see the keys in the same order, which keeps placeholder
		// positions aligned.
		it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (!sField.equals("")) {
				sField += ",";
				sClause += ",";
			}
			sField += key;
			// 检查是否CLOB BLOB字段，如果是，则单独处理
			b = false;
			if (clob != null) {
				for (int i = 0; i < clob.length; i++) {
					if (clob[i].equalsIgnoreCase(key)) {
						b = true;
						sClause += "EMPTY_CLOB()";
						break;
					}
				}
				// Skipping here keeps the literal EMPTY_CLOB() as the only value expression for
				// this column. Appending a '?' as well would break the VALUES list.
				if (b) {
					continue;
				}
			}
			if (blob != null) {
				for (int i = 0; i < blob.length; i++) {
					if (blob[i].equalsIgnoreCase(key)) {
						b = true;
						sClause += "EMPTY_BLOB()";
						break;
					}
				}
				if (b) {
					continue;
				}
			}
			sClause += "?";
		}
		String SQL = "insert into " + table + "(" + sField + ") values ("
				+ sClause + ")";
		PreparedStatement ps = con.prepareStatement(SQL);
		ResultSet rs = null;
		int n = 1;
		// 添加非CLOB,BLOB字段数据
		it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			b = false;
			// 检查是否CLOB BLOB字段，如果是，则单独处理
			if (clob != null) {
				for (int i = 0; i < clob.length; i++) {
					if (clob[i].equalsIgnoreCase(key)) {
						b = true;
					}
				}
			}
			if (blob != null) {
				for (int i = 0; i < blob.length; i++) {
					if (blob[i].equalsIgnoreCase(key)) {
						b = true;
					}
				}
			}
			if (b) {
				continue;
			}
			// A key missing from map cannot occur here because the keys come from map itself. A
			// null value is bound as SQL NULL through setString.
			ps.setString(n, (String) map.get(key));
			n++;
		}
		ps.executeUpdate(); // 执行之后，CLOB/BLOB变量设置为默认EMPTY_CLOB()/EMPTY_BLOB()
		// With no LOB arrays the plain insert is complete. No commit is issued on this path, so
		// whether the row persists depends on the connection's commit mode or on the caller.
		if (clob == null && blob == null) {
			ps.close();
			return;
		}
		// 往数据表中插入CLOB/ BLOB_CONTENT
		// 选择数据,更新数据
		sField = "";
		if (clob != null) {
			for (int i = 0; i < clob.length; i++) {
				if (!sField.equals("")) {
					sField += ",";
				}
				sField += clob[i];
			}
		}
		if (blob != null) {
			for (int i = 0; i < blob.length; i++) {
				if (!sField.equals("")) {
					sField += ",";
				}
				sField += blob[i];
			}
		}
		if (!sField.equals("")) {
			// "for update" locks the new row so its empty LOB locators can be written through the
			// result set. The row is found by the primary-key value held in map, including a value
			// generated from nextKey.
			SQL = "select " + sField + " from " + table + " where " + pKey
					+ "=? for update";
			ps.close();
			ps = con.prepareStatement(SQL);
			ps.setString(1, (String) map.get(pKey));
			rs = ps.executeQuery();
			// If no row matches the key, no LOB content is written, but the commit below still
			// runs.
			if (rs.next()) {
				// 更新CLOB LOB字段
				if (clob != null) {
					for (int i = 0; i < clob.length; i++) {
						// Streams into the locator that the insert created as EMPTY_CLOB(). A
						// missing map entry writes an empty string, so the column stays an empty
						// LOB rather than NULL.
						CLOB fClob = (CLOB) rs.getClob(clob[i]);
						BufferedWriter w = new BufferedWriter(
								fClob.getCharacterOutputStream());
						s = (String) map.get(clob[i]);
						if (s == null) {
							s = "";
						}
						w.write(s);
						w.close();
					}
				}
				if (blob != null) {
					for (int i = 0; i < blob.length; i++) {
						BLOB fBlob = (BLOB) rs.getBlob(blob[i]);
						OutputStream out = fBlob.getBinaryOutputStream();
						s = (String) map.get(blob[i]);
						if (s == null) {
							s = "";
						}
						// String.getBytes() uses the platform default charset, so BLOB bytes
						// depend on the JVM's encoding setting.
						out.write(s.getBytes());
						out.close();
					}
				}
			}
			rs.close();
			// Commits the insert together with the LOB writes on the caller's connection, so the
			// caller's other pending work on con is committed too.
			con.commit();
		}
		ps.close();
	}

	public CommandVo doInsert(Command cmd) throws Exception {
		// Oracle tables with BLOB or CLOB columns go to doLobInsert. That path connects with the
		// explicit JDBC fields instead of defaultDS and commits or rolls back itself.
		if (cmd.dbEntity.dbType.equalsIgnoreCase("Oracle")
				&& (cmd.dbEntity.blob != null || cmd.dbEntity.clob != null)) {
			return doLobInsert(cmd);
		}
		int i = 0;
		boolean bErr = false;
		String sSQL = "";
		DataSourceObject ds = null;
		Connection con = null;
		CommandVo vo = new CommandVo();
		PreparedStatement ps = null;
		try {
			ds = new DataSourceObject(cmd.dbEntity.defaultDS);
			con = ds.getConnection();
			// assembleSQL returns cmd.dbEntity.SQL unchanged when it is set; otherwise it builds
			// an INSERT from the '$' keys.
			sSQL = assembleSQL(cmd, INSERT);
			ps = con.prepareStatement(sSQL);
			// For INSERT, getSQLField reads the column names inside the first parentheses and maps
			// each one back to its form key. Example: "INSERT INTO T(ID,NAME) VALUES (?,?)" gives
			// ["$ID","$NAME"], so column order decides parameter order.
			ArrayList ar = getSQLField(sSQL, INSERT, cmd); // 获取SQL语句中字段,按提交顺序
			for (i = 0; i < ar.size(); i++) {
				ps.setString(i + 1, (String) cmd.mapFormData.get(ar.get(i)));
			}
			ps.executeUpdate();
			ps.close();
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗新增记录 "
						+ cmd.mapFormData.get("$" + cmd.dbEntity.pKey) + "到表 "
						+ cmd.dbEntity.table + " 成功!");
			}
			cmd.sMessage = "添加数据成功!";
		} catch (Exception e) {
			cmd.bError = true;
			cmd.sMessage = "添加数据到表" + cmd.dbEntity.table + "错误，运行语句：" + sSQL
					+ "；插入数据：" + cmd.mapFormData + "错误原因:" + e.getMessage();
			System.out.println(cmd.sMessage);
			e.printStackTrace();
			bErr = true;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			// setCommand runs before the possible throw. The vo is only returned on success,
			// though, so callers learn the outcome of a failure from cmd or the exception.
			vo.setCommand(cmd);
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
		}
		return vo;
	}

	/**
	 * Inserts a row whose table has LOB columns. The plain insert, the LOB streaming in
	 * updateLOBField and the commit all share one connection, so either the row and its content
	 * commit together or the catch rolls back.
	 */
	private CommandVo doLobInsert(Command cmd) throws Exception {
		DataSourceObject ds = null;
		Connection con = null;
		CommandVo vo = new CommandVo();
		int i = 0;
		String sSQL = "";
		PreparedStatement ps = null;
		boolean bErr = false;
		try {
			// Connects with the explicit JDBC driver, URL, user and password rather than the named
			// data source that the non-LOB path uses.
			ds = new DataSourceObject(cmd.dbEntity.jdbcDriver,
					cmd.dbEntity.Url, cmd.dbEntity.user, cmd.dbEntity.password);
			con = ds.getConnection();
			sSQL = assembleSQL(cmd, INSERT);
			ps = con.prepareStatement(sSQL);
			Iterator it = cmd.mapFormData.keySet().iterator();
			i = 1;
			while (it.hasNext()) {
				String key = (String) it.next();
				// Applies the same filter as assembleSQL's INSERT branch: the key starts with '$'
				// and the rest passes isColumnName. Because both loops walk the same map in the
				// same order, i advances once per '?' that assembleSQL wrote.
				if (key.charAt(0) != '$' || !isColumnName(key.substring(1))) {
					continue;
				}
				// BLOB and CLOB columns are skipped because their VALUES slot is an EMPTY_*()
				// literal with no placeholder. Their content is written afterwards by
				// updateLOBField.
				switch (getFieldType(key.substring(1), cmd)) {
				case 'B':
				case 'C':
					continue;
				default:
					ps.setString(i, (String) cmd.mapFormData.get(key));
					i++;
					break;
				}
			}
			ps.executeUpdate();
			ps.close();
			// Must run after executeUpdate, because it selects the just-inserted row by its
			// '$'+pKey value and writes into the empty locators that the insert created.
			updateLOBField(cmd, con);
			con.commit();
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗新增记录 "
						+ cmd.mapFormData.get("$" + cmd.dbEntity.pKey) + "到表 "
						+ cmd.dbEntity.table + " 成功!");
			}
			cmd.sMessage = "添加数据成功!";
		} catch (Exception e) {
			cmd.bError = true;
			cmd.sMessage = "添加数据到表" + cmd.dbEntity.table + "错误，运行语句：" + sSQL
					+ "；数据内容：" + cmd.mapFormData + "；原因:" + e.getMessage();
			e.printStackTrace();
			bErr = true;
			// Undoes the plain insert if any later step failed, so a row with empty LOBs is not
			// left behind.
			con.rollback();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			// The exception is raised from finally after the connection is released. The return
			// that follows is reached only on success.
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
			return vo;
		}
	}

	/**
	 * Writes LOB content into an existing row. It builds "select PHOTO ,MEMO  from T where ID=?
	 * for update" for blob {PHOTO} and clob {MEMO}, placing BLOB columns before CLOB columns. It
	 * then streams the form value for each declared LOB column into the locked row. It does not
	 * commit; its callers do.
	 */
	private void updateLOBField(Command cmd, Connection con) throws Exception {
		String sSQL = "select ";
		ResultSet rs = null;
		if (cmd.dbEntity.blob != null) {
			for (int i = 0; i < cmd.dbEntity.blob.length; i++) {
				if (!sSQL.equals("select ")) {
					sSQL += ",";
				}
				sSQL += cmd.dbEntity.blob[i] + " ";
			}
		}
		if (cmd.dbEntity.clob != null) {
			for (int i = 0; i < cmd.dbEntity.clob.length; i++) {
				if (!sSQL.equals("select ")) {
					sSQL += ",";
				}
				sSQL += cmd.dbEntity.clob[i] + " ";
			}
		}
		sSQL += " from " + cmd.dbEntity.table + " where " + cmd.dbEntity.pKey
				+ "=? for update";
		if (cmd.bDebug) {
			System.out.println("〖CHX-EAI〗LOB:" + sSQL);
		}
		PreparedStatement ps = con.prepareStatement(sSQL);
		// The row is located by the value under '$'+pKey, so that form key must be present.
		ps.setString(1, (String) cmd.mapFormData.get("$" + cmd.dbEntity.pKey));
		rs = ps.executeQuery();
		// When no row matches, nothing is written and no error is raised.
		if (rs.next()) {
			if (cmd.dbEntity.blob != null) {
				for (int i = 0; i < cmd.dbEntity.blob.length; i++) {
					BLOB blob = (BLOB) rs.getBlob(cmd.dbEntity.blob[i]);
					OutputStream out = blob.getBinaryOutputStream();
					// getFieldName resolves the form key for the column, preferring '$'+column
					// case-insensitively. The value is encoded with the platform default charset.
					out.write(((String) cmd.mapFormData.get(getFieldName(cmd,
							cmd.dbEntity.blob[i]))).getBytes());
					out.close();
				}
			}
			if (cmd.dbEntity.clob != null) {
				for (int i = 0; i < cmd.dbEntity.clob.length; i++) {
					CLOB clob = (CLOB) rs.getClob(cmd.dbEntity.clob[i]);
					BufferedWriter w = new BufferedWriter(clob
							.getCharacterOutputStream());
					// CLOB content is written as characters through a buffered writer. Closing the
					// writer flushes the text into the locator before the caller commits.
					w.write(((String) cmd.mapFormData.get(getFieldName(cmd,
							cmd.dbEntity.clob[i]))));
					w.close();
				}
			}
		}
		ps.close();
	}

	/**
	 * 〖获取字段类型(clob,blob)等〗
	 *
	 * @param sField
	 *            获取字段
	 * @param cmd
	 * @return ,CLOB返回‘C’，BLOB返回‘B’，其他,O返回。
	 */
	private char getFieldType(String sField, Command cmd) {
		// Classifies a column as 'B' (listed in dbEntity.blob), 'C' (listed in dbEntity.clob) or
		// 'O' (other), comparing names without regard to case. The blob list is checked first, so
		// a name in both arrays counts as 'B'.
		if (sField == null || sField.equals("")) {
			return 'O';
		}
		if (cmd == null) {
			return 'O';
		}
		if (cmd.dbEntity.blob == null && cmd.dbEntity.clob == null) {
			return 'O';
		}
		if (cmd.dbEntity.blob != null) {
			for (int i = 0; i < cmd.dbEntity.blob.length; i++) {
				if (cmd.dbEntity.blob[i].equalsIgnoreCase(sField)) {
					return 'B';
				}
			}
		}
		if (cmd.dbEntity.clob != null) {
			for (int i = 0; i < cmd.dbEntity.clob.length; i++) {
				if (cmd.dbEntity.clob[i].equalsIgnoreCase(sField)) {
					return 'C';
				}
			}
		}
		return 'O';
	}

	/**
	 * Updates one row by primary key. Oracle tables with LOB columns go to doLobUpdate; everything
	 * else runs a single parameterised UPDATE on defaultDS.
	 */
	public CommandVo doUpdate(Command cmd) throws Exception {
		// 含有LOB字段的Oracle表单独更新
		if (cmd.dbEntity.dbType.equalsIgnoreCase("Oracle")
				&& (cmd.dbEntity.blob != null || cmd.dbEntity.clob != null)) {
			return doLobUpdate(cmd);
		}
		PreparedStatement ps = null;
		DataSourceObject ds = null;
		Connection con = null;
		CommandVo vo = new CommandVo();
		boolean bErr = false;
		// Built before the try block, so an exception thrown while assembling escapes directly,
		// without setting cmd.bError or the wrapped message.
		String sSQL = assembleSQL(cmd, UPDATE);
		try {
			ds = new DataSourceObject(cmd.dbEntity.defaultDS);
			con = ds.getConnection();
			ps = con.prepareStatement(sSQL);
			// For UPDATE, getSQLField remembers the last word before each '=' or space and records
			// it at each '?'. Example: "update T set NAME=?,AGE=? where ID=?" gives NAME, AGE, ID,
			// mapped to "$NAME", "$AGE", "$ID" when the form has those keys.
			ArrayList ar = getSQLField(sSQL, UPDATE, cmd);
			for (int i = 0; i < ar.size(); i++) {
				ps.setString(i + 1, (String) cmd.mapFormData.get(ar.get(i)));
			}
			ps.executeUpdate();
			ps.close();
			cmd.sMessage = "修改数据成功!";
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗修改表" + cmd.dbEntity.table
						+ "中的记录" + cmd.pageControl.doKey + "成功!");
			}
		} catch (Exception e) {
			cmd.bError = true;
			cmd.sMessage = "〖CHX-EAI〗修改表" + cmd.dbEntity.table + "中的记录"
					+ cmd.pageControl.doKey + "失败；SQL：" + sSQL + "；内容："
					+ cmd.mapFormData + ";原因：" + e.getMessage();
			e.printStackTrace();
			bErr = true;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
		}
		return vo;
	}

	/**
	 * Updates a row that has LOB columns in three steps on one connection. It first updates the
	 * plain columns, then resets the form's LOB columns to EMPTY_*(), then streams the content in
	 * through updateLOBField. It commits at the end or rolls back on failure.
	 */
	private CommandVo doLobUpdate(Command cmd) throws Exception {
		DataSourceObject ds = null;
		Connection con = null;
		PreparedStatement ps = null;
		CommandVo vo = new CommandVo();
		int i = 0;
		boolean bErr = false;
		String s = "";
		// Builds "update T set A=?,B=? where PK=?" from the '$' keys that are neither the primary
		// key nor LOB columns and that pass isColumnName. The trailing comma is cut before the
		// WHERE clause is added.
		String sSQL = "update " + cmd.dbEntity.table + " set ";
		Iterator it = cmd.mapFormData.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (key.charAt(0) != '$') {
				continue;
			}
			key = key.substring(1);
			if (key.equalsIgnoreCase(cmd.dbEntity.pKey)) {
				continue;
			}
			if (getFieldType(key, cmd) == 'O' && isColumnName(key)) {
				s += key + "=?,";
			}
		}
		if (s.length() > 0) {
			s = s.substring(0, s.length() - 1);
		}
		s += (" where " + cmd.dbEntity.pKey + "=?");
		sSQL += s;
		// A non-blank cmd.dbEntity.SQL replaces the built text. Its placeholders are still bound
		// in form-key order, with the primary key last.
		if (cmd.dbEntity.SQL.trim().length() > 0) {
			sSQL = cmd.dbEntity.SQL;
		}
		if (cmd.bDebug) {
			System.out.println("〖CHX-EAI〗Update SQL:" + sSQL);
		}
		try {
			ds = new DataSourceObject(cmd.dbEntity.jdbcDriver,
					cmd.dbEntity.Url, cmd.dbEntity.user, cmd.dbEntity.password);
			con = ds.getConnection();
			// Checks whether any plain column is present at all. With keys $ID and $MEMO only
			// (MEMO a clob, ID the pKey), the built text is "update T set  where ID=?", and this
			// check keeps it from being executed.
			boolean bExistNoLob = false;
			it = cmd.mapFormData.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.charAt(0) != '$') {
					continue;
				}
				key = key.substring(1);
				if (key.equalsIgnoreCase(cmd.dbEntity.pKey)) {
					continue;
				}
				switch (getFieldType(key, cmd)) {
				case 'B':
				case 'C':
					continue;
				default:
					if (isColumnName(key)) {
						bExistNoLob = true;
					}
					break;
				}
				if (bExistNoLob) {
					break;
				}
			}
			if (bExistNoLob) {
				ps = con.prepareStatement(sSQL);
				// 按键值对顺序设置非LOB字段参数
				it = cmd.mapFormData.keySet().iterator();
				i = 1;
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.charAt(0) != '$') {
						continue;
					}
					key = key.substring(1);
					if (key.equalsIgnoreCase(cmd.dbEntity.pKey)) {
						continue;
					}
					if (getFieldType(key, cmd) == 'O' && isColumnName(key)) {
						ps.setString(i, (String) cmd.mapFormData.get("$" + key));
						i++;
					}
				}
				ps.setString(i, (String) cmd.mapFormData.get("$"
						+ cmd.dbEntity.pKey));
				ps.executeUpdate();
			}
			// LOB字段先置为空值，再写入内容
			sSQL = "update " + cmd.dbEntity.table + " ";
			it = cmd.mapFormData.keySet().iterator();
			// i holds the length of the bare "update T " prefix. The first LOB assignment adds
			// "set ", and later ones add a comma. Example: "update T set
			// MEMO=EMPTY_CLOB(),PHOTO=EMPTY_BLOB() where ID=?".
			i = sSQL.length();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.charAt(0) != '$') {
					continue;
				}
				key = key.substring(1);
				switch (getFieldType(key, cmd)) {
				case 'B':
					s = key + "=EMPTY_BLOB()";
					break;
				case 'C':
					s = key + "=EMPTY_CLOB()";
					break;
				default:
					continue;
				}
				if (sSQL.length() > i) {
					sSQL += ",";
				}
				if (sSQL.length() == i) {
					sSQL += "set ";
				}
				sSQL += s;
			}
			// Runs only when the form holds at least one LOB key. updateLOBField then rewrites
			// every declared LOB column from its form value.
			if (sSQL.length() > i) {
				sSQL += " where " + cmd.dbEntity.pKey + "=?";
				if (cmd.bDebug) {
					System.out.println("〖CHX-EAI〗LOB:" + sSQL);
				}
				if (ps != null) {
					ps.close();
				}
				ps = con.prepareStatement(sSQL);
				ps
						.setString(1, (String) cmd.mapFormData.get("$"
								+ cmd.dbEntity.pKey));
				ps.executeUpdate();
				updateLOBField(cmd, con);
			}
			ps.close();
			// One commit covers the plain update, the EMPTY_*() reset and the streamed content
			// together.
			con.commit();
			cmd.sMessage = "修改数据成功!";
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗修改表" + cmd.dbEntity.table
						+ "中的记录" + cmd.pageControl.doKey + "成功!");
			}
		} catch (Exception e) {
			cmd.bError = true;
			cmd.sMessage = "〖CHX-EAI〗修改表" + cmd.dbEntity.table + "中的记录"
					+ cmd.pageControl.doKey + "失败,ＳＱＬ：" + sSQL + "；内容："
					+ cmd.mapFormData + "；原因:" + e.getMessage();
			e.printStackTrace();
			bErr = true;
			// Rolls back whichever steps ran, so a failure after the reset does not leave emptied
			// LOB columns committed.
			con.rollback();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
			return vo;
		}
	}

	/**
	 * Deletes each key in cmd.pageControl.selected with one prepared statement that is re-bound
	 * for every key. The statement comes from assembleSQL ("delete from T where PK=?"), or is
	 * cmd.dbEntity.SQL when that is set, and it must then take exactly one parameter.
	 */
	public CommandVo doDelete(Command cmd) throws Exception {
		PreparedStatement ps = null;
		DataSourceObject ds = null;
		Connection con = null;
		CommandVo vo = new CommandVo();
		boolean bErr = false;
		String sSQL = assembleSQL(cmd, DELETE);
		try {
			ds = new DataSourceObject(cmd.dbEntity.defaultDS);
			con = ds.getConnection();
			ps = con.prepareStatement(sSQL);
			// Keys are processed from last to first. No rollback is issued here, so deletes that
			// ran before a failure keep whatever effect the connection's commit mode gives them.
			for (int i = cmd.pageControl.selected.length - 1; i >= 0; i--) {
				ps.setString(1, cmd.pageControl.selected[i]);
				ps.executeUpdate();
				ps.clearParameters();
			}
			ps.close();
			cmd.sMessage = "删除数据成功!";
		} catch (Exception e) {
			cmd.bError = true;
			cmd.sMessage = "删除数据失败:" + e.getMessage();
			bErr = true;
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
		}
		return vo;
	}

	/**
	 * 〖查询数据对象信息〗
	 */
	public CommandVo doFind(Command cmd) throws Exception {
		String sSQL = "";
		PreparedStatement ps = null;
		ResultSet rs = null;
		CommandVo vo = new CommandVo();
		DataSourceObject ds = null;
		Connection con = null;
		String sKey = "";
		boolean bErr = false;
		// FIND uses findsql plus a primary-key condition when findsql is longer than 12
		// characters; otherwise it selects the '$' columns from the table. Either way the text has
		// one '?', which is filled with pageControl.doKey.
		sSQL = assembleSQL(cmd, FIND);
		try {
			ds = new DataSourceObject(cmd.dbEntity.defaultDS);
			con = ds.getConnection();
			ps = con.prepareStatement(sSQL);
			ps.setString(1, cmd.pageControl.doKey);
			rs = ps.executeQuery();
			// 读取结果集中的字段，载入返回表单
			if (rs.next()) {
				ResultSetMetaData rsmd = rs.getMetaData();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					sKey = rsmd.getColumnName(i).toUpperCase(); // 统一字段大写
					// Each upper-cased column name is mapped to the form key it came from. A
					// column NAME is stored under "$NAME" when the form has that key in any case,
					// and otherwise under a matching plain key or the name itself.
					sKey = getFieldName(cmd, sKey);
					cmd.mapReturnForm.put(sKey, getFieldContent(rs, i));
				}
				if (cmd.bDebug) {
					System.out.println("〖CHX-EAI〗从表 " + cmd.dbEntity.table
							+ "中读取记录" + cmd.pageControl.doKey + " 成功!");
				}
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			cmd.bError = true;
			cmd.sMessage = "读取数据失败:" + e.getMessage();
			e.printStackTrace();
			bErr = true;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
		}
		return vo;
	}

	/**
	 *
	 * 〖查询某个字段的值（clob、blob)〗
	 *
	 * @param rs
	 * @param nCol
	 *            结果集中字段序号
	 * @return 内容
	 */
	private String getFieldContent(ResultSet rs, int nCol) {
		// Turns one column of the current row into a String, chosen by the driver's type name.
		// CLOB and TEXT are read as character streams, BLOB bytes are decoded with the platform
		// default charset, NUMBER is normalised, and other types go through getString. Any
		// exception is logged, and "" is returned instead.
		String strColName = "";
		String strColType = "";
		byte[] buffer = null;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			strColType = rsmd.getColumnTypeName(nCol);
			strColName = rsmd.getColumnName(nCol);
			if (strColType.equalsIgnoreCase("CLOB")) {
				StringBuffer sLOB = new StringBuffer();
				Clob clob = rs.getClob(strColName);
				if (clob != null) {
					Reader is = clob.getCharacterStream();
					BufferedReader br = new BufferedReader(is);
					int c;
					// Reads one character at a time until the end of the stream. A null CLOB
					// yields "".
					while ((c = br.read()) != -1) {
						sLOB.append((char) c);
					}
					br.close();
				}
				return sLOB.toString();

			} else if (strColType.equalsIgnoreCase("BLOB")) {
				StringBuffer sLOB = new StringBuffer();
				Blob blob = rs.getBlob(strColName);
				if (blob != null && blob.length() != 0) {
					InputStream is = blob.getBinaryStream();
					// The buffer is sized from blob.length() cast to int, and readFully fills it
					// completely. A null or zero-length BLOB yields "".
					buffer = new byte[(int) blob.length()];
					new DataInputStream(is).readFully(buffer);
					sLOB.append(new String(buffer));
					is.close();
				}
				return sLOB.toString();
			} else if (strColType.equalsIgnoreCase("TEXT")) { // TEXT字段按字符流读取
				StringBuffer sLOB = new StringBuffer();
				Reader reader = rs.getCharacterStream(strColName);
				if (reader == null) {
					return "";
				}
				char[] charbuf = new char[1024];
				int i = reader.read(charbuf);
				while (i > 0) {
					sLOB.append(charbuf, 0, i);
					i = reader.read(charbuf);
				}
				reader.close();
				return sLOB.toString();
			} else if (strColType.equalsIgnoreCase("NUMBER")) {
				String str = rs.getString(strColName);
				if (str != null) {
					// Numbers whose text starts with '.' get a leading zero: ".5" becomes "0.5".
					if (str.charAt(0) == '.') {
						str = "0" + str;
					}
				}
				// A NULL number comes back as null, not "", unlike the LOB branches.
				if (str == null || str.equals("")) {
					return str;
				}
				int n = str.indexOf(".");
				// Trailing zeros of the fraction are cut, along with the dot when nothing is left
				// after it. "12.500" becomes "12.5" and "10.0" becomes "10". Integers such as
				// "100" contain no dot and are left alone, so their zeros stay.
				if (n != -1) {
					// 去掉小数部分末尾的0
					str = str.replaceAll("\\.?0+$", "");
				}
				return str;
			} else {
				return rs.getString(strColName);
			}
		} catch (Exception e) {
			System.out.println("CHX-EAI:读取字段" + strColName + "的内容错误！字段的类型为："
					+ strColType + "原因为：" + e.getMessage());
		}
		return "";
	}

	/**
	 * Runs a list query. createClause first builds cmd.dbEntity.SQL and puts the bind values in
	 * cmd.data. After binding, cmd.data is cleared and refilled with one HashMap per kept row, so
	 * it holds the inputs before execution and the results after.
	 */
	public CommandVo doQuery(Command cmd) throws Exception {
		DataSourceObject ds = null;
		Connection con = null;
		CommandVo vo = new CommandVo();
		int n = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		HashMap map = null;
		boolean bErr = false;
		// createClause overwrites cmd.dbEntity.SQL. A second call with the same cmd therefore
		// starts from the already built statement, since a non-empty SQL takes priority.
		createClause(cmd);
		if (cmd.bDebug) {
			System.out.println("〖CHX-EAI〗Query SQL:" + cmd.dbEntity.SQL);
		}
		n = 0;
		try {
			ds = new DataSourceObject(cmd.dbEntity.defaultDS);
			con = ds.getConnection();
			ps = con.prepareStatement(cmd.dbEntity.SQL);
			// 添加相关的变量
			if (cmd.dbEntity.SQL.indexOf("?") != -1) {
				for (int i = 0; i < cmd.data.size(); i++) {
					String str = (String) cmd.data.get(i);
					ps.setString(i + 1, str);
				}
			}
			cmd.data.clear();
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				n++;
				// All rows are read so that n ends as the full count. Only rows fromRow..toRow
				// (1-based, inclusive) are kept when toRow is positive; with toRow of 0 or less
				// every row is kept.
				if (cmd.pageControl.toRow > 0) {
					if (n < cmd.pageControl.fromRow
							|| n > cmd.pageControl.toRow) {
						continue;
					}
				}
				map = new HashMap();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					String str = rsmd.getColumnName(i).toUpperCase();
					// 按表单中的键名对应字段
					str = getFieldName(cmd, str);
					map.put(str, getFieldContent(rs, i));
				}
				cmd.data.add(map);
			}
			cmd.pageControl.totalRow = n;
			if (cmd.pageControl.toRow > cmd.pageControl.totalRow) {
				cmd.pageControl.toRow = cmd.pageControl.totalRow;
			}
			// totalPage is the ceiling of n/rowsPerPage: 23 rows at 10 per page give 23%10=3, so
			// 2+1=3 pages. A rowsPerPage of 0 throws here, and the call fails as a query error.
			if (n % cmd.pageControl.rowsPerPage == 0) {
				cmd.pageControl.totalPage = n / cmd.pageControl.rowsPerPage;
			} else {
				cmd.pageControl.totalPage = (n / cmd.pageControl.rowsPerPage) + 1;
			}
			rs.close();
			ps.close();
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗查询到:" + cmd.data.size() + "条记录。");
			}
		} catch (Exception e) {
			e.printStackTrace();
			cmd.data.clear();
			cmd.bError = true;
			cmd.sMessage = "查询数据失败：" + e.getMessage();
			System.out.println("〖CHX-EAI〗查询错误，运行的SQL语句：" + cmd.dbEntity.SQL);
			e.printStackTrace();
			bErr = true;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
		}
		return vo;
	}

	/**
	 * 〖创建查询SQL子句 〗
	 *
	 * @param cmd
	 */
	private void createClause(Command cmd) {
		// When cmd.data already holds values, they are kept as the bind list, and cmd.dbEntity.SQL
		// is left exactly as given.
		if (cmd.data.size() > 0) {
			return;
		}
		String sKey = "";
		String sWhere = "";
		Iterator it = cmd.mapFormData.keySet().iterator();
		while (it.hasNext()) {
			sKey = (String) it.next();
			// Condition keys look like "q_function_tag_field", for example "q_more_equ_AGE" or
			// "q_like_x_NAME"; keys with fewer than four '_' parts are ignored.
			if (sKey.charAt(0) != 'q' || sKey.length() < 5) {
				continue;
			}
			String[] field = sKey.split("_");
			// 应该大于等4个,q_function_tag
			if (field.length < 4) {
				continue;
			}
			String sFunction = field[1]; // function标识,equal,like,more,less,noequal,from,to
			String sTag = field[2]; // tag,equ表示含等于
			String sField = field[3]; // 字段名
			// Parts after the fourth are rejoined with '_', so "q_like_x_USER_NAME" gives the
			// field USER_NAME.
			if (field.length > 4) {
				for(int j=4;j<field.length;j++){//索引是_，拼加成一个整体字段名
					sField+="_"+field[j];
				}
			}
			if (!isColumnName(sField)) {
				System.out.println("〖CHX-EAI〗查询条件" + sKey + "不支持");
				continue;
			}
			String value = (String) cmd.mapFormData.get(sKey);
			// Empty values and the literal text "null" add no condition.
			if (value == null || value.equalsIgnoreCase("")
					|| value.equalsIgnoreCase("null")) {
				continue;
			}
			if (!sWhere.equals("")) {
				sWhere += " and ";
			}
			if (sFunction.equalsIgnoreCase("equal")) {
				sWhere += (sField + "=?");
			} else if (sFunction.equalsIgnoreCase("like")) {
				sWhere += (sField + " like ?");
				cmd.data.add("%" + value + "%");
				continue;
			} else if (sFunction.equalsIgnoreCase("more")) {
				// The tag "equ" makes more/less inclusive: "q_more_equ_AGE" gives "AGE >=? ", and
				// any other tag gives "AGE >? ".
				if (sTag.equalsIgnoreCase("equ")) {
					sWhere += (sField + " >=? ");
				} else {
					sWhere += (sField + " >? ");
				}
			} else if (sFunction.equalsIgnoreCase("less")) {
				if (sTag.equalsIgnoreCase("equ")) {
					sWhere += (sField + " <=? ");
				} else {
					sWhere += (sField + " <? ");
				}
			} else if (sFunction.equalsIgnoreCase("noequal")) {
				sWhere += (sField + "<>?");
			} else if (sFunction.equalsIgnoreCase("from")) {
				sWhere += (sField + ">=?");
			} else if (sFunction.equalsIgnoreCase("to")) {
				sWhere += (sField + "<=?");
			} else {
				System.out.println("〖CHX-EAI〗查询条件" + sKey + "不支持");
				continue;
			}
			cmd.data.add(value);
		}
		// With no usable condition the WHERE clause becomes "1=1", so the built SELECT stays
		// valid.
		if (sWhere.length() == 0) {
			sWhere = "1=1";
		}
		String sSQL = "";
		// The base statement is chosen in this order: cmd.dbEntity.SQL, then querysql when longer
		// than 10 characters, otherwise a SELECT of the '$' columns of the table with sWhere.
		if (!cmd.dbEntity.SQL.equals("")) {
			sSQL = cmd.dbEntity.SQL;
		} else if (cmd.dbEntity.querysql.length() > 10) {
			sSQL = cmd.dbEntity.querysql;
		} else {
			sSQL = "select ";
			it = cmd.mapFormData.keySet().iterator();
			while (it.hasNext()) {
				sKey = (String) it.next();
				if (sKey.charAt(0) != '$') {
					continue;
				}
				if (!isColumnName(sKey.substring(1))) {
					continue;
				}
				if (!sSQL.equals("select ")) {
					sSQL += ",";
				}
				sSQL += sKey.substring(1);
			}
			sSQL += " from " + cmd.dbEntity.table;
			sSQL += " where " + sWhere;
		}
		// The conditions reach a given SQL or querysql only through a %WHERE% marker. For example,
		// "select * from T where A=1 %WHERE%" becomes "select * from T where A=1  and NAME=?".
		cmd.dbEntity.SQL=sSQL.replaceAll("%WHERE%"," and "+sWhere);
	}

	/**
	 * Same as the two-argument form with enableMass false, which reads every row to count them.
	 */
	public CommandVo doPrepareQuery(Command cmd) throws Exception {
		return doPrepareQuery(cmd, false);
	}

	/**
	 * Runs cmd.dbEntity.SQL exactly as given, with cmd.data as the string parameters in order.
	 * Unlike doQuery, row maps use upper-cased column names without mapping them to form keys. The
	 * enableMass flag stops reading after toRow and gets totalRow from a separate count query.
	 */
	public CommandVo doPrepareQuery(Command cmd, boolean enableMass)
			throws Exception {
		DataSourceObject ds = null;
		Connection con = null;
		CommandVo vo = new CommandVo();
		PreparedStatement ps = null;
		ResultSet rs = null;
		HashMap map = null;
		int n = 0;
		boolean bErr = false;
		String[] strParam = null;
		// The parameters are copied before cmd.data is cleared for the results, because
		// getRecordCount has to bind them again.
		if (cmd.data.size() > 0) {
			strParam = new String[cmd.data.size()];
			cmd.data.toArray(strParam);
		}
		if (cmd.bDebug) {
			System.out.println("〖CHX-EAI〗Query SQL:" + cmd.dbEntity.SQL);
		}
		try {
			ds = new DataSourceObject(cmd.dbEntity.defaultDS);
			con = ds.getConnection();
			ps = con.prepareStatement(cmd.dbEntity.SQL);
			for (int i = 0; i < cmd.data.size(); i++) {
				ps.setString(i + 1, (String) cmd.data.get(i));
			}
			rs = ps.executeQuery();
			cmd.data.clear();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				n++;
				// In mass mode reading stops at toRow+1. Example: toRow=20 over 1000 rows stops at
				// n=21, and the count query then sets n to 1000.
				if (enableMass && cmd.pageControl.toRow > 0) {
					if (n > cmd.pageControl.toRow) {
						break;
					}
				}
				if (cmd.pageControl.toRow > 0) {
					if (n < cmd.pageControl.fromRow
							|| n > cmd.pageControl.toRow) {
						continue;
					}
				}
				map = new HashMap();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					String sKey = rsmd.getColumnName(i).toUpperCase(); // 统一字段大写
					map.put(sKey, getFieldContent(rs, i));
				}
				cmd.data.add(map);
			}
			rs.close();
			ps.close();
			if (enableMass) { // 大量数据时单独统计记录数
				// The count query runs only when at least one row was read; an empty result keeps
				// n at 0.
				if (n > 0) {
					n = getRecordCount(con, cmd.dbEntity.SQL, strParam);
				}
			}
			cmd.pageControl.totalRow = n;
			if (cmd.pageControl.toRow > cmd.pageControl.totalRow) {
				cmd.pageControl.toRow = cmd.pageControl.totalRow;
			}
			if (n % cmd.pageControl.rowsPerPage == 0) {
				cmd.pageControl.totalPage = n / cmd.pageControl.rowsPerPage;
			} else {
				cmd.pageControl.totalPage = (n / cmd.pageControl.rowsPerPage) + 1;
			}
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗查询到:" + cmd.data.size() + "条记录。");
			}
		} catch (Exception e) {
			e.printStackTrace();
			cmd.bError = true;
			cmd.sMessage = "查询数据失败：" + e.getMessage();
			e.printStackTrace();
			bErr = true;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(cmd.sMessage);
			}
			vo.setCommand(cmd);
		}
		return vo;
	}

	/**
	 * Counts the rows a SELECT would return by replacing everything before the first " from " with
	 * "select count(*) ". It then cuts from the last " group by " and from the last " order by ".
	 * Example: "select a,b from T where x=? order by a" becomes "select count(*)  from T where
	 * x=?".
	 */
	private int getRecordCount(Connection con, String SQL, String[] strParam)
			throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String str = SQL.toLowerCase(); // 替成select count(*) from xxxx;
		int nPos = str.indexOf(" from ");
		// The position is found in the lower-cased copy but cut from the original text, so the
		// keyword may be written in any case.
		str = "select count(*) " + SQL.substring(nPos);
		nPos = str.toLowerCase().lastIndexOf(" group by "); // 消除最后的GROUP BY子句
		// GROUP BY is cut first, so an ORDER BY that follows it is removed with it.
		if (nPos > 0) {
			str = str.substring(0, nPos);
		}
		nPos = str.toLowerCase().lastIndexOf(" order by "); // 消除最后的ORDER BY子句
		if (nPos > 0) {
			str = str.substring(0, nPos);
		}
		System.out.println("检索记录数！" + str);
		ps = con.prepareStatement(str);
		if (strParam != null) {
			for (int i = 0; i < strParam.length; i++) {
				ps.setString(i + 1, strParam[i]);
			}
		}
		rs = ps.executeQuery();
		str = "";
		if (rs.next()) {
			str = rs.getString(1);
		}
		// A missing or NULL count is read as 0.
		if (str == null || str.equals("")) {
			str = "0";
		}
		rs.close();
		ps.close();
		return Integer.parseInt(str);
	}

	/**
	 * Takes the next value of a keytable counter. It reads keyvalue, returns value+1, and adds 1
	 * in the table: a stored 41 returns "42" and leaves 42 stored. Being static synchronized,
	 * calls in one JVM run one at a time. A missing row or any error returns null; no row is
	 * inserted and no commit is issued.
	 */
	private static synchronized String getNextKey(Connection con, String key) {
		if (key == null || key.trim().equals("")) {
			System.out.println("键值为空，无法取下一键值，请检查键值的格式为：表名.字段号！");
			return null;
		}
		String sKey = null;
		String sSQL = "";
		try {
			PreparedStatement stmt = con
					.prepareStatement("select keyvalue from keytable where keyname=?");
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				sKey = rs.getString(1);
			} else {
				rs.close();
				stmt.close();
				return null;
			}
			rs.close();
			stmt.close();
			// The stored value must parse as an int; otherwise the exception is caught and null is
			// returned.
			sKey = Integer.toString(Integer.parseInt(sKey) + 1);
			sSQL = "update keytable set keyvalue=keyvalue+1 where keyname=?";
			stmt = con.prepareStatement(sSQL);
			stmt.setString(1, key);
			stmt.executeUpdate();
			stmt.close();
			return sKey;
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗getNextKey异常：" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 〖向KEYTABLE添加键值「使用表名和key字段定义」〗
	 *
	 * @param dsn
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void addKeyValue(String dsn, String key, String value)
			throws Exception {
		// Inserts a new keytable row. Failures are only printed, so a duplicate or a bad value
		// does not reach the caller.
		DataSourceObject ds = null;
		Connection con = null;
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			PreparedStatement ps = con
					.prepareStatement("insert into keytable (keyname,keyvalue) values(?,?)");
			ps.setString(1, key);
			ps.setString(2, value);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
	}

	/**
	 *
	 * 〖取表的主键最大值+1,KEYTABLE 定义为表名.字段名〗
	 *
	 * @param dsn
	 * @param key
	 * @return 如果键值为空，返回默认起始值1
	 * @throws Exception
	 */
	public String getPKMaxValue(String dsn, String key) throws Exception {
		// Returns max(column)+1 for a key written as "TABLE.COLUMN", for example "ORDERS.ID" with
		// a maximum of 57 gives "58". An empty table, a key without a dot, or any failure gives
		// "1".
		if (key == null || key.trim().equals("") || key.indexOf(".") == -1) {
			System.out.println("〖CHX-EAI〗取数据源" + dsn + "的键值为空，键值：" + key);
			return "1";
		}
		DataSourceObject ds = null;
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		// Only the first two dot-separated parts are used, as the table and the column name.
		String[] str = key.split("[.]");
		String value = "1";
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery("select max(" + str[1] + ") from " + str[0]);
			if (rs.next()) {
				value = rs.getString(1);
				if (value == null || value.trim().equals("")) {
					value = "1";
				} else {
					value = Integer.toString(Integer.parseInt(value) + 1);
				}
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			value = "1";
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
		return value;
	}

	/**
	 * 〖数据表查字典.SQL语句里的第一个字段为键,第二个字段为值〗
	 *
	 * @param sSQL
	 * @return 字典
	 */
	public HashMap Translate(String sDSN, String sSQL) throws Exception {
		// Builds a lookup map from any SELECT: column 1 is the key and column 2 the value. When
		// keys repeat, the later row wins. Unlike most methods here, the original exception is
		// rethrown after cleanup.
		DataSourceObject ds = null;
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		HashMap map = null;

		try {
			System.out.println("〖CHX-EAI〗查字典：" + sSQL);
			ds = new DataSourceObject(sDSN);
			con = ds.getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(sSQL);
			map = new HashMap();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			stmt.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
		return map;
	}

	/**
	 * 〖按更新、插入、删除、查找类型创建SQL〗
	 *
	 * @param nType
	 *            ，根据某种情况拼成SQL语句
	 * @return String SQL语句
	 */
	private String assembleSQL(Command cmd, int nType) {
		// A preset cmd.dbEntity.SQL is returned for every operation type, so it must match what
		// the caller binds next.
		if (!cmd.dbEntity.SQL.equals("")) {
			if (cmd.bDebug) {
				System.out.println("〖CHX-EAI〗SQL:" + cmd.dbEntity.SQL);
			}
			return cmd.dbEntity.SQL;
		}
		String s = "";
		String sSQL = "";
		Iterator it = cmd.mapFormData.keySet().iterator();
		switch (nType) {
		// 插入
		case INSERT:
			// Only '$' keys that pass isColumnName become columns. Non-Oracle databases always get
			// '?', while Oracle LOB columns get EMPTY_BLOB() or EMPTY_CLOB() literals, which the
			// binding loops must skip.
			sSQL = "INSERT INTO " + cmd.dbEntity.table + "(";
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.charAt(0) != '$') {
					continue; // ‘$’按数据表处理
				}
				key = key.substring(1);
				if (!isColumnName(key)) {
					continue;
				}
				if (s.length() > 0) {
					sSQL += ",";
					s += ",";
				}
				sSQL += key;
				if (!cmd.dbEntity.dbType.equalsIgnoreCase("ORACLE")) {
					s += "?";
					continue;
				}
				switch (getFieldType(key, cmd)) {
				case 'B':
					s += "EMPTY_BLOB()";
					break;
				case 'C':
					s += "EMPTY_CLOB()";
					break;
				default:
					s += "?";
				}
			}
			sSQL += ") VALUES (" + s + ")";
			break;
		// 更新
		case UPDATE:
			// The primary key is left out of SET and used only in WHERE, so it is always the last
			// parameter.
			sSQL = "update " + cmd.dbEntity.table + " set ";
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.charAt(0) != '$') {
					continue;
				}
				key = key.substring(1);
				if (key.equalsIgnoreCase(cmd.dbEntity.pKey)) {
					continue;
				}
				if (!isColumnName(key)) {
					continue;
				}
				if (!s.equalsIgnoreCase("")) {
					s += ",";
				}
				s += (key + "=?");
			}
			s += (" where " + cmd.dbEntity.pKey + "=?");
			sSQL += s;
			break;
		// 删除
		case DELETE:
			// A single-parameter delete keyed on pKey, executed once per selected key by doDelete.
			sSQL = "delete from " + cmd.dbEntity.table + " where "
					+ cmd.dbEntity.pKey + "=?";
			break;
		// 查找
		case FIND:
			// A findsql longer than 12 characters is used as the base. If the word WHERE appears
			// anywhere in it (any case), the key condition is appended with " and "; otherwise
			// with " where ".
			if (cmd.dbEntity.findsql.length() > 12) {
				s = cmd.dbEntity.findsql.toUpperCase();
				if (s.indexOf("WHERE") == -1) {
					sSQL = cmd.dbEntity.findsql + " where " + cmd.dbEntity.pKey
							+ "=?";
				} else {
					sSQL = cmd.dbEntity.findsql + " and " + cmd.dbEntity.pKey
							+ "=?";
				}
			} else {
				sSQL = "select ";
				while (it.hasNext()) {
					String key = (String) it.next();
					if (key.charAt(0) != '$') {
						continue;
					}
					key = key.substring(1);
					if (!isColumnName(key)) {
						continue;
					}
					if (!sSQL.equalsIgnoreCase("select ")) {
						sSQL += ",";
					}
					sSQL += key;
				}
				sSQL += " from " + cmd.dbEntity.table + " where "
						+ cmd.dbEntity.pKey + "=?";
			}
			break;
		}
		if (cmd.bDebug) {
			System.out.println("〖CHX-EAI〗SQL:" + sSQL);
		}
		return sSQL;
	}

	/**
	 * 〖获取SQL语句中操作的字段名称〗
	 *
	 * @param sSQL
	 * @param nType
	 * @param cmd
	 * @return ArrayList 字段值
	 */
	private ArrayList getSQLField(String sSQL, int nType, Command cmd) {
		// Works out which form key feeds each '?' by scanning the statement text character by
		// character. The result holds form keys resolved by getFieldName, in placeholder order.
		// Empty SQL yields null, and an unsupported type yields an empty list.
		int i;
		String sLast = "";
		ArrayList ar = null;
		String sToken = "";
		if (sSQL == null || sSQL.trim().equals(""))
			return ar;
		ar = new ArrayList();
		switch (nType) {
		case UPDATE:
			// Each '?' records the last word seen before '=' or a space. ',' clears it, so
			// "NAME=?,AGE=?" records NAME and then AGE. '=' keeps the current token, which the
			// following space turns into sLast again.
			for (i = 0; i < sSQL.length(); i++) {
				switch (sSQL.charAt(i)) {
				case '=':
					if (!sToken.equals("")) {
						sLast = sToken;
					}
					break;
				case ' ':
					if (!sToken.equals("")) {
						sLast = sToken;
					}
					sToken = "";
					break;
				case ',':
					sLast = "";
					sToken = "";
					break;
				case '?':
					ar.add(getFieldName(cmd, sLast));
					break;
				default:
					sToken += sSQL.charAt(i);
					break;
				}

			}
			break;
		case INSERT:
			// Spaces are dropped and '(' resets the token, so everything before the column list is
			// thrown away. Commas end each column name, and the first ')' ends the scan: "INSERT
			// INTO T(ID,NAME) VALUES (?,?)" gives ID and NAME.
			for (i = 0; i < sSQL.length(); i++) {
				switch (sSQL.charAt(i)) {
				case '(':
					sToken = "";
					break;
				case ')':
					if (!sToken.equals("")) {
						ar.add(getFieldName(cmd, sToken));
					}
					return ar;
				case ' ':
					break;
				case ',':
					if (!sToken.equals("")) {
						ar.add(getFieldName(cmd, sToken));
					}
					sToken = "";
					break;
				default:
					sToken += sSQL.charAt(i);
					break;
				}
			}
			break;
		case FIND:
		case QUERY:
			// Collects the select-list names before "from", skipping "select" and "as" so that an
			// alias replaces its column. "select a.ID, NAME as N from T" gives a.ID and N.
			for (i = 0; i < sSQL.length(); i++) {
				switch (sSQL.charAt(i)) {
				case ',':
					if (!sToken.equals("")) {
						ar.add(getFieldName(cmd, sToken));
						sToken = "";
						sLast = "";
					} else {
						if (!sLast.equals("")) { // 当前词为空时添加前一个词作为字段
							ar.add(getFieldName(cmd, sLast));
						}
						sLast = "";
						sToken = "";
					}
					break;
				case ' ':
					// 跳过select 和 as
					if (sToken.equalsIgnoreCase("select")
							|| sToken.equalsIgnoreCase("as")) {
						sLast = "";
						sToken = "";
						break;
					}
					if (sToken.equalsIgnoreCase("from")) {
						if (!sLast.equals("")) {
							ar.add(getFieldName(cmd, sLast));
						}
						return ar;
					}

					if (!sToken.equals("")) {
						sLast = sToken;
						sToken = "";
					}
					break;
				default:
					sToken += sSQL.charAt(i);
					break;
				}
			}
			break;
		default:
			System.out.println("〖CHX-EAI〗错误：无法获得赋值参数。");
			break;
		}
		return ar;
	}

	/**
	 * 〖获取字段名称〗
	 *
	 * @param sField
	 * @return 字段名
	 */
	private String getFieldName(Command cmd, String sField) {
		// Maps a column name to the form key holding its value. A '$'+name match (any case) is
		// returned at once. Otherwise the last plain key matching the name (any case) is used, and
		// if nothing matches, the name itself is returned.
		String sRet = "";
		Iterator it = cmd.mapFormData.keySet().iterator();
		while (it.hasNext()) {
			String sKey = (String) it.next();
			if (sKey.equalsIgnoreCase("$" + sField)) {
				return sKey;
			}
			if (sKey.equalsIgnoreCase(sField)) {
				sRet = sKey;
			}
		}
		if (sRet.equals("")) {
			sRet = sField;
		}
		return sRet;
	}

	/**
	 *
	 *〖转换流为字符串 〗
	 *
	 * @param in,必须是一个完整的文本流
	 * @return
	 */
	private String getStringFromStream(InputStream in) {
		// Joins the lines of a text stream without line separators, so "a\nb" becomes "ab". Errors
		// are printed and whatever was read so far is returned.
		String s = "";
		String sRet = "";
		try {
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					in));
			while ((s = buffer.readLine()) != null) {
				sRet += s;
			}
			buffer.close();
			in.close();
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗流转换为字符串错误！");
			e.printStackTrace();
		}
		return sRet;
	}

	/**
	 * 〖数据字典〗
	 *
	 * @param cmd
	 * @param key
	 *            ，字典主键
	 * @param sSQL
	 *            ，字典查询的SQL语句里面必须包含两个字段：keyname，keyvalue 举例sSQL="select
	 *            * from keytable where keyname like'sample.%'";
	 * @param sField
	 *            ，字典查询的条件字段
	 * @throws Exception
	 */
	public void lookupDict(Command cmd, String key, String sSQL, String sField)
			throws Exception {
		// Replaces codes in the rows of cmd.data with their dictionary text. It collects the
		// distinct values of column key, runs one IN query through Translate, and writes back each
		// value that was found. Values that were not found stay unchanged.
		if (cmd.data.isEmpty() || cmd.data.size() == 0) {
			return;
		}
		String sRet = "";
		String s = "";
		int i;
		HashMap map;
		for (i = 0; i < cmd.data.size(); i++) {
			map = (HashMap) cmd.data.get(i);
			s = (String) map.get(key);
			// Each value is quoted with its single quotes doubled; a null value becomes the text
			// 'null'. Example: DEPT values 10, 20, 10 give "'10','20'".
			s = "'" + String.valueOf(s).replace("'", "''") + "'";
			if (sRet.indexOf(s) < 0) {
				if (sRet.length() > 0) {
					sRet += ",";
				}
				sRet += s;
			}
		}
		// 构造SQL
		if (sSQL.toUpperCase().indexOf("WHERE") > 0) {
			sRet = sSQL + " and " + sField + " in (" + sRet + ")";
		} else {
			sRet = sSQL + " where " + sField + " in (" + sRet + ")";
		}
		HashMap mapRet = Translate(cmd.dbEntity.defaultDS, sRet);
		if (mapRet.isEmpty() || mapRet.size() == 0) {
			return;
		}
		// 替换
		for (i = 0; i < cmd.data.size(); i++) {
			map = (HashMap) cmd.data.get(i);
			s = (String) map.get(key);
			s = (String) mapRet.get(s);
			if (s != null) {
				map.put(key, s);
			}
		}
	}

	/**
	 * 〖取出主键的下一值 〗
	 *
	 * @param sDSN
	 * @param sKeyName
	 * @return 下一序列值
	 * @throws Exception
	 */
	public String getNextKey(String sDSN, String sKeyName) throws Exception {
		// Opens its own connection and delegates to the synchronized counter method. Any failure
		// is printed and returns null, and no commit is issued here.
		DataSourceObject ds = null;
		Connection con = null;
		String sKey = null;
		try {
			ds = new DataSourceObject(sDSN);
			con = ds.getConnection();
			sKey = getNextKey(con, sKeyName);
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗取主KEY的下一值错误。");
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			ds = null;
		}
		return sKey;
	}

	/**
	 * 〖设置主键值 〗
	 *
	 * @param sDSN
	 * @param sKeyName
	 * @param nValue
	 * @throws Exception
	 */
	public void setKeyValue(String sDSN, String sKeyName, int nValue)
			throws Exception {
		// Sets a keytable counter to nValue, inserting the row when none is found. Lookup and
		// update both use LIKE, so '%' or '_' in sKeyName can match and update several rows.
		// Failures are only printed.
		DataSourceObject ds = null;
		Connection con = null;
		String sKey = null;
		try {
			ds = new DataSourceObject(sDSN);
			con = ds.getConnection();
			PreparedStatement stmt = con
					.prepareStatement("select keyvalue from keytable where keyname like ?");
			stmt.setString(1, sKeyName);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				sKey = rs.getString(1);
			}
			rs.close();
			stmt.close();
			String sSQL;
			if (sKey == null) { // 新加
				// nValue is written into the SQL text as an integer literal; only the key name is
				// a bound parameter.
				sSQL = "insert into keytable (keyname,keyvalue) values(?,"
						+ Integer.toString(nValue) + ")";
			} else {
				sSQL = "update keytable set keyvalue=" + Integer.toString(nValue)
						+ " where keyname like ?";
			}
			stmt = con.prepareStatement(sSQL);
			stmt.setString(1, sKeyName);
			stmt.executeUpdate();
			stmt.close();
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗设置值" + sKeyName + "为："
					+ Integer.toString(nValue) + "错误。");
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			ds = null;
		}
	}

	/**
	 * 〖获取主键的某一值〗
	 *
	 * @param sDSN
	 * @param sKeyName
	 * @return 查询到的键值
	 * @throws Exception
	 */
	public int getKeyValue(String sDSN, String sKeyName) throws Exception {
		// Reads a keytable counter by LIKE match and returns it as an int. When no row matches, it
		// returns 0.
		DataSourceObject ds = null;
		Connection con = null;
		String sValue = null;
		try {
			ds = new DataSourceObject(sDSN);
			con = ds.getConnection();
			PreparedStatement stmt = con
					.prepareStatement("select keyvalue from keytable where keyname like ?");
			stmt.setString(1, sKeyName);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				sValue = rs.getString(1);
			}
			rs.close();
			stmt.close();
			if (sValue == null) {
				sValue = "0";
			}
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗取主KEY的下一值错误。");
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
		return Integer.parseInt(sValue);
	}

	/**
	 * 〖返回KEYTABLE中含有“.”的所有键表数据〗
	 *
	 * @param dsn
	 * @return ArrayList，每个元素为String[2]，[0]为表名.KEY字段，[1]为值
	 * @throws Exception
	 */
	public ArrayList getKeyTable(String dsn) throws Exception {
		// Loads every keytable row whose keyname contains a dot, ordered by keyname, as String[2]
		// pairs of name and value. Rows with empty names or non-digit values are dropped.
		PreparedStatement ps = null;
		DataSourceObject ds = null;
		Connection con = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		System.out.println("〖CHX-EAI〗载入KEYTABLE......");
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			String sSQL = "select keyname,keyvalue from keytable where keyname like '%.%' order by keyname"; // keyname字段必须包含表名
			ps = con.prepareStatement(sSQL);
			rs = ps.executeQuery();
			while (rs.next()) {
				String key = rs.getString("keyname");
				if (key == null || key.equals("")) {
					continue;
				}
				String value = rs.getString("keyvalue");
				// isNumeric accepts digits only, so negative or decimal key values are left out.
				if (!isNumeric(value)) { // 过滤掉非数值键值
					continue;
				}
				String[] str = new String[2];
				str[0] = key;
				str[1] = value;
				list.add(str);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗载入KEYTABLE中的数据失败！");
			e.printStackTrace();
			throw e;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			return list;
		}
	}

	/**
	 * 〖校对与数据库中的键值是否相同 〗
	 *
	 * @param dsn
	 * @param list
	 * @return 返回Map, 键为表名.KEY, 值为数据库中返回的值;
	 * @throws Exception
	 */
	public HashMap checkKeyTable(String dsn, ArrayList list) throws Exception {
		// Compares each stored counter with the real max(column) of its "TABLE.COLUMN" table. It
		// returns only the keys whose stored value is lower, mapped to the real maximum. Example:
		// a stored ORDERS.ID of 50 against a maximum of 57 gives {"ORDERS.ID":"57"}, which can be
		// passed to updateKeyTable.
		Statement stmt = null;
		DataSourceObject ds = null;
		Connection con = null;
		ResultSet rs = null;
		HashMap map = new HashMap();
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			stmt = con.createStatement();
			for (int i = 0; i < list.size(); i++) {
				String[] keyData = (String[]) list.get(i);
				String[] s = keyData[0].split("[.]");
				// Each key is checked in its own try block, so a missing table or a non-numeric
				// value skips only that key.
				try {
					String sSQL = "select max(" + s[1] + ") from " + s[0];
					rs = stmt.executeQuery(sSQL);
					if (rs.next()) {
						String str = rs.getString(1); // 目前的最大值
						if (str == null || str.equals("")) {
							str = "0";
						}
						if (Integer.parseInt(keyData[1]) < Integer.parseInt(str)) { // 两个值比较大小
							map.put(keyData[0], str);
						}
					}
					rs.close();
				} catch (Exception e) {
					System.out.println("〖CHX-EAI〗无法校对" + keyData[0] + "，原因："
							+ e.getMessage());
				}
			}
			stmt.close();
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗校对数据源" + dsn + "中KEYTABLE的数据失败！");
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
		return map;
	}

	/**
	 * 〖更新数据表中的键值〗
	 *
	 * @param dsn
	 * @param pre
	 *            为键前缀
	 * @param map
	 *            为需要修改的,键为表名.KEY，值为需要修改成的值
	 * @throws Exception
	 */
	public void updateKeyTable(String dsn, String pre, HashMap map)
			throws Exception {
		// Sets keyvalue for every entry in map, with keyname formed as pre+key. The stored values
		// must parse as int. Failures are only printed and are not rethrown.
		DataSourceObject ds = null;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			String sSQL = "update keytable set keyvalue=? where keyname=?";
			Iterator it = map.keySet().iterator();
			ps = con.prepareStatement(sSQL);
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) map.get(key);
				ps.setInt(1, Integer.parseInt(value));
				ps.setString(2, pre + key);
				ps.executeUpdate();
				ps.clearParameters();
				System.out.println("〖CHX-EAI〗修改" + key + "为" + value);
			}
			ps.close();
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗更新KEYTABLE中的数据失败！");
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
	}

	/**
	 * 〖实现各种增删改语句 〗
	 *
	 * @param sSQL
	 * @throws Exception
	 */
	public void doCommand(String dsn, String sSQL) throws Exception {
		// Runs one statement without parameters on its own connection; a failure is rethrown as an
		// Exception carrying the SQL and the cause.
		PreparedStatement ps = null;
		DataSourceObject ds = null;
		Connection con = null;
		boolean bErr = false;
		String str = "";
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			ps = con.prepareStatement(sSQL);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			str = "〖CHX-EAI〗执行SQL语句：" + sSQL + ".\r\n错误原因：" + e.getMessage();
			System.out.println(str);
			e.printStackTrace();
			bErr = true;
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(str);
			}
		}
	}

	/**
	 * 〖备注：查询数据〗
	 *
	 * @param dsn
	 * @param SQL，查询的SQL
	 * @param parameter，SQL参数
	 * @param nCount，需要查询出的记录数，0表示全部查询出来
	 * @throws Exception
	 */
	public ArrayList doPrepareQuery(String dsn, String SQL, String[] parameter,
			int nCount) throws Exception {
		// Opens a connection for the shared-connection query and closes it afterwards. On failure
		// it returns null instead of throwing.
		DataSourceObject ds = null;
		Connection con = null;
		ArrayList list = null;
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			list = doPrepareQuery(con, SQL, parameter, nCount);
		} catch (Exception e) {
			System.out.println("〖CHX-EAI〗查询语句运行错误,SQL语句：" + SQL);
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
		}
		return list;
	}

	/**
	 * 〖删除数据 〗
	 *
	 * @param dsn
	 * @param SQL，删除的SQL
	 * @param selected，待删除记录的主键值
	 * @throws Exception
	 */
	public void doPrepareDelete(String dsn, String SQL, String[] selected)
			throws Exception {
		// Executes SQL once per value in selected, binding each value to the first parameter, in
		// array order.
		DataSourceObject ds = null;
		Connection con = null;
		PreparedStatement ps = null;
		boolean bErr = false;
		String sErr = "";
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			ps = con.prepareStatement(SQL);
			for (int i = 0; i < selected.length; i++) {
				ps.clearParameters();
				ps.setString(1, selected[i]);
				ps.executeUpdate();
			}
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
			bErr = true;
			System.out.println("删除操作：" + SQL + ",原因：" + e.getMessage());
			sErr = "删除错误：" + e.getMessage();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(sErr);
			}
		}
	}

	/**
	 * 〖更新数据 〗
	 *
	 * @param dsn
	 * @param SQL，更新的SQL
	 * @param parameter，SQL参数
	 * @throws Exception
	 */
	public void doPrepareUpdate(String dsn, String SQL, String[] parameter)
			throws Exception {
		// Binds the parameters in order; the array must not be null, because its length drives the
		// loop.
		DataSourceObject ds = null;
		Connection con = null;
		PreparedStatement ps = null;
		boolean bErr = false;
		String str = "";
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			ps = con.prepareStatement(SQL);
			for (int i = 0; i < parameter.length; i++) {
				ps.setString(i + 1, parameter[i]);
			}
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
			bErr = true;
			str = "〖CHX-EAI〗修改数据错误：" + e.getMessage() + "，错误的SQL语句：" + SQL;
			System.out.println(str);
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(str);
			}
		}
	}

	/**
	 * 〖运行存储过程〗
	 *
	 * @param dsn
	 * @param SQL，调用存储过程SQL语句，存储过程执行表达式，如"{CALL SP_CUST1(?,?,?)}"
	 * @param parameters
	 *            ,输入的参数
	 * @return boolean，存储过程调用返回
	 * @throws Exception
	 */
	public boolean doExecute(String dsn, String SQL, String[] parameters)
			throws Exception {
		// Calls a stored procedure with string inputs only, and tolerates a null parameter array.
		// The result is CallableStatement.execute(): true when the first result is a ResultSet.
		DataSourceObject ds = null;
		Connection con = null;
		CallableStatement cs = null;
		boolean bErr = false;
		String sErr = "";
		boolean bRet = false;
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			cs = con.prepareCall(SQL);
			if (parameters != null) {
				for (int i = 0; i < parameters.length; i++) {
					cs.setString(i + 1, parameters[i]);
				}
			}
			bRet = cs.execute();
		} catch (Exception e) {
			System.out.println("存储过程：" + SQL + "执行错误，原因：" + e.getMessage());
			e.printStackTrace();
			bErr = true;
			sErr = "执行存储过程错误，原因：" + e.getMessage();
		} finally {
			if (con != null) {
				con.close();
			}
			if (ds != null) {
				ds.disconnect();
			}
			if (bErr) {
				throw new Exception(sErr);
			}
		}
		return bRet;
	}

	/**
	 *
	 * 〖共享查询相同的连接 〗
	 *
	 * @param con
	 * @param SQL
	 * @param params
	 * @param nCount
	 *            ,检索的记录数，nCount<=0表示检索整个SQL语句记录
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList doPrepareQuery(Connection con, String SQL, String[] params,
			int nCount) throws Exception {
		// Runs a query on a connection the caller owns and does not close it. Up to nCount rows
		// are returned as maps keyed by upper-cased column name, and an nCount of 0 or less
		// returns all rows.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int n = 0;
		ArrayList lstData = new ArrayList();
		ps = con.prepareStatement(SQL);
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
		}
		rs = ps.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		while (rs.next()) {
			n++;
			if (nCount > 0 && n > nCount) {
				break;
			}
			HashMap map = new HashMap();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				String sKey = rsmd.getColumnName(i).toUpperCase();
				map.put(sKey, this.getFieldContent(rs, i));
			}
			lstData.add(map);
		}
		rs.close();
		ps.close();
		return lstData;
	}

	/**
	 * Accepts names made only of letters, digits and _ . $ #. "USER_NAME" and "A.ID" pass, "name
	 * desc" does not. Form keys are filtered through this before being placed in SQL text.
	 */
	private boolean isColumnName(String str) {
		if (str == null || str.equals("")) {
			return false;
		}
		return Pattern.compile("[A-Za-z0-9_.$#]+").matcher(str).matches();
	}

	/**
	 * True only for strings made entirely of digits. Blank input is false, and a space or a sign
	 * or dot makes it false, so " 12" and "-3" both fail.
	 */
	private boolean isNumeric(String str) {
		if (str == null || str.trim().equals("")) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * Prints false, because '.' is not a digit.
	 */
	public static void main(String[] ar) {
		AppDAO dao = new AppDAO();
		boolean b = dao.isNumeric("0.2222");
		System.out.print(b);
	}

}
