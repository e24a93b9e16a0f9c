/*
 * Shared session key, current-time text, page row bounds and literal string splitting.
 */
package cn.com.norvezo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 公共常量与工具方法
 */
public class Pub {
	/**
	 * session中保存Login对象的键名
	 */
	public static final String LOGIN_OBJ = "CHX_LOGIN_OBJ";

	/**
	 * 当前时间，格式yyyy-MM-dd HH:mm:ss
	 */
	public static String GetNow() {
		// A fresh formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
		// being shared across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 当前日期，格式yyyy-MM-dd
	 */
	public static String GetToday() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 设置每页记录数，并按当前页计算起止行（从1开始计数）
	 */
	public static void setRowsPerPage(Command cmd, int nRows) {
		PageControl pc = cmd.pageControl;
		pc.rowsPerPage = nRows;
		// currentPage must already be set: page 3 with 10 rows gives fromRow 21 and toRow 30.
		pc.fromRow = (pc.currentPage - 1) * nRows + 1;
		pc.toRow = pc.currentPage * nRows;
	}

	/**
	 * 按分隔串（非正则）拆分字符串
	 */
	public static String[] split(String str, String sep) {
		// Pattern.quote makes characters such as . or | literal, and limit -1 keeps trailing empty
		// pieces, so a,, split on a comma gives three items.
		return str.split(Pattern.quote(sep), -1);
	}
}
