/*
 * Drives the ou_user pages, a test action and the framework's request handling through
 * WebApp.Browser, asserting on page text and on table contents. Each test starts from 26 users, so
 * a list page of 10 rows shows 3 pages. Tests that change tokens, files or logs set up their own
 * rows and restore what they change.
 */
package cn.com.norvezo;

import static org.junit.Assert.*;

import cn.com.norvezo.frame.ActionData;
import cn.com.norvezo.frame.ActionTypeData;
import cn.com.norvezo.frame.FrameData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ou_user pages and the framework's request handling, through HTTP against the running webapp. */
public class PageTest {
	WebApp.Browser browser = new WebApp.Browser();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Before
	public void data() throws Exception {
		WebApp.users(25);
	}

	static int rows(String page) {
		// Counts table rows by occurrences of class="row"; split with -1 keeps the trailing piece,
		// so n matches give n+1 pieces.
		return page.split("class=\"row\"", -1).length - 1;
	}

	@Test
	public void listPagesAndStepsBackFromPastTheEnd() throws Exception {
		String page = browser.get("/ouUser.do?actionType=query");
		// 26 users at 10 per page make 3 pages, with 6 rows on the last one.
		assertTrue(page, page.contains("第1/3页，共26条"));
		assertEquals(10, rows(page));
		// next and prev move one page on from toPage.
		assertTrue(browser.get("/ouUser.do?actionType=next&toPage=1").contains("第2/3页"));
		assertTrue(browser.get("/ouUser.do?actionType=prev&toPage=3").contains("第2/3页"));
		page = browser.get("/ouUser.do?actionType=goto&toPage=3"); 
		assertTrue(page.contains("第3/3页") && page.contains("<td>u25</td>"));
		assertEquals(6, rows(page));
		// toPage 9 is past the end, so the list steps back to page 3.
		page = browser.get("/ouUser.do?actionType=query&toPage=9");
		assertTrue(page.contains("第3/3页"));
		assertEquals(6, rows(page));
	}

	@Test
	public void pagingTypeOfAnActionWithoutTypesIsNotFound() throws Exception {
		// an ActionData that a request still holds while refreshConfigData empties its types
		ActionData action = new ActionData("/x.do", false, false);
		action.mapActionType.clear();
		action.mapActionType.put("query", new ActionTypeData());
		// With the empty-key default cleared, a type the map lacks yields null instead of a
		// handler.
		assertNull(FrameData.getInstance().getActionType(action, "next"));
	}

	@Test
	public void listConditions() throws Exception {
		// A username like 用户1 matches 用户1 and 用户10 to 用户19, 11 in all.
		String page = browser.get("/ouUser.do?actionType=query&q_like_x_username=" + java.net.URLEncoder.encode("用户1", "UTF-8"));
		assertTrue(page, page.contains("共11条"));
		// The conditions combine; the expected 3 rows include u20 but not u21.
		page = browser.get("/ouUser.do?actionType=query&q_equal_x_status=0&q_more_equ_id=20");
		assertTrue(page, page.contains("共3条") && page.contains("<td>u20</td>") && !page.contains("<td>u21</td>"));
		// from and to bound id inclusively: ids 3 to 5 are u2 to u4.
		page = browser.get("/ouUser.do?actionType=query&q_from_x_id=3&q_to_x_id=5");
		assertTrue(page, page.contains("共3条") && page.contains("<td>u2</td>") && page.contains("<td>u4</td>"));
		// No match shows a zero count and no rows.
		page = browser.get("/ouUser.do?actionType=query&q_like_x_username=nobody");
		assertTrue(page.contains("共0条"));
		assertEquals(0, rows(page));
	}

