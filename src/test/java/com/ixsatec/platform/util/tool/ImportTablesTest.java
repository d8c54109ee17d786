package com.ixsatec.platform.util.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsatec.platform.RunningPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * 离线的Derby表导出导入工具（job 77）：程序A建数据后停止；在工作目录中按代码里的c:/derby/...路径导出其表，
 * 在另一个工作目录中按“before、import、after”的顺序导入新库；把新库放进新的数据目录，程序B在其上启动，
 * 看到同样的数据。Linux上Derby打不开路径中带“c:”的数据库，所以数据库所在的目录用-Dderby.system.home=db给出。
 */
public class ImportTablesTest {

	static final String CP = System.getProperty("java.class.path");
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	@Test
	public void exportsAStoppedProgramsTablesAndImportsThemIntoAFreshDataFolder() throws Exception {
		RunningPlatform.port(); //厂商服务替身
		String vendor = System.getProperty("magicflu.vendor");
		File root = Files.createTempDirectory("mftools").toFile();
		String account = "tool" + UUID.randomUUID().toString().substring(0, 8);

		// 程序A：新数据目录，注册，建一个表单和两条记录、一个用户和发给他的消息，停止
		File homeA = new File(root, "a");
		Program a = new Program(homeA, vendor);
		String formLabel = "迁移" + account, formId, records, id;
		try {
			formId = a.createForm(formLabel, "<field name=\"name\" label=\"name\" type=\"text\" maxlen=\"200\"/>"
					+ "<field name=\"qty\" label=\"qty\" type=\"number\" minvalue=\"-1000\" maxvalue=\"1000\" pointnum=\"2\"/>", "name", "qty");
			records = "/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/forms/" + formId + "/records";
			for (String[] r : new String[][] { { "苹果", "3" }, { "香蕉", "5" } }) {
				a.admin.post(records, "<entry><formId>" + formId + "</formId><content type=\"xml\"><record><name>" + r[0] + "</name><qty>" + r[1]
						+ "</qty></record></content></entry>", "text/xml; charset=UTF-8");
				assertEquals(201, a.admin.status);
			}
			// 引用第一条记录的表单：其外键随constraints.sql迁移
			String orders = a.createForm(formLabel + "单", "<field name=\"fruit\" label=\"fruit\" type=\"reference\" sourceFormId=\"" + formId
					+ "\" sourceFieldName=\"name\" sourceFieldType=\"text\" dependOn=\"fruit\"/>", "fruit");
			a.admin.post("/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/forms/" + orders + "/records", "<entry><formId>" + orders
					+ "</formId><content type=\"xml\"><record><fruit>1</fruit></record></content></entry>", "text/xml; charset=UTF-8");
			assertEquals(201, a.admin.status);
			a.admin.post("/magicflu/service/users", "<entry><content type=\"xml\"><user><account>" + account
					+ "</account><password>Pass-1234</password><xname>导出的用户</xname><email>t@example.test</email><type>0</type></user></content></entry>",
					"text/xml; charset=UTF-8");
			assertEquals(201, a.admin.status);
			id = a.admin.post("/magicflu/service/messages", "<entry><content type=\"xml\"><message><subject>迁移</subject><content>跟着表一起走"
					+ "</content><receivers>" + account + "</receivers></message></content></entry>", "text/xml; charset=UTF-8");
			assertEquals(201, a.admin.status);
		} finally {
			a.stop();
		}

		// 导出：工作目录w1中的c:/derby/data；FORM表用ExportFormTable，其余的表和表结构用Derby自己的ij、dblook
		File w1 = new File(root, "w1");
		File derby1 = new File(w1, "c:/derby");
		new File(derby1, "data").mkdirs();
		copy(new File(homeA, "webapp/WEB-INF/derby/magicflu"), new File(w1, "db/magicflu"));
		run(w1, "com.ixsatec.platform.util.tool.ExportFormTable");
		run(w1, "org.apache.derby.tools.dblook", "-d", "jdbc:derby:magicflu", "-o", "c:/derby/dblook.sql");
		String ddl = read(new File(derby1, "dblook.sql"));
		// dblook的输出分为建表（tables.sql）和其后的索引、键、视图（constraints.sql）
		int split = ddl.lastIndexOf("-- ---", ddl.indexOf("-- DDL Statements for indexes"));
		String tables = ddl.substring(0, split);
		String constraints = ddl.substring(split);
		StringBuilder export = new StringBuilder("connect 'jdbc:derby:magicflu';\n");
		List<String> names = new ArrayList<String>();
		Matcher m = Pattern.compile("CREATE TABLE \"APP\"\\.\"(\\w+)\"").matcher(tables);
		while (m.find()) {
			names.add(m.group(1));
			if (!"FORM".equals(m.group(1)))
				export.append("CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE('APP', '").append(m.group(1)).append("', 'c:/derby/data/")
						.append(m.group(1)).append(".dat', null, null, 'UTF-8');\n");
		}
		// 自增列（GENERATED ALWAYS）导入时要保留原值：改为BY DEFAULT，从原来的最大值之后继续
		Matcher identity = Pattern.compile("CREATE TABLE \"APP\"\\.\"(\\w+)\" \\(\"(\\w+)\" \\w+ NOT NULL GENERATED ALWAYS AS IDENTITY").matcher(tables);
		List<String[]> identities = new ArrayList<String[]>();
		while (identity.find()) {
			identities.add(new String[] { identity.group(1), identity.group(2) });
			export.append("SELECT 'NEXT " + identity.group(1) + " ', COALESCE(MAX(\"" + identity.group(2) + "\"), 0) + 1 FROM \"APP\".\""
					+ identity.group(1) + "\";\n");
		}
		write(new File(derby1, "export.sql"), export.toString());
		String out = run(w1, "org.apache.derby.tools.ij", "c:/derby/export.sql");
		for (String[] t : identities) {
			Matcher next = Pattern.compile("NEXT " + t[0] + " \\s*\\|(\\d+)").matcher(out);
			assertTrue(out, next.find());
			tables = tables.replaceFirst("(CREATE TABLE \"APP\"\\.\"" + t[0] + "\" \\(\"" + t[1] + "\" \\w+ NOT NULL )GENERATED ALWAYS AS IDENTITY \\(START WITH 1",
					"$1GENERATED BY DEFAULT AS IDENTITY (START WITH " + next.group(1));
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("FORM", "USERS", "MFMESSAGE", "DBSEQ")));
		assertTrue(new File(derby1, "data/FORM.dat").exists() && new File(derby1, "data/MFMESSAGE.dat").length() > 0);

