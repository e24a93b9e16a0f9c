/*
 * Builds a Login from the ou_user row with a matching userid, and stores a Login in the HTTP
 * session under Pub.LOGIN_OBJ, where BOUtil.getLoginInfo reads it back.
 */
package cn.com.norvezo.ou.util;

import cn.com.norvezo.bo.AppBo;
import cn.com.norvezo.util.Login;
import cn.com.norvezo.util.Pub;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户登录信息的建立与保存
 */
public class LoginUtil {
	/**
	 * 按ou_user中的用户记录建立Login，用户不存在时返回null
	 */
	public static Login createLogin(String uid) throws Exception {
		// The userid is bound as a parameter, not joined into the SQL text.
		ArrayList list = new AppBo().prepareQuery("select * from ou_user where userid=?", new String[] { uid });
		if (list == null || list.size() == 0) {
			System.out.println("【CHX-EAI】用户" + uid + "不存在！");
			return null;
		}
		// If several rows match, only the first is used.
		HashMap map = (HashMap) list.get(0);
		Login lg = new Login();
		// AppBo rows are keyed by upper-case column names, as the tests read them too.
		lg.id = (String) map.get("USERID");
		lg.name = (String) map.get("USERNAME");
		lg.password = (String) map.get("PASSWORD");
		lg.org_id = (String) map.get("ORGCODE");
		lg.state = (String) map.get("STATUS");
		// ID arrives as a string and is parsed; a missing or non-numeric value throws here.
		lg.user_pk = Integer.parseInt((String) map.get("ID"));
		lg.login_time = Pub.GetNow();
		return lg;
	}

	/**
	 * 把Login保存到session中
	 */
	public static void saveSession(HttpServletRequest request, Login lg) {
		// getSession(true) creates a session when none exists, so the login is stored either way.
		request.getSession(true).setAttribute(Pub.LOGIN_OBJ, lg);
	}
}