	@Test
	public void addSavesWithTheNextKeyFromKeytable() throws Exception {
		String page = browser.get("/ouUser.do?actionType=add");
		assertTrue(page.contains("新增用户") && page.contains("value=\"save\""));
		// Fields prefixed with $ carry column values; the save takes id 27 from keytable, one
		// above the seeded maximum of 26.
		page = browser.post("/ouUser.do", "actionType", "save", "$userid", "new", "$username", "新用户", "$orgcode", "0001", "$status", "1");
		assertTrue(page, page.contains("添加数据成功") && page.contains("共27条"));
		assertEquals("新用户", WebApp.value("select username from ou_user where id=27"));
		assertEquals("27", WebApp.value("select keyvalue from keytable where keyname='ou_user.id'"));
	}

	@Test
	public void findOpensTheRowForEdit() throws Exception {
		// doKey is the id, and id 3 is u2, named 用户2.
		String page = browser.get("/ouUser.do?actionType=find&doKey=3");
		assertTrue(page, page.contains("修改用户") && page.contains("value=\"update\"") && page.contains("value=\"用户2\""));
	}

	@Test
	public void updateWritesTheChangedFields() throws Exception {
		// The status is written back along with the new name.
		String page = browser.post("/ouUser.do", "actionType", "update", "$id", "3", "$userid", "u2", "$username", "改名", "$orgcode", "0001", "$status", "1");
		assertTrue(page, page.contains("修改数据成功"));
		assertEquals("改名", WebApp.value("select username from ou_user where id=3"));
		assertEquals("1", WebApp.value("select status from ou_user where id=3"));
	}

	@Test
	public void deleteRemovesTheSelectedRows() throws Exception {
		// Each selected parameter names one id to delete: 26 - 2 = 24.
		String page = browser.post("/ouUser.do", "actionType", "delete", "selected", "3", "selected", "4");
		assertTrue(page, page.contains("删除数据成功") && page.contains("共24条"));
		assertEquals("0", WebApp.value("select count(*) from ou_user where id in (3,4)"));
	}

	@Test
	public void errorPaths() throws Exception {
		// Each testBo.do type ends in failure here; every error page is checked for the form it
		// returns to and for its message, and a failed save keeps the entered value x.
		String page = browser.post("/testBo.do", "actionType", "save", "$userid", "x");
		assertTrue(page, page.contains("新增用户") && page.contains("保存失败") && page.contains("value=\"x\""));
		page = browser.post("/testBo.do", "actionType", "update", "$id", "3");
		assertTrue(page, page.contains("修改用户") && page.contains("保存失败"));
		page = browser.post("/testBo.do", "actionType", "check");
		assertTrue(page, page.contains("运行结果") && page.contains("保存失败"));
		page = browser.post("/testBo.do", "actionType", "boom");
		assertTrue(page, page.contains("运行结果") && page.contains("业务错误"));
		// A status too long for its column makes the insert fail, with the table named in the
		// message.
		page = browser.post("/ouUser.do", "actionType", "save", "$userid", "long", "$status", "status-too-long-for-the-column");
		assertTrue(page, page.contains("运行结果") && page.contains("添加数据到表ou_user错误"));
		// an undefined action type, and an action missing from the config, run AppBo.undefineMethod
		assertTrue(browser.get("/ouUser.do?actionType=nothing").contains("用户列表"));
		assertTrue(browser.get("/unset.do?actionType=query").contains("用户列表"));
	}

	@Test
	public void loginFilterSendsTheOriginalRequestToLogin() throws Exception {
		// Without a login the page asks for one and carries the requested URL, with its & escaped
		// as &amp;.
		String page = browser.get("/secure.do?actionType=query&x=1");
		assertTrue(page, page.contains("请登录") && page.contains("/secure.do?actionType=query&amp;x=1"));
	}

