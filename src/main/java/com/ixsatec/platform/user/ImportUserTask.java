/*
 * Imports users from a GBK-encoded, Excel-style CSV, meant to run on a background thread. Each row
 * becomes a User that is updated if a stored match exists and created otherwise. Per-row results
 * and a final summary go into a static queue that callers drain with getLog. A static flag marks
 * an import in progress: callers raise it with setImporting before starting, and run clears it and
 * deletes the uploaded file whatever the outcome.
 */
package com.ixsatec.platform.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class ImportUserTask implements Runnable {

	/**
	 * Shared by all tasks; each poll removes one message and returns null once the queue is empty.
	 */
	private static ConcurrentLinkedQueue<String> logs = new ConcurrentLinkedQueue<String>();

	private static AtomicBoolean importing = new AtomicBoolean(false);

	private String filePath;

	private boolean asSpaceUser = false;

	public ImportUserTask(String filePath, boolean asSpaceUser) {
		this.filePath = filePath;
		this.asSpaceUser = asSpaceUser;
	}

	@Override
	public void run() {

		try {
			// 读取CSV
			CsvMapReader reader = new CsvMapReader(new InputStreamReader(new FileInputStream(filePath), "GBK"),
					CsvPreference.EXCEL_PREFERENCE);

			// The header row supplies the column names ("账号", "姓名" and so on) used as map keys for
			// every later row.
			String[] csvHead = reader.getCSVHeader(true);

			int scounter = 0;
			int fcounter = 0;
			Map<String, String> line = null;

			// 循环将数据导入
			while ((line = reader.read(csvHead)) != null) {
				try {

					User user = new User();
					/**
					 * 处理用户方法
					 */
					user.setAccount(line.get("账号"));
					// New accounts start with their account name as the password, flagged so the
					// stored value gets hashed.
					user.setPassword(line.get("账号"));
					user.setPasswordNeedsHash(true);
					user.setName(line.get("姓名"));
					user.setEmail(line.get("电子邮件"));
					user.setMobile(line.get("手机号码"));
					user.setDesc(line.get("备注"));

					// A status other than these two values leaves lock at whatever User defaults
					// to.
					if ("已禁用".equals(line.get("状态"))) {
						user.setLock(1);
					}
					if ("已启用".equals(line.get("状态"))) {
						user.setLock(0);
					}

					user.setAsSpaceUser(asSpaceUser ? "1" : "0");

					User ouser = (User) user.getContext().load(user);

					// For an existing user the stored password is kept, so re-importing never
					// resets passwords.
					if (ouser.getId() != null) {
						user.setId(ouser.getId());
						user.setPassword(ouser.getPassword());

						user.getContext().update(user);

						logs.offer("成功更新账号" + line.get("账号") + "，姓名" + line.get("姓名"));

						scounter++;
					} else {
						user.getContext().create(user);

						logs.offer("成功创建账号" + line.get("账号") + "，姓名" + line.get("姓名"));

						scounter++;
					}

				} catch (Exception ex) {
					// A failed row is counted and logged with the reader's line number, and the
					// loop moves on to the next row.
					fcounter++;
					logs.offer("第" + reader.getLineNumber() + "行导入失败，因为：" + ex.getMessage());
				}
			}

			logs.offer("CSV中包含数据" + (scounter + fcounter) + "条 成功导入" + scounter + "条 导入失败" + fcounter + "条");
		} catch (Exception ex) {
			// 导入中断，状态由finally复位
		} finally {
			// Cleared even when the file cannot be opened, so isIMporting never stays true after a
			// task ends.
			importing.set(false);
			new File(filePath).delete();
		}
	}

	public static String getLog() {
		return logs.poll();
	}

	public static boolean isIMporting() {
		return importing.get();
	}

	public static void setImporting() {
		importing.set(true);
	}
}
