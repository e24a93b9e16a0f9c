/*
 * Starts the webapp, then checks that startup wrote one system log row and that the user list
 * shows admin plus two seeded users.
 */
package cn.com.norvezo;

import static org.junit.Assert.*;

import cn.com.norvezo.util.Pub;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
	/**
	 * Set at class load, before start runs, so the startup log row is not earlier than it.
	 */
	static String started = Pub.GetNow();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void startupLoadsConfigLogsAndServesTheUserList() throws Exception {
		assertEquals("1", WebApp.value("select count(*) from applog where actiontype='startup' and usercode='system' and logtime>='" + started + "'"));
		WebApp.users(2);
		String page = new WebApp.Browser().get("/ouUser.do?actionType=query");
		assertTrue(page, page.contains("<td>admin</td>"));
		assertTrue(page.contains("<td>u1</td>") && page.contains("<td>用户2</td>"));
		assertTrue(page.contains("共3条"));
	}
}
