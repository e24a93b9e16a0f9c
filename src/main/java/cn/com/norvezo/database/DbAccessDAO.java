/*
 * Reads schema information for a data source named by JNDI: table names, column descriptions with
 * comments, primary keys, and the column layout of an arbitrary query. Each public method opens
 * its own DataSourceObject, reads metadata and closes the connection in finally. Any exception is
 * printed, and the method returns what it gathered so far. Table and comment lookups prefer the
 * views VW_TABLE_VIEW and VW_FIELD_COMMENT when the database has them, and fall back to
 * DatabaseMetaData otherwise.
 */
package cn.com.norvezo.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

public class DbAccessDAO
{	
	/**
	 * 从数据库中提取指定数据源下的所有表集合
	 * 
	 * @param dsn 数据源名称
	 * @param incView 是否包含视图
	 * 
	 * @return 表名列表
	 */
	public ArrayList getTableList(String dsn, boolean incView)
	{
		ArrayList lstRet = new ArrayList();
		DataSourceObject ds = null;
		Connection con = null;
		DatabaseMetaData dbMeta = null;
		String[] type = null;
		
		// incView only chooses the types for the metadata fallback; the VW_TABLE_VIEW branch
		// returns whatever that view lists.
		if (incView) {
			type = new String[] {"TABLE", "VIEW"};
		}
		else {
			type = new String[] {"TABLE"};
		}		
		
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			dbMeta = con.getMetaData();
			
			// A row here means a table or view named VW_TABLE_VIEW exists, so its DB_TABLE_NAME
			// values, ordered by name, are used instead of driver metadata.
			ResultSet rs = dbMeta.getTables(null, null, "VW_TABLE_VIEW", new String[] {"TABLE", "VIEW"});
						
			if(rs.next()) {
				AppDAO dao = new AppDAO();
				ArrayList list = dao.doPrepareQuery(con,"select * from VW_TABLE_VIEW ORDER BY DB_TABLE_NAME", null, -1);
			
				if (list != null && list.size() > 0) {
					for ( int i = 0; i < list.size(); i++ ) {
						HashMap map = (HashMap)list.get(i);
						String table = (String)map.get("DB_TABLE_NAME");
						
						if (isSystemTable(table)) continue;
						
						lstRet.add(table);
					}
				}
				rs.close();
			}
			else {			
				rs = dbMeta.getTables(null, null, "%", type);
				
				while (rs.next())
				{
					String table = rs.getString("TABLE_NAME");
				
					if (isSystemTable(table)) continue;
					
					lstRet.add(table);
				}
				rs.close();
			} 
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// If the DataSourceObject constructor failed, con is still null and this close throws,
			// which is caught and printed.
			try { con.close(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		
		return lstRet;
	}
	
	/**
	 * Prefix and name tests ignore case: names starting with ou_, wf_ or eform_, named keytable or
	 * applog, or containing '$' are hidden, so "WF_TASK" and "A$B" are skipped while "ORDERS" is
	 * kept.
	 */
	private boolean isSystemTable(String table)
	{
		if (table.toLowerCase().indexOf("ou_") == 0) return true;
		if (table.toLowerCase().indexOf("wf_") == 0) return true;
		if (table.equalsIgnoreCase("keytable")) return true;
		if (table.equalsIgnoreCase("applog")) return true;
		if (table.toLowerCase().indexOf("eform_") == 0) return true;
		if (table.indexOf("$") != -1) return true;
		
		return false;
	}
	
	/**
	 * 从数据库中提取指定数据表、视图下的所有字段集合
	 * 
	 * @param dsn 数据源名称
	 * @param table 数据表或视图名称
	 * 
	 * @return 字段信息列表
	 */
	public ArrayList getFieldList(String dsn, String table)
	{
		DataSourceObject ds = null;
		Connection con = null;
		DatabaseMetaData dbMeta = null;
		ResultSet rs = null;
		HashMap map = null;
		String fieldname = "";
		
		// Comment text keyed by upper-cased column name; REMARKS is looked up here, so a column
		// without a comment gets null.
		HashMap mapComment = new HashMap(); // 字段说明
		ArrayList list = new ArrayList();	// 返回的记录集
		
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			dbMeta = con.getMetaData();
			
			// 取中文说明信息
			rs = dbMeta.getTables(null, null, "VW_FIELD_COMMENT", new String[] {"TABLE", "VIEW"});
			
			if (rs.next()) {
				AppDAO dao = new AppDAO();
				// Single quotes in the table name are doubled before it goes into the literal, so
				// O'X becomes 'O''X'.
				list = dao.doPrepareQuery(con,
				   "select * from VW_FIELD_COMMENT where DB_TABLE_NAME='" + String.valueOf(table).replace("'", "''") + "'", null, -1);
				
				if (list != null && list.size() > 0) {
					for ( int i = 0; i < list.size(); i++ ) {
						map = (HashMap)list.get(i);
						fieldname = (String)map.get("COLUMN_NAME");
						fieldname = fieldname.toUpperCase();
						
						mapComment.put(fieldname, map.get("COMMENTS"));
					}
					// The same list then collects the column maps, so the comment rows are removed
					// first.
					list.clear();
				}				
			}
			rs.close();
			
			// 取数据表结构
			String esc = dbMeta.getSearchStringEscape();
			// getColumns takes a pattern, so '_' and '%' in the table name get the driver's escape
			// string in front to match literally; with a backslash escape, T_A no longer also
			// matches TXA.
			rs = dbMeta.getColumns(null,null,table.replace("_", esc + "_").replace("%", esc + "%"),"%");
	        
			while (rs.next())
			{
				map = new HashMap();
				
				// With null catalog and schema, the same table name can appear in several schemas,
				// so only the first column of each upper-cased name is kept.
				fieldname = rs.getString("COLUMN_NAME").toUpperCase();
				
				// 如果记录集中已经存在相同的字段了则跳过
				if ( isExistField(list, fieldname) ) continue;
				
				map.put("COLUMN_NAME", 	  fieldname);
				// DATA_TYPE is the java.sql.Types code as text, and IS_NULLABLE is the driver's
				// YES, NO or empty string.
				map.put("DATA_TYPE", 	  rs.getString("DATA_TYPE"));
				map.put("COLUMN_SIZE", 	  rs.getString("COLUMN_SIZE"));
				map.put("IS_NULLABLE", 	  rs.getString("IS_NULLABLE"));
				map.put("REMARKS", 		  mapComment.get(fieldname));
				
				list.add(map);
			}
			rs.close();
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    finally {
	    	try { con.close(); } catch (Exception ex) {}
	    }
	    
		return list;
	}
	
	/**
	 * Compares fieldid with each map's COLUMN_NAME case-sensitively, so callers pass the
	 * upper-cased name.
	 */
	private boolean isExistField(ArrayList list, String fieldid)
	{
		if( list == null || list.size() == 0 ) return false;
		
		for(int i=0; i<list.size(); i++) {
			HashMap map = (HashMap)list.get(i);
			
			if( fieldid.equals(map.get("COLUMN_NAME")) ) 
				return true;
		}
		
		return false;
	}
	
	/**
	 * 获取数据表中的主键字段
	 * 
	 * @param dsn 数据源名称
	 * @param table 数据表名称
	 * 
	 * @return 主键字段名数组，没有主键时返回null
	 */
	public String[] getPrimaryKeys(String dsn, String table)
	{		
		DataSourceObject ds = null;
		Connection con = null;
		DatabaseMetaData dbMeta = null;
		ResultSet rs = null;		
		ArrayList list = new ArrayList();
		
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			dbMeta = con.getMetaData();
			
			// Unlike getColumns, getPrimaryKeys takes the exact table name rather than a pattern,
			// so no escaping is done here.
			rs = dbMeta.getPrimaryKeys(null,null,table);
			
			while (rs.next())
			{
				list.add(rs.getString("COLUMN_NAME").toUpperCase());
			}
			rs.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try { con.close(); } catch (Exception ex) {}
			
			// Returning from finally gives null both when the table has no primary key and when
			// the lookup failed; otherwise upper-cased names come back in the driver's row order.
			if( list.size() == 0 ) return null;
			
			String[] strRet = new String[list.size()];
		
			for( int i=0; i<list.size(); i++ ) strRet[i] = (String)list.get(i);
			
			return strRet;
		}
	}
	
	/**
	 * 通过指定SQL语句获取字段的列表
	 * @param dsn 数据源名称
	 * @param SQL 查询语句
	 * 
	 * @return ArrayList 字段信息列表
	 */
	public ArrayList getFieldByClause(String dsn, String SQL)
	{
		DataSourceObject ds = null;
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;	
		HashMap map = null;	
		ArrayList list = new ArrayList();
		
		// 生成不返回记录的SQL语句
		String sql = SQL;
		// Appends a false condition so only metadata is fetched. For example, "select a from t
		// where x=1" becomes "select a from t where 1=2 and x=1", where 7 is the length of " where
		// ". "select a from t group by a order by a" becomes "select a from t where 1=2 group by
		// a order by a". Only the first lower-cased match, with spaces on both sides, is used.
		int nIndex = SQL.toLowerCase().indexOf(" where ");
		
		if( nIndex == -1 ) {
			nIndex = SQL.toLowerCase().indexOf(" group ");
			if( nIndex == -1 )
				nIndex = SQL.toLowerCase().indexOf(" order ");
			
			if( nIndex == -1 )
				sql = SQL + " where 1=2";
			else
				sql = SQL.substring(0, nIndex) + " where 1=2" + SQL.substring(nIndex);
		}
		else {
			sql = SQL.substring(0, nIndex + 7) + "1=2 and " + SQL.substring(nIndex + 7);			
		}
		
		try {
			ds = new DataSourceObject(dsn);
			con = ds.getConnection();
			
			ps = con.prepareStatement(sql);
			// The rewritten query returns no rows, so only its ResultSetMetaData is read. Unlike
			// getFieldList, names here are lower-cased, COLUMN_SIZE is the display size and
			// IS_NULLABLE is the numeric ResultSetMetaData code.
			rs = ps.executeQuery();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			
			for( int i=1; i <= rsmd.getColumnCount(); i++ ) {
				map = new HashMap();
				map.put("COLUMN_NAME", 	  rsmd.getColumnName(i).toLowerCase());
				map.put("DATA_TYPE", 	  Integer.toString(rsmd.getColumnType(i)));
				map.put("COLUMN_SIZE", 	  Integer.toString(rsmd.getColumnDisplaySize(i)));
				map.put("IS_NULLABLE", 	  Integer.toString(rsmd.isNullable(i)));
				map.put("REMARKS", 		  "");
				
				list.add(map);
			}
			rs.close();
			ps.close();
		}
	    catch (Exception e) {
	    	System.out.println("〖eform〗取SQL语句的记录集结构错误，SQL语句为:" + sql);
	    	e.printStackTrace();
	    }
	    finally {
	    	try { con.close(); } catch (Exception ex) {}
	    }
	    
		return list;		
	}			
}
