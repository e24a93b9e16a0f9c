/*
 * Holds the settings of one action from an action configuration file, with its action types kept
 * by name in mapActionType.
 */
package cn.com.norvezo.frame;

import cn.com.norvezo.bo.AppBo;

import java.util.HashMap;

/**
 * *-action.xml中一个Action的设置
 */
public class ActionData {
	public String actionName = "";
	public boolean bRightFilter = false;
	public boolean bEnableLog = false;
	public boolean bLoginInfo = false;
	public String m_strActionFile = "";
	public String m_strFilterClass = "";
	public String m_strFilterMethod = "";
	/**
	 * Maps an action type name to its ActionTypeData.
	 */
	public HashMap mapActionType = new HashMap();

	public ActionData(String name, boolean bRightFilter, boolean bEnableLog) {
		this.actionName = name;
		this.bRightFilter = bRightFilter;
		this.bEnableLog = bEnableLog;
		// 未定义的actionType运行默认的未定义方法
		ActionTypeData undefine = new ActionTypeData();
		undefine.boName = AppBo.class.getName();
		undefine.boMethod = "undefineMethod";
		// Under the empty key, a default handler exists from construction on; clearing the map, as
		// PageTest does, removes it.
		mapActionType.put("", undefine);
	}
}
