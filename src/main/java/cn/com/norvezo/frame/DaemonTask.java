/*
 * Fits one configured task to the CycleTaskModel setters, so its comment becomes the name that
 * error messages print.
 */
package cn.com.norvezo.frame;

import cn.com.norvezo.model.CycleTaskModel;

/**
 * 调度中的一个任务：执行类的公共无参方法，comment作为任务名称
 */
public class DaemonTask extends CycleTaskModel {
	public DaemonTask(String runclass, String runmethod, String comment) {
		setRunClass(runclass);
		setRunMethod(runmethod);
		setTaskName(comment);
	}
}