		// 导入：工作目录w2，c:/derby下是tables.sql、constraints.sql和data；依次before、import（FORM表和其余的表）、after
		File w2 = new File(root, "w2");
		File derby2 = new File(w2, "c:/derby");
		copy(new File(derby1, "data"), new File(derby2, "data"));
		write(new File(derby2, "tables.sql"), tables);
		write(new File(derby2, "constraints.sql"), constraints);
		run(w2, "com.ixsatec.platform.util.tool.BeforeImportTables");
		run(w2, "com.ixsatec.platform.util.tool.ImportFormTable");
		out = run(w2, "com.ixsatec.platform.util.tool.ImportTables");
		assertTrue(out, out.contains("Import: APP.USERS") && !out.contains("Exception"));
		out = run(w2, "com.ixsatec.platform.util.tool.AfterImportTables");
		assertTrue(out, !out.contains("ERROR"));

		// 程序B：新的数据目录，数据库为导入的库
		File homeB = new File(root, "b");
		copy(new File(w2, "db/magicflu"), new File(homeB, "webapp/WEB-INF/derby/magicflu"));
		Program b = new Program(homeB, vendor);
		try {
			String forms = b.admin.get("/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE + "/forms/feed");
			assertTrue(forms, forms.contains(formLabel) && forms.contains(formId));
			String feed = b.admin.get(records + "/feed");
			assertTrue(feed, feed.contains("<totalCount>2</totalCount>") && feed.contains("<name value=\"苹果\">")
					&& feed.contains("<name value=\"香蕉\">"));
			// 记录ID的序列也随表迁移：新记录接着编号
			assertEquals("3", b.admin.post(records, "<entry><formId>" + formId + "</formId><content type=\"xml\"><record><name>梨</name>"
					+ "<qty>1</qty></record></content></entry>", "text/xml; charset=UTF-8").trim());
			assertTrue(b.admin.get("/magicflu/service/users/feed?start=0&limit=-1").contains("<account>" + account + "</account>"));
			Browser user = new Browser(b.base);
			user.post("/magicflu/login", "action=login&j_username=" + account + "&j_password=Pass-1234&service=/magicflu/start",
					"application/x-www-form-urlencoded");
			assertTrue(user.get("/magicflu/service/messages/inbox/" + id).contains("<content>跟着表一起走</content>"));
			// 自增列从原来的值之后继续：程序A的日志（1至3）之后是程序B的两次登录（4、5）
			String logins = b.admin.get("/magicflu/service/oplogs?optype=LOGIN");
			assertTrue(logins, logins.contains("<totalCount>3</totalCount>") && logins.contains("<id>5</id>"));
			// 外键也随表迁移：被引用的记录不能删除
			assertTrue(b.admin.call("DELETE", records + "/1", null, null).contains("引用，不能删除"));
		} finally {
			b.stop();
		}
	}

	/**
	 * 在工作目录dir中运行一个类的main（另一个JVM），数据库目录为dir/db；返回其输出
	 */
	static String run(File dir, String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Dderby.system.home=db", "-cp", CP, main));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(main + " did not end", p.waitFor(120, TimeUnit.SECONDS));
		return out;
	}

