/*
 * Wraps one Login so it can be passed or stored as a single serializable value.
 */
package cn.com.norvezo.util;

import java.io.Serializable;

/**
 * 存放用户登录信息实值对象
 */
public class LoginVo implements Serializable {
	private Login lg;

	/**
	 * 设置用户登录信息
	 */
	public void setLogin(Login t) {
		this.lg = t;
	}

	/**
	 * 取得用户登录信息
	 */
	public Login getLogin() {
		return lg;
	}
	
}
