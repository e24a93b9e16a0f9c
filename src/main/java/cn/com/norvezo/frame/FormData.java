/*
 * Plain settings holder for one form: its table, key names, SQL text and LOB column names; the two
 * LOB arrays start null, not empty.
 */
package cn.com.norvezo.frame;

/**
 * *-form.xml中一个Form的设置
 */
public class FormData {
	public String m_strFormFile = "";
	public String formName = "";
	public String comment = "";
	public String table = "";
	public String pKey = "";
	public String nextKey = "";
	public String findSQL = "";
	public String querySQL = "";
	public String[] blob = null;
	public String[] clob = null;
}
