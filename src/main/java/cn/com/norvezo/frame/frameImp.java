/*
 * Moves one web request between a Struts DynaActionForm and a Command object and calls business
 * methods by reflection. readFormData copies form properties into cmd.mapFormData and
 * cmd.pageControl. dispatchAction sends paging actions to DataQuery and any other action to the
 * method configured for it, then merges the returned Command into cmd. DataQuery calls the "query"
 * method, steps back while the requested page is empty, and puts the results in the request
 * attributes "RecordSet" and "pagectl". returnFormValue writes cmd.mapReturnForm back into the
 * form. One lazily created instance holds the FrameData reference and the isDemo flag, which
 * dispatchAction may set and getData reports.
 */
package cn.com.norvezo.frame;

import cn.com.norvezo.app.Reflector;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.CommandVo;
import cn.com.norvezo.util.Login;
import cn.com.norvezo.util.PageControl;
import cn.com.norvezo.util.Pub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.struts.action.DynaActionForm;

/**
 * 实际完成框架内容的类
 */

public class frameImp {

  /**
   * Created on the first getInstance call; the synchronized getter keeps that creation to a single
   * instance.
   */
  private static frameImp instance = null;

  private FrameData fd = FrameData.getInstance();

  /**
   * Only the constructor assigns false, so once dispatchAction sets this to true it stays true for
   * every caller sharing the singleton.
   */
  private boolean isDemo = false;

  private frameImp() {
	 isDemo = false;
  }

  public static synchronized frameImp getInstance() {
	  if (instance == null) {
		  instance = new frameImp();
	  }
	  return instance;
  }

  /**
   * 设置表单返回值
   * @param listForm 表单
   * @param cmd 命令对象，含有返回值数据
   */
  public void returnFormValue(DynaActionForm listForm, Command cmd) {
	  // Nothing to copy back, so the form is left untouched.
	  if (cmd.mapReturnForm.isEmpty())
		 return;
	  DynaProperty[] dp = listForm.getDynaClass().getDynaProperties();

	  // An exact key match wins; otherwise the first key equal ignoring case is used. For example,
	  // property "userName" with key "USERNAME" gets that value, and mapFormData stores it under
	  // "userName". Properties with no matching key keep their current form value.
	  nextProperty:
	  for (int i = 0; i < dp.length; i++) {
		 if (!cmd.mapReturnForm.containsKey(dp[i].getName())) {
			Iterator it = cmd.mapReturnForm.keySet().iterator();
			while (it.hasNext()) {
			   String key = (String) it.next();
			   if (dp[i].getName().equalsIgnoreCase(key)) {
				  listForm.set(dp[i].getName(), cmd.mapReturnForm.get(key));
				  //同时保存数据,以便再使用
				  cmd.mapFormData.put(dp[i].getName(), cmd.mapReturnForm.get(key));
				  continue nextProperty;
			   }
			}
		 }
		 else {
			listForm.set(dp[i].getName(), cmd.mapReturnForm.get(dp[i].getName()));
			//同时保存数据,以便再使用
			cmd.mapFormData.put(dp[i].getName(), cmd.mapReturnForm.get(dp[i].getName()));
		 }
	  }
  }

  /**
   * 设置翻页组件，对下一页、上一页增加第一次进入和跳转判断
   * @param actionType action类型
   * @param pc 翻页部件
   * @param curPage 当前页数
   */
  public void setPageControl(String actionType, PageControl pc, String curPage) {
	  FrameData fd = FrameData.getInstance();
	  // The page size is set before any early return, so every path gets the configured rows per
	  // page.
	  pc.rowsPerPage = fd.getRecordPerPage();

	  // A missing page resets to 1 and ignores actionType, so "next" with no page yields 1, not 2.
	  if (curPage == null || curPage.equals("")) {
		 pc.currentPage = 1;
		 return;
	  }
	  try {
		 pc.currentPage = Integer.parseInt(curPage);
	  }
	  catch (NumberFormatException e) {
		 pc.currentPage = 1;
		 return;
	  }

	  // With curPage "3": "next" gives 4 and "prev" gives 2. "prev" on "1" stays 1, and any other
	  // type keeps 3. There is no upper bound here; DataQuery steps back when the page is past the
	  // end.
	  if (actionType.equalsIgnoreCase("next")) {
		 pc.currentPage++;
	  }
	  else if (actionType.equalsIgnoreCase("prev") && pc.currentPage > 1) {
		 pc.currentPage--;
	  }

  }

