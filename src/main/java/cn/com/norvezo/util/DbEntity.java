/*
 * Serializable bag of database settings: connection data (data source, type, URL, driver, user,
 * password) and table metadata such as key, name, SQL text, key rule and the blob and clob column
 * lists.
 */
package cn.com.norvezo.util;

import java.io.Serializable;

/**
 * 数据实体对象
 * 
 */
public class DbEntity implements Serializable {
	public String defaultDS = "";
	public String dbType = ""; //服务器类型
	public String Url = "";
	public String jdbcDriver = "";
	public String user = "";
	public String password = "";
	
	public String pKey = ""; //表的主键
	public String table = ""; //表名
	public String findsql = "";
	public String querysql = ""; //查询主表
	public String nextKey = "";//该表的主键生成规则
	public String comment = "";//该表的中文名称
	public String SQL = "";
	
	public String[] blob = null; //需要存储Blob数据的字段
	public String[] clob = null; //需要存储Clob数据的字段
	
}
