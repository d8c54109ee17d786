/*
 * Asks the domain server whether a newer patch exists and, if the answer is accept, downloads it
 * through PatchDownloader. The server replies with a status line followed by its data. A retry
 * answer schedules another check on BackgroundExecutor after the given delay, and the retrying
 * flag, guarded by lock, makes other calls return while that wait runs.
 */
package com.ixsatec.platform.upgrade;

import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 升级Agent，主要完成下载补丁任务
 */
public class UpgradeAgent {
	
	private boolean retrying = false;
	
	private Object lock = new Object();
	
	/**
	 * 启动监控，清除未完成的下载
	 */
	public void startMonitor() {
		System.out.println("清除未完成下载...");
		String upgradePath = SystemConfig.getInstance().getProperty("upgrade.path");
		// Every file is removed, toinstall.lck included, so lock files left from an earlier run
		// cannot block checkForUpdate.
		for(File file : new File(upgradePath).listFiles()) {
			file.delete();
		}
	}
	
	/**
	 * 检查更新
	 */
	protected void checkForUpdate() {
		String domainName = SystemConfig.getInstance().getProperty("domainName");
		if(domainName==null || domainName.trim().equals("")) {
			return;
		}
		String upgradePath = SystemConfig.getInstance().getProperty("upgrade.path");
		// Any .lck file means a download is running or a verified patch is waiting, so no check is
		// made.
		if(new File(upgradePath).list(new FilenameFilter(){

			public boolean accept(File dir, String name) {
				return name.endsWith(".lck");
			}
			
		}).length>0) {
			return;
		}
		// Metadata or executable files left from an unverified download are cleared before asking
		// the server again.
		for(File file : new File(upgradePath).listFiles()) {
			file.delete();
		}
		BufferedReader br;
		synchronized(lock) {
			if(retrying) {
				return;
			}
			br = null;
		}
		try {
			String passport = SystemConfig.getInstance().getProperty("ownerPassport");
			String digitalId = SystemConfig.getInstance().getProperty("companyId");
			String coreVersion = SystemConfig.getInstance().getProperty("version");
			String product = SystemConfig.getInstance().getProperty("productId");
			if(product==null || product.trim().equals(""))
				product="MVM";
			// The company id is sent with an "e" prefix, and a blank productId falls back to
			// "MVM".
			String upgradeSite = "http://"+SystemConfig.getInstance().getProperty("domainServer")+"/mfservice/service/upgrade?passportId="+passport+"&digitalId=e"+digitalId+"&domainName="+domainName+"&product="+product+"&coreVersion="+coreVersion+"&os="+URLEncoder.encode(System.getProperty("os.name"),"UTF-8")+"&osv="+URLEncoder.encode(System.getProperty("os.version"),"UTF-8");
			br = new BufferedReader(new InputStreamReader(new URL(upgradeSite).openStream()));
			
			String status = br.readLine();
			if("accept".equals(status)) {
				System.out.println("accept");
				// An accept answer carries the session key and the metadata URL on the next two
				// lines; the download runs on this thread.
				String sessionKey = br.readLine();
				String metaFileUrl = br.readLine();
				PatchDownloader pd = new PatchDownloader();
				pd.download(sessionKey, metaFileUrl);
			} else if("retry".equals(status)) {
				final String timeout = br.readLine();
				System.out.println("retry after "+timeout+"ms");
				BackgroundExecutor.execute(new Runnable(){

					public void run() {
						try {
							synchronized(lock) {
								retrying = true;
							}
							// The delay is the server's second line, in milliseconds; the flag is
							// cleared before checkForUpdate runs again, because that check returns
							// early while retrying is true.
							Thread.sleep(Long.parseLong(timeout));
							synchronized(lock) {
								retrying = false;
							}
							checkForUpdate();
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					
				});
			} else if("none".equals(status)) {
				System.out.println("没有新版本");
			}
		}  catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			close(br);
		}
	}
	
	private void close(BufferedReader br) {
		try {
			br.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
