/*
 * Holds one JDBC connection, opened on first use from a JNDI data source or from a driver, URL,
 * user and password, and runs inserts, updates, deletes, queries and stored-procedure calls on it
 * with every parameter bound as a string. Autocommit is off unless setAutoCommit turns it on, so
 * callers own the commit, rollback and close sequence. On Oracle, insert and update first write
 * EMPTY_CLOB() or EMPTY_BLOB() into the named LOB columns, then updateLobContent locks the row and
 * streams the map values into those locators. getNextKey hands out numeric keys kept in a keytable
 * row. prepareQuery returns each row as a HashMap of column name to text built by getFieldContent.
 */
package cn.com.norvezo.database;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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

/* *
 * 数据库访问类(直接写入BLOB和CLOB字段)
 * 事务处理类
 * 可以设置自动提交
 */
public class TransactionDAO
{
	//数据库类型
	private String m_dbType;
	/**
	 * When null or empty, connect() opens a JDBC connection from the four fields below instead of
	 * looking up this name.
	 */
	private String m_jndiName=null;
	private String m_jdbcDriver;
	private String m_Url;
	private String m_User;
	private String m_Pwd;
	/**
	 * Remembered separately from the connection so that a connection opened later still takes the
	 * mode set before it existed.
	 */
	private boolean m_bAutoCommit;
	
	/**
	 * Null until first use and again after close(); each operation except commit, rollback and
	 * close opens it on demand through connect().
	 */
	private Connection con = null;
	@SuppressWarnings("unused")
	private boolean m_bIsConnected;
	private boolean m_bNeedCommit;

	//JNDI structure
	public TransactionDAO(String jndiName)
	{
		//缺省不自动提交，比较安全
		m_jndiName=jndiName;
		m_bAutoCommit=false;
		m_bIsConnected=false;
		m_bNeedCommit=false;
	}
	public TransactionDAO(String jdbcDriver,String url,String user, String pwd)
	{
		m_jdbcDriver=jdbcDriver;
		m_Url=url;
		m_User=user;
		m_Pwd=pwd;
		m_bAutoCommit=false;
		m_bIsConnected=false;
		m_bNeedCommit=false;
	}
	
	//connect to the database, using JNDI if a name is set, otherwise JDBC
	private void connect()throws Exception{
		if ( (m_jndiName==null) || (m_jndiName.equals("")) ){
			connect(m_jdbcDriver,m_Url,m_User,m_Pwd);
		}else{
			connect(m_jndiName);
		}
		System.out.println("〖db〗create connection "+ con.toString());
	}
	
	private void connect(String jndiname)throws Exception
	{
		try {
			//初始化JNDI访问
			Context ctx = new InitialContext();
			
			//获取数据源及其数据库连接
			DataSource ds=(DataSource)ctx.lookup(jndiname);
			con = ds.getConnection();
			// LOB handling in insert, update and updateLobContent only runs when this product name
			// equals "oracle" ignoring case.
			m_dbType=getDatasourceType();
			// Applies the mode chosen before connecting, which is false unless setAutoCommit was
			// called first.
			con.setAutoCommit(m_bAutoCommit);
			m_bIsConnected=true;
		}catch(NamingException ne){
			System.out.println("数据源" +jndiname+"无法获得！"+ne.getMessage());
			// Each catch logs and rethrows the same exception, so the caller still sees the
			// original type.
			throw ne;
		}catch(SQLException se){
			System.out.println("数据源"+jndiname+"初始化失败："+se.getMessage());
			throw se;
		}catch(Exception e){
			System.out.println("初始化上下文错误！"+e.getMessage());
			throw e;
		}
	}
	
	private void connect(String jdbcDriver,String url,String user, String pwd)throws Exception{
		String error="";
		try {
			//Load the driver
			Class.forName(jdbcDriver);
			con = DriverManager.getConnection(url,user,pwd);
			m_dbType=getDatasourceType();
			con.setAutoCommit(m_bAutoCommit);
			m_bIsConnected=true;
		} catch (Exception e) {
			e.printStackTrace();
			error="数据源:"+url+"连接错误："+e.getMessage();
			System.out.println(error);
			throw e;
		}
	}

	//set the autocommit mode
	public void setAutoCommit(boolean bAutoCommit) throws Exception{
		m_bAutoCommit=bAutoCommit;	
		// With no open connection only the flag changes, and connect() applies it later; per JDBC,
		// switching autocommit on mid-transaction commits that transaction.
		if (con!=null){
			con.setAutoCommit(bAutoCommit);
		}
	}
	
