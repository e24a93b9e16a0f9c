/*
 * Wraps one JDBC connection, opened either from a JNDI DataSource or through DriverManager,
 * together with one current PreparedStatement and the last ResultSet. Callers prepare a statement
 * and bind values with setParameter. They then run executeUpdate or executeQuery, or call addBatch
 * repeatedly and then executeBatchPara. closeStatement comes next, and commit, rollback and
 * disconnect act on the shared connection. Each prepareStatement call replaces the held statement,
 * so only one statement is driven at a time.
 */
package cn.com.norvezo.database;

import java.sql.PreparedStatement;
import java.sql.Types;

import javax.naming.Context;
import javax.naming.InitialContext;

public class DataSourceObject implements java.io.Serializable {
	public static final int OPEN_CURSOR_MAX_SIZE = 100;

	private javax.sql.DataSource ds = null;

	private java.sql.Connection con = null;
	private java.sql.PreparedStatement stmt = null;
	private java.sql.ResultSet rs = null; 

	/**
	 * Looks the JNDI name up and opens a connection from it; auto-commit keeps the DataSource's
	 * setting, unlike the driver constructor.
	 */
	public DataSourceObject(String jndiName) throws java.lang.Exception {
		connect(jndiName);
	}

	public DataSourceObject(String jdbcDriver, String url, String user,
			String pwd) throws java.lang.Exception {
		Class.forName(jdbcDriver);
		con = java.sql.DriverManager.getConnection(url, user, pwd);
		// Auto-commit is off here, so work done through this connection only takes effect after
		// commit, or is undone by rollback.
		con.setAutoCommit(false);
	}

	private void connect(String jndiname) throws java.lang.Exception {
		// Each catch prints the failure and rethrows the same exception, so the constructor fails
		// rather than leaving con null.
		try {
			Context ctx = new InitialContext();

			if (ctx == null) {
				ctx = getInitialContext();
			}
			ds = (javax.sql.DataSource) ctx.lookup(jndiname);
			con = ds.getConnection();
		} catch (javax.naming.NamingException ne) {
			System.out.println("数据源" + jndiname + "无法获得！"+ne.getMessage());
			ne.printStackTrace();
			throw ne;
		} catch(java.sql.SQLException se){
			System.out.println("数据源" + jndiname + "初始化失败："+se.getMessage());
			se.printStackTrace();
			throw se;
		} catch (java.lang.Exception e) {
			System.out.println("初始化数据源" + jndiname + "错误！"+e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Builds a context from a fixed factory class and provider URL; credentials are only added
	 * when user is non-null, and a null password then becomes an empty string.
	 */
	private Context getInitialContext() throws java.lang.Exception {
		String url = "t3://localhost:80";
		String user = null;
		String password = null;
		java.util.Properties properties = null;
		Context context = null;

		try {
			properties = new java.util.Properties();

			properties.put(Context.INITIAL_CONTEXT_FACTORY,
					"weblogic.jndi.WLInitialContextFactory");
			properties.put(Context.PROVIDER_URL, url);
			if (user != null) {
				properties.put(Context.SECURITY_PRINCIPAL, user);
				properties.put(Context.SECURITY_CREDENTIALS,
						(password == null) ? "" : password);
			}

			context = new InitialContext(properties);
		} catch (java.lang.Exception e) {
			System.out.println("不能初始化WEBLOGI上下文：" + url + "请确保服务器已经启动。");
			e.printStackTrace();
			throw e;
		}

		return context;
	}

	public void disconnect() throws java.sql.SQLException {
		if (con != null) {
			con.close();
			con = null;
		}
		if (ds != null) {
			ds = null;
		}
	}

	public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
		con.setAutoCommit(autoCommit);
	}

	public void commit() throws java.sql.SQLException {
		con.commit();
	}

	public void rollback() throws java.sql.SQLException {
		con.rollback();
	}

	/**
	 * Prepares the statement that setParameter, executeUpdate, executeQuery, addBatch and
	 * closeStatement work on.
	 */
	public void prepareStatement(String sql) throws java.sql.SQLException {
		stmt = con.prepareStatement(sql);
	}

	public int executeUpdate() throws java.sql.SQLException {
		int count = 0;
		count = stmt.executeUpdate();
		return count;
	}

	
	/**
	 * The result is kept in rs as well as returned; nothing in this class closes it, so the caller
	 * must.
	 */
	public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
		rs = null;
		rs = stmt.executeQuery();
		return rs;
	}

	
	/**
	 * Converts obj, which must be a String for every listed type, into the JDBC value for the
	 * given java.sql.Types code; for example setParameter(1, "42", Types.INTEGER) binds the int 42
	 * to the first placeholder. Unparseable text throws from the parse or valueOf call, and a type
	 * code not listed binds nothing.
	 */
	public void setParameter(int i, Object obj, int intType)
			throws java.sql.SQLException {
		if (intType == Types.CHAR) {
			stmt.setString(i, (String) obj);
		} else if (intType == Types.VARCHAR) {
			stmt.setString(i, (String) obj);
		} else if (intType == Types.LONGVARCHAR) {
			stmt.setString(i, (String) obj);
		} else if (intType == Types.DATE) {
			// Date.valueOf needs the yyyy-[m]m-[d]d form, and Time and Timestamp likewise need
			// their JDBC escape formats.
			stmt.setDate(i, java.sql.Date.valueOf((String) obj));
		} else if (intType == Types.TIME) {
			stmt.setTime(i, java.sql.Time.valueOf((String) obj));
		} else if (intType == Types.TIMESTAMP) {
			stmt.setTimestamp(i, java.sql.Timestamp.valueOf((String) obj));
		} else if (intType == Types.SMALLINT) {
			stmt.setShort(i, Short.parseShort((String) obj));
		} else if (intType == Types.INTEGER) {
			stmt.setInt(i, Integer.parseInt((String) obj));
		} else if (intType == Types.BIGINT) {
			stmt.setLong(i, Long.parseLong((String) obj));
		} else if (intType == Types.FLOAT) {
			stmt.setFloat(i, Float.parseFloat((String) obj));
		} else if (intType == Types.DOUBLE) {
			stmt.setDouble(i, Double.parseDouble((String) obj));
		} else if (intType == Types.DECIMAL) {
			stmt.setBigDecimal(i, new java.math.BigDecimal((String) obj));
		}
	}

	
	public void closeStatement() throws java.sql.SQLException {
		stmt.close();
		stmt = null;
	}

	
	public java.sql.Connection getConnection() {
		return con;
	}

	
	public PreparedStatement getPreparedStatement() {
		return stmt;
	}

	
	/**
	 * Both batch methods act on the statement from prepareStatement; bind parameters before each
	 * addBatch, then call executeBatchPara once to send all queued rows.
	 */
	public void addBatch() throws java.sql.SQLException {
		stmt =  this.getPreparedStatement();
		stmt.addBatch();
	}

	
	public void executeBatchPara() throws java.sql.SQLException {
		stmt =  this.getPreparedStatement();
		stmt.executeBatch();
	}
}
