/*
 * Holds the profile of a logged-in user: identity, organisation and department codes, role and
 * post lists, display preferences, login times and an expiry value. Every field is public and also
 * has a plain get/set pair that only copies the value, so code may use either route. No accessor
 * checks anything. Being Serializable lets a LoginVo that holds one be serialized along with it.
 * LogHandler.login and logout read id, org_id and login_time from it.
 */
package cn.com.norvezo.util;

import java.io.Serializable;

/**
 * 用户登录信息类
 *
 */
public class Login implements Serializable
{
	/**
	 * 用户代码
	 */
	public String id;
	/**
	 * 用户名称
	 */
	public String name;
	/**
	 * 部门代码
	 */
	public String dept_id;
	/**
	 * 序号
	 */
	public String order_no;
	/**
	 * 部门PK
	 */
	public int dept_pk;
	/**
	 * 部门名称
	 */
	public String dept_name;
	/**
	 * 机构代码
	 */
	public String org_id;
	/**
	 * 虚拟机构代码
	 */
	public String vorgcode;
	/**
	 * 员工编号
	 */
	public String employee_id;
	/**
	 * CA编号
	 */
	public String ca_id;
	/**
	 * 模板代码
	 */
	public String templet_id;
	/**
	 * 皮肤代码
	 */
	public String skin_id;
	/**
	 * 部门代码列表
	 */
	public String depts;
	/**
	 * 部门代码
	 */
	public String dept1_id;
	/**
	 * 部门名称
	 */
	public String dept1_name;
	/**
	 * 角色代码列表
	 */
	public String roles;
	/**
	 * 密码
	 */
	public String password;
	/**
	 * 类型
	 */
	public String type;
	/**
	 * 注册日期
	 */
	public String reg_date;
	/**
	 * 用户状态
	 */
	public String state;
	/**
	 * 用户登陆名
	 */
	public String creator;
	/**
	 * 此次登陆时间
	 */
	public String login_time;
	/**
	 * 上次登陆时间
	 */
	public String last_login_time;
	/**
	 * 用户职务或级别
	 */
	public String levels;
	/**
	 * IP地址
	 */
	public String ip;
	/**
	 * 职务
	 */
	public String posts;
	
	 /**
	  * 是否兼职
	  */
	public String plurality;
	/**
	 * 语言ID
	 */
	public String languageid;
	/**
	 * 登录时间点
	 */
	public String timepoint;
	/**
	 * 用户PK
	 */
	public int user_pk;
	/**
	 * 机构PK
	 */
	public int org_pk;
	/**
	 * 职位PK
	 */
	public int person_pk;
	/**
	 * 登陆方式
	 */
	public String mode;
	/**
	 * 保存过期时间
	 */
	public long deadTime;
	
	/**
	 * 设置ID
	 */
	public void setId(String t) 
	{
		id=t;
	}

	/**
	 * 取得ID
	 */
	public String getId() 
	{
		// LogHandler.login and logout write this value as the log row's usercode.
		return id;
	}

	/**
	 * 设置名称
	 */
	public void setName(String t) 
	{
		name=t;
	}

	/**
	 * 取得名称
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * 设置部门ID
	 */
	public void setDept_id(String t) 
	{
		dept_id=t;
	}

	/**
	 * 取得部门ID
	 */
	public String getDept_id() 
	{
		return dept_id;
	}

	/**
	 * 设置所排序号
	 */
	public void setOrder_no(String t) 
	{
		order_no=t;
	}

	/**
	 * 取得所排序号
	 */
	public String getOrder_no() 
	{
		return order_no;
	}

	/**
	 * 设置部门主键
	 */
	public void setDept_PK(int t) 
	{
		// Because the accessor is named Dept_PK while the field is dept_pk, JavaBeans
		// introspection exposes the property as dept_PK. User_PK, Org_PK and Person_PK behave the
		// same way.
		dept_pk=t;
	}

	/**
	 * 取得部门主键
	 */
	public int getDept_PK() 
	{
		return dept_pk;
	}

	/**
	 * 设置部门名称
	 */
	public void setDept_name(String t) 
	{
		dept_name=t;
	}

	/**
	 * 取得部门名称
	 */
	public String getDept_name() 
	{
		return dept_name;
	}

	/**
	 * 设置机构代码
	 */
	public void setOrg_id(String t) 
	{
		org_id=t;
	}

	/**
	 * 取得机构代码
	 */
	public String getOrg_id() 
	{
		// LogHandler.login and logout copy this into the log row's orgcode, in place of the
		// configured default.
		return org_id;
	}

	/**
	 * 设置虚拟机构代码
	 */
	public void setVorgCode(String t) 
	{
		// JavaBeans introspection names this property vorgCode, while the field is vorgcode.
		// LanguageId and TimePoint likewise yield languageId and timePoint.
		vorgcode=t;
	}

	/**
	 * 取得虚拟机构代码
	 */
	public String getVorgCode() 
	{
		return vorgcode;
	}

	/**
	 * 设置员工编号
	 */
	public void setEmployee_id(String t) 
	{
		employee_id=t;
	}

	/**
	 * 取得员工编号
	 */
	public String getEmployee_id() 
	{
		return employee_id;
	}
	/**
	 * 设置CA编号
	 */
	public void setCa_id(String t) 
	{
		ca_id=t;
	}

	/**
	 * 取得CA编号
	 */
	public String getCa_id() 
	{
		return ca_id;
	}
	/**
	 * 设置模板ID
	 */
	public void setTemplet_id(String t) 
	{
		templet_id=t;
	}