  /**
   * 看当前表单中是否有某项名称
   * @param listForm DynaActionForm
   * @param sKey String
   * @return boolean
   */
  public boolean bIsExistProperty(DynaActionForm listForm, String sKey) {
	  DynaProperty[] dp = listForm.getDynaClass().getDynaProperties();
	  for (int i = 0; i < dp.length; i++) {
		 // Case-sensitive match, unlike the case-insensitive lookups in returnFormValue and
		 // readFormData.
		 if (sKey.equals(dp[i].getName())) {
			return true;
		 }
	  }
	  return false;
  }

  /**
   * 从表单中读出数据
   * @param listForm  表单
   * @param cmd Command
   */
  public void readFormData(DynaActionForm listForm, Command cmd) {
	  DynaProperty[] dp = listForm.getDynaClass().getDynaProperties();
	  for (int i = 0; i < dp.length; i++) {
		 String fieldName = dp[i].getName();
		 if (fieldName.equalsIgnoreCase("doKey")) {
			// doKey and selected also go into pageControl, in addition to the generic copy below.
			cmd.pageControl.doKey = (String) listForm.get("doKey");
		 }

		 if (fieldName.equalsIgnoreCase("selected")) {
			cmd.pageControl.selected = (String[]) listForm.get("selected");
		 }

		 // Only types whose class name contains "java." are copied. An array such as String[] has
		 // the name "[Ljava.lang.String;", so "selected" is copied too.
		 if (dp[i].getType().getName().indexOf("java.") >= 0) { //基本类型
			if (dp[i].getType().getName().equalsIgnoreCase("java.lang.String")) {
			   String sTemp = (String) listForm.get(fieldName);
			   if (sTemp != null && !sTemp.equalsIgnoreCase("")) {
				  listForm.set(fieldName, sTemp);
			   }
			   // Null and empty strings are stored as well, so every String property gets a
			   // mapFormData entry.
			   cmd.mapFormData.put(fieldName, sTemp);
			}
			else {
			   cmd.mapFormData.put(fieldName, listForm.get(fieldName));
			}
		 }

	  }
  }

  /**
   * 按action类型分别申请对象或调用方法
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @param listForm DynaActionForm 表单
   * @param cmd Command 命令对象
   * @param objActionType ActionTypeData RequstCode的包装类
   * @throws Exception
   * @return String 实际执行的action类型
   */
  public String dispatchAction(HttpServletRequest request, HttpServletResponse response,
											  DynaActionForm listForm, Command cmd,
											  ActionTypeData objActionType) throws Exception {
	  java.util.Date tt = new java.util.Date();
	  // Past fd.iServer.deadLine, isDemo turns true for good.
	  if (tt.getTime() > fd.iServer.deadLine) {
		 isDemo = true;
	  }

	  CommandVo vo = null;
	  String actionType = objActionType.actionTypeName;
	  // "init" returns before anything is invoked, and mapReturnForm is left unchanged.
	  if (actionType.equalsIgnoreCase("init")) {
		 return actionType;
	  }

	  //判断请求的内容
	  String toPage = request.getParameter("toPage");
	  if (toPage == null || toPage.equals(""))
		 toPage = "1";

	  // Only "query" reads the toPage parameter; prev, next and goto use the currentPage already
	  // on cmd.pageControl.
	  if (actionType.equalsIgnoreCase("query")) {
		 // A non-numeric toPage starts at page 1, as in setPageControl.
		 try {
			cmd.pageControl.currentPage = Integer.parseInt(toPage);
		 }
		 catch (NumberFormatException e) {
			cmd.pageControl.currentPage = 1;
		 }
	  }

	  if (actionType.equalsIgnoreCase("query") ||
			actionType.equalsIgnoreCase("prev") ||
			actionType.equalsIgnoreCase("next") || actionType.equalsIgnoreCase("goto")) {
		 // All four paging types report "query" and run only the "query" method through DataQuery,
		 // not a method of their own.
		 actionType = "query";
		 DataQuery(cmd, listForm, request, response);
		 cmd.mapReturnForm.put("toPage", Integer.toString(cmd.pageControl.currentPage));
		 return actionType;
	  }

	  // Keys returned by the business method overwrite cmd's. bError, sMessage, objReturn and
	  // forward are replaced outright, whereas DataQuery copies bError only when true and forward
	  // only when non-empty.
	  vo = this.DynamicInvoke(objActionType, cmd, listForm, request, response);
	  if (vo != null) {
		 Command cmdTemp = vo.getCmd();
		 if (cmdTemp != null) {
			if (cmdTemp.mapReturnForm != null) {
			   Iterator it = cmdTemp.mapReturnForm.keySet().iterator();
			   while (it.hasNext()) {
				  String key = (String) it.next();
				  cmd.mapReturnForm.put(key, cmdTemp.mapReturnForm.get(key));
			   }
			}

			cmd.bError = cmdTemp.bError;
			cmd.sMessage = cmdTemp.sMessage;
			cmd.objReturn = cmdTemp.objReturn;
			cmd.forward = cmdTemp.forward;
		 }
	  }
	  // The refresh runs after the action and can overwrite bError, sMessage and forward again.
	  if (objActionType.bQuery) {
		 DataQuery(cmd, listForm, request, response); //显示数据
	  }
	  // 4*60*60*1000 = 14,400,000 ms after the startup time. If that time fails to parse, getTime
	  // returns 0, so the threshold is already past and only the empty-key test decides.
	  if (tt.getTime() > this.getTime(fd.getStartupTime()) + (long) 4 * 60 * 60 * 1000) {
		 if (fd.iServer.frameKey == null || fd.iServer.frameKey.equals("") ||
			  fd.iServer.runtimeKey == null || fd.iServer.runtimeKey.equals("")) {
			isDemo = true;
		 }
	  }

	  // This reflects currentPage after DataQuery may have lowered it.
	  cmd.mapReturnForm.put("toPage", Integer.toString(cmd.pageControl.currentPage));

	  return actionType;
  }

