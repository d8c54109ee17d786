package com.ixsatec.platform.user;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.UUID;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * 把所有登录账号导出为CSV（GBK编码，与导入用户的格式相同）：账号、姓名、电子邮件、手机号码、备注、状态
 */
public class ExportUserToCSV {

	/**
	 * @return 临时CSV文件的路径
	 */
	public static String export() {
		CSVWriter writer = null;
		try {
			File dir = new File(SystemConfig.getInstance().getProperty("temp.path"));
			dir.mkdirs();
			String filePath = new File(dir, UUID.randomUUID().toString() + ".csv").getPath();
			writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(filePath), "GBK"));
			writer.writeNext(new String[] { "账号", "姓名", "电子邮件", "手机号码", "备注", "状态" });
			URIInstance inst = new URIInstance();
			inst.addParam("start", "0");
			inst.addParam("limit", "-1");
			inst.addParam("bq", "(account,orderby,asc)");
			ItemFeed feed = new UserFinder().find(inst);
			for (Item item : feed.getItems()) {
				User user = (User) item;
				writer.writeNext(new String[] { user.getAccount(), text(user.getName()), text(user.getEmail()),
						text(user.getMobile()), text(user.getDesc()),
						user.getLock() != null && user.getLock().intValue() > 0 ? "已禁用" : "已启用" });
			}
			writer.close();
			writer = null;
			return filePath;
		} catch (Exception ex) {
			throw new RuntimeException("导出用户出错", ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
