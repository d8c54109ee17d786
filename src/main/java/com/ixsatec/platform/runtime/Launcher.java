package com.ixsatec.platform.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;

/**
 * 启动程序：在嵌入的Tomcat上部署/magicflu，其余由PlatformInitialization完成。
 * 同时部署二维码和条形码插件/mfplugins（src/main/mfplugins）。
 * 用法：Launcher [端口]；系统属性magicflu.home为数据目录（默认data），magicflu.vendor为厂商服务地址（主机:端口）。
 * Web应用从src/main/webapp复制到数据目录下的webapp中运行，程序写入的文件都在数据目录下；
 * 首次启动时把默认配置system.config放到webapp/WEB-INF/classes中，并让它先于类路径上的默认配置被找到。
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("magicflu.port", 8080);
		launch(port, new File(System.getProperty("magicflu.home", "data")), true);
	}

	/**
	 * 准备数据目录并启动Tomcat；await为true时一直运行到Tomcat停止
	 */
	public static void launch(int port, File home, boolean await) throws Exception {
		home = home.getAbsoluteFile();
		File webapp = new File(home, "webapp");
		copy(new File("src/main/webapp"), webapp);
		File classes = new File(webapp, "WEB-INF/classes");
		File config = new File(classes, "system.config");
		if (!config.exists()) {
			classes.mkdirs();
			copy(Launcher.class.getResourceAsStream("/system.config"), config);
		}
		System.setProperty("magicflu.home", home.getPath());
		System.setProperty("magicflu.port", String.valueOf(port));
		//数据目录下的各个文件夹（配置中以${magicflu.home}开头的路径）
		Properties settings = new Properties();
		InputStream in = new FileInputStream(config);
		settings.load(in);
		in.close();
		for (String key : settings.stringPropertyNames())
			if (settings.getProperty(key).startsWith("${magicflu.home}"))
				new File(settings.getProperty(key).replace("${magicflu.home}", home.getPath())).mkdirs();

		List<URL> urls = new ArrayList<URL>();
		urls.add(classes.toURI().toURL());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		ClassLoader caller = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loader);
		try {
			loader.loadClass(Launcher.class.getName()).getMethod("startTomcat", int.class, File.class, boolean.class)
					.invoke(null, port, home, await);
		} finally {
			Thread.currentThread().setContextClassLoader(caller);
		}
	}

	public static void startTomcat(int port, File home, boolean await) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(home, "tomcat").getPath());
		tomcat.setPort(port);
		tomcat.getConnector().setURIEncoding("UTF-8");
		tomcat.getConnector().setAttribute("relaxedQueryChars", "|"); //记录查询条件中的||
		StandardContext ctx = (StandardContext) tomcat.addWebapp("/magicflu", new File(home, "webapp").getPath());
		ctx.setPrivileged(true);
		ctx.setParentClassLoader(Launcher.class.getClassLoader());
		tomcat.addWebapp("/mfplugins", new File("src/main/mfplugins").getAbsolutePath())
				.setParentClassLoader(Launcher.class.getClassLoader());
		tomcat.start();
		final Tomcat server = tomcat;
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					server.stop();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		if (await)
			tomcat.getServer().await();
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		} else {
			copy(new FileInputStream(from), to);
		}
	}

	private static void copy(InputStream in, File to) throws Exception {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}
}
