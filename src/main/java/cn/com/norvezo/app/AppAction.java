/*
 * Handles each Struts request routed here. It picks an action type (request parameter first, then
 * the form's actionType field, then "init") and looks up the action, form and action-type settings
 * in the shared FrameData singleton. It then packs the form values, paging, login and datasource
 * details into a per-request Command. The frameImp singleton checks login and permission, runs
 * filters and dispatches the business call. The Command's results, message and error flag then
 * choose a page name, which becomes a Struts forward, the mapping's input page or a literal path.
 */
package cn.com.norvezo.app;

import cn.com.norvezo.frame.ActionData;
import cn.com.norvezo.frame.ActionTypeData;
import cn.com.norvezo.frame.FormData;
import cn.com.norvezo.frame.FrameData;
import cn.com.norvezo.frame.frameImp;
import cn.com.norvezo.util.Command;
import cn.com.norvezo.util.LogHandler;
import cn.com.norvezo.util.Login;
import cn.com.norvezo.util.Pub;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class AppAction extends Action {

    /**
     * Returns early with the "refresh", "login" or "noright" forwards, with a context-relative
     * /result.jsp when dispatch throws, and with null when the response is already committed and
     * no forward matches.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws
            ServletException, IOException {
        // Holds the URL that the login page receives as "cmd" when an unauthenticated user hits a
        // protected action.
        String s = "";
        Login lg = null;


        /*****DynaActionForm 动态变量**************/
        DynaActionForm listForm = (DynaActionForm) form;

        /********FrameImp 业务操作单元 **************/
        frameImp fImp = frameImp.getInstance();

        /***********FrameData 框架数据对象***************/
        FrameData fd = FrameData.getInstance();

        /*********当前用户session对象***************/
        HttpSession session = request.getSession(false);


        if (session != null) {
            // getSession(false) does not create a session, so lg stays null both with no session
            // and with no login object stored.
            lg = (Login) session.getAttribute(Pub.LOGIN_OBJ);
        }
        boolean bWriteLog = false;
        /************刷新处理**********************/
        if (fd.IsRefreshFrameData(request)) {
            // Refresh requests are answered before any action type, login or permission handling.
            return mapping.findForward("refresh");
        }

        /**
         * 得到 FormActionID 的值：和 listForm 里的 actionType 属性值
         */
        String actionType = request.getParameter("actionType");

        // A blank request parameter falls back to the form field; a blank field then falls back to
        // "init".
        if (actionType == null || actionType.equalsIgnoreCase("")) {
            actionType = (String) listForm.get("actionType");
        }
        if (actionType == null || actionType.equalsIgnoreCase("")) {
            actionType = "init";
        }
        if (fd.bIsDebug())
            System.out.println("######## Action:" + request.getRequestURI() +
                               ",actionType:" + actionType + " ########");

        /****************如果 actionID=add时，就初始化listForm*********************/
        if (actionType.equalsIgnoreCase("add")) {
            // An "add" request clears the form so that values from a previous request do not
            // prefill the new record.
            listForm.reset(mapping, request);
        }

        /*******************得到当前的 ActionData ******************/
        ActionData objAction = fd.getAction(request.getServletPath());

        /********************得到当前的 FormData **********************/
        FormData objForm = fd.getForm(listForm.getDynaClass().getName());

        // An unconfigured servlet path gets a default ActionData so that the following lookups
        // never see null.
        if (objAction == null) {
            System.out.println("请在*-action.xml中设置Action：" +
                               request.getServletPath());
            //defaultAction
            objAction = new ActionData(request.getServletPath(), false, true);
        }

        /*********************得到当前的 ActionTypeData************************/
        ActionTypeData objActionType = fd.getActionType(objAction, actionType);

        // An unknown form gets an empty FormData named after the dynamic form class, so the table
        // and SQL settings copied below keep FormData's defaults.
        if (objForm == null) {
            objForm = new FormData();
            objForm.formName = listForm.getDynaClass().getName();
        }

        // When getData returns true, the request is rejected with a ServletException before login
        // checks or dispatch.
        if (fImp.getData()) {
            throw new ServletException("CHX-EAI平台演示过期！！！！！！！！");
        }
        // Logging needs both the action type's log setting and the action's own enable flag.
        if (fd.bIsWriteLog(objActionType.actionTypeName) && objAction.bEnableLog) {
            bWriteLog = true;
        }
        /*******************登录过虑******************************/
        if (objAction.bRightFilter && lg == null) {
            // The query string is appended only when it is present, e.g. /app/x.do with id=5 gives
            // /app/x.do?id=5, and /app/x.do alone without one.
            s = request.getQueryString();
            if (s != null && !s.equals("")) {
                s = request.getRequestURI() + "?" + request.getQueryString();
            } else {
                s = request.getRequestURI();
            }

            request.setAttribute("cmd", s);
            return mapping.findForward("login");
        }
        /*******************生成Message对象**********************/
        Command cmd = new Command();
        // A new Command is built per request and carries every input and result between this
        // action and the business code.
        cmd.bDebug = fd.bIsDebug();

        cmd.actionForm = objForm.formName;
        cmd.actionParam = request.getQueryString(); //当前请求的参数
        cmd.appServer = fd.getAppServer();

        /*********************Entity对象****************************/
        cmd.dbEntity.defaultDS = fd.getDefaultDSN();
        // The table, SQL and key settings come from the form configuration, while the LOB
        // connection details come from FrameData's LOB datasource.
        cmd.dbEntity.table = objForm.table;
        cmd.dbEntity.findsql = objForm.findSQL;
        cmd.dbEntity.querysql = objForm.querySQL;
        cmd.dbEntity.pKey = objForm.pKey;
        cmd.dbEntity.nextKey = objForm.nextKey;
        cmd.dbEntity.dbType = fd.getDatabaseType();
        cmd.dbEntity.blob = objForm.blob;
        cmd.dbEntity.clob = objForm.clob;
        cmd.dbEntity.jdbcDriver = fd.getLobDatasource().jdbcDriver;
        cmd.dbEntity.Url = fd.getLobDatasource().Url;
        cmd.dbEntity.user = fd.getLobDatasource().user;
        cmd.dbEntity.password = fd.getLobDatasource().password;

        /*************对分页的处理*****************************************************/
        fImp.setPageControl(actionType, cmd.pageControl,
                            request.getParameter("toPage"));
        /*************把FORM对应的自定义变量放入MAP中**********************************/
        fImp.readFormData(listForm, cmd);
        /*************把用户信息放入MAP中**********************************************/
        fImp.SetLoginToCmd(objAction.bLoginInfo, cmd, lg);
        /*************指定是否权限处理 comein***************************************************/
        if (objAction.bRightFilter && objActionType.bRightCtl) {
            // This runs only for right-filtered actions, so lg is non-null here because the login
            // check above already returned. A null result is treated as a denial.
            Boolean b = fImp.isTrust(lg,
                                     request.getServletPath(),
                                     actionType);
            if (b == null || !b.booleanValue()) {
                request.setAttribute("objLogin", lg);
                request.setAttribute("error", "你没有权限使用本模块!");
                return mapping.findForward("noright");
            }
        }

        /***********************通过action 的 过虑器*****************************/
        fImp.runFilter(request, listForm, cmd, objAction);

        /*********************CommamdVo 量的使用****************************/
        String sNextPage = "";
        try {
            // Dispatch returns the next page name, which the error and nextPage settings below may
            // override.
            sNextPage = fImp.dispatchAction(request, response, listForm, cmd,objActionType);
        } catch (Exception e) {
            // The error text comes from the exception or else its cause; if both are null, any
            // earlier "error" attribute stays. The log then records a failure, and the mapping is
            // bypassed for /result.jsp.
            e.printStackTrace();
            if (e.getMessage() != null)
                request.setAttribute("error", e.getMessage());
            else if (e.getCause() != null)
                request.setAttribute("error", e.getCause().getMessage());
            if (bWriteLog)
                writeLog(request, lg, actionType, true, (String) request.getAttribute("error"));
            ActionForward forward = new ActionForward();
            forward.setPath("/result.jsp");
            forward.setContextRelative(true);
            return forward;

        }
        /** *********************返回对自定义VO的赋值**************************** */
        if (!cmd.mapReturnForm.isEmpty()) {
            // Values go back into the form only when the business code put some in mapReturnForm.
            fImp.returnFormValue(listForm, cmd);
            if (cmd.bDebug)
                System.out.println("返回数据：" + cmd.mapReturnForm);
        }


        // "error" is set even on success, so the page shows any informational message in
        // cmd.sMessage.
        request.setAttribute("objForm", cmd.mapFormData);
        request.setAttribute("error", cmd.sMessage);

        if (objAction.bLoginInfo) {
            request.setAttribute("objLogin", lg);
        }

        // On error the configured errorPage wins; otherwise a failed "save" goes back to "add" and
        // a failed "update" to "edit", and any other action type keeps the dispatch result.
        if (cmd.bError) {
            if (!objActionType.errorPage.equals(""))
                sNextPage = objActionType.errorPage;
            else {
                if (actionType.equalsIgnoreCase("save"))
                    sNextPage = "add";
                else if (actionType.equalsIgnoreCase("update")) {
                    sNextPage = "edit";
                }
            }
            System.out.println("跳转到错误页面：" + sNextPage);

        } else if (!objActionType.nextPage.equals("")) {
            // On success a configured nextPage replaces whatever dispatch returned.
            sNextPage = objActionType.nextPage;
            System.out.println("跳转到actionType的成功页面：" + objActionType.nextPage);
        }
        if (bWriteLog)
            writeLog(request, lg, actionType, cmd.bError, cmd.sMessage);

        /** **********************重新赋actionType值*********************************** */
        request.setAttribute("actionType", sNextPage);
        // The actionType stored here is taken before cmd.forward is applied, so a program-chosen
        // forward does not change the actionType the page sees.
        listForm.set("actionType", sNextPage);
        if (!cmd.forward.equals("")) {
            // A forward set by the business code overrides every page chosen above.
            System.out.println("程序指定跳转到页面：" + cmd.forward);
            sNextPage = cmd.forward;
        }

        if(cmd.bDebug)
              System.out.println("###########################################################################");
        // A name that matches a configured forward is used directly.
        ActionForward af = mapping.findForward(sNextPage);
        if (af != null)
            return af;
        // A committed response means the business code already wrote output, so no forward is
        // returned.
        if (response.isCommitted())
            return null;
        else {
            //针对xml文件中没有配置到struts下的action的情况做的处理：
            if (sNextPage.indexOf(".") == -1 &&
                sNextPage.indexOf("=") == -1 && sNextPage.indexOf("?") == -1)
                return new ActionForward(mapping.getInput());
            else {
                // A value containing '.', '=' or '?' is taken as a path, e.g. "list" goes to the
                // input page but "/list.jsp?id=1" is forwarded to as given.
                return new ActionForward(sNextPage);
            }
        }
    }

    /**
     * 把本次请求写入应用日志
     */
    private void writeLog(HttpServletRequest request, Login lg, String actionType,
                          boolean bError, String message) {
        // The user code is empty for anonymous requests, and the result is "1" for an error and
        // "0" for success.
        LogHandler log = new LogHandler();
        log.setUserCode(lg == null ? "" : lg.id);
        log.setIp(request.getRemoteAddr());
        log.setUrl(request.getRequestURI());
        log.setActionType(actionType);
        log.setResult(bError ? "1" : "0");
        log.setDescr(message);
        log.writeLog();
    }

}