	//commit the transaction
	public void commit() throws Exception{
		if (con==null){
			return ;
		}
		con.commit();
	}
	
	//rollback the transaction
	public void rollback()throws Exception{
		if (con==null){
			return ;
		}
		con.rollback();		
	}
	
	//close the database connection
	public void close() throws Exception{
		if (con==null){
			return ;
		}
		con.close();
		System.out.println("〖db〗free connection "+ con.toString());
		// Clearing the field makes the next operation open a fresh connection.
		con=null;
	}
	
	//insert new data 
	public void insert(HashMap map,String table,String pKey,String nextKey,String clob[],String blob[]) throws Exception{
		if (con==null){
			connect();
		}
		m_bNeedCommit=true;
		String pkValue="";
		String sField="";String sClause="";Iterator it=null;
		String key;
		boolean b=false;int i=0;
		
		//如果需要自动计算最大编号的话(nextKey不空，说明不是自增主键)
		if (nextKey!=null && !nextKey.equals("")){
			pkValue=getNextKey(nextKey);
			map.put(pKey,pkValue);
		}

		//extract the field names and values
		it=map.keySet().iterator();
		while (it.hasNext()){
			key=(String)it.next();
			if (!sField.equals("")){
				sField+=",";
				sClause+=",";
			}
			sField+=key;
			
			//连接Oracle数据库的特殊处理
			if (m_dbType.equalsIgnoreCase("oracle")){
				b=false;
				//必须处理CLOB字段，如果是就跳过部分处理
				if (clob!= null) {
					for (i=0;i<clob.length;i++)	{
						if (clob[i].equalsIgnoreCase(key)){
							//是CLOB字段，不是一般的字段
							b=true;
							sClause+="EMPTY_CLOB()";
							break;
						}
					}
					// A LOB column gets its EMPTY_ locator instead of a "?", e.g. map {NAME, BODY}
					// with clob {"BODY"} yields "values (?,EMPTY_CLOB())" in the map's key order.
					if (b){
						continue;
					}
				}

				if (blob!= null) {
					for (i=0;i<blob.length;i++)	{
						if (blob[i].equalsIgnoreCase(key)){
							//是BLOB字段，不是一般的字段
							b=true;
							sClause+="EMPTY_BLOB()";
							break;
						}
					}
					if (b){
						continue;
					}
				}
				
			}
			sClause+="?";
		}
		
		String SQL="insert into " + table +"(" + sField + ") values ("+sClause+")";
		PreparedStatement ps = con.prepareStatement(SQL);
		int n=1;
		//set the field values
		it=map.keySet().iterator();
		
		//必须在最后更新CLOB内容
		while (it.hasNext()){
			key=(String)it.next();
			// Marks LOB keys so they get no setString; n counts only real placeholders, so
			// parameter positions stay aligned with the "?" list.
			b=false;
			
			//连接Oracle数据库的特殊处理
			if (m_dbType.equalsIgnoreCase("oracle")){
				//必须处理CLOB字段，如果是就跳过部分处理
				if (clob!= null) {
					for (i=0;i<clob.length;i++)	{
						if (clob[i].equalsIgnoreCase(key)){
							//是CLOB字段，不是一般的字段
							b=true;
						}
					}
				}
				
				if (blob!= null) {
					for (i=0;i<blob.length;i++)	{
						if (blob[i].equalsIgnoreCase(key)){
							//是BLOB字段，不是一般的字段
							b=true;
						}
					}
				}
				
			}
			
			if (!b){
				ps.setString(n,(String)map.get(key));
				n++;
			}
		}
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}

