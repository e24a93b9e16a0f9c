/*
 * Plain settings holder for one action type: each string starts empty and each flag starts false.
 */
package cn.com.norvezo.frame;

/**
 * Action中一个actionType的设置
 */
public class ActionTypeData {
	public String actionTypeName = "";
	public String boName = "";
	public String boMethod = "";
	public String boReturn = "";
	public String comment = "";
	public boolean bQuery = false;
	public boolean bRightCtl = false;
	public boolean bPassAllArg = false;
	public String nextPage = "";
	public String errorPage = "";
}
