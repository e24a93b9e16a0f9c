/*
 * Plain holder of JDBC driver, URL and login strings, each starting empty.
 */
package cn.com.norvezo.frame;

/**
 * chx-config.xml中<database>的JDBC连接参数，用于LOB字段处理
 */
public class LobDatasource {
	public String jdbcDriver = "";
	public String Url = "";
	public String user = "";
	public String password = "";
}
