/*
 * Serializable wrapper holding one Command, stored by setCommand and read back by getCmd.
 */
package cn.com.norvezo.util;

import java.io.Serializable;

public class CommandVo implements Serializable {
	private Command cmd;
	public Command getCmd() {
		return cmd;
	}
	public void setCommand(Command aCmd) {
		this.cmd = aCmd;
	}
	
}
