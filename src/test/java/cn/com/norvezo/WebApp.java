/*
 * Builds a fresh copy of the webapp under target and patches its configuration text so the test
 * classes, schemas and a second data source are plugged in. It then runs that copy on an embedded
 * Jetty server at a free port. start is idempotent and must run before Browser, request or stop,
 * since they use the server, context and base URL it sets. Browser drives the app over HTTP with
 * one session cookie, while db, sql, value and users work directly on the MariaDB database.
 */
package cn.com.norvezo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as jetty:run starts it (same web.xml, jetty-env.xml and chx-config.xml), on a copy of
 * src/main/webapp in target/, with the test overlay of src/test/webapp added to its configuration.
 */
public class WebApp {
	/**
	 * Deleted and rebuilt on the first start.
	 */
	public static final File DIR = new File("target/test-webapp");
	static Server server;
	static WebAppContext context;
	/**
	 * Root URL with the bound port, set by start; request paths are appended to it.
	 */
	static String base;

	public static synchronized void start() throws Exception {
		// Later calls return at once, so every test class can call start and share one server.
		if (server != null) {
			return;
		}
		deleteTree(DIR);
		copyTree(new File("src/main/webapp"), DIR);
		// Copied second, so test files replace main files at the same path.
		copyTree(new File("src/test/webapp"), DIR);
		// Each patch is a plain text replace on the copied file, leaving the sources untouched;
		// here a second Struts config joins the comma list.
		patch("WEB-INF/web.xml", "/WEB-INF/struts-config.xml", "/WEB-INF/struts-config.xml,/WEB-INF/struts-test.xml");
		patch("WEB-INF/web.xml", "</web-app>", "<resource-ref><res-ref-name>jdbc/chx2</res-ref-name><res-type>javax.sql.DataSource</res-type></resource-ref></web-app>");
		// Adds two schemas with cycle 1: a disabled one with the idle task, and an enabled one
		// whose fail task throws and whose tick task counts.
		patch("WEB-INF/chx-config.xml", "</action-config>",
				"<action-file logger=\"enable\" filter-class=\"cn.com.norvezo.TestBo\" filter-handle=\"filter\">test-action.xml</action-file></action-config>"
						+ "<right-class>cn.com.norvezo.TestBo</right-class><right-method>isTrust</right-method>"
						+ "<schema cycle=\"1\" state=\"disable\"><task class=\"cn.com.norvezo.TestBo\" method=\"idle\" comment=\"idle\">idle</task></schema>"
						+ "<schema cycle=\"1\" state=\"enable\"><task class=\"cn.com.norvezo.TestBo\" method=\"fail\" comment=\"fail\">fail</task>"
						+ "<task class=\"cn.com.norvezo.TestBo\" method=\"tick\" comment=\"tick\">tick</task></schema>");
		patch("WEB-INF/chx-config.xml", "</database>", "</database><datasources><datasource><datasourceid>chx2</datasourceid>"
				+ "<name>second</name><jndiname>java:comp/env/jdbc/chx2</jndiname><type>mysql</type></datasource></datasources>");
		// jetty-env2.xml comes from the test overlay; its text goes inside the main
		// jetty-env.xml's Configure element.
		patch("WEB-INF/jetty-env.xml", "</Configure>", new String(Files.readAllBytes(new File(DIR, "WEB-INF/jetty-env2.xml").toPath()), StandardCharsets.UTF_8) + "</Configure>");

		// Port 0 lets the system choose a free port, which is read back below.
		server = new Server(0);
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		// Env and Plus configurations make Jetty process jetty-env.xml and the resource-ref
		// entries, giving the app its JNDI data sources.
		classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration", "org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration");
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		context = new WebAppContext(DIR.getAbsolutePath(), "/");
		server.setHandler(context);
		server.start();
		// A webapp that fails to deploy does not make server.start throw, so the failure is raised
		// here.
		if (context.getUnavailableException() != null) {
			throw new IllegalStateException(context.getUnavailableException());
		}
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// direct calls look the data sources up in the webapp's JNDI context, as its own threads do
		Thread.currentThread().setContextClassLoader(context.getClassLoader());
	}

	public static void stop() throws Exception {
		server.stop();
	}

	/** A browser: keeps its session cookie between requests. */
	public static class Browser {
		/**
		 * Only the name=value part of the latest Set-Cookie, resent with each request.
		 */
		public String cookie;
		public int status;

		public String get(String path) throws Exception {
			return send(path, null);
		}

		/** POST of name, value pairs as a form. */
		public String post(String path, String... pairs) throws Exception {
			StringBuilder sb = new StringBuilder();
			// Pairs are read two at a time, and an odd count throws on the missing value. post(p,
			// "a", "1", "b", "x y") sends a=1&b=x+y.
			for (int i = 0; i < pairs.length; i += 2) {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			return send(path, sb.toString());
		}

		private String send(String path, String form) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			if (form != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(form.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// getResponseCode performs the request, after the body has been written.
			status = con.getResponseCode();
			String set = con.getHeaderField("Set-Cookie");
			if (set != null) {
				cookie = set.split(";")[0];
			}
			// Error responses carry their body on the error stream; that stream can be null, which
			// the loop checks.
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0;) {
				bout.write(b, 0, n);
			}
			return new String(bout.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	public static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/chx", "chx", "chx");
	}

	/** Runs the statements on the default database. */
	public static void sql(String... statements) throws Exception {
		try (Connection con = db(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** The first column of the first row, null when there is none. */
	public static String value(String query) throws Exception {
		try (Connection con = db(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Leaves ou_user with the admin row and the given number of users u1..uN (ids 2..N+1). */
	public static void users(int n) throws Exception {
		// Also clears the keytable row for ou_user.id. For n = 2 it inserts ids 2 and 3, names u1
		// and u2, with a last column of 1 and 0 from i % 2.
		sql("delete from ou_user where id > 1", "delete from keytable where keyname='ou_user.id'");
		for (int i = 1; i <= n; i++) {
			sql("insert into ou_user values (" + (i + 1) + ",'u" + i + "','用户" + i + "','p','0001','" + (i % 2) + "')");
		}
	}

	/** A request as it reaches the framework from the given client address, with no session. */
	public static javax.servlet.http.HttpServletRequest request(final String remoteAddr, final String servletPath) {
		// Only the three methods below answer; every other call returns null, so getSession gives
		// no session.
		return (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(WebApp.class.getClassLoader(),
				new Class[] { javax.servlet.http.HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRemoteAddr":
						return remoteAddr;
					case "getServletPath":
						return servletPath;
					case "getServletContext":
						return context.getServletContext();
					default:
						return null;
					}
				});
	}

	/**
	 * Replaces every occurrence of from; if from is absent, the file is rewritten unchanged.
	 */
	static void patch(String file, String from, String to) throws Exception {
		File f = new File(DIR, file);
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Merges into to, overwriting files that exist and keeping the others.
	 */
	public static void copyTree(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles()) {
				copyTree(f, new File(to, f.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Failed deletes are ignored, and a missing path does nothing.
	 */
	public static void deleteTree(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