		// Runs after the row exists, because the LOB content is written through locators selected
		// from that row.
		updateLobContent(map,table,pKey,clob,blob);//处理二进制字段数据
	}
	
	/* *
	 * 1.update record(如拟更新内容为空不会修改记录)
	 * 2.need commit
	 */
	public void update(HashMap map,String table,String pKey,String clob[],String blob[]) throws Exception{
		if (con==null){
			connect();
		}
		m_bNeedCommit=true;
		String SQL="";
		Iterator it=null;
		String key;
		boolean b=false;int i=0;
		String s="";
		it=map.keySet().iterator();
		while (it.hasNext()){
			key=(String)it.next();
			// The key column is left out of the set list and bound instead in the where clause.
			if (pKey.equals(key)){continue;}
			s="?";
			//如果是oracle,LOB字段先置为空值，其内容由updateLobContent写入
			if (m_dbType.equalsIgnoreCase("oracle")){
				b=false;
				if (clob!=null){
					for (i=0;i<clob.length;i++){
						if (clob[i].equalsIgnoreCase(key)){
							b=true;
							break;
						}
					}
					if (b){
						s="EMPTY_CLOB()";
					}
				}
				if (blob!=null && !b){
					for (i=0;i<blob.length;i++){
						if (blob[i].equalsIgnoreCase(key)){
							b=true;
							break;
						}
					}
					if (b){
						s="EMPTY_BLOB()";
					}
				}
			}
			
			if (!SQL.equals("")){
				SQL+=",";
			}
			SQL+=key + "=" + s;
		}
		// Reached when the map holds no key other than pKey; LOB content is still written then.
		if (SQL.equals("")){
			//如果只有lob字段
			updateLobContent(map,table,pKey,clob,blob);//处理二进制字段数据
			return;
		}
		SQL="update " + table + " set "+SQL+" where "+ pKey + "=?"; 
		PreparedStatement ps =  con.prepareStatement(SQL);
		int n=1;
		//set the content
		it=map.keySet().iterator();
		while (it.hasNext()){
			key=(String)it.next();
			
			if (pKey.equals(key)){continue;}

			b=false;
			//连接Oracle数据库的特殊处理
			if (m_dbType.equalsIgnoreCase("oracle")){
				//必须处理CLOB字段，如果是就跳过部分处理
				if (clob!= null) {
					for (i=0;i<clob.length;i++)	{
						if (clob[i].equalsIgnoreCase(key)){
							//是CLOB字段，不是一般的字段
							b=true;
						}
					}
				}
				
				if (blob!= null) {
					for (i=0;i<blob.length;i++)	{
						if (blob[i].equalsIgnoreCase(key)){
							//是BLOB字段，不是一般的字段
							b=true;
						}
					}
				}
				
			}
			
			if (!b){
				ps.setString(n,(String)map.get(key));
				n++;
			}
		}
		// The key value fills the final placeholder, the one in "where pKey=?".
		ps.setString(n,(String)map.get(pKey));
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		updateLobContent(map,table,pKey,clob,blob);//处理二进制字段数据
	}

	private void updateLobContent(HashMap map,String table,String pKey,String clob[],String blob[])
			throws Exception {
		//如果不是oracle
		if (!m_dbType.equalsIgnoreCase("oracle")){
			return;
		}
		//不存在CLOB和BLOB字段的内容
		if (clob ==null && blob==null){
			return;
		}

		int i=0;
		String sField="";
		//get the sql 
		if (clob !=null){
			// Every name in clob and blob is selected, whether or not the map holds a value for
			// it; missing values are written as empty text.
			for (i=0;i<clob.length;i++){
				if (!sField.equals("")){sField+=",";}
				sField+=clob[i];
			}
		}
		if (blob!=null){
			for (i=0;i<blob.length;i++){
				if (!sField.equals("")){sField+=",";}
				sField+=blob[i];
			}
		}
		if (sField.equals("")){
			return;
		}
		
		//do the operation
		String SQL="select "+sField+" from "+table+" where " + pKey + "=? for update";
		PreparedStatement ps=con.prepareStatement(SQL);
		ps.setString(1,(String)map.get(pKey));
		ResultSet rs= ps.executeQuery();
		BufferedWriter w;
		// Only the first matching row is used; with no row nothing is written and no error is
		// raised.
		if (rs.next()){
			if (clob!=null){
				for (i=0;i<clob.length;i++){
					// The Oracle driver class is needed for getCharacterOutputStream, so this path
					// assumes an Oracle connection.
					CLOB fClob=(CLOB)rs.getClob(clob[i]);
					//为空的LOB字段（未写入EMPTY_CLOB）没有可写的内容
					if (fClob==null){continue;}
					w=new BufferedWriter(fClob.getCharacterOutputStream());
					String s=(String)map.get(clob[i]);
					if (s==null){s="";}
					w.write(s);
					w.close();
				}
			}
			if (blob!=null){
				for (i=0;i<blob.length;i++){
					BLOB fBlob=(BLOB)rs.getBlob(blob[i]);
					if (fBlob==null){continue;}
					OutputStream out = fBlob.getBinaryOutputStream();
					String s=(String)map.get(blob[i]);
					if (s==null){s="";}
					// The text becomes bytes in the platform default charset, which
					// getFieldContent also uses when reading a BLOB back.
					out.write(s.getBytes());
					out.close();
				}
			}
		}
		rs.close();
		ps.close();
		//自动提交模式下提交
		if (con.getAutoCommit()){
			con.commit();
		}
	}
	
	//get the next key by name; inside a transaction the key row is read for update,
	//so a second transaction waits for the key of the first
	public String getNextKey(String key) throws Exception {
		if (con==null){
			connect();
		}
		m_bNeedCommit=true;
		String sKey=null;
		String sSQL="";String []s;
		
		Statement stmt=null;
		PreparedStatement ps=con.prepareStatement("select keyvalue from keytable where keyname=?"
				+ (con.getAutoCommit() ? "" : " for update"));
		ps.setString(1,key);
		ResultSet rs=ps.executeQuery();
		if (rs.next()){
			sKey=rs.getString(1);
		}
		rs.close();
		ps.close();
		// No keytable row yet: a key like "orders.id" is split into table and column to seed from
		// the current maximum; a key without exactly one dot starts at "1".
		if (sKey==null){
			//no nextkeys define
			//split the table and field names
			s=key.split("[.]");
			//插入初始记录在此
			sKey="1";
			if (s.length==2){
				sSQL="select max("+s[1]+") from "+s[0];
				try{
				stmt=con.createStatement();
				rs=stmt.executeQuery(sSQL);
				if (rs.next()){
					sKey=rs.getString(1);
					if ((sKey==null) || (sKey.equals(""))){
						sKey="1";
					}else{
						// With max(id) = 41 the returned key is "42", and the insert below stores
						// 42 as the row's first value.
						sKey=Integer.toString(Integer.parseInt(sKey)+1);
					}
				}
				}catch(Exception e){
					System.out.println("〖CHX-EAI〗表:" + s[0] +"或字段：" +  s[1] +"不存在！"+e.getMessage());
					e.printStackTrace();
				}
				rs.close();
				if (stmt!=null){
					stmt.close();
				}
			}
			sSQL="insert into keytable (keyname,keyvalue) values(?,?)";
		}else{
			// The returned value and the SQL increment agree: a stored 7 returns "8" and the row
			// becomes 8.
			sKey=Integer.toString(Integer.parseInt(sKey)+1);
			sSQL="update keytable set keyvalue=keyvalue+1 where keyname=?";	
		}
		ps=con.prepareStatement(sSQL);
		ps.setString(1,key);
		// Only the insert has a second placeholder for the starting value.
		if (sSQL.startsWith("insert")){
			ps.setString(2,sKey);
		}
		ps.executeUpdate();
		ps.close();
		return sKey;	
	}
	
	/* *
	 * 1.prepare delete(对selected中的每个值执行一次语句，该值作为语句的唯一参数；只支持字符型参数)
	 * 2.need commit
	 */
	public void prepareDelete(String SQL,String[] selected) throws Exception{
		if (con==null){
			connect();
		}
		m_bNeedCommit=true;
		PreparedStatement ps =null;
		int i=0;
		
		//unique pkey is supported
		ps = con.prepareStatement(SQL);
		try {
			if (selected!=null){
				for (i=0;i<selected.length;i++){
					// Clears the previous value so only the current one is bound.
					ps.clearParameters();
					ps.setString(1,selected[i]);
					ps.executeUpdate();
				}
			}
		} finally {
			ps.close();
		}
	}

	/* *
	 * 通用更新语句
	 */
	public void prepareUpdate(String SQL,String parameter[])throws Exception{
		if (con==null){
			connect();
		}
		m_bNeedCommit=true;
		PreparedStatement ps =null;
		
		ps = con.prepareStatement(SQL);
		if (parameter!=null){
			for (int i=0;i<parameter.length;i++){
				ps.setString(i+1,parameter[i]);
			}
		}
		
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/* *
	 * 通用查询语句
	 */
	public ArrayList prepareQuery(String SQL,String params[],int nCount) throws Exception{
		if (con==null){
			connect();
		}
		PreparedStatement ps=null;
		ResultSet rs=null;
		ResultSetMetaData rsmd;
		int n=0;
		ArrayList lstData=new ArrayList();
		
		ps=con.prepareStatement(SQL);
		try {
			if ( (params!=null) && (params.length>0) ){
				for (int i=0;i<params.length;i++){
					ps.setString(i+1,params[i]);
				}
			}
		
			rs=ps.executeQuery();
			rsmd=rs.getMetaData();
			String sKey="";
			while (rs.next()){
				n++;
				if ((nCount>0) && (n>nCount)){break;}
				HashMap map=new HashMap();
				for (int i=1;i<=rsmd.getColumnCount();i++){
					// Keys come from the metadata column name, so two columns reported with the
					// same name keep only the later value.
					sKey=rsmd.getColumnName(i);
					//处理BLOB和CLOB需要特殊处理
					map.put(sKey, getFieldContent(rs,i));
				}
				lstData.add(map);
			}
			rs.close();
		} finally {
			ps.close();
		}
		
		return lstData;
	}
	
	//读取字段内容
	private String getFieldContent(ResultSet rs,int nCol){
		String strColName="",strColType="";
		byte[] buffer = null;
		try{
			ResultSetMetaData rsmd=rs.getMetaData();
			strColType = rsmd.getColumnTypeName(nCol);
			strColName = rsmd.getColumnName(nCol);
			if (strColType.equalsIgnoreCase("CLOB")){
				StringBuffer sLOB= new StringBuffer();
				//oracle,clob
				Clob clob=rs.getClob(strColName);
				if(clob!=null){
					Reader is = clob.getCharacterStream();  
					BufferedReader br = new BufferedReader(is);  
					int c;   
					while( (c = br.read()) != -1 )   { 
						sLOB.append((char)c);
					}  
					br.close();
				}
				return sLOB.toString();
			}else if (strColType.equalsIgnoreCase("BLOB")){
				//oracle,blob
				StringBuffer sLOB= new StringBuffer();
				Blob blob = rs.getBlob(strColName);
				if(blob!=null&&blob.length()!=0){
					InputStream is = blob.getBinaryStream();
					// The whole BLOB is read into one array sized by its length, which is cast to
					// int.
					buffer = new byte[(int)blob.length()];
					new DataInputStream(is).readFully(buffer);
					sLOB.append(new String(buffer));
					is.close();
				}
				return sLOB.toString();
			}else if (strColType.equalsIgnoreCase("TEXT")){
				//mysql,text
				StringBuffer sLOB=new StringBuffer();
				Reader reader = rs.getCharacterStream(strColName);
				if (reader==null){
					return "";
				}
				char[] charbuf = new char[1024];
				int i = reader.read(charbuf);
				// read returns -1 at end of stream, which ends the loop.
				while (i > 0) {
					sLOB.append(charbuf, 0, i);
					i = reader.read(charbuf);
				}
				reader.close();
				return sLOB.toString();
			}else if (strColType.equalsIgnoreCase("NUMBER")){
				String str = rs.getString(strColName);
				// A value such as ".5" becomes "0.5".
				if ( (str != null) && (str.charAt(0)=='.') ){
					str="0"+str;
				}
				//去掉小数部分末尾的0（小数点后全为0时连小数点一起去掉）
				if ( (str != null) && (!str.equals(""))){
					int n=str.indexOf(".");
					if (n != -1){
						// Only values with a decimal point are trimmed: "12.500" becomes "12.5",
						// "3.000" becomes "3", while "10" is left alone.
						str=str.replaceAll("\\.?0+$","");
					}
				}
				return str;
			}else{
				return rs.getString(strColName);
			}
		}catch(Exception e){
			System.out.println("CHX-EAI:读取字段"+strColName+"的内容错误！字段的类型为："+strColType+"原因为："+e.getMessage());
			e.printStackTrace();
		}
		return "";
		
	}

	/* *
	 * prepare call,for store procedure
	 */
	public void prepareCall(String SQL,String parameter[])throws Exception{
		if (con==null){
			connect();
		}
		m_bNeedCommit=true;
		CallableStatement cs=null;
		cs=con.prepareCall(SQL);
		if (parameter!=null){
			for (int i=0;i<parameter.length;i++){
				cs.setString(i+1,parameter[i]);
			}
		}
		try {
			cs.execute();
		} finally {
			cs.close();
		}
	}

	/**
	 * 返回数据源的类型
	 */
	private String getDatasourceType() throws Exception {
		DatabaseMetaData dbmd=con.getMetaData(); 
		return  dbmd.getDatabaseProductName();
	}
}
