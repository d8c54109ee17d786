/*
 * Polls a remote update service for patches and hands accepted downloads to PatchDownloader.
 * startMonitor empties the upgrade directory and schedules checkForUpdate every hour, starting at
 * once. Each check skips while a .lck file exists or a retry is pending; otherwise it empties the
 * directory, sends this installation's identity and versions as query parameters, and acts on a
 * line-based reply. The retrying flag, guarded by lock, is shared between the scheduled checks and
 * the retry task on the static single-thread executor.
 */
package com.ixsatec.platform.upgrade;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UpgradeAgent {
	/**
	 * True only while a retry task is sleeping; checks started in that window return without
	 * contacting the service.
	 */
	private boolean retrying = false;
	private Object lock = new Object();

	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	/**
	 * Static, so retry tasks from every UpgradeAgent queue on one thread and run one after
	 * another.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(1);

	public void startMonitor() {
		System.out.println("清除未完成下载...");
		String upgradePath = SystemConfig.getInstance().getProperty(
				"upgrade.path");
		for (File f : new File(upgradePath).listFiles()) {
			f.delete();
		}
		System.out.println("检查更新...");

		final Runnable beeper = new Runnable() {
			@Override
			public void run() {
				checkForUpdate();
			}
		};
		// An initial delay of 0 runs the first check immediately, then once an hour on the
		// scheduler's single thread.
		scheduler.scheduleAtFixedRate(beeper, 0, 1, TimeUnit.HOURS);
	}

	protected void checkForUpdate() {
		String domainName = SystemConfig.getInstance().getProperty("domainName");
		//如果未配置域名，说明无需进行补丁下载
		if(domainName==null||domainName.trim().equals("")){
			return;
		}
		
		String upgradePath = SystemConfig.getInstance().getProperty(
				"upgrade.path");
		// a pending download holds a .lck file; skip while one exists
		if (new File(upgradePath).list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".lck");
			}
		}).length > 0) {
			return;
		}
		// Reached only when no .lck file exists, so every leftover file is removed before a new
		// check.
		for (File f : new File(upgradePath).listFiles()) {
			f.delete();
		}
		BufferedReader br = null;
		// This test comes after the cleanup above, so the directory is emptied even when the
		// method then returns because a retry is pending.
		synchronized (lock) {
			if (retrying)
				return;
		}
		try {
			String passportId = SystemConfig.getInstance().getProperty("ownerPassport");
			String digitalId = SystemConfig.getInstance().getProperty("ownerId");
			String coreVersion = SystemConfig.getInstance().getProperty("version");
			String productId=SystemConfig.getInstance().getProperty("productId");
			if(productId==null||productId.trim().equals("")){
				productId="Magicflu";
			}
			// Only os.name and os.version are URL-encoded; the other configured values are
			// concatenated as they are.
			String checkVersionSite = "http://"+SystemConfig.getInstance().getProperty("domainServer")+"/mfservice/service/upgrade?passportId="+passportId+"&digitalId="+digitalId+"&domainName="+domainName+"&product="+productId+"&coreVersion="+coreVersion+"&os="+URLEncoder.encode(System.getProperty("os.name"),"UTF-8")+"&osv="+URLEncoder.encode(System.getProperty("os.version"),"UTF-8");
			br = new BufferedReader(new InputStreamReader(new URL(checkVersionSite).openStream()));
			// The first reply line is accept, retry or none; any other value matches no branch and
			// nothing further happens.
			String line = br.readLine();
			if ("accept".equals(line)) {
				System.out.println("accept");
				// For accept, the second line is the download site and the third is the patch info
				// site, both passed unchanged to the downloader.
				String site = br.readLine();
				String patchInfoSite = br.readLine();

				PatchDownloader pd = new PatchDownloader();
				pd.download(site, patchInfoSite);
			} else if ("retry".equals(line)) {
				// For retry, the second line is a delay in milliseconds; for example, 5000 makes
				// the retry task sleep five seconds and then run a fresh check on the executor
				// thread.
				final String timeout = br.readLine();
				System.out.println("retry after " + timeout + "ms");
				executor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							synchronized (lock) {
								retrying = true;
							}
							Thread.sleep(Long.parseLong(timeout));
							// The flag is cleared before the nested check, otherwise that check
							// would see retrying and return at once.
							synchronized (lock) {
								retrying = false;
							}
							checkForUpdate();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

			} else if ("none".equals(line)) {
				System.out.println("没有新版本");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close(br);
		}
	}

	private void close(BufferedReader br) {
		try {
			br.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
