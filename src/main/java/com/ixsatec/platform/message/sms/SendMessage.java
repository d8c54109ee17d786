package com.ixsatec.platform.message.sms;

import com.ixsatec.platform.message.mail.SendMail;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 短信网关的替身（stand-in）：原产品通过短信猫/短信网关收发短信，这里得不到该网关，
 * 所以不真正发送，只把要发送的每条短信记录下来：内存中的列表（getSent()）和文件
 * （设置sms.outbox，默认为temp.path下的sms-outbox.txt，每行“时间\t手机号\t内容”）。
 * stopService()停止短信和邮件的发送服务。
 */
public class SendMessage {

	private static final List<String[]> sent = new ArrayList<String[]>();

	/**
	 * 发送（记录）一条短信
	 */
	public static synchronized boolean send(String mobile, String text) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String line = text == null ? "" : text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
		sent.add(new String[] { time, mobile, line });
		Writer w = null;
		try {
			File file = outbox();
			file.getParentFile().mkdirs();
			w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			w.write(time + "\t" + mobile + "\t" + line + "\n");
		} catch (Exception ex) {
			System.out.println("记录短信出错：" + ex.getMessage());
		} finally {
			try {
				if (w != null)
					w.close();
			} catch (Exception ex) {
			}
		}
		return true;
	}

	/**
	 * 已发送（记录）的短信：{时间, 手机号, 内容}
	 */
	public static synchronized List<String[]> getSent() {
		return new ArrayList<String[]>(sent);
	}

	/**
	 * 停止短信和邮件的发送服务
	 */
	public static void stopService() {
		SendSms.stop();
		SendMail.stop();
	}

	private static File outbox() {
		String path = SystemConfig.getInstance().getProperty("sms.outbox");
		if (path == null || path.trim().length() == 0)
			path = SystemConfig.getInstance().getProperty("temp.path") + "/sms-outbox.txt";
		return new File(path);
	}
}
