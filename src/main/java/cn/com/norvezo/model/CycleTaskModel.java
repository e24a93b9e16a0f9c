/*
 * Holds one scheduled task's settings as strings: its id, name, cycle, accumulated seconds, last
 * run time, and the class and method to invoke. It also holds a run-type flag that defaults to
 * "I". Every field starts as an empty string rather than null, so each getter returns "" until its
 * setter is called. The numeric values cycle and piece are also stored as text.
 */
package cn.com.norvezo.model;

public class CycleTaskModel {
	//任务编号
	private String taskid = "";
	//任务名称
	private String taskname = "";
	//任务执行周期
	private String cycle = "";
	//任务累积秒数
	private String piece = "";
	//任务的最后一次执行时间
	private String lastruntime = "";
	//任务配置的方法所在类
	private String runclass = "";
	//任务配置的执行方法
	private String runmethod = "";
	//任务执行方式：S-来自任务调度实例程序Schema，I-来自配置文件，需要注入
	private String runtype = "I";
	//设置任务编号
	public void setTaskId(String taskid){
		this.taskid = taskid;
	}
	public String getTaskId(){
		return this.taskid;
	}
	//设置任务名称
	public void setTaskName(String taskname){
		this.taskname = taskname;
	}
	public String getTaskName(){
		return this.taskname;
	}
	//设置任务执行周期
	public void setCycle(String cycle){
		this.cycle = cycle;
	}
	public String getCycle(){
		return this.cycle;
	}
	//设置任务累积秒数
	public void setPiece(String piece){
		this.piece = piece;
	}
	public String getPiece(){
		return this.piece;
	}
	//设置任务的最后一次执行时间
	public void setLastRuntime(String lastruntime){
		this.lastruntime = lastruntime;
	}
	public String getLastRuntime(){
		return this.lastruntime;
	}
	//设置任务配置的方法所在类
	public void setRunClass(String runclass){
		this.runclass = runclass;
	}
	public String getRunClass(){
		return this.runclass;
	}
	//设置任务配置的执行方法
	public void setRunMethod(String method){
		this.runmethod = method;
	}
	public String getRunMethod(){
		return this.runmethod;
	}
	//设置任务的执行模式
	public void setRunType(String type){
		// No check is made that type is S or I; any string, including null, is stored as given.
		this.runtype = type;
	}
	public String getRunType(){
		return this.runtype;
	}
	/**
	 * 判断任务是否能够启动执行，当前总是允许执行
	 * @return true
	 */
	public boolean isRuntime(){
		// Ignores cycle, piece and lastruntime entirely, so the answer never depends on this
		// object's state.
		return true;
	}
}
