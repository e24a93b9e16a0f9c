/*
 * Reads licence properties into fields: the constructor derives the deadline, the organisation
 * name and the user count, and init copies two key strings later.
 */
package cn.com.norvezo.frame;

import java.util.Properties;

/**
 * LICENSE信息
 */
public class ServerInfo {
	/**
	 * 截止日期（毫秒），没有设置日期时不限
	 */
	public long deadLine;
	public String organizeName;
	public int userNumber;
	public String message = null;
	public String frameKey = null;
	public String runtimeKey = null;
	private Properties props;

	public ServerInfo(Properties props) {
		this.props = props;
		// The key is matched by substring, so any key containing this text counts; DeadLine, for
		// example.
		String s = Util.getProperty(props, "ad");
		// An empty value or the all-zero date means no limit, stored as Long.MAX_VALUE so that it
		// is later than any real time.
		if (s == null || s.trim().equals("") || s.trim().equals("0000-00-00")) {
			deadLine = Long.MAX_VALUE;
		} else {
			deadLine = FrameData.getInstance().getTime(s.trim());
		}
		organizeName = props.getProperty("Name", "");
		s = props.getProperty("UserNumber");
		// A blank count becomes 0; a non-numeric one throws NumberFormatException out of the
		// constructor.
		userNumber = (s == null || s.trim().equals("")) ? 0 : Integer.parseInt(s.trim());
	}

	/**
	 * 取LICENSE中的运行密钥，只在LICENSE通过校验后调用
	 */
	public void init(String realPath) {
		frameKey = props.getProperty("ou");
		runtimeKey = props.getProperty("eform");
	}
}