  /**
   * 将时间字符串变成Long型
   * @param dateText String
   * @return long
   */
  private long getTime(String dateText) {
	  // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
	  // threads. Text in any other layout returns 0.
	  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	  try {
		 java.util.Date td = dateFormat.parse(dateText);
		 return td.getTime();
	  }
	  catch (ParseException ex) {
		 return 0;
	  }
  }

  /**
   * 数据显示的函数
   * @param cmd Command  命令对象
   * @param listForm DynaActionForm 表单
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public void DataQuery(Command cmd, DynaActionForm listForm,
								  HttpServletRequest request,
								  HttpServletResponse response) throws Exception {
	  int totalRow = 0;
	  PageControl pageCtl = null;
	  Command cmdTemp = null;
	  CommandVo vo = null;

	  ActionData objAction = fd.getAction(request.getServletPath());
	  // A path with no registered action falls back to a default ActionData for the same path.
	  if (objAction == null) {
		 // 没有action对象时使用默认的
		 objAction = new ActionData(request.getServletPath(), false, true);
	  }

	  ActionTypeData objActionType = fd.getActionType(objAction, "query");
	  Pub.setRowsPerPage(cmd, fd.getRecordPerPage());
	  // Old rows are cleared so stale data cannot survive a failed or empty call.
	  cmd.data.clear();
	  vo = this.DynamicInvoke(objActionType, cmd, listForm, request, response);

	  if (vo != null) {
		 cmdTemp = vo.getCmd();
		 totalRow = cmdTemp.pageControl.totalRow;
		 int curPage = cmdTemp.pageControl.currentPage;
		 //当前页数检查，不得超出页面范围。
		 while (totalRow > 0 && cmdTemp.data.size() == 0 && curPage > 1) {
			System.out.println("请求的页面超出页面范围！");
			cmd.pageControl.currentPage--;
			Pub.setRowsPerPage(cmd, cmd.pageControl.rowsPerPage);

			vo = this.DynamicInvoke(objActionType, cmd, listForm, request, response);
			cmdTemp = null;
			// If the retry returns no vo, nothing is merged, but totalRow keeps the last count.
			if (vo == null)
			   break;
			cmdTemp = vo.getCmd();
			totalRow = cmdTemp.pageControl.totalRow;
			curPage = cmdTemp.pageControl.currentPage;
		 }
	  }

	  if (cmdTemp != null) {
		 Iterator it = cmdTemp.mapReturnForm.keySet().iterator();
		 while (it.hasNext()) {
			String key = (String) it.next();
			cmd.mapReturnForm.put(key, cmdTemp.mapReturnForm.get(key));
		 }

		 request.setAttribute("RecordSet", cmdTemp.data);
		 if (cmdTemp.bError) {
			cmd.bError = cmdTemp.bError;
			cmd.sMessage = cmdTemp.sMessage;
		 }
		 if (!cmdTemp.forward.equals("")) {
			cmd.forward = cmdTemp.forward;
		 }
	  }

	  // Built from cmd's possibly lowered currentPage and the last totalRow, so the page links
	  // match the rows actually shown.
	  pageCtl = new PageControl(cmd.pageControl.currentPage, totalRow, cmd.pageControl.rowsPerPage);
	  request.setAttribute("pagectl", pageCtl);
  }

  /**
   * 显示debug信息
   * @param cmd Command
   * @param listForm DynaActionForm
   */
  public void ShowDebugInfo(Command cmd, DynaActionForm listForm) {
	  // Prints only when bDebug is set.
	  if (cmd.bDebug == false) {
		 return;
	  }
	  System.out.println("*******************  数据 ******************");
	  Iterator it = cmd.mapFormData.keySet().iterator();
	  while (it.hasNext()) {
		 String key = (String) it.next();
		 System.out.println("表单项：" + key + "=" + cmd.mapFormData.get(key));
	  }

	  System.out.println("***********************************************");

  }

