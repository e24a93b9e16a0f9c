/*
 * Holds the callbacks that the patched configuration names by class and method: rights check,
 * filter, tasks and business methods. Tests read the static counters and the list to see that
 * tasks and the filter ran.
 */
package cn.com.norvezo;

import cn.com.norvezo.bo.BusinessObject;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.CommandVo;
import cn.com.norvezo.util.Login;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.DynaActionForm;

/**
 * The application's own classes that the test configuration names: rights check, action filter,
 * background tasks and business methods.
 */
public class TestBo extends BusinessObject {
	public static volatile int ticks;
	public static volatile int idles;
	/**
	 * A Vector, so adds from several request threads are synchronized.
	 */
	public static List filtered = new Vector();

	/**
	 * Refuses only the delete action type; any other, null included, is allowed.
	 */
	public Boolean isTrust(Login lg, String action, String actionType) {
		return Boolean.valueOf(!"delete".equals(actionType));
	}

	public void filter(HttpServletRequest request, DynaActionForm form, Command cmd) {
		filtered.add(request.getRequestURI());
	}

	public void tick() {
		ticks++;
	}

	public void idle() {
		idles++;
	}

	public void fail() {
		throw new IllegalStateException("task fails");
	}

	/**
	 * Returns a result marked as an error instead of throwing, unlike boom.
	 */
	public CommandVo failed(Command cmd) {
		cmd.bError = true;
		cmd.sMessage = "保存失败";
		CommandVo vo = new CommandVo();
		vo.setCommand(cmd);
		return vo;
	}

	public CommandVo boom(Command cmd) throws Exception {
		throw new Exception("业务错误");
	}
}
