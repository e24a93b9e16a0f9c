/*
 * Starts the shared webapp once and runs two tests, ordered by name so the demo-window check goes
 * first and the thread check, which stops the server, goes second. The first moves FrameData's
 * private startupTime five hours back by reflection, then expects a query to answer status 500
 * once getData has run. The second reads ActionServlet's private thread list and expects each
 * thread to end after the server stops.
 */
package cn.com.norvezo;

import static org.junit.Assert.*;

import cn.com.norvezo.frame.FrameData;
import cn.com.norvezo.frame.frameImp;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs last: it ends the demo window and stops the webapp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShutdownTest {
	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void demoWindowEndsFourHoursAfterStartWithoutALicence() throws Exception {
		Field started = FrameData.class.getDeclaredField("startupTime");
		started.setAccessible(true);
		// startupTime holds a formatted text time; five hours is 18,000,000 ms before now.
		started.set(FrameData.getInstance(), new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new java.util.Date(System.currentTimeMillis() - 5L * 60 * 60 * 1000)));
		WebApp.Browser browser = new WebApp.Browser();
		assertTrue(browser.get("/ouUser.do?actionType=find&doKey=1").contains("修改用户"));
		assertTrue(frameImp.getInstance().getData());
		browser.get("/ouUser.do?actionType=query");
		assertEquals(500, browser.status);
	}

	@Test
	public void destroyStopsTheBackgroundThreads() throws Exception {
		// The servlet holder wraps the servlet named action, so the ActionServlet instance is
		// taken from inside the wrapper.
		Object servlet = ((ServletHolder.Wrapper) WebApp.context.getServletHandler().getServlet("action").getServlet()).getWrapped();
		Field field = cn.com.norvezo.util.ActionServlet.class.getDeclaredField("threads");
		field.setAccessible(true);
		List threads = (List) field.get(servlet);
		// one thread for each of the test configuration's two schemas
		assertEquals(2, threads.size());
		assertTrue(((Thread) threads.get(0)).isAlive() && ((Thread) threads.get(1)).isAlive());
		WebApp.stop();
		for (Object thread : threads) {
			((Thread) thread).join(3000);
			assertFalse(((Thread) thread).isAlive());
		}
	}
}