  /**
   * 动态调用
   * @param objActionType ActionTypeData
   * @param cmd Command
   * @param listForm DynaActionForm
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   * @return CommandVo
   */
  public CommandVo DynamicInvoke(ActionTypeData objActionType, Command cmd,
										   DynaActionForm listForm,
										   HttpServletRequest request,
										   HttpServletResponse response) throws Exception {
	  Reflector rf = new Reflector();
	  // bPassAllArg selects the six-argument call with form, request and response; otherwise only
	  // cmd is passed.
	  if (objActionType.bPassAllArg) {
		  return rf.dynamicInvoke(objActionType.boName,objActionType.boMethod,cmd,listForm,request,response);
	  }
	  else {
		return rf.dynamicInvoke(objActionType.boName,objActionType.boMethod,cmd);
	  }
  }

  /**
   * 设置登录信息
   * @param bLoginInfo boolean 是否需要登录
   * @param cmd Command
   * @param lg Login
   */
  public void SetLoginToCmd(boolean bLoginInfo, Command cmd, Login lg) {
	  if (bLoginInfo == false) {
		 return;
	  }
	  if (lg == null) {
		 return;
	  }
	  // An existing cmd.login object is reused and its listed fields are overwritten.
	  if (cmd.login == null) {
		 cmd.login = new Login();
	  }
	  cmd.login.id = lg.id;
	  cmd.login.name = lg.name;
	  cmd.login.org_id = lg.org_id;
	  cmd.login.order_no = lg.order_no;
	  cmd.login.dept_id = lg.dept_id;
	  cmd.login.employee_id = lg.employee_id;
	  cmd.login.templet_id = lg.templet_id;
	  cmd.login.skin_id = lg.skin_id;
	  cmd.login.ca_id = lg.ca_id;
	  cmd.login.dept_name = lg.dept_name;
	  cmd.login.password = lg.password;
	  cmd.login.type = lg.type;
	  cmd.login.reg_date = lg.reg_date;
	  cmd.login.state = lg.state;
	  cmd.login.creator = lg.creator;
	  cmd.login.last_login_time = lg.last_login_time;
	  cmd.login.levels = lg.levels;
  }

  /**
   * 是否可信用户，采用动态调用方式
   * @param lg Login
   * @param sAction String
   * @param sActionType String
   * @return Boolean
   */
  public Boolean isTrust(Login lg, String sAction, String sActionType) {
	  String[] info = fd.getSecurityCtrlInfo();
	  // No security configuration means every request is allowed.
	  if (info == null) {
		  return new Boolean(true);
	  }

	  try {
		Reflector rf = new Reflector();
		// info[0] is the class name and info[1] the method name. The invoked method's result is
		// returned as is.
		return rf.dynamicInvoke(info[0],info[1],lg,sAction,sActionType);
	  }
	  catch (Exception ex) {
		  System.out.println("访问权限类"+info[0]+"的方法"+info[1]+"时错误。");
		  ex.printStackTrace();
		  // On failure this returns null, not false, so callers must handle three outcomes.
		  return null;
	  }
  }

  public boolean getData() {
	 return isDemo;
  }

  public void runFilter(HttpServletRequest request,
				  DynaActionForm listForm, Command cmd,ActionData objAction) {
	  // This is a no-op when there is no action or the filter class or method is empty.
	  if (objAction == null) {
		  return;
	  }

	  if (objAction.m_strFilterClass.equals("")) {
		  return;
	  }
	  if (objAction.m_strFilterMethod.equals("")) {
		  return;
	  }
	  try {
		  Reflector rf = new Reflector();
		  rf.dynamicInvoke(objAction.m_strFilterClass,objAction.m_strFilterMethod,request,listForm,cmd);
	  }
	  catch (Exception ex) {
		  // Errors are printed and swallowed, so the request goes on as if the filter had run.
		  System.out.println("访问权限类"+objAction.m_strFilterClass+"的方法"+objAction.m_strFilterMethod+"时错误。");
		  ex.printStackTrace();
	  }

  }
}
