/*
 * Builds one row for the application log table and writes it through AppBo. Callers either fill
 * fields with the setters and call writeLog, or call one of the six event methods (startup,
 * verifyPwd, login, loginFail, logout, updatePwd), each of which assigns the fields for its event
 * and then calls writeLog itself. Field values stay on the instance after a write, so reusing one
 * LogHandler for several events carries over any field an event method does not assign, such as
 * url, records, subsysid or modid.
 */
package cn.com.norvezo.util;

import cn.com.norvezo.bo.AppBo;
import cn.com.norvezo.frame.FrameData;

import java.util.HashMap;

/**
 * 应用日志事件处理类
 * 通过此类中的方法写入到应用日志表中的方法
 * 
 * 说明：所有的方法都不一定是完整的，使用此类中的写入日志的方法时要注意看一下方法中设置的参数
 *       即每个方法的代码，同时也要注意应用日志表中实际存在的字段的意义
 *       orgcode 默认从配置文件中取
 */
public class LogHandler {

	private String id;
	/**
	 * 机构代码
	 */
	private String orgcode = FrameData.getInstance().getConfigItem("ou-sysconfig","global-config","default-orgcode");
	/**
	 * 用户代码
	 */
	private String usercode;
	/**
	 * 日志时间
	 */
	private String logtime;
	/**
	 * IP地址
	 */
	private String ip;
	/**
	 * 浏览器地址
	 */
	private String url;
	/**
	 * 系统ID
	 */
	private String systemid = "";
	/**
	 * 子系统ID
	 */
	private String subsysid = "";
	/**
	 * 模块ID
	 */
	private String modid = "";
	/**
	 * 动作类型
	 */
	private String actiontype;
	/**
	 * 结果(0：成功 1：失败)
	 */
	private String result;
	/**
	 * 说明
	 */
	private String descr;
	/**
	 * 记录标识
	 */
	private String records;
	/**
	 * 相关数据
	 */
	private String datas;
	/**
	 * 异常信息
	 */
	private String exceptions = "";
	
	/**
	 * 构造器
	 */
	public LogHandler() {
		// Field initializers run before this body, so orgcode already holds the
		// ou-sysconfig/global-config default-orgcode entry from FrameData. The empty strings keep
		// descr, datas and url non-null in the row, and an empty descr is what lets login and
		// loginFail supply their default text.
		this.datas="";
		this.descr="";
		this.url = "";
		this.id = "0";
	}
	
	/**
	 * 设置ID
	 */
	public void setId(String t) {
		id=t;
	}

	/**
	 * 取得ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置机构代码
	 */
	public void setOrgCode(String t) {
		orgcode=t;
	}

	/**
	 * 取得机构代码
	 */
	public String getOrgCode() {
		return orgcode;
	}

	/**
	 * 设置用户代码
	 */
	public void setUserCode(String t) {
		usercode=t;
	}

	/**
	 * 取得用户代码
	 */
	public String getUserCode() {
		return usercode;
	}

	/**
	 * 设置日志时间
	 */
	public void setLogTime(String t) {
		logtime=t;
	}

	/**
	 * 取得日志时间
	 */
	public String getLogTime() {
		return logtime;
	}

	/**
	 * 设置IP
	 */
	public void setIp(String t) {
		ip=t;
	}

	/**
	 * 取得IP
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * 设置浏览器地址
	 */
	public void setUrl(String t) {
		url=t;
	}

	/**
	 * 取得浏览器地址
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 设置系统ID
	 */
	public void setSystemId(String t) {
		systemid=t;
	}

	/**
	 * 取得系统ID
	 */
	public String getSystemId() {
		return systemid;
	}

	/**
	 * 设置子系统ID
	 */
	public void setSubSysId(String t) {
		subsysid=t;
	}

	/**
	 * 取得子系统ID
	 */
	public String getSubSysId() {
		return subsysid;
	}

	/**
	 * 设置模块ID
	 */
	public void setModId(String t) {
		modid=t;
	}

	/**
	 * 取得模块ID
	 */
	public String getModId() {
		return modid;
	}
	
	/**
	 * 设置动作类型
	 */
	public void setActionType(String t) {
		actiontype=t;
	}

	/**
	 * 取得动作类型
	 */
	public String getActionType() {
		return actiontype;
	}
	
	/**
	 * 设置结果（0：成功 1：失败）
	 */
	public void setResult(String t) {
		result=t;
	}

	/**
	 * 取得结果（0：成功 1：失败）
	 */
	public String getResult() {
		return result;
	}

	/**
	 * 设置说明
	 */
	public void setDescr(String t) {
		descr=t;
	}

	/**
	 * 取得说明
	 */
	public String getDescr() {
		return descr;
	}
	
	/**
	 * 设置记录标识
	 */
	public void setRecords(String t) {
		records=t;
	}

	/**
	 * 取得记录标识
	 */
	public String getRecords() {
		return records;
	}

