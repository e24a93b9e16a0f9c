/*
 * Reads back the Login that LoginUtil.saveSession put in the session.
 */
package cn.com.norvezo.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 业务对象辅助方法
 */
public class BOUtil {
	/**
	 * 取当前session中的用户登录信息，没有session或未登录时返回null
	 */
	public static Login getLoginInfo(HttpServletRequest request) {
		// Passing false avoids creating a session just to look for a login.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		return (Login) session.getAttribute(Pub.LOGIN_OBJ);
	}
}