	/**
	 * 另一个JVM中运行的程序（启动程序Launcher），已注册，管理员已登录
	 */
	static class Program {
		Process process;
		String base;
		Browser admin;

		Program(File home, String vendor) throws Exception {
			ServerSocket s = new ServerSocket(0);
			int port = s.getLocalPort();
			s.close();
			base = "http://127.0.0.1:" + port;
			process = new ProcessBuilder(JAVA, "-Dmagicflu.vendor=" + vendor, "-Dmagicflu.home=" + home.getAbsolutePath(), "-cp", CP,
					"com.ixsatec.platform.runtime.Launcher", String.valueOf(port)).redirectErrorStream(true)
					.redirectOutput(new File(home.getParentFile(), home.getName() + ".log")).start();
			try {
				Browser browser = new Browser(base);
				for (int i = 0; i < 240; i++) {
					try {
						browser.get("/magicflu/html/form/main.jsp");
						break;
					} catch (Exception ex) {
						Thread.sleep(500);
					}
				}
				// 像新用户一样注册：带到厂商的注册页，提交后回到平台
				String page = browser.get(browser.location);
				String action = value(page, "action='", "'");
				String digitalId = value(page, "name='digitalID' value='", "'");
				browser.get(action + "?domainName=acme&nickName=" + URLEncoder.encode("测试员", "UTF-8") + "&passportID=tester&digitalID="
						+ digitalId);
				assertEquals(302, browser.status);
				admin = new Browser(base);
				admin.post("/magicflu/login", "action=login&adminAction=1&j_username=admin&j_password=admin&service=/magicflu/start",
						"application/x-www-form-urlencoded");
				assertTrue(String.valueOf(admin.location), admin.location != null && admin.location.endsWith("/magicflu/start"));
			} catch (Throwable ex) {
				process.destroyForcibly(); //没有起来或注册失败：不留下进程
				throw ex;
			}
		}

		/**
		 * 在默认空间中建表单（这一版本的表单由CSV文件创建：上传表头，提交表单定义，执行建表单导入），返回表单ID
		 */
		String createForm(String label, String fields, String... header) throws Exception {
			String base = "/magicflu/service/s/" + RunningPlatform.DEFAULT_SPACE;
			String select = admin.post(base + "/import/csvdata", String.join("\t", header) + "\n", "text/csv; charset=UTF-8");
			String csvId = value(select, "csvId=", "&");
			String create = admin.post(base + "/import/csvdata/form?csvId=" + csvId, "<entry><label>" + label + "</label><content><form label=\""
					+ label + "\"><desc></desc><fields>" + fields + "</fields></form></content></entry>", "text/xml; charset=UTF-8");
			admin.get(create.trim());
			String taskId = admin.location.substring(admin.location.indexOf("taskId=") + 7).split("&")[0];
			for (int i = 0; i < 600; i++) {
				String progress = admin.get(base + "/progress/" + taskId);
				if (progress.contains("<finished>true</finished>") && !progress.contains("<formId></formId>"))
					return value(progress, "<formId>", "</formId>");
				Thread.sleep(100);
			}
			throw new AssertionError("form not created");
		}

		void stop() throws Exception {
			process.destroy();
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		}
	}

	static String value(String text, String before, String after) {
		int i = text.indexOf(before) + before.length();
		return text.substring(i, text.indexOf(after, i));
	}

	/**
	 * 带Cookie的HTTP会话，路径相对于base（也可是完整的地址）
	 */
	static class Browser {
		String base;
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		int status;
		String location;

		Browser(String base) {
			this.base = base;
		}

		String get(String path) throws Exception {
			return call("GET", path, null, null);
		}

		String post(String path, String body, String type) throws Exception {
			return call("POST", path, body.getBytes(StandardCharsets.UTF_8), type);
		}

		String call(String method, String path, byte[] body, String type) throws Exception {
			HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet())
				cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
			if (cookie.length() > 0)
				con.setRequestProperty("Cookie", cookie.toString());
			if (body != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", type);
				OutputStream os = con.getOutputStream();
				os.write(body);
				os.close();
			}
			status = con.getResponseCode();
			location = con.getHeaderField("Location");
			List<String> set = con.getHeaderFields().get("Set-Cookie");
			for (int i = 0; set != null && i < set.size(); i++) {
				String pair = set.get(i).split(";")[0];
				cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			InputStream is = status >= 400 ? con.getErrorStream() : con.getInputStream();
			return is == null ? "" : new String(readAll(is), StandardCharsets.UTF_8);
		}
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		} else if (!from.getName().endsWith(".lck")) {
			Files.copy(from.toPath(), to.toPath());
		}
	}
}
