/*
 * Helpers over the licence properties and the deployed application: a lookup of a key by
 * substring, and two MD5 digests. One digest covers the jar names under WEB-INF/lib plus a start
 * time, the other covers the licence properties. Both inputs are sorted first, so each digest does
 * not depend on directory listing order or Properties hash order.
 */
package cn.com.norvezo.frame;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * LICENSE属性与运行环境摘要
 */
public class Util {
	/**
	 * 第一个键名含有part的属性值，没有时返回null
	 */
	public static String getProperty(Properties props, String part) {
		if (props == null) {
			return null;
		}
		// Properties iteration order is unspecified, so when several keys match, which one wins is
		// not fixed.
		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (key.indexOf(part) != -1) {
				return props.getProperty(key);
			}
		}
		return null;
	}

	/**
	 * WEB-INF/lib下的文件名（排序后）加开始日期的摘要
	 */
	public static byte[] getLibInfo(String realPath, String beginTime) {
		String[] names = new File(realPath + "/WEB-INF/lib").list();
		// list() gives null when the folder is missing or unreadable; treating that as empty still
		// yields a digest of the start time alone.
		if (names == null) {
			names = new String[0];
		}
		Arrays.sort(names);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			// Each name ends with a semicolon: a.jar and b.jar give a.jar;b.jar; followed by the
			// start time.
			sb.append(names[i]).append(';');
		}
		sb.append(beginTime);
		return digest(sb.toString());
	}

	/**
	 * LICENSE属性（按键名排序，序列号除外）的摘要
	 */
	public static byte[] getPropertyInfo(Properties props) {
		StringBuffer sb = new StringBuffer();
		Iterator it = new TreeMap(props).keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (key.indexOf("lno") != -1) {
				continue;
			}
			// Each entry is written as key=value followed by a semicolon, in key order.
			sb.append(key).append('=').append(props.getProperty(key)).append(';');
		}
		return digest(sb.toString());
	}

	private static byte[] digest(String s) {
		try {
			// Encoding the text as UTF-8 keeps the digest the same whatever the platform's default
			// charset.
			return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the result is an empty array and no exception is thrown, so callers can
			// get a zero-length digest.
			return new byte[0];
		}
	}
}
