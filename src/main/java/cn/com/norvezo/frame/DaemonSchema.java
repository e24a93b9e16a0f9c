/*
 * Holds one schedule's cycle length, its state text and the tasks added to it;
 * BackgroundServiceThread reads all three on every cycle.
 */
package cn.com.norvezo.frame;

import java.util.ArrayList;
import java.util.List;

/**
 * chx-config.xml中的一个后台任务调度<schema>
 */
public class DaemonSchema {
	/**
	 * 执行周期（秒）
	 */
	public long cycle;
	/**
	 * enable或disable
	 */
	public String state;
	private List tasks = new ArrayList();

	public DaemonSchema(long cycle, String state) {
		this.cycle = cycle;
		this.state = state;
	}

	public void addTask(DaemonTask task) {
		tasks.add(task);
	}

	public List getTasks() {
		// The live list is returned, not a copy, so tasks added later join the next pass.
		return tasks;
	}

	public boolean isEnable() {
		// Only the exact, case-sensitive text enable switches the schema on; null or any other
		// value leaves it off.
		return "enable".equals(state);
	}
}
