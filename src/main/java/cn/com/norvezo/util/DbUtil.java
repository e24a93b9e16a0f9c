/*
 * Wraps one JDBC connection, taken either from a JNDI DataSource or from DriverManager, and runs
 * every statement of the instance on it. insert builds an INSERT from a column-to-String map, can
 * fill the key from getNextKey's keytable counter, and fills listed CLOB/BLOB columns in a second
 * step. prepareQuery and query turn result rows into HashMaps of column name to the text from
 * getFieldContent. Transactions stay with the caller through setAutoCommit, commit and rollback,
 * and close releases the connection.
 */
package cn.com.norvezo.util;

import cn.com.norvezo.frame.FrameData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class DbUtil {
	/**
	 * Set by whichever connect the constructor calls; each connect either assigns it or throws, so
	 * the constructor fails instead of leaving an unconnected instance.
	 */
	private Connection con = null;
	public DbUtil() throws Exception{
		FrameData fd = FrameData.getInstance();
		connect(fd.getDefaultDSN());
	}
	public DbUtil(String dsn) throws Exception{
		connect(dsn);
	}
	public DbUtil(String jdbcDriver,String url,String user,String pwd) throws Exception{
		connect(jdbcDriver,url,user,pwd);
	}    
	/**
	 * Looks the name up in the default InitialContext; each failure is printed and then rethrown
	 * unchanged to the constructor.
	 */
	private void connect(String jndiname) throws Exception {
		try {
	    	Context ctx = new InitialContext();
	    	DataSource ds = (DataSource)ctx.lookup(jndiname);
	    	con = ds.getConnection();      
		} 
		catch(NamingException ne)	{
			System.out.println("数据源"+jndiname+"无法获得！"+ne.getMessage());
			throw ne;
		}
		catch(SQLException se)	{
			System.out.println("数据源"+jndiname+"初始化失败："+se.getMessage());
			throw se;
		}
		catch(Exception e)	{
	    	System.out.println("初始化上下文错误！"+e.getMessage());
	    	throw e;
		}
	}
	private void connect(String jdbcDriver,String url,String user,String pwd) throws Exception {
	    // Loading the driver class lets DriverManager find a driver for the URL.
	    Class.forName(jdbcDriver);
	    con = DriverManager.getConnection(url,user,pwd);
	}
	public void setAutoCommit(boolean bAutoCommit) throws Exception {
	    con.setAutoCommit(bAutoCommit);
	}
	public void commit() throws Exception{
	    con.commit();
	}
	public void rollback() throws Exception{
	    con.rollback();
	}
	public void close() throws Exception {
	    if(con ==null) return;
	    con.close();
	}	
	/**
	 * Values must be Strings because they are cast on binding. The key set is iterated twice, once
	 * to build the SQL and once to bind, so placeholders and setString indexes line up only if the
	 * map is not changed between the two passes. LOB names match columns case-insensitively.
	 * Example: map {NAME, BODY} and clob {"body"} give "insert into T(NAME,BODY) values
	 * (?,EMPTY_CLOB())" in HashMap order, and only NAME is bound.
	 */
	public void insert(String table,HashMap map,String pKey,String nextKey,String[] clob,String[] blob) throws Exception{
	    String pkValue = "";
		String sField = "";
		String sClause = "";
		Iterator it = null;
		boolean b = false;
		String s = "";
		if(nextKey != null && !nextKey.equals("")) {
		    // The generated key is stored under pKey, so it becomes one more column of the insert
		    // and is found again by the LOB select below.
		    pkValue = getNextKey(con,nextKey);
		    map.put(pKey,pkValue);
		}
		it = map.keySet().iterator();
		while(it.hasNext()){
		    String key = (String)it.next();
		    if(!sField.equals("")){
				sField = sField+",";
				sClause = sClause+",";
			}
			sField = sField+key;
			b = false;
			if(clob != null){
			    for(int i=0;i<clob.length;i++){
			        if(clob[i].equalsIgnoreCase(key)){
						b = true;
						sClause = sClause+"EMPTY_CLOB()";
						break;
					}
			    }
			    // A LOB column gets an empty locator and no "?", so it must also be skipped when
			    // binding.
			    if(b) continue;
			}
			if(blob != null){
			    for(int i=0;i<blob.length;i++){
			        if(blob[i].equalsIgnoreCase(key)) {
						b = true;
						sClause = sClause+"EMPTY_BLOB()";
						break;
					}
			    }
			    if(b) continue;
			}
			sClause = sClause+"?";		    
		}
		String SQL = "insert into "+table+"("+sField+") values ("+sClause+")";
		PreparedStatement ps = con.prepareStatement(SQL);
		ResultSet rs = null;
		int n = 1;
		it = map.keySet().iterator();
		while(it.hasNext()) {
			String key = (String)it.next();
			b = false;
			if(clob !=null) {
			    for(int i=0;i<clob.length;i++) {
			        if(clob[i].equalsIgnoreCase(key)) b = true;
			    }
			}
			if(blob !=null) {
			    for(int i=0;i<blob.length;i++) {
			        if(blob[i].equalsIgnoreCase(key)) b = true;
			    }
			}
			// n counts only real placeholders, so it stays behind the column position whenever a
			// LOB column came earlier.
			if(!b){
				ps.setString(n,(String) map.get(key));
				n++;
			}
		}  	
		ps.executeUpdate();
		if(blob !=null || clob !=null){
		    sField = "";
		    if(clob != null) {
				for(int i=0;i<clob.length;i++) {
			    	if(!sField.equals("")) sField = sField+",";
			    	sField = sField+clob[i];
				}
		    }
		    if(blob != null) {
				for(int i=0;i<blob.length;i++) {
			    	if(!sField.equals("")) sField = sField+",";
			    	sField = sField+blob[i];
				}
		    }
			if(!sField.equals("")){
			    // The LOB columns are read back by primary key with a row lock, which needs pKey
			    // in the map and the empty locators from the insert.
			    SQL = "select "+sField+" from "+table+" where "+pKey+"=? for update";
				ps.close();
				ps = con.prepareStatement(SQL);
				ps.setString(1,(String)map.get(pKey));
				rs = ps.executeQuery();
				if(rs.next()) {
					if(clob != null){
						for(int i=0;i<clob.length;i++){
							// The casts need the Oracle driver's LOB classes; a missing map value
							// is written as an empty string.
							CLOB fClob = (CLOB)rs.getClob(clob[i]);
							BufferedWriter w = new BufferedWriter(fClob.getCharacterOutputStream());
							s = (String)map.get(clob[i]);
							if(s == null) s = "";
							w.write(s);
							w.close();
			    		}
					}
					if(blob != null){			    
						for(int i=0;i<blob.length;i++){
							BLOB fBlob = (BLOB)rs.getBlob(blob[i]);
							OutputStream out = fBlob.getBinaryOutputStream();
							s = (String)map.get(blob[i]);
							if(s == null) s = "";
							// The String becomes bytes in the platform default charset.
							out.write(s.getBytes());
							out.close();
			    		}
					}
				}
				rs.close();
				// With auto-commit off the LOB writes wait for the caller's commit.
				if(con.getAutoCommit()) con.commit();
			}
		}
		ps.close();
	}
	// Returns the next key value from keytable; when the key is unknown and has the form
	// table.field, it starts after the current maximum of that field. Inside a transaction the
	// key row is read for update, so a second transaction waits for the first one's key.
	private static synchronized String getNextKey(Connection cn1,String key) throws Exception {
		String sKey = null;
		String sSQL = "";	
		try {
			PreparedStatement ps = cn1.prepareStatement("select keyvalue from keytable where keyname=?"
				+ (cn1.getAutoCommit() ? "" : " for update"));
			ps.setString(1,key);
			Statement stmt = ps;
			ResultSet rs = ps.executeQuery();
			if(rs.next())	{
			    sKey =rs.getString(1);
			}	
			rs.close();
			stmt.close();
			if(sKey == null){
				String[] s = Pub.split(key,".");
				sKey ="1";
				// Keys that Pub.split does not cut into exactly two parts start at 1 without a max
				// query.
				if(s.length ==2){
					sSQL = "select max("+s[1]+") from "+s[0];
					try	{
						stmt = cn1.createStatement();
						rs = stmt.executeQuery(sSQL);
						if(rs.next()) {
							sKey = rs.getString(1);
							if(sKey == null || sKey.equals("")) sKey = "1";
							else sKey = Integer.toString(Integer.parseInt(sKey)+1);
						}
					}
					catch(Exception e) {
						// A failing max query is printed and leaves the key at 1.
						System.out.println("【CHX-EAI】表:"+s[0]+"或字段："+s[1]+"不存在！"+e.getMessage());
						e.printStackTrace();
					}
			  rs.close();
			  stmt.close();
				}
				sSQL = "insert into keytable (keyname,keyvalue) values(?,?)";
			}
			else {
				sKey = Integer.toString(Integer.parseInt(sKey)+1);
				sSQL = "update keytable set keyvalue=keyvalue+1 where keyname=?";
			}
			ps=cn1.prepareStatement(sSQL);
			ps.setString(1,key);
			// Only the insert has a second parameter, the new value; the update raises the stored
			// value in SQL.
			if(sSQL.startsWith("insert")) ps.setString(2,sKey);
			ps.executeUpdate();
			ps.close();			
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return sKey;
	}
	
	/**
	 * Runs the same one-parameter statement once per value; a null array runs nothing.
	 */
	public void prepareDelete(String SQL,String[] selected) throws Exception{
		PreparedStatement ps = null;
		ps = con.prepareStatement(SQL);
		if(selected != null) {
		    for(int i=0;i<selected.length;i++) {
				ps.clearParameters();
				ps.setString(1,selected[i]);
				ps.executeUpdate();
		    }
		}
		ps.close();
	}

	/**
	 * Parameters bind in order from index 1; a null array runs the statement unbound.
	 */
	public void prepareUpdate(String SQL,String[] parameter) throws Exception{
		System.out.println(SQL);
		PreparedStatement ps = null;
		ps = con.prepareStatement(SQL);
		if(parameter !=null) {
		    for(int i=0;i<parameter.length;i++){
				ps.setString((i+1),parameter[i]);
			}
		}
		ps.executeUpdate();
		ps.close();
	}

	public void runSQL(String SQL) throws Exception {
		System.out.println(SQL);
		Statement stmt = null;
		stmt = con.createStatement();
		stmt.executeUpdate(SQL);
		stmt.close();
	}	
	public ArrayList prepareQuery(String SQL,String[] params) throws Exception{
		// The default cap is 10000 rows.
		return prepareQuery(SQL,params,10000);
	}

	public ArrayList prepareQuery(String SQL,String[] params,int nCount) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int n = 0;	
		ArrayList lstData = new ArrayList();
		ps = con.prepareStatement(SQL);
		try {
			if(params !=null && params.length > 0){
			    for(int i=0;i<params.length;i++){
					ps.setString((i+1),params[i]);
			    }
			}
			rs = ps.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			while(rs.next()) {
		    	n++;
				// n is counted before the check, so exactly nCount rows are kept: with 2, the
				// third row gives n=3 and stops. A count of zero or less reads all rows.
				if(nCount > 0 && n > nCount) break;
				HashMap map = new HashMap();
				for(int i=1;i <= rsmd.getColumnCount();i++){
					String sKey = rsmd.getColumnName(i);
					// Columns with the same name share one key, and the later column's value wins.
					map.put(sKey,getFieldContent(rs,i));
				}
				lstData.add(map);
			}
			rs.close();
		}
		finally {
			ps.close();
		}
		return lstData;
	}
	/**
	 * Picks a reader by the column's type name, ignoring case, and always returns text; any error
	 * is printed and gives "", so one bad column does not stop the row.
	 */
	private String getFieldContent(ResultSet rs,int nCol){
	    String strColName = "",strColType = "";
		byte[] buffer = null;
		try {
		    ResultSetMetaData rsmd = rs.getMetaData();
		    strColType = rsmd.getColumnTypeName(nCol);
		    strColName = rsmd.getColumnName(nCol);					
		    if(strColType.equalsIgnoreCase("CLOB")) {
		        StringBuffer sLOB = new StringBuffer();
				Clob clob = rs.getClob(strColName);
				if(clob != null){
					Reader is = clob.getCharacterStream();
					BufferedReader br = new BufferedReader(is);
					int c;
					while ((c = br.read()) != -1) sLOB.append((char)c);
					br.close();
				}
				return sLOB.toString();
			}
			if(strColType.equalsIgnoreCase("BLOB")) {
				StringBuffer sLOB = new StringBuffer();
				Blob blob = rs.getBlob(strColName);
				if((blob != null && blob.length() != 0)){
					InputStream is =blob.getBinaryStream();
					buffer = new byte[(int)blob.length()];
					// The whole BLOB is read into one array of its length and decoded with the
					// platform default charset.
					new DataInputStream(is).readFully(buffer);
					sLOB.append(new String(buffer));
					is.close();
				}
				return sLOB.toString();
			}
			if(strColType.equalsIgnoreCase("TEXT")){
				StringBuffer sLOB = new StringBuffer();
				Reader reader = rs.getCharacterStream(strColName);
				if(reader == null) return "";
		    	char[] charbuf = new char[1024];
		    	int i = 0;
		    	// Read in 1024-char chunks until read returns no characters.
		    	for(i=reader.read(charbuf);i>0;i=reader.read(charbuf)){
					sLOB.append(charbuf,0,i);
		    	}
		    	reader.close();
		    	return sLOB.toString();
			}
			if(strColType.equalsIgnoreCase("NUMBER")) {
				String str = rs.getString(strColName);
				if(str != null && str.charAt(0) == '.'){
					// Example: ".5" becomes "0.5".
					str = "0"+ str;
				}
				// drop the trailing zeros of the decimal part, and the point when nothing follows it
				if(str != null && !str.equals("")){
					// Example: "12.5000" becomes "12.5" and "0.0005" stays. A value without a point
					// is returned unchanged.
					int  n = str.indexOf(".");
					if(n != -1){
						str = str.replaceAll("\\.?0+$","");
						return str;
					}
					
				}
				return str;
			}
	    	// All other types use the driver's own string conversion.
	    	return rs.getString(strColName);
		}
		catch(Exception e) {
			System.out.println("CHX-EAI:读取字段"+strColName+"的内容错误！字段的类型为："+strColType+"原因为："+e.getMessage());
			e.printStackTrace();
			return "";
		}
	}
	
	public ArrayList query(String sSQL) throws Exception{
		// No parameters and the default 10000-row cap.
		return prepareQuery(sSQL,null);
	}
}
