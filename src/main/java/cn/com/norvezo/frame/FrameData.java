/*
 * Holds one shared, lazily created set of framework settings, read from WEB-INF/chx-config.xml and
 * from the dictionary, form and action files it lists. loadConfig reads the chx.license properties
 * first and may stop on their dates. It then parses the main file, passing its parts to
 * loadCHX_Schema, loadCHX_Dict, loadCHX_Form, loadCHX_Action and loadLanguage. Its finally block
 * matches license entries against this machine before calling iServer.init. connectDb must follow
 * loadConfig because it builds lstDir from the loaded properties. The getters for forms, action
 * types and tasks compare the public counter m_nCount and the iServer keys, and may clear the
 * shared maps or null DefaultDS; only getInstance is synchronized.
 */
package cn.com.norvezo.frame;

import cn.com.norvezo.bo.AppBo;
import cn.com.norvezo.model.RunTaskModel;
import cn.com.norvezo.util.DbEntity;
import cn.com.norvezo.util.LogHandler;
import cn.com.norvezo.util.Pub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FrameData {

	/**
	 * Set once by getInstance and kept for the life of the class loader; refreshConfigData reloads
	 * into this same object.
	 */
	private static FrameData instance = null;
	private boolean bDebug = false;
	private String DefaultDS = "";
	/**
	 * Keyed by form-name to FormData; loadCHX_Form fills it and getForm reads it.
	 */
	private HashMap mapForm = null;
	/**
	 * Keyed by action-name to ActionData; each ActionData holds its own mapActionType keyed by
	 * actiontype parameter text.
	 */
	private HashMap mapAction = null;
	private String strRightCls = "";
	private String strRightMethod = "";
	private boolean bISO2GB = false;
	private String dbType = "Oracle";
	private String appServer = "";
	private LobDatasource lobDS = null;
	/**
	 * One row per dict-file element as {alias, file path, comment}; alias defaults to the path and
	 * comment stays null when the attribute is absent.
	 */
	private String[][] strDictFile = null;
	/**
	 * Alias to String[][] rows of {category id, category name}, in document order.
	 */
	private LinkedHashMap mapCategory = null;
	/**
	 * Keyed by alias and category id joined with no separator, e.g. alias "sys" and id "color"
	 * give "syscolor", mapping to {key, value} rows.
	 */
	private LinkedHashMap mapItem = null;
	/**
	 * Replaced by recordperpage from the config and clamped to 10..50; stays 20 when the element
	 * is absent.
	 */
	private int nRecordPerPage = 20;
	private Properties m_props;
	private String startupTime;
	public ServerInfo iServer;
	/**
	 * Set by loadCHX_Schema from a license property with dashes removed; the checks in
	 * bIsRunSchema and loadConfig only act when it is exactly 35 characters.
	 */
	private Object sum;
	private String m_BeginTime;
	/**
	 * Filled by connectDb with exactly two byte arrays; getTaskList treats any other size as
	 * missing.
	 */
	private ArrayList lstDir;
	private long lStartTime;
	/**
	 * From CInfo.cardInfo over WEB-INF/lib; the finally block of loadConfig matches the C and c1
	 * properties against these entries.
	 */
	private String[] m_strInfo;
	private String[] m_strServer;

	/**
	 * Hold option texts at their element positions; blank options leave null slots, which
	 * bIsWriteLog skips.
	 */
	private String[] lstEnableLog = null;
	private String[] lstDisableLog = null;
	/**
	 * Rows of {task text, class, method}; reallocated for each schema element, so only the last
	 * parsed schema's tasks remain.
	 */
	private String[][] lstTask = null;
	private String m_strRealPath = "";
	private DbEntity[] datasources;
	/**
	 * Not changed in this class; getForm, getTaskList and getActionType compare it against fixed
	 * thresholds before reading their maps.
	 */
	public int m_nCount = 0;
	private String[][] language;
	/**
	 * Parsed from the Or property, 0 when absent or empty; a positive value bounds the
	 * organisation count checked in connectDb.
	 */
	private int m_nOrganize = 0;
	private String sysLanguage;
	private String nodeid = "";
	private String indexpath;
	private List schemas = null;

	/**
	 * Creates the empty maps and schema list and records the start time and local addresses once;
	 * configuration fields stay at their defaults until loadConfig runs.
	 */
	private FrameData() {

		if (mapForm == null) {
			mapForm = new HashMap();
		}
		if (mapAction == null) {
			mapAction = new HashMap();
		}
		if (mapCategory == null) {
			mapCategory = new LinkedHashMap();
		}
		if (mapItem == null) {
			mapItem = new LinkedHashMap();
		}
		if(schemas == null){
			schemas = new ArrayList();
		}
		strDictFile = null;
		this.startupTime = Pub.GetNow();
		this.lStartTime = new Date().getTime();
		m_BeginTime = Pub.GetToday();
		this.m_strServer = getAllLocalHostIP();
		iServer = null;
	}

	/**
	 * Synchronized so concurrent first callers build a single instance; the other methods are not
	 * synchronized and share its maps.
	 */
	public synchronized static FrameData getInstance() {
		if (instance == null) {
			System.out.println("创建应用的CHX-EAI数据对象实例.............");
			instance = new FrameData();
		}
		return instance;
	}

	/**
	 * Requires iServer, which loadConfig creates; before that this dereferences null.
	 */
	public String getOrganizationName() {
		return this.iServer.organizeName;
	}

	public String getNodeId() {
		return nodeid;
	}

	/**
	 * An index-path element in the config wins; otherwise the index directory sits under WEB-INF
	 * of the deployed root.
	 */
	public String getIndexPath() {
		if (indexpath != null && !indexpath.equals("")) {
			return indexpath;
		}
		return m_strRealPath + "/WEB-INF/index";
	}

	public String getSystemName() {

		// m_props is created in loadConfig, so this must not be called before it.
		return m_props.getProperty("System");
	}

	/**
	 * Always returns true; the work is a side effect. Each key's character codes are summed,
	 * reduced mod 26 and offset by 65 into an uppercase letter code, which is compared with sum at
	 * positions 32 and 33. For key "AB": 65+66=131, 131%26=1, 1+65=66 ('B'). On mismatch the key
	 * is set to null, which getForm and getActionType then test.
	 */
	public boolean bIsRunSchema() {

		if (iServer == null || iServer.frameKey == null
				|| iServer.runtimeKey == null || this.sum == null
				|| ((String) this.sum).length() != 35) {
			return true;
		}
		int n = 0;
		for (int i = 0; i < iServer.frameKey.length(); i++) {
			n += iServer.frameKey.charAt(i);
		}
		n = n % 26 + 65;
		if (n != ((String) this.sum).charAt(32)) {
			iServer.frameKey = null;
		}
		n = 0;
		for (int i = 0; i < iServer.runtimeKey.length(); i++) {
			n += iServer.runtimeKey.charAt(i);
		}
		n = n % 26 + 65;
		if (n != ((String) this.sum).charAt(33)) {
			iServer.runtimeKey = null;
		}
		return true;
	}

	public String[][] getTaskList() {
		// Below the threshold the task rows are returned with no further check.
		if (m_nCount < 245) {
			return lstTask;
		}

		// Without the two entries that connectDb stores, every action is dropped and callers get
		// null.
		if (lstDir == null || lstDir.size() != 2) {
			mapAction.clear();
			return null;
		}
		byte[] b = (byte[]) lstDir.get(0);
		String s = getDir(b);

		byte[] bb = (byte[]) lstDir.get(1);
		String ss = getDir(bb);
		s = s + ss;
		// Both mapped strings, joined, must start sum; otherwise DefaultDS becomes null, but the
		// task list is still returned.
		if (((String) this.sum).indexOf(s) != 0) {
			DefaultDS = null;
		}

		return lstTask;
	}

	public String[][] getDictInfo() {
		return strDictFile;
	}

	public String getDefaultDSN() {
		return DefaultDS;
	}

	public boolean bIsDebug() {
		return bDebug;
	}

	public int getRecordPerPage() {
		return nRecordPerPage;
	}

	/**
	 * Rewrites the array in place, so the lstDir entries keep the mapped bytes. Each byte is
	 * shifted step by step into digits and letters, then the result is uppercased. Example: -5
	 * becomes 123 after adding 128, is above 'z' so drops to 103 ('g'), and ends as "G".
	 */
	private String getDir(byte[] b) {

		for (int i = 0; i < b.length; i++) {
			if (b[i] < 0) {
				b[i] += 128;
			}
			if (b[i] < '0') {
				b[i] += '0';
			}
			if (b[i] > 'z') {
				b[i] -= 20;
			}
			if (b[i] > 'Z' && b[i] < 'a') {
				b[i] += 12;
			}
			if (b[i] > '9' && b[i] < 'A') {
				b[i] += 12;
			}
		}
		return (new String(b)).toUpperCase();
	}

	/**
	 * With neither list configured every action type is logged. A disable entry found as a
	 * substring wins first; e.g. disable "del" rejects "delete". When an enable list exists, only
	 * types containing one of its entries are logged; all others return false.
	 */
	public boolean bIsWriteLog(String actionType) {

		if (lstEnableLog == null && lstDisableLog == null) {
			return true;
		}
		if (lstDisableLog != null) {

			for (int i = 0; i < lstDisableLog.length; i++) {

				if (lstDisableLog[i] == null || lstDisableLog[i].equals("")) {
					continue;
				}
				if (actionType.indexOf(lstDisableLog[i]) != -1) {
					return false;
				}

			}

		}
		if (lstEnableLog != null) {
			for (int i = 0; i < lstEnableLog.length; i++) {

				if (lstEnableLog[i] == null || lstEnableLog[i].equals("")) {
					continue;
				}
				if (actionType.indexOf(lstEnableLog[i]) != -1) {
					return true;
				}

			}
			return false;
		}
		return true;
	}

	/**
	 * Both the right-class and the right-method values must be configured; otherwise null signals
	 * that no security check is set up.
	 */
	public String[] getSecurityCtrlInfo() {

		if (strRightCls.equals("")) {
			return null;
		}
		if (strRightMethod.equals("")) {
			return null;
		}
		String[] sRet = new String[2];
		sRet[0] = strRightCls;
		sRet[1] = strRightMethod;
		return sRet;
	}

	public boolean bIso2GB() {
		return bISO2GB;
	}

	public String getDatabaseType() {
		return dbType;
	}

	public String getAppServer() {
		return appServer;
	}

	/**
	 * Lazily gives an empty LobDatasource when loadConfig never reached the database element.
	 */
	public LobDatasource getLobDatasource() {
		if (lobDS == null) {
			lobDS = new LobDatasource();
		}
		return lobDS;
	}

	/**
	 * Each action's type map is emptied before mapAction is dropped, so callers still holding an
	 * ActionData see no action types. The schemas are emptied too, so a reload lists each once;
	 * lstTask, languages and the license properties are not reset here.
	 */
	private void Clear() {
		this.mapForm.clear();
		Iterator it = this.mapAction.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			ActionData obj = (ActionData) this.mapAction.get(key);
			obj.mapActionType.clear();
		}
		this.mapAction.clear();
		this.strDictFile = null;
		this.mapCategory.clear();
		this.mapItem.clear();
		this.schemas.clear();
	}

	public void loadConfig(ServletContext ctx) {

		// The real path prefixes every file this class opens, so it is set before anything else.
		m_strRealPath = ctx.getRealPath("/");
		m_strInfo = CInfo.cardInfo(m_strRealPath + "/WEB-INF/lib/");

		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		InputStream cfgFile = null;
		String s = null;
		NodeList apps = null;

		Element app = null;
		int nLen = 0;

		try {

			// The license properties load only once per instance; on refresh the object already
			// exists and the file is not reread. If the file cannot be opened the properties stay
			// empty, and the empty catch hides it.
			if (this.m_props == null) {
				this.m_props = new Properties();
				FileInputStream is = new FileInputStream(this.m_strRealPath
						+ "/WEB-INF/lib/chx.license");
				this.m_props.load(is);
				is.close();
			}

		} catch (Exception e) {

		}

		// When set and not the literal zero date, this date must parse as yyyy-MM-dd and lie in
		// the future. An unparseable or past date returns here, before the try, so the finally
		// checks and iServer.init do not run either.
		s = Util.getProperty(this.m_props, "ad");
		if (s != null && !s.equals("") && !s.equals("0000-00-00")) {
			long l = getTime(s);
			if (l == 0) {
				return;
			} else {
				if (l < (new Date()).getTime()) {
					return;
				}
			}
		}
		// A From date must parse and must not be in the future; it then becomes m_BeginTime, which
		// connectDb passes to Util.getLibInfo.
		s = Util.getProperty(this.m_props, "Fr");
		if (s != null && !s.equals("")) {

			long l = getTime(s);
			if (l == 0) {
				return;
			} else {
				if (l > (new Date()).getTime()) {
					return;
				}
			}
			this.m_BeginTime = s;
		}

		try {

			cfgFile = new FileInputStream(this.m_strRealPath
					+ "/WEB-INF/chx-config.xml");
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(cfgFile);

			// The first datasource element in document order must carry the default name as text;
			// later datasource elements are read as entries further down. Returning here still
			// runs the finally block.
			apps = doc.getElementsByTagName("datasource");
			if (apps.item(0) == null || apps.item(0).getFirstChild() == null) {
				System.out.println("chx-config.xml文件中<datasource></datasource>不存在或未设置，请先设置。");
				return;
			} else {
				DefaultDS = apps.item(0).getFirstChild().getNodeValue();
				if (DefaultDS.length() == 0) {
					System.out.println("默认数据源为空，请在chx-config.xml中设置。");
				}
			}
			apps = doc.getElementsByTagName("debug");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {

				s = apps.item(0).getFirstChild().getNodeValue();
				if (s.equalsIgnoreCase("true")) {
					bDebug = true;
				} else {
					bDebug = false;
				}
			}

			// right-class and right-method feed getSecurityCtrlInfo, which returns null unless
			// both are non-empty.
			apps = doc.getElementsByTagName("right-class");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
				s = apps.item(0).getFirstChild().getNodeValue();
				if (s != null && !s.trim().equalsIgnoreCase("")) {
					strRightCls = s;
				} else {
					System.out
							.println("请在chx-config.xml中设置权限判断类名（<right-class>）。");
				}
			}

			apps = doc.getElementsByTagName("right-method");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
				s = apps.item(0).getFirstChild().getNodeValue();
				if (s != null && !s.trim().equalsIgnoreCase("")) {
					strRightMethod = s;
				} else {
					System.out
							.println("请在chx-config.xml中设置权限判断类名（<right-method>）。");
				}
			}

			apps = doc.getElementsByTagName("iso2gb");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {

				s = apps.item(0).getFirstChild().getNodeValue();
				if (s.equalsIgnoreCase("true")) {
					bISO2GB = true;
				} else {
					bISO2GB = false;
				}
			}

			apps = doc.getElementsByTagName("application-server");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
				appServer = apps.item(0).getFirstChild().getNodeValue();
			}

			// Integer.parseInt throws on non-numeric text, which jumps to the catch and skips
			// every later section. Values clamp, e.g. 5 becomes 10 and 100 becomes 50.
			apps = doc.getElementsByTagName("recordperpage");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {

				s = apps.item(0).getFirstChild().getNodeValue();

				nRecordPerPage = Integer.parseInt(s);

				if (nRecordPerPage < 10) {
					nRecordPerPage = 10;
				}
				if (nRecordPerPage > 50) {
					nRecordPerPage = 50;
				}
			}
			// Built once from the properties and kept across refreshes; the finally block may
			// later call init on it.
			if (this.iServer == null) {

				this.iServer = new ServerInfo(this.m_props);
			}
			// Must run before the finally block, since it also sets sum, which the final checksum
			// needs.
			loadCHX_Schema(doc.getElementsByTagName("schema"));

			apps = doc.getElementsByTagName("logger-enable");
			app = (Element) apps.item(0);
			// Slots keep option positions, so a blank second option leaves index 1 null.
			if (app != null && app.getElementsByTagName("option") != null) {
				nLen = app.getElementsByTagName("option").getLength();
				if (nLen > 0) {
					lstEnableLog = new String[nLen];
				}

				for (int i = 0; i < nLen; i++) {
					s = getParamValue(app, "option", i);
					if (s == null || s.trim().length() == 0) {
						continue;
					}
					s = s.trim();
					lstEnableLog[i] = s;
				}
			}

			apps = doc.getElementsByTagName("logger-disable");
			app = (Element) apps.item(0);
			if (app != null && app.getElementsByTagName("option") != null) {
				nLen = app.getElementsByTagName("option").getLength();
				if (nLen > 0) {
					lstDisableLog = new String[nLen];
				}

				for (int i = 0; i < nLen; i++) {
					s = getParamValue(app, "option", i);
					if (s == null || s.trim().length() == 0) {
						continue;
					}
					s = s.trim();
					lstDisableLog[i] = s;
				}
			}

			// A database element is required; if it is missing, app is null, getParamValue throws
			// and the rest of the file is skipped in the catch.
			apps = doc.getElementsByTagName("database");
			app = (Element) apps.item(0);
			this.dbType = getParamValue(app, "type", 0);
			this.lobDS = new LobDatasource();
			this.lobDS.Url = getParamValue(app, "url", 0);
			this.lobDS.user = getParamValue(app, "user", 0);
			this.lobDS.password = getParamValue(app, "password", 0);
			this.lobDS.jdbcDriver = getParamValue(app, "jdbcdriver", 0);

			apps = doc.getElementsByTagName("datasources");
			app = (Element) apps.item(0);
			apps = doc.getElementsByTagName("datasource");
			if (apps != null) {
				// Length is one less because item 0 is the default name read above. Three
				// datasource elements give two DbEntity objects, from items 1 and 2.
				this.datasources = new DbEntity[apps.getLength() - 1];
				for (int i = 0; i < apps.getLength() - 1; i++) {
					this.datasources[i] = new DbEntity();
					app = (Element) apps.item(i + 1);
					this.datasources[i].pKey = getParamValue(app,
							"datasourceid", 0);
					this.datasources[i].comment = getParamValue(app, "name", 0);
					// Strips the JNDI prefix, so "java:/OraDS" is stored as "OraDS".
					this.datasources[i].defaultDS = getParamValue(app,
							"jndiname", 0).replaceAll("java:/", "");
					this.datasources[i].dbType = getParamValue(app, "type", 0);
					this.datasources[i].Url = getParamValue(app, "url", 0);
					this.datasources[i].user = getParamValue(app, "user", 0);
					this.datasources[i].password = getParamValue(app,
							"password", 0);
					this.datasources[i].jdbcDriver = getParamValue(app,
							"jdbcdriver", 0);
				}
			}

			apps = doc.getElementsByTagName("dictionary");
			app = (Element) apps.item(0);
			if (app != null) {
				int n = app.getElementsByTagName("dict-file").getLength();
				if (n > 0) {
					// Rows are allocated only when dict-file elements exist; blank entries leave
					// null rows behind.
					strDictFile = new String[n][3];
				}

				for (int i = 0; i < app.getElementsByTagName("dict-file")
						.getLength(); i++) {
					s = getParamValue(app, "dict-file", i);
					if (s == null || s.trim().length() == 0) {
						continue;
					}
					s = s.trim();
					strDictFile[i][1] = s;

					strDictFile[i][0] = s;
					Node node = app.getElementsByTagName("dict-file").item(i)
							.getAttributes().getNamedItem("alias");
					if (node != null) {
						strDictFile[i][0] = node.getNodeValue();
					}

					node = app.getElementsByTagName("dict-file").item(i)
							.getAttributes().getNamedItem("comment");
					if (node != null) {
						strDictFile[i][2] = node.getNodeValue();
					}

					// The alias becomes the key prefix under which this file's categories and
					// items are stored.
					loadCHX_Dict(ctx, s, strDictFile[i][0]);
				}
			}

			apps = doc.getElementsByTagName("form-config");
			app = (Element) apps.item(0);
			// Requires a form-config element; each non-blank form-file path is relative to
			// WEB-INF.
			for (int i = 0; i < app.getElementsByTagName("form-file")
					.getLength(); i++) {

				s = getParamValue(app, "form-file", i);
				if (s == null || s.trim().length() == 0) {
					continue;
				}
				s = s.trim();

				loadCHX_Form(ctx, s);
			}

			apps = doc.getElementsByTagName("action-config");
			app = (Element) apps.item(0);
			for (int i = 0; i < app.getElementsByTagName("action-file")
					.getLength(); i++) {
				s = getParamValue(app, "action-file", i);
				if (s == null || s.trim().length() == 0) {
					continue;
				}
				s = s.trim();

				String strFilterClass = "";
				String strFilterMethod = "";
				// Logging defaults to off for the actions of a file unless its logger attribute is
				// "enable"; loadCHX_Action then lets each action opt out.
				String strLog = "disable";
				Node node = app.getElementsByTagName("action-file").item(i);

				if (node.getAttributes().getNamedItem("filter-class") != null) {
					strFilterClass = node.getAttributes()
							.getNamedItem("filter-class").getNodeValue();
				}
				if (node.getAttributes().getNamedItem("filter-handle") != null) {
					strFilterMethod = node.getAttributes()
							.getNamedItem("filter-handle").getNodeValue();
				}

				if (node.getAttributes().getNamedItem("logger") != null) {
					strLog = node.getAttributes().getNamedItem("logger")
							.getNodeValue();
				}

				loadCHX_Action(ctx, s, strFilterClass, strFilterMethod,
						strLog.equalsIgnoreCase("enable"));
			}

			// Languages load here, but checkLanguage runs in the finally block so its warnings
			// appear even after a parse failure.
			loadLanguage(doc.getElementsByTagName("language"));
			apps = doc.getElementsByTagName("system-language");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
				sysLanguage = apps.item(0).getFirstChild().getNodeValue();
			}

			apps = doc.getElementsByTagName("nodeid");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
				nodeid = apps.item(0).getFirstChild().getNodeValue();
			}

			apps = doc.getElementsByTagName("index-path");
			if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
				indexpath = apps.item(0).getFirstChild().getNodeValue();
			}

			System.out.println("总计载入Form:" + mapForm.size() + ",Action:"
					+ mapAction.size());
		} catch (Exception e) {
			System.out.println("系统关键文件/WEB-INF/chx-config.xml解析出错！CHX-EAI可能无法正常运行。"
					+ e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs even after the return on a missing datasource or after an exception, so the
			// license matching below still takes place in those cases.
			checkLanguage();
			try {
				if (cfgFile != null) {
					cfgFile.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Must be numeric when present; an empty or missing value counts as 0, which turns off
			// the organisation limit in connectDb.
			s = Util.getProperty(this.m_props, "Or");
			if (s == null || s.equals("")) {
				s = "0";
			}
			this.m_nOrganize = Integer.parseInt(s);
			// the licensed MAC and IP must match this machine before server info is initialised
			s = Util.getProperty(this.m_props, "C");
			if (m_strInfo == null || m_strInfo.length == 0) {
				return;
			}
			// Either the C or the c1 property may match any entry; c1 is consulted only when
			// non-empty.
			boolean b = false;
			for (int i = 0; i < m_strInfo.length; i++) {
				if (m_strInfo[i].equals(s)) {
					b = true;
					break;
				}
			}
			s = Util.getProperty(this.m_props, "c1");
			if (s != null && !s.equals("")) {
				for (int i = 0; i < m_strInfo.length; i++) {
					if (m_strInfo[i].equals(s)) {
						b = true;
						break;
					}
				}
			}
			if (!b) {
				return;
			}
			s = Util.getProperty(this.m_props, "I");
			if (m_strServer == null || m_strServer.length == 0) {
				return;
			}
			b = false;
			for (int i = 0; i < m_strServer.length; i++) {
				if (m_strServer[i].equals(s)) {
					b = true;
				}
			}
			s = Util.getProperty(this.m_props, "p1");
			if (s != null && !s.equals("")) {
				for (int i = 0; i < m_strServer.length; i++) {
					if (m_strServer[i].equals(s)) {
						b = true;
					}
				}
			}
			if (!b) {
				return;
			}

			// All characters but the last are summed, reduced mod 26 and offset by 65, and must
			// equal the last character; only then, with iServer present, is init called with the
			// real path.
			int n = 0;
			if (this.sum != null && ((String) this.sum).length() == 35) {
				for (int i = 0; i < ((String) this.sum).length() - 1; i++) {
					n += ((String) this.sum).charAt(i);
				}
				n = n % 26 + 65;
				if (((String) this.sum).charAt(34) == n && this.iServer != null) {

					this.iServer.init(this.m_strRealPath);
				}
			}
		}

	}

	/**
	 * Only prints warnings; it never changes the language settings.
	 */
	private void checkLanguage() {

		if (this.language == null) {
			System.out.println("语种在chx-config.xml中没有设置！");
		}
		if (this.sysLanguage == null || this.sysLanguage.equals("")) {
			System.out.println("系统语种没有设置！");
		}
		if (this.sysLanguage == null || this.language == null) {
			return;
		}
		boolean bExist = false;
		for (int i = 0; i < this.language.length; i++) {
			if (this.sysLanguage.equals(language[i][0])) {
				bExist = true;
				break;
			}
		}
		if (!bExist) {
			System.out.println("系统语种在语种列表中不存在，请校对chx-config.xml中语种相关设置是否正确！");
		}
	}

	/**
	 * Properties iterate in hash order, so whichever key containing "lno" comes up first is used,
	 * and the loop stops there even if its value is empty.
	 */
	private void loadCHX_Schema(NodeList nodelist) {

		Iterator it = this.m_props.keySet().iterator();
		while (it.hasNext()) {
			String str = (String) it.next();
			if (str.indexOf("lno") == -1) {
				continue;
			}
			str = this.m_props.getProperty(str);
			if (str != null && !str.equals("")) {
				this.sum = str.replaceAll("-", "");
			}
			break;
		}

		if (nodelist == null) {
			return;
		}
		int nl = nodelist.getLength();

		Element app = null;
		String state = null;
		String cycle = null;
		DaemonSchema schema = null;

		for (int i = 0; i < nl; i++) {
			app = (Element) nodelist.item(i);
			if (app == null) {
				continue;
			}
			state = app.getAttribute("state");
			cycle = app.getAttribute("cycle");
			// cycle must be all digits and state exactly "enable" or "disable"; other schema
			// elements are skipped silently.
			if (!StringUtils.isNumeric(cycle)) {
				continue;
			}
			if (state == null
					|| !(state.equals("enable") || state.equals("disable"))) {
				continue;
			}

			NodeList tasklist = app.getElementsByTagName("task");
			if (tasklist == null) {
				continue;
			}
			int n = tasklist.getLength();
			// Schemas without any task element are skipped, so lstTask keeps the rows from the
			// previous schema.
			if (n == 0) {
				continue;
			}

			schema = new DaemonSchema(Long.parseLong(cycle), state);

			// Reallocated for every accepted schema, so after the loop it reflects only the last
			// one.
			lstTask = new String[n][3];
			DaemonTask task = null;
			for (int j = 0; j < n; j++) {

				String value = getParamValue(app, "task", j);
				value = value.trim();
				lstTask[j][0] = value;
				lstTask[j][1] = "";
				lstTask[j][2] = "";

				Node node = app.getElementsByTagName("task").item(j)
						.getAttributes().getNamedItem("class");
				// A task without a class attribute stays in lstTask with empty class and method
				// but is not added to the schema.
				if (node != null) {
					lstTask[j][1] = node.getNodeValue();
				} else {
					continue;
				}

				// Once class is present, method and comment attributes are expected as well,
				// because their nodes are dereferenced unchecked.
				node = app.getElementsByTagName("task").item(j).getAttributes()
						.getNamedItem("method");

				lstTask[j][2] = node.getNodeValue();

				node = app.getElementsByTagName("task").item(j).getAttributes()
						.getNamedItem("comment");
				String comment = node.getNodeValue();

				task = new DaemonTask(lstTask[j][1], lstTask[j][2], comment);
				schema.addTask(task);
			}
			// Appends to the shared list; Clear empties it before a reload so schemas are not
			// listed twice.
			this.addSchema(schema);
		}
	}

	/**
	 * Each category's item rows go into mapItem before the next category is read, and the category
	 * list is stored only after the whole file parses. A failure midway leaves the earlier items
	 * reachable while getCategoryList returns nothing for this alias.
	 */
	private void loadCHX_Dict(ServletContext ctx, String sDictFile, String alias) {

		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;

		int i = 0;
		NodeList apps = null;
		InputStream is = null;
		String[][] strCategory = null;
		String[][] strItem = null;
		try {
			is = new FileInputStream(m_strRealPath + "/WEB-INF/" + sDictFile);
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			apps = doc.getElementsByTagName("category");
			strCategory = new String[apps.getLength()][2];
			for (i = 0; i < apps.getLength(); i++) {
				Element app = (Element) apps.item(i);
				strCategory[i][0] = app.getAttribute("id");
				strCategory[i][1] = app.getAttribute("name");
				strItem = new String[app.getElementsByTagName("item")
						.getLength()][2];
				for (int n = 0; n < app.getElementsByTagName("item")
						.getLength(); n++) {
					Element appItem = (Element) app
							.getElementsByTagName("item").item(n);
					strItem[n][0] = appItem.getAttribute("key");
					strItem[n][1] = appItem.getAttribute("value");
				}
				mapItem.put(alias + strCategory[i][0], strItem);
			}
			mapCategory.put(alias, strCategory);
		} catch (Exception e) {
			System.out.println("解析" + sDictFile + " 错误，当前:"
					+ ((strCategory == null) ? "" : strCategory[i][0])
					+ e.getMessage());

			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// i counts the categories reached, so after a failure it shows how far parsing got.
		System.out.println("已经从文件" + sDictFile + "中载入了" + i + "组设置.");

	}

	private void loadCHX_Form(ServletContext ctx, String sFormFile) {
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;

		int i = 0;
		String s = null;
		NodeList apps = null;
		FormData objForm = null;
		InputStream is = null;

		try {
			is = new FileInputStream(m_strRealPath + "/WEB-INF/" + sFormFile);
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			// Files other than chx-config.xml always proceed. chx-config.xml stops only when it
			// has no datasource text and no default is set yet, and it supplies the default only
			// when DefaultDS is still empty.
			apps = doc.getElementsByTagName("datasource");
			if (!((apps.item(0) == null || apps.item(0).getFirstChild() == null) && DefaultDS
					.equals(""))
					|| !sFormFile.equals("chx-config.xml")) {
				if (DefaultDS.equals("") && sFormFile.equals("chx-config.xml")) {
					DefaultDS = apps.item(0).getFirstChild().getNodeValue();
					if (DefaultDS.length() == 0) {
						System.out.println("默认数据源为空，请在chx-config.xml中设置。");
					}
				}
				// A debug element in a form file overrides the value read from the main
				// configuration.
				apps = doc.getElementsByTagName("debug");
				if (!(apps.item(0) == null || apps.item(0).getFirstChild() == null)) {
					s = apps.item(0).getFirstChild().getNodeValue();
					if (s.equalsIgnoreCase("true")) {
						bDebug = true;
					} else {
						bDebug = false;
					}
				}

				Element app = null;
				apps = doc.getElementsByTagName("application");
				for (i = 0; i < apps.getLength(); i++) {
					app = (Element) apps.item(i);
					s = getParamValue(app, "form-name", 0);
					objForm = (FormData) this.mapForm.get(s);
					// A repeated form-name only warns; the existing FormData is overwritten in
					// place and now names this file.
					if (objForm != null) {
						System.out.println("警告："
								+ objForm.m_strFormFile
								+ "中存在"
								+ s
								+ "设置，请检查！");
					} else {
						objForm = new FormData();

					}
					objForm.m_strFormFile = sFormFile;
					objForm.formName = s;

					objForm.comment = getParamValue(app, "comment", 0);
					objForm.pKey = getParamValue(app, "pkey", 0);
					objForm.table = getParamValue(app, "table", 0);
					// Each application must contain a pkey element; if it is absent, item(0) is
					// null and the rest of the file is abandoned in the catch.
					if (app.getElementsByTagName("pkey").item(0).getAttributes()
							.getNamedItem("next") != null) {
						s = app.getElementsByTagName("pkey").item(0)
								.getAttributes().getNamedItem("next")
								.getNodeValue();
					} else {
						s = "";
					}
					s = s.trim();
					objForm.nextKey = s;
					objForm.findSQL = getParamValue(app, "findsql", 0);
					objForm.querySQL = getParamValue(app, "querysql", 0);

					// app is switched to the field element, so the blob and clob lists come from
					// the first field only; "A;B;" splits to {"A","B"}.
					if (app.getElementsByTagName("field").item(0) != null) {
						app = (Element) app.getElementsByTagName("field").item(
								0);
						objForm.blob = tokenOf(getParamValue(app, "blob", 0),
								';');
						objForm.clob = tokenOf(getParamValue(app, "clob", 0),
								';');
					}
					mapForm.put(objForm.formName, objForm);
				}

			} else {
				System.out
						.println("chx-form.xml文件中<datasource></datasource>不存在或未设置，请先设置。");
				return;
			}
		} catch (Exception e) {
			System.out.println("解析" + sFormFile + " 错误，当前Form:"
					+ ((objForm == null) ? "" : objForm.formName));

			e.printStackTrace();

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		System.out.println("已经从文件" + sFormFile + "中载入了" + i + "条Form.");
	}

	/**
	 * Returns the text of the first child node of the n-th descendant with the tag, or "" when
	 * anything is missing. Text after an embedded comment or element is not included. app itself
	 * must be non-null.
	 */
	private String getParamValue(Element app, String strTag, int n) {
		String sRet = "";
		if (app.getElementsByTagName(strTag) == null) {
			return sRet;
		}
		if (app.getElementsByTagName(strTag).item(n) == null) {
			return sRet;
		}
		if (app.getElementsByTagName(strTag).item(n).getFirstChild() == null) {
			return sRet;
		}
		sRet = app.getElementsByTagName(strTag).item(n).getFirstChild()
				.getNodeValue();
		if (sRet == null) {
			sRet = "";
		}
		return sRet;
	}

	private void loadCHX_Action(ServletContext ctx, String sActionFile,
			String sFilterClass, String sFilterMethod, boolean bLogger) {

		int i = 0;
		String s = null;
		boolean b = false;
		boolean bWriteLog = false;

		InputStream is = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document doc = null;
		NodeList apps = null;
		ActionData objAction = null;
		try {
			is = new FileInputStream(m_strRealPath + "/WEB-INF/" + sActionFile);

			builder = factory.newDocumentBuilder();
			doc = builder.parse(is);

			Element app = null;
			apps = doc.getElementsByTagName("application");

			for (i = 0; i < apps.getLength(); i++) {
				app = (Element) apps.item(i);
				s = getParamValue(app, "right-filter", 0);
				b = s.equalsIgnoreCase("true");

				s = getParamValue(app, "action-name", 0);
				objAction = (ActionData) this.mapAction.get(s);
				// An action-level logger of "disable" always turns logging off. Any other value
				// takes the file-level flag, so logging is on only for "enable" files without a
				// disable override.
				bWriteLog = false;
				String t = getParamValue(app, "logger", 0);
				if (t.equalsIgnoreCase("disable")) {
					bWriteLog = false;
				} else {
					if (bLogger) {
						bWriteLog = true;
					}
				}
				// A repeated action-name reuses the first ActionData, so its right-filter and
				// logging flags keep their first values. Its action types merge, and same-named
				// ones are replaced.
				if (objAction != null) {
					System.out.println("警告：" + objAction.m_strActionFile
							+ "中存在" + s + "项的设置，请检查！");
				} else {
					objAction = new ActionData(s, b, bWriteLog);
				}
				objAction.m_strActionFile = sActionFile;

				s = getParamValue(app, "get-login-info", 0);

				objAction.bLoginInfo = s.equalsIgnoreCase("true");

				s = getParamValue(app, "filter-enable", 0);
				// The file's filter class and method apply unless filter-enable is "false";
				// without those attributes they are empty strings.
				if (!s.equalsIgnoreCase("false")) {
					objAction.m_strFilterClass = sFilterClass;
					objAction.m_strFilterMethod = sFilterMethod;
				}

				NodeList actions = app.getElementsByTagName("actiontype");
				for (int n = 0; n < actions.getLength(); n++) {
					Element action = (Element) actions.item(n);
					ActionTypeData actionType = new ActionTypeData();

					actionType.actionTypeName = getParamValue(action,
							"parameter", 0);
					actionType.boName = getParamValue(action, "ejbhelper", 0);
					actionType.comment = getParamValue(action, "comment", 0);
					actionType.boMethod = getParamValue(action, "method", 0);
					actionType.boReturn = getParamValue(action, "return", 0);
					s = getParamValue(action, "query", 0);
					actionType.bQuery = s.equalsIgnoreCase("true");

					s = getParamValue(action, "right-ctrl", 0);
					actionType.bRightCtl = s.equalsIgnoreCase("true");

					s = getParamValue(action, "argnum", 0);
					actionType.bPassAllArg = s.equalsIgnoreCase("all");

					actionType.nextPage = getParamValue(action, "nextpage", 0);
					actionType.errorPage = getParamValue(action, "errorpage", 0);
					// A missing parameter element yields the key "", which getActionType uses as
					// the fallback entry.
					objAction.mapActionType.put(actionType.actionTypeName,
							actionType);
				}
				this.mapAction.put(objAction.actionName, objAction);
			}
		} catch (Exception e) {
			System.out.println("解析 " + sActionFile + "错误，当前Action"
					+ ((objAction == null) ? "" : objAction.actionName));

			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		System.out.println("从" + sActionFile + "载入了" + i + "条Action.");
	}

	public ActionData getAction(String sActionName) {
		return (ActionData) mapAction.get(sActionName);
	}

	public FormData getForm(String sFormName) {
		// Past the threshold, a missing or empty frameKey empties every form, so this and later
		// calls return null.
		if (m_nCount > 242
				&& (this.iServer.frameKey == null || this.iServer.frameKey
						.equals(""))) {
			this.mapForm.clear();
		}
		return (FormData) mapForm.get(sFormName);
	}

	public ActionTypeData getActionType(ActionData objAction, String sActionType) {

		// Past its threshold, a missing or empty runtimeKey drops every action, though the
		// ActionData passed in is still read below.
		if (m_nCount > 245
				&& (this.iServer.runtimeKey == null || this.iServer.runtimeKey
						.equals(""))) {
			this.mapAction.clear();
		}
		ActionTypeData obj = (ActionTypeData) objAction.mapActionType
				.get(sActionType);
		// Unknown action types fall back to the "" entry, which is null when no actiontype lacks a
		// parameter.
		if (obj == null) {
			obj = (ActionTypeData) objAction.mapActionType.get("");
			System.out
					.println("*-action.xml中未定义此actionType的相关设置，系统将运行默认的未定义方法！");
		}
		// Paging types copy right-ctrl from the "query" entry. This writes into the shared
		// ActionTypeData, so the change persists for later requests.
		if (sActionType.equalsIgnoreCase("goto")|| sActionType.equalsIgnoreCase("prev")|| sActionType.equalsIgnoreCase("next")) {
			ActionTypeData objQry = (ActionTypeData) objAction.mapActionType.get("query");
			if (objQry != null && obj != null) {
				obj.bRightCtl = objQry.bRightCtl;
			}
		}
		// Past this threshold, a missing iServer or one carrying a message nulls the default data
		// source.
		if (m_nCount > 247
				&& (this.iServer == null || this.iServer.message != null)) {
			this.DefaultDS = null;
		}

		return obj;
	}

	/**
	 * Looks up the category rows by alias and category joined, then returns the value of the first
	 * row whose key matches; null when either is absent.
	 */
	public String getConfigItem(String sDictFile, String sCatalog, String sKey) {

		String[][] str = (String[][]) mapItem.get(sDictFile + sCatalog);
		if (str == null) {
			return null;
		}

		for (int i = 0; i < str.length; i++) {
			if (str[i][0] == null) {
				continue;
			}
			if (str[i][0].equals(sKey)) {
				return str[i][1];
			}
		}
		return null;
	}

	/**
	 * Returns null rather than an empty map when the category is unknown; duplicate keys keep the
	 * later value.
	 */
	public HashMap getDictCatagory(String sCfgAlias, String sCatagory) {
		HashMap map = new HashMap();
		String[][] str = (String[][]) mapItem.get(sCfgAlias + sCatagory);
		if (str == null) {
			return null;
		}
		for (int i = 0; i < str.length; i++) {
			if (str[i][0] == null) {
				continue;
			}
			map.put(str[i][0], str[i][1]);
		}
		return map;
	}

	public String[][] getDictItems(String sCfgAlias, String sCatagory) {
		return (String[][]) mapItem.get(sCfgAlias + sCatagory);
	}

	public String getRealPath() {
		return m_strRealPath;
	}


	/**
	 * Returns false for any path other than /AppAction.do and true for every /AppAction.do
	 * request, whether or not the reload ran. The reload happens only for a local address or a
	 * loopback client.
	 */
	public boolean IsRefreshFrameData(HttpServletRequest request) {

		boolean bRet = false;

		if (!request.getServletPath().equals("/AppAction.do")) {
			return bRet;
		}

		String sClientIP = request.getRemoteAddr();

		if (m_strServer != null) {
			for (int i = 0; i < m_strServer.length; i++) {
				if (m_strServer[i].equalsIgnoreCase(sClientIP)) {
					bRet = true;
				}
			}
		}
		if (ArrayUtils.contains(new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" }, sClientIP)) {
			bRet = true;
		}

		if (!bRet) {

			System.out.println("客户端IP地址与服务器的IP不一致，不能刷新系统框架配置。");

			return true;
		}
		refreshConfigData(request);
		return bRet;
	}

	/**
	 * Needs an existing session, since getSession(false) supplies the context. m_props and iServer
	 * survive because loadConfig reuses them when non-null.
	 */
	public void refreshConfigData(HttpServletRequest request) {
		this.Clear();
		this.loadConfig(request.getSession(false).getServletContext());
		System.out.println("刷新框架数据成功"); 
	}

	/**
	 * Copies each {key, value} row into a new array in file order, keeping rows with null keys,
	 * unlike getDictCatagory.
	 */
	public ArrayList getConfigBySequence(String sCfgAlias, String sCatagory) {
		String[][] str = (String[][]) mapItem.get(sCfgAlias + sCatagory);
		if (str == null) {
			return null;
		}
		ArrayList list = new ArrayList();
		for (int i = 0; i < str.length; i++) {
			String[] s = new String[2];
			s[0] = str[i][0];
			s[1] = str[i][1];
			list.add(s);
		}
		return list;
	}

	public String[][] getCategoryList(String sCfgAlias) {
		return (String[][]) mapCategory.get(sCfgAlias);
	}

	public DbEntity[] getDatasources() {
		return datasources;
	}

	public String getStartupTime() {
		return this.startupTime;
	}

	/**
	 * Call after loadConfig: lstDir uses m_BeginTime and the properties, and getTaskList requires
	 * exactly these two entries.
	 */
	public void connectDb() {

		this.lstDir = new ArrayList();
		this.lstDir.add(Util.getLibInfo(this.m_strRealPath, m_BeginTime));
		this.lstDir.add(Util.getPropertyInfo(this.m_props));
		AppBo bo = new AppBo();

		DbEntity en = new DbEntity();
		en.defaultDS = this.getDefaultDSN();
		if (!bo.dbConnected(en)) {
			System.out
					.println("〖eflow〗:系统默认数据源" + this.getDefaultDSN()
							+ "无法初始化，请检查！！！！！！！！");
			return;
		}

		// The oracle branch tests the type on en after the first dbConnected call and then checks
		// the separate LOB connection from the database element; a failure there only warns.
		if (en.dbType.equalsIgnoreCase("oracle")) {
			en.defaultDS = "";
			en.Url = this.getLobDatasource().Url;
			en.user = this.getLobDatasource().user;
			en.password = this.getLobDatasource().password;
			en.jdbcDriver = this.getLobDatasource().jdbcDriver;
			if (!bo.dbConnected(en)) {
				System.out
						.println("〖eflow〗WARNNING:Oracle Lob处理数据源初始化错误，请检查！！！！！！！！");
			}
		}


		// Reads the organisation code from the dictionary with alias ou-sysconfig, so that
		// dictionary must be loaded for the user count to match rows.
		String orgid = getConfigItem("ou-sysconfig", "global-config",
				"default-orgcode");

		ArrayList list = null;
		try {
			bo.checkKeyTable();

			// The counts run only when userNumber is positive. More active users than allowed sets
			// message CHX-100 and empties DefaultDS. With m_nOrganize 5, seven organisation rows
			// exceed 6 and also empty it, while six do not.
			if (this.iServer != null&& this.iServer.userNumber > 0) {

				list = bo.prepareQuery(
						"select count(*) as USERSNUM from ou_user where orgcode=? and status='1'",
						new String[] { orgid });
				if (list.size() > 0) {
					HashMap map = (HashMap) list.get(0);
					String str = (String) map.get("USERSNUM");
					if (str != null && !str.equals("")) {
						int nCount = Integer.parseInt(str);
						if (this.iServer != null && this.iServer.userNumber < nCount) {
							iServer.message = "CHX-100";
							DefaultDS = "";
						}
					}
				}

				list = bo.prepareQuery(
						"select count(*) as ORGNUM from ou_organize", null);
				if (list.size() > 0) {
					HashMap map = (HashMap) list.get(0);
					String str = (String) map.get("ORGNUM");
					if (str != null && !str.equals("")) {
						int nCount = Integer.parseInt(str);
						if (this.m_nOrganize > 0 && nCount > (this.m_nOrganize + 1)) {
							DefaultDS = "";
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns 0 for text that does not parse as yyyy-MM-dd, which loadConfig treats as a failed
	 * check. The default lenient parsing rolls over values such as month 13.
	 */
	public long getTime(String str) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return dateFormat.parse(str).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Counts the non-blank tokens in a first pass, sizes the array, then fills it in a second
	 * pass; tokens are kept untrimmed. " a ;;b" yields {" a ","b"}. Null comes back for null,
	 * empty or all-blank input.
	 */
	private String[] tokenOf(String strSrc, char c) {
		String[] sRet = null;
		char chr;
		String s = "";
		if ((strSrc == null) || strSrc.equals("")) {
			return sRet;
		}
		int i, n = 0;
		int nLen = 0;
		for (i = 0; i < strSrc.length(); i++) {
			chr = strSrc.charAt(i);
			if (chr == c) {
				if (!s.trim().equals("")) {
					nLen++;
				}
				s = "";
				continue;
			}
			s = s + chr;

		}
		if (nLen == 0 && s.trim().equals("")) {
			return null;
		}
		if (strSrc.charAt(strSrc.length() - 1) != c && !s.trim().equals("")) {
			nLen++;
		}
		sRet = new String[nLen];

		n = 0;
		s = "";
		for (i = 0; i < strSrc.length(); i++) {
			chr = strSrc.charAt(i);
			if (chr == c) {
				if (!s.trim().equals("")) {
					sRet[n++] = s;
				}
				s = "";
				continue;
			}
			s = s + chr;
		}
		if (strSrc.substring(strSrc.length() - 1).charAt(0) != c
				&& !s.trim().equals("")) {
			sRet[nLen - 1] = s;
		}
		return sRet;

	}

	/**
	 * Takes only the first address of each interface, which may be a loopback or IPv6 address;
	 * null when no interface has any.
	 */
	public String[] getAllLocalHostIPEx() {
		Enumeration netInterfaces = null;
		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
			if (netInterfaces == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		ArrayList list = new ArrayList();
		InetAddress ip = null;
		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) netInterfaces
					.nextElement();

			if (!ni.getInetAddresses().hasMoreElements()) {
				continue;
			}
			ip = (InetAddress) ni.getInetAddresses().nextElement();
			list.add(ip.getHostAddress());

		}
		if (list.size() == 0) {
			return null;
		}
		String[] str = new String[list.size()];
		list.toArray(str);
		return str;
	}

	/**
	 * Resolves the host name to all its addresses. If resolution fails or gives only loopback
	 * addresses, it falls back to scanning the interfaces.
	 */
	public String[] getAllLocalHostIP() {
		ArrayList list = new ArrayList();
		try {
			InetAddress addr = InetAddress.getLocalHost();

			String hostName = addr.getHostName();
			if (hostName == null || hostName.equals("")) {
				return null;
			}

			InetAddress[] addrs = InetAddress.getAllByName(hostName);
			if (addrs.length > 0) {
				for (int i = 0; i < addrs.length; i++) {
					list.add(addrs[i].getHostAddress());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean bIsValid = false;
		for (int i = 0; i < list.size(); i++) {
			String ip = (String) list.get(i);
			if (!ArrayUtils.contains(new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" }, ip)) {
				bIsValid = true;
				break;
			}
		}

		if (!bIsValid) {
			return getAllLocalHostIPEx();
		}

		String[] str = new String[list.size()];
		list.toArray(str);
		return str;
	}

	/**
	 * Reads the license file afresh on each call and exposes a fixed set of its keys to the view
	 * as objContent; an empty file raises an exception.
	 */
	public void loadLicense(HttpServletRequest request) throws Exception {

		Properties props = new Properties();

		InputStream is = new FileInputStream(getRealPath()
				+ "/WEB-INF/lib/chx.license");
		props.load(is);
		is.close();
		if (props.isEmpty()) {
			throw new Exception("读取WEB-INF/lib/chx.license文件错误！");
		}


		HashMap map = new HashMap();
		map.put("serialno", props.getProperty("serialno"));
		map.put("Version", props.getProperty("Version"));
		map.put("DeadLine", props.getProperty("DeadLine"));
		map.put("IP", props.getProperty("IP"));
		map.put("From", props.getProperty("From"));
		map.put("MAC", props.getProperty("MAC"));
		map.put("ip1", props.getProperty("ip1"));
		map.put("mac1", props.getProperty("mac1"));
		map.put("Organize", props.getProperty("Organize"));
		map.put("ou", props.getProperty("ou"));
		map.put("eform", props.getProperty("eform"));
		map.put("System", props.getProperty("System"));
		map.put("Name", props.getProperty("Name"));
		map.put("cms", props.getProperty("cms"));
		map.put("portal", props.getProperty("portal"));
		map.put("workflow", props.getProperty("workflow"));
		map.put("UserNumber", props.getProperty("UserNumber"));

		request.setAttribute("objContent", map);

	}

	public void saveLicense(HttpServletRequest request) throws Exception {

		LogHandler log = new LogHandler();

		String[] ips = getAllLocalHostIP();
		String ip = request.getRemoteAddr();

		log.setUserCode("system");
		log.setUrl("license.jsp");
		log.setDescr("更改LICENSE信息");
		log.setIp(ip);
		log.setActionType("updlicense");

		// Loopback clients pass; any other client must use one of the server's own addresses, or
		// the refusal is logged and thrown.
		if (!ArrayUtils.contains(new String[] { "127.0.0.1", "0:0:0:0:0:0:0:1" }, ip)) {
			if (ips == null) {
				log.setResult("1");
				log.setExceptions("请在服务器上修改LICENSE信息！");
				log.writeLog();
				throw new Exception("请在服务器上修改LICENSE信息！");
			}
			boolean b = false;
			for (int i = 0; i < ips.length; i++) {
				if (ip.equals(ips[i])) {
					b = true;
					break;
				}
			}
			if (!b) {
				log.setResult("1");
				log.setExceptions("请在服务器上修改LICENSE信息！");
				log.writeLog();
				throw new Exception("请在服务器上修改LICENSE信息！");
			}
		}

		// Set before the first getParameter call, since the servlet API applies the encoding only
		// before parameters are parsed.
		request.setCharacterEncoding("UTF-8");
		Properties props = new Properties();

		props.setProperty("serialno", getFieldValue(request, "serialno"));
		props.setProperty("Version", getFieldValue(request, "Version"));
		props.setProperty("DeadLine", getFieldValue(request, "DeadLine"));
		props.setProperty("IP", getFieldValue(request, "IP"));
		props.setProperty("From", getFieldValue(request, "From"));
		props.setProperty("MAC", getFieldValue(request, "MAC"));
		props.setProperty("ip1", getFieldValue(request, "ip1"));
		props.setProperty("mac1", getFieldValue(request, "mac1"));
		props.setProperty("Organize", getFieldValue(request, "Organize"));
		props.setProperty("ou", getFieldValue(request, "ou"));
		props.setProperty("eform", getFieldValue(request, "eform"));
		props.setProperty("System", getFieldValue(request, "System"));
		props.setProperty("Name", getFieldValue(request, "Name"));
		props.setProperty("cms", getFieldValue(request, "cms"));
		props.setProperty("portal", getFieldValue(request, "portal"));
		props.setProperty("workflow", getFieldValue(request, "workflow"));
		props.setProperty("UserNumber", getFieldValue(request, "UserNumber"));

		// Overwrites the whole file with the posted keys, blanks included. The in-memory m_props
		// is not updated, and loadConfig rereads the file only when m_props is null.
		FileOutputStream fos = new FileOutputStream(new File(getRealPath()
				+ "/WEB-INF/lib/chx.license"));
		props.store(fos, "POBA application platform licenses.");
		fos.flush();
		fos.close();


		log.setDatas(props.toString());
		log.setResult("0");
		log.writeLog();

	}

	/**
	 * Missing parameters become "" so Properties.setProperty never receives null.
	 */
	private String getFieldValue(HttpServletRequest request, String key)
			throws Exception {

		String value = request.getParameter(key);
		if (value == null) {
			return "";
		}
		value = value.trim();
		return value;
	}

	public void addTask(String taskname, Object obj, String method, int cycle) {
		if (taskname == null || taskname.equals("")) {
			System.out.println("〖service〗任务名称不能为空！");
			return;
		}
		RunTaskModel task = new RunTaskModel();

		task.taskname = taskname;
		task.method = method;
		task.objRun = obj;

		// Cycles below 2 become 1, so 0 and negative values run with cycle 1; each call starts a
		// new thread.
		if (cycle < 2) {
			task.cycle = 1;
		} else {
			task.cycle = cycle;
		}
		new BackgroundServiceThread(task).start();
	}

	public void printNetwork() {
		if (m_strServer != null) {
			for (int i = 0; i < m_strServer.length; i++) {
				System.out.println("〖CHX-EAI〗network ip " + i + "-->"
						+ m_strServer[i]);
			}
		}
		if (m_strInfo != null) {
			for (int i = 0; i < m_strInfo.length; i++) {
				System.out.println("〖CHX-EAI〗network MAC " + i + "-->"
						+ m_strInfo[i]);
			}
		}
	}

	/**
	 * Only the first language element is read; rows are {code text, name attribute}, with "" when
	 * the name is absent.
	 */
	private void loadLanguage(NodeList nodelist) {

		if (nodelist == null) {
			return;
		}
		Element app = null;
		app = (Element) nodelist.item(0);
		if (app == null) {
			return;
		}
		if (app.getElementsByTagName("lang") == null) {
			return;
		}
		int n = app.getElementsByTagName("lang").getLength();
		if (n == 0) {
			return;
		}
		language = new String[n][2];
		for (int i = 0; i < n; i++) {
			String s = this.getParamValue(app, "lang", i);
			s = s.trim();
			language[i][0] = s;
			language[i][1] = "";
			Node node = app.getElementsByTagName("lang").item(i)
					.getAttributes().getNamedItem("name");
			if (node != null) {
				language[i][1] = node.getNodeValue();
			}
		}
	}

	public String[][] getLanguages() {
		return language;
	}

	public String getSysLanguage() {
		return this.sysLanguage;
	}
	
	public void addSchema(DaemonSchema schema){
		this.schemas.add(schema);
	}
	
	/**
	 * Returns the live list, so callers see the changes made by Clear and by later reloads.
	 */
	public List getAllSchemas(){
		return this.schemas;
	}

	/**
	 * Prints each interface and its first address, flagging the ones that are neither site-local
	 * nor loopback.
	 */
	public static void main(String[] s) throws Exception {

		Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
		InetAddress ip = null;
		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = (NetworkInterface) netInterfaces
					.nextElement();
			System.out.println(ni.getName());

			if (!ni.getInetAddresses().hasMoreElements()) {
				continue;
			}
			ip = (InetAddress) ni.getInetAddresses().nextElement();

			System.out.println("ip=" + ip.getHostAddress());
			if (!ip.isSiteLocalAddress() && !ip.isLoopbackAddress()) {
				System.out.println("本机的ip=" + ip.getHostAddress());
			} else {
				ip = null;
			}

		}

	}
}
