/*
 * Serializable carrier for one framework request. It holds the action type, form and forward
 * target, database settings and paging state, plus the form input and result maps, a result list,
 * the login, and an error flag with message.
 */
package cn.com.norvezo.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CHX-EAI框架指令：
 */
public class Command implements Serializable{
	public String actionType; //Action Type
	public String actionForm;
	public String actionParam;
	public String forward;
	public boolean bDebug;
	public String appServer;
	public DbEntity dbEntity;
	public PageControl pageControl;//分页对象
	public boolean bError = false;
	public String sMessage;
	public HashMap mapFormData;//操作的表单数据对象
	public HashMap mapReturnForm;//操作结果的数据对象
	public ArrayList data;
	public Login login;
	public Object objReturn;//存放返回的Object对象
	
	/**
	 * Creates empty collections and helper objects so callers can fill them without null checks;
	 * login starts as null.
	 */
	public Command(){
		bDebug = false;
		login = null;
		forward = "";
		
		dbEntity = new DbEntity();
		pageControl = new PageControl();
		
		mapFormData = new HashMap();
		mapReturnForm = new HashMap();
		data = new ArrayList();
	}
	
}