	/**
	 * 取得模板ID
	 */
	public String getTemplet_id() 
	{
		return templet_id;
	}

	/**
	 * 设置皮肤ID
	 */
	public void setSkin_id(String t) 
	{
		skin_id=t;
	}

	/**
	 * 取得皮肤ID
	 */
	public String getSkin_id() 
	{
		return skin_id;
	}
	
	/**
	 * 设置部门代码列表
	 */
	public void setDepts(String t) 
	{
		// The code list is a single String. Any separator between codes is set by whoever fills
		// it, and the same holds for roles.
		depts=t;
	}

	/**
	 * 取得部门代码列表
	 */
	public String getDepts() 
	{
		return depts;
	}

	/**
	 * 设置部门代码
	 */
	public void setDept1_id(String t) 
	{
		dept1_id=t;
	}

	/**
	 * 取得部门代码
	 */
	public String getDept1_id() 
	{
		return dept1_id;
	}

	/**
	 * 设置部门名称
	 */
	public void setDept1_name(String t) 
	{
		dept1_name=t;
	}

	/**
	 * 取得部门名称
	 */
	public String getDept1_name() 
	{
		return dept1_name;
	}

	/**
	 * 设置角色代码列表
	 */
	public void setRoles(String t) 
	{
		roles=t;
	}

	/**
	 * 取得角色代码列表
	 */
	public String getRoles() 
	{
		return roles;
	}

	/**
	 * 设置密码
	 */
	public void setPassword(String t) 
	{
		password=t;
	}

	/**
	 * 取得密码
	 */
	public String getPassword() 
	{
		return password;
	}

	/**
	 * 设置类型
	 */
	public void setType(String t) 
	{
		type=t;
	}

	/**
	 * 取得类型
	 */
	public String getType() 
	{
		return type;
	}

	/**
	 * 设置注册日期
	 */
	public void setReg_date(String t) 
	{
		reg_date=t;
	}

	/**
	 * 取得注册日期
	 */
	public String getReg_date() 
	{
		return reg_date;
	}

	/**
	 * 设置用户状态
	 */
	public void setState(String t) 
	{
		state=t;
	}

	/**
	 * 取得用户状态
	 */
	public String getState() 
	{
		return state;
	}

	/**
	 * 设置用户登陆名
	 */
	public void setCreator(String t) 
	{
		creator=t;
	}

	/**
	 * 取得用户登陆名
	 */
	public String getCreator() 
	{
		return creator;
	}

	/**
	 * 设置此次登陆时间
	 */
	public void setLogin_time(String t) 
	{
		login_time=t;
	}

	/**
	 * 取得此次登陆时间
	 */
	public String getLogin_time() 
	{
		// LogHandler.login uses this as the log time. A null or empty value makes writeLog fall
		// back to the current time.
		return login_time;
	}

	/**
	 * 设置上次登陆时间
	 */
	public void setLast_login_time(String t) 
	{
		// This is separate from login_time, and setting one does not change the other.
		last_login_time=t;
	}

	/**
	 * 取得上次登陆时间
	 */
	public String getLast_login_time() 
	{
		return last_login_time;
	}

	/**
	 * 设置用户职务或级别
	 */
	public void setLevels(String t) 
	{
		levels=t;
	}

	/**
	 * 取得用户职务或级别
	 */
	public String getLevels() 
	{
		return levels;
	}

	/**
	 * 设置IP地址
	 */
	public void setIp(String t) 
	{
		// LogHandler.login and logout take the IP as a parameter instead of reading this field.
		ip=t;
	}

	/**
	 * 取得IP地址
	 */
	public String getIp() 
	{
		return ip;
	}

	/**
	 * 设置职务
	 */
	public void setPosts(String t) 
	{
		posts=t;
	}

	/**
	 * 取得职务
	 */
	public String getPosts() 
	{
		return posts;
	}

	/**
	 * 设置兼职标志
	 */
	public void setPlurality(String t) 
	{
		plurality=t;
	}

	/**
	 * 取得兼职标志
	 */
	public String getPlurality() 
	{
		return plurality;
	}
	/**
	 * 设置语言ID
	 */
	public void setLanguageId(String t) 
	{
		languageid=t;
	}

	/**
	 * 取得语言ID
	 */
	public String getLanguageId() 
	{
		return languageid;
	}
	/**
	 * 设置登录时间点
	 */
	public void setTimePoint(String t) 
	{
		timepoint=t;
	}

	/**
	 * 取得登录时间点
	 */
	public String getTimePoint() 
	{
		return timepoint;
	}
	
	/**
	 * 设置用户主键
	 */
	public void setUser_PK(int t) 
	{
		user_pk=t;
	}

	/**
	 * 取得用户主键
	 */
	public int getUser_PK() 
	{
		return user_pk;
	}

	/**
	 * 设置机构主键
	 */
	public void setOrg_PK(int t) 
	{
		org_pk=t;
	}
	
	/**
	 * 取得机构主键
	 */
	public int getOrg_PK() 
	{
		return org_pk;
	}	

	public void setPerson_PK(int person_pk) {
		this.person_pk = person_pk;
	}

	public int getPerson_PK() {
		return person_pk;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Stored as a long, while the login times are Strings. Nothing in this class compares it with
	 * a clock.
	 */
	public void setDeadTime(long deadTime) {
		this.deadTime = deadTime;
	}

	public long getDeadTime() {
		return deadTime;
	}
}