	/**
	 * 设置相关数据
	 */
	public void setDatas(String t) {
		datas=t;
	}

	/**
	 * 取得相关数据
	 */
	public String getDatas() {
		return datas;
	}

	/**
	 * 设置异常信息
	 */
	public void setExceptions(String t) {
		exceptions=t;
	}

	/**
	 * 取得异常信息
	 */
	public String getExceptions() {
		return exceptions;
	}

	/**
	 * 系统启动
	 */
	public void startup(String orgid) {
		// startup
		this.orgcode = orgid;
		// Records a local startup with a loopback IP, the system user and url "init". Here orgcode
		// comes from the argument, not the configured default.
		this.actiontype = "startup";
		this.logtime=Pub.GetNow();
		this.descr="系统启动";
		this.ip="127.0.0.1";
		this.systemid="eflow";
		this.result="0";
		this.usercode="system";
		this.url="init";
		writeLog();
	}
	
	/**
	 * 密码验证
	 */
	public void verifyPwd(String orgid,String code,String name,String ip) {
		// verify pwd(password)
		this.orgcode = orgid;
		// Shares the "login" action type with login and loginFail. url is not assigned here, so
		// the row gets the constructor's empty string or whatever an earlier call on this instance
		// left.
		this.actiontype = "login";
		this.logtime=Pub.GetNow();
		this.descr=code + "."+name+"密码通过验证";
		this.ip=ip;
		this.systemid="ou";
		this.result="0";
		this.usercode=code;
		writeLog();
	}
	
	/**
	 * 登录成功
	 */
	public void login(Login lg,String ip) {
		this.orgcode = lg.getOrg_id();
		this.actiontype = "login";
		// The time comes from the Login object rather than the clock. If it is null or empty,
		// writeLog substitutes the current time.
		this.logtime = lg.getLogin_time();
		// A description already set through setDescr, or left by an earlier event on this
		// instance, is kept. Only a null or empty one falls back to the default text.
		if(this.descr == null||this.descr.equals(""))
		{
			this.descr="用户登陆";
		}
		this.ip=ip;
		this.systemid="ou";
		this.result="0";
		this.usercode=lg.getId();
		writeLog();
	}
	
	/**
	 * 登录失败
	 */
	public void loginFail(String orgid, String uid, String ip) {
		this.orgcode = orgid;
		this.actiontype = "login";
		this.logtime = Pub.GetNow();
		if(this.descr == null||this.descr.equals(""))
		{
			this.descr="用户登陆";
		}
		this.ip=ip;
		this.systemid="ou";
		// Result "1" marks the failure, following the field's 0 success / 1 failure convention.
		// The rest mirrors login, except that the time is taken from the clock.
		this.result="1";
		this.usercode=uid;
		writeLog();
	}

	/**
	 * 用户注销
	 */
	public void logout(Login lg,String ip) {
		this.orgcode = lg.getOrg_id();
		this.actiontype = "logout";
		this.logtime=Pub.GetNow();
		this.descr="用户注销";
		this.ip=ip;
		this.systemid="ou";
		this.result="0";
		this.usercode=lg.getId();
		this.url="/LoginAction.do";
		writeLog();
	}
	
	/**
	 * 修改密码
	 */
	public void updatePwd(String orgid, String uid, String ip, String operator) {
		this.orgcode = orgid;
		this.actiontype = "updatepwd";
		this.logtime=Pub.GetNow();
		this.descr="修改"+uid+"的密码";
		this.ip=ip;
		this.systemid="ou";
		this.result="0";
		// usercode records the operator who made the change. The affected user uid appears only in
		// the description.
		this.usercode=operator;
		this.url="/LoginAction.do";
		writeLog();
	}
	
	/**
	 * 记录日志
	 */
	public void writeLog() {
		// Every event method except login sets logtime itself. This fallback therefore serves
		// direct writeLog calls and a login whose Login carries no time.
		if(this.logtime == null || this.logtime.equals("")) {
			this.logtime = Pub.GetNow();
		}
		AppBo ab = new AppBo();
		// The keys match the fields one for one, except id, which is not put into the row. Unset
		// fields such as records go in as null values.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("orgcode", orgcode);
		hm.put("usercode", usercode);
		hm.put("logtime", logtime);
		hm.put("ip", ip);
		hm.put("url", url);
		hm.put("systemid", systemid);
		hm.put("subsysid", subsysid);
		hm.put("modid", modid);
		hm.put("actiontype", actiontype);
		hm.put("result", result);
		hm.put("descr", descr);
		hm.put("records", records);
		hm.put("datas", datas);
		hm.put("exceptions", exceptions);	
		try{
			// Any exception is printed and swallowed, so the caller gets no sign that the row was
			// not written.
			ab.insert(hm, "applog", "id", "applog.id", new String[]{"datas","exceptions"}, null);			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
