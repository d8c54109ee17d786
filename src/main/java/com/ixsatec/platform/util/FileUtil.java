package com.ixsatec.platform.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 附件、网页快照等文件的分桶目录和路径工具<br>
 * 返回的路径都用'/'分隔，结尾不带'/'
 */
public class FileUtil {

	// 一个目录下最多放的子目录（文件）数
	static final int MAX_ENTRIES = 1000;

	/**
	 * 在base下取一个未满的编号子目录（1、2、3...），都满了就新建一个，返回它的完整路径
	 */
	public static synchronized String createFolderDir(String base) {
		String dir = trimEnd(unixPath(base));
		File parent = new File(dir);
		parent.mkdirs();
		long last = 0;
		String[] names = parent.list();
		if (names != null) {
			for (String name : names) {
				long n = toNumber(name);
				if (n > last && new File(parent, name).isDirectory()) {
					last = n;
				}
			}
		}
		if (last == 0 || count(new File(parent, String.valueOf(last))) >= MAX_ENTRIES) {
			last++;
		}
		new File(parent, String.valueOf(last)).mkdirs();
		return dir + "/" + last;
	}

	/**
	 * 在parent下新建一个目录（以时间戳命名），返回目录名
	 */
	public static synchronized String createFoler(String parent) {
		File p = new File(parent);
		p.mkdirs();
		long name = System.currentTimeMillis();
		for (int i = 0; i < MAX_ENTRIES; i++, name++) {
			if (new File(p, String.valueOf(name)).mkdir()) {
				return String.valueOf(name);
			}
		}
		throw new RuntimeException("无法在" + parent + "下创建目录");
	}

	/**
	 * 在dir下建两级目录：未满的编号目录/新目录，返回新目录的完整路径
	 */
	public static synchronized String createFileDir(String dir) {
		String folder = createFolderDir(dir);
		return folder + "/" + createFoler(folder);
	}

	/**
	 * 网页快照（webpage类型字段）的目录，结构同createFileDir
	 */
	public static String createWebpage1FileDir(String dir) {
		return createFileDir(dir);
	}

	public static String unixPath(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	public static String dosPath(String path) {
		return path == null ? null : path.replace('/', '\\');
	}

	/**
	 * 读入整个文件，读不了返回null
	 */
	public static byte[] fileToArray(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static String trimEnd(String path) {
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static long toNumber(String name) {
		if (name.length() == 0 || name.length() > 18) {
			return 0;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < '0' || c > '9') {
				return 0;
			}
		}
		return Long.parseLong(name);
	}

	private static int count(File dir) {
		String[] names = dir.list();
		return names == null ? 0 : names.length;
	}
}
