package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.ext.form.report.MFScheduler;
import com.ixsatec.platform.ext.form.report.QuartzTriggerUtil;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * 自动备份
 * 按“备份目录”页面保存的设置（enableAutoBackup、cronStringBackup、startTimeBackup、endTimeBackup、
 * backupFileAuto、backupStorageAreaAuto、copyToPath）定时备份整个系统，
 * 备份完成后按recentFileNumber、recentDays、recentDaysFileNumber清理旧的自动备份（标记为保留的不清理）。
 */
public class AutoBackupJob implements StatefulJob {

	public static final String JOB_NAME = "MagicfluAutoBackup";

	private static final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * 按当前设置（重新）登记自动备份任务；未启用时只取消已有任务
	 */
	public static synchronized void schedule() {
		try {
			MFScheduler.getInstance().removeJob(JOB_NAME);
			SystemConfig sc = SystemConfig.getInstance();
			if (!isTrue(sc.getProperty("enableAutoBackup"))) {
				return;
			}
			String expr = toQuartzExpression(sc.getProperty("cronStringBackup"));
			if (expr == null) {
				System.out.println("自动备份的时间设置无效：" + sc.getProperty("cronStringBackup"));
				return;
			}
			JobDetail detail = new JobDetail(JOB_NAME, null, AutoBackupJob.class);
			MFScheduler.getInstance().addJob(detail,
					QuartzTriggerUtil.build(sc.getProperty("startTimeBackup"), sc.getProperty("endTimeBackup"), expr, JOB_NAME));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 页面的时间设置为“分\t时\t日\t月\t周\t命令”，转为Quartz表达式（补上秒）
	 */
	static String toQuartzExpression(String cron) {
		if (cron == null || cron.trim().length() == 0)
			return null;
		String[] parts = cron.trim().split("\\s+");
		if (parts.length < 5)
			return null;
		StringBuilder sb = new StringBuilder("0");
		for (int i = 0; i < 5; i++) {
			sb.append("\t").append(parts[i]);
		}
		return MFScheduler.preprocess(sb.toString());
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (!running.compareAndSet(false, true)) {
			return;
		}
		try {
			if (SystemLock.isLocked() || SystemLock.isRestoring() || SystemLock.isUpgrading()) {
				System.out.println("系统正在备份、还原或升级，跳过本次自动备份");
				return;
			}
			SystemConfig sc = SystemConfig.getInstance();
			String taskId = UUID.randomUUID().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");

			Z7BackupTask bt = new Z7BackupTask();
			String copyToPath = sc.getProperty("copyToPath");
			if (copyToPath != null && copyToPath.trim().length() > 0 && new File(copyToPath).isDirectory()) {
				bt.setCopyToPath(copyToPath);
			}
			bt.setDesc("自动备份_" + sdf.format(new Date()));
			bt.setFileName(taskId);
			bt.setBackupStorageArea(isTrue(sc.getProperty("backupStorageAreaAuto")));
			bt.setBackupFile(isTrue(sc.getProperty("backupFileAuto")));
			bt.backup();

			if (bt.getProgress() != null && bt.getProgress().isFinished()) {
				markAuto(taskId);
				prune();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			TransactionContext.close();
			running.set(false);
		}
	}

	/**
	 * 把本次备份的文件标记为自动备份
	 */
	private void markAuto(String fileName) {
		BackupFile bf = new BackupFile();
		URIInstance inst = new URIInstance();
		inst.addParam("bq", "(file,eq," + fileName + ")");
		ItemFeed feed = bf.getContext().find(inst);
		for (Item item : feed.getItems()) {
			BackupFile b = (BackupFile) item;
			b.setIsauto(1);
			bf.getContext().update(b);
		}
	}

	/**
	 * 清理旧的自动备份：保留最近recentFileNumber个，以及最近recentDays天内最近的recentDaysFileNumber个；
	 * 两项都未设置时不清理。
	 */
	static void prune() {
		SystemConfig sc = SystemConfig.getInstance();
		int recentFileNumber = toInt(sc.getProperty("recentFileNumber"));
		int recentDays = toInt(sc.getProperty("recentDays"));
		int recentDaysFileNumber = toInt(sc.getProperty("recentDaysFileNumber"));
		if (recentFileNumber < 0 && (recentDays < 0 || recentDaysFileNumber < 0)) {
			return;
		}
		BackupFile bf = new BackupFile();
		URIInstance inst = new URIInstance();
		inst.addParam("bq", "(isauto,eq,1)and(keep,eq,0)and(backupTimestamp,orderby,desc)");
		ItemFeed feed = bf.getContext().find(inst);

		long since = System.currentTimeMillis() - recentDays * 24L * 3600 * 1000;
		int recentCounter = 0;
		List<BackupFile> obsolete = new ArrayList<BackupFile>();
		for (int i = 0; i < feed.getItems().size(); i++) {
			BackupFile b = (BackupFile) feed.getItems().get(i);
			boolean kept = recentFileNumber >= 0 && i < recentFileNumber;
			if (recentDays >= 0 && recentDaysFileNumber >= 0 && b.getBackupTimestamp() != null
					&& b.getBackupTimestamp().getTime() >= since) {
				if (recentCounter++ < recentDaysFileNumber)
					kept = true;
			}
			if (!kept)
				obsolete.add(b);
		}
		String backupPath = sc.getProperty("backup.path");
		for (BackupFile b : obsolete) {
			try {
				if (b.getCopyToPath().length() > 0) {
					new File(b.getCopyToPath()).delete();
				} else if (b.getFile() != null) {
					new File(backupPath + "/" + b.getFile()).delete();
				}
				bf.getContext().delete(b);
				System.out.println("清理自动备份：" + b.getDesc());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static boolean isTrue(String value) {
		return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) || "on".equalsIgnoreCase(value.trim()));
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ex) {
			return -1;
		}
	}
}
