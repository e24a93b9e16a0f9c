/*
 * Public-field holder pairing a task name with the object and method to invoke and an integer
 * cycle.
 */
package cn.com.norvezo.model;

public class RunTaskModel {
	public String taskname;
	public Object objRun;
	public String method;
	public int cycle;
}
