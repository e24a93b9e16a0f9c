/*
 * Runs periodic work on a daemon thread, built either from a DaemonSchema, whose task list it
 * walks each cycle while the schema is enabled, or from one RunTaskModel, whose object's method it
 * calls. The loop sleeps first and runs afterwards, so the first run comes one full cycle after
 * start. destroy clears the flag and interrupts the sleep to end the loop.
 */
package cn.com.norvezo.frame;

import cn.com.norvezo.model.RunTaskModel;

import java.util.List;

/**
 * 后台任务处理线程：每隔cycle秒执行一次调度中的任务（或addTask加入的任务）
 */
public class BackgroundServiceThread extends Thread {
	private DaemonSchema schema = null;
	private RunTaskModel task = null;
	private volatile boolean bRunning = true;

	public BackgroundServiceThread(DaemonSchema schema) {
		this.schema = schema;
		setDaemon(true);
	}

	public BackgroundServiceThread(RunTaskModel task) {
		this.task = task;
		setDaemon(true);
	}

	public void run() {
		// The cycle is in seconds: a cycle of 5 gives a 5000 ms sleep.
		long cycle = (schema != null ? schema.cycle : task.cycle) * 1000;
		while (bRunning) {
			try {
				Thread.sleep(cycle);
			} catch (InterruptedException e) {
				// An interrupt, as sent by destroy, ends the loop even if the flag was not yet
				// seen.
				break;
			}
			// A null schema means the single-task constructor was used.
			if (schema == null) {
				runTask(task.taskname, task.objRun, null, task.method);
			} else if (schema.isEnable()) {
				List tasks = schema.getTasks();
				// bRunning is checked between tasks, so destroy stops a long list partway through
				// instead of after the whole pass.
				for (int i = 0; i < tasks.size() && bRunning; i++) {
					DaemonTask t = (DaemonTask) tasks.get(i);
					runTask(t.getTaskName(), null, t.getRunClass(), t.getRunMethod());
				}
			}
		}
		System.out.println("〖service〗后台任务处理线程已经停止");
	}

	/**
	 * 执行对象（为空时新建runclass的实例）的公共无参方法，失败时记录后继续
	 */
	private void runTask(String name, Object obj, String runclass, String method) {
		try {
			if (obj == null) {
				// Each run builds a new instance, so schema tasks keep no object state from one
				// cycle to the next.
				obj = Class.forName(runclass).newInstance();
			}
			obj.getClass().getMethod(method, new Class[0]).invoke(obj, new Object[0]);
		} catch (Exception e) {
			System.out.println("〖service〗任务" + name + "执行错误：" + e);
			e.printStackTrace();
		}
	}

	/**
	 * 停止线程
	 */
	public void destroy() {
		bRunning = false;
		interrupt();
	}
}
