/*
 * Struts front servlet that on startup loads configuration and connects the database through the
 * FrameData singleton. When schemas are enabled, it starts one background thread per daemon
 * schema, then starts logging and finally hands over to Struts. Each request is decoded as UTF-8
 * and checked for a one-time login token before normal Struts processing. On shutdown the started
 * threads are interrupted and destroyed.
 */
package cn.com.norvezo.util;

import cn.com.norvezo.bo.AppBo;
import cn.com.norvezo.frame.BackgroundServiceThread;
import cn.com.norvezo.frame.DaemonSchema;
import cn.com.norvezo.frame.FrameData;
import cn.com.norvezo.ou.util.LoginUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CHX-EAI企业应用开发框架系统启动接口：
 * 任务：
 * 1、加载配置信息到java内存中
 * 2、连接或初始化数据库配置以及相应资源
 * 3、按配置启动后台任务处理线程
 * 
 */
public class ActionServlet extends org.apache.struts.action.ActionServlet {
	/**
	 * Holds the threads started in init so destroy can stop them; stays empty when schemas are not
	 * run.
	 */
	private List threads = new ArrayList();
	
	public void init() throws ServletException{
		System.out.println("当前时间："+Pub.GetNow());
		System.out.println("<<<<<<<<  企业应用开发框架，build:3.20110620 >>>>>>>>");
		System.out.println("当前应用目录："+getServletContext().getRealPath("/"));
		//加载配置文件
		FrameData fd = FrameData.getInstance();

		//加载XML解析内容信息
		fd.loadConfig(getServletContext());
		
		//连接数据库
		fd.connectDb();
		
		if(fd.bIsRunSchema()){
			System.out.println("【CHX-EAI】启动后台任务处理线程......");
			//启动异步任务调度服务
			List schemas = fd.getAllSchemas();
			int size = schemas.size();
			for(int i=0;i<size;i++){
				DaemonSchema schema = (DaemonSchema)schemas.get(i);
				BackgroundServiceThread thread = new BackgroundServiceThread(schema);
				thread.start();
				threads.add(thread);
			}
		}
		//初始化错误日志
		LogHandler log = new LogHandler();
		log.startup(fd.getConfigItem("ou-sysconfig","global-config","default-orgcode"));
		
		fd.printNetwork();
		
		System.out.println("<<<<<<<<  CHX-EAI企业应用开发框架已经初始化完毕 >>>>>>>>");
		
		// Struts initialisation runs last, after configuration, database, threads and logging are
		// ready.
		super.init();
	}
	/**
	 * 统一请求编码为UTF-8，并处理动态口令自动登录
	 */
	@Override
	public void process(HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
		// Must come before any parameter is read, including the token lookup below, or the
		// encoding would not apply to them.
		req.setCharacterEncoding("UTF-8");
		//处理来自其他系统的动态授权口令
		isAutoLogin(req);
		super.process(req, res);
	}

	
	public void destroy() {
		for(int i=0;i<threads.size();i++){
			BackgroundServiceThread thread = (BackgroundServiceThread)threads.get(i);
			if(thread.isAlive())
				thread.interrupt();
			thread.destroy();
		}
		
		System.out.println("<<<<<<<<  CHX-EAI企业应用开发平台已经退出 >>>>>>>>");
		super.destroy();
	}
	
	/**
	 * 动态授权密码
	 * @param req
	 */
	private void isAutoLogin(HttpServletRequest req){
		String token = req.getParameter("pobatokenid");
		if(token==null||token.equals(""))return;
		
		Login lg = BOUtil.getLoginInfo(req);
		// A session that is already logged in skips token handling, so no use of the token is
		// consumed.
		if(lg!=null){
			return;
		}
		//对该监听标识作鉴权处理
		if(token.length()<9){
			System.out.println("【CHX-EAI】授权字符串"+token+"格式错误，你无法访问本系统的操作！");
			return;
		}
		String id = token.substring(8);
		String encode = token.substring(0,8);
		
		AppBo bo = new AppBo();
		ArrayList list = null;
		try{
			list = bo.prepareQuery("select * from ou_dynwarrant where id=? and substr(encodestring,1,8)=? and logincount>0",
				new String[]{id,encode});
		
			if(list.size()==0){
				System.out.println("【CHX-EAI】授权字符串"+token+"无法通过验证或不允许使用，您如果要正常使用，请登陆到浏览后再运行本链接！");
				return;
			}
			//扣减剩余登录次数
			bo.prepareUpdate("update ou_dynwarrant set logincount=logincount-1 where id=?",new String[]{id});
			
			HashMap map = (HashMap)list.get(0);
			// The column is read as USERID, the upper-case key the query result map uses.
			String uid = (String)map.get("USERID");
			lg = LoginUtil.createLogin(uid);
			LoginUtil.saveSession(req,lg);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
	}
	
}