	@Test
	public void tokenLogsInTheRequestThatCarriesItAndCountsDown() throws Exception {
		WebApp.sql("delete from ou_dynwarrant", "insert into ou_dynwarrant values (7,'abcdefgh-rest',2,'admin')");
		// A token with the wrong letters, or one that is too short, is refused and leaves the
		// count as it was.
		assertTrue(browser.get("/secure.do?actionType=query&pobatokenid=zzzzzzzz7").contains("请登录"));
		assertTrue(browser.get("/secure.do?actionType=query&pobatokenid=abc").contains("请登录"));
		assertEquals("2", WebApp.value("select logincount from ou_dynwarrant where id=7"));
		String page = browser.get("/secure.do?actionType=query&pobatokenid=abcdefgh7");
		assertTrue(page, page.contains("共26条"));
		// A successful token use lowers logincount from 2 to 1.
		assertEquals("1", WebApp.value("select logincount from ou_dynwarrant where id=7"));
		// The session now holds the login, so a request without the token gets in.
		assertTrue(browser.get("/secure.do?actionType=query").contains("共26条"));
	}

	@Test
	public void rightsRefuseAndFilterRunsBeforeDispatch() throws Exception {
		WebApp.sql("delete from ou_dynwarrant", "insert into ou_dynwarrant values (8,'qwertyui',1,'admin')");
		TestBo.filtered.clear();
		assertTrue(browser.get("/secure.do?actionType=query&pobatokenid=qwertyui8").contains("共26条"));
		// The configured filter recorded the action before the query ran.
		assertEquals("/secure.do", TestBo.filtered.get(0));
		// The logged-in user may query but not delete: the delete is refused and row 3 stays.
		String page = browser.post("/secure.do", "actionType", "delete", "selected", "3");
		assertTrue(page, page.contains("没有权限") && page.contains("你没有权限使用本模块!"));
		assertEquals("1", WebApp.value("select count(*) from ou_user where id=3"));
	}

	@Test
	public void refreshReloadsFromThisMachineOnly() throws Exception {
		File dict = new File(WebApp.DIR, "WEB-INF/ou-sysconfig.xml");
		String saved = new String(Files.readAllBytes(dict.toPath()), "UTF-8");
		FrameData fd = FrameData.getInstance();
		try {
			// Changes the dictionary file on disk; only the local request below may reload it.
			Files.write(dict.toPath(), saved.replace("0001", "0009").getBytes("UTF-8"));
			// IsRefreshFrameData answers true for the remote request, yet the value stays 0001
			// until the local request to /AppAction.do.
			assertTrue(fd.IsRefreshFrameData(WebApp.request("203.0.113.5", "/AppAction.do")));
			assertEquals("0001", fd.getConfigItem("ou-sysconfig", "global-config", "default-orgcode"));
			String page = browser.get("/AppAction.do");
			assertEquals(200, browser.status);
			assertTrue(page.contains("刷新框架配置"));
			assertEquals("0009", fd.getConfigItem("ou-sysconfig", "global-config", "default-orgcode"));
		} finally {
			// Restores the file and reloads, even when an assertion failed.
			Files.write(dict.toPath(), saved.getBytes("UTF-8"));
			browser.get("/AppAction.do");
		}
		assertEquals("0001", fd.getConfigItem("ou-sysconfig", "global-config", "default-orgcode"));
	}

	@Test
	public void actionLogWritesTheRequestRow() throws Exception {
		// Keeps the startup rows and clears all others.
		WebApp.sql("delete from applog where actiontype<>'startup'");
		browser.get("/ouUser.do?actionType=query");
		browser.post("/ouUser.do", "actionType", "save", "$userid", "long", "$status", "status-too-long-for-the-column");
		browser.post("/testBo.do", "actionType", "save");
		// The query logs result 0, the failed save logs result 1 with the error in descr, and
		// testBo.do writes no log row.
		assertEquals("0", WebApp.value("select result from applog where url='/ouUser.do' and actiontype='query' and ip='127.0.0.1'"));
		assertEquals("1", WebApp.value("select result from applog where url='/ouUser.do' and actiontype='save'"));
		assertTrue(WebApp.value("select descr from applog where actiontype='save'").contains("添加数据到表ou_user错误"));
		assertEquals("0", WebApp.value("select count(*) from applog where url='/testBo.do'"));
	}
}
