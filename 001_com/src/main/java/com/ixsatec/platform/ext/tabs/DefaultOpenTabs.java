/*
 * Singleton that stores each workspace's default tabs as a classpath resource "<spaceId>.dat" with
 * one form id per line, and stores the open tab's form id in the SystemConfig property named by
 * spaceId. save copies one space's list out of a CurrentOpenTabs and writes it. Both read methods
 * load .dat files and build a new CurrentOpenTabs through initTabs, which filters the ids by
 * access and turns the stored form id back into an index. Instance methods lock the singleton, and
 * needRefresh is read and written under the class lock.
 */
package com.ixsatec.platform.ext.tabs;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.workspace.Workspace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultOpenTabs {
	/**
	 * Nothing in this class acts on the flag; it is only stored and returned.
	 */
	private static boolean needRefresh = false;

	/**
	 * Per-space cache of ids, cleared and refilled on each save or read of that space.
	 */
	private Map<String, List<String>> spaceFormIds = new HashMap<String, List<String>>();

	private static DefaultOpenTabs tabs = null;

	private DefaultOpenTabs() {
	}

	public static synchronized boolean isNeedRefresh() {
		return needRefresh;
	}

	public static synchronized void setNeedRefresh(boolean needRefresh) {
		DefaultOpenTabs.needRefresh = needRefresh;
	}

	public static synchronized DefaultOpenTabs getInstance() {
		if (tabs == null) {
			tabs = new DefaultOpenTabs();
		}

		return tabs;
	}

	/**
	 * The cache is replaced with the CurrentOpenTabs list before the text is built, so the file
	 * gets exactly that order.
	 */
	public synchronized void save(CurrentOpenTabs cot, String spaceId) {
		OutputStreamWriter osw = null;
		try {
			init(spaceId);
			spaceFormIds.get(spaceId).clear();
			for (String formId : cot.getFormIds(spaceId)) {
				spaceFormIds.get(spaceId).add(formId);
			}

			StringBuffer sb = new StringBuffer();
			for (String formId : spaceFormIds.get(spaceId)) {
				sb.append(formId + "\n");
			}

			//调试状态下不修改配置文件
			if (!SystemConfig.getInstance().isDebug()) {
				//如果找不到对应的.dat文件, 则写到与system.config同级的目录
				URL url = this.getClass().getClassLoader().getResource(
						spaceId + ".dat");

				String filePath = null;
				// When no .dat resource exists yet, the file goes next to system.config. A spaceId
				// such as "../x" would resolve to a parent directory, so it fails the canonical
				// comparison and is rejected.
				if (url == null) {
					url = this.getClass().getClassLoader().getResource(
							"system.config");
					File dir = new File(URLDecoder.decode(url.getFile(),
							"UTF-8")).getParentFile();
					File target = new File(dir, spaceId + ".dat");
					if (!dir.getCanonicalFile().equals(
							target.getCanonicalFile().getParentFile())) {
						throw new IllegalArgumentException("invalid space id: "
								+ spaceId);
					}
					filePath = target.getPath();
				} else {
					filePath = URLDecoder.decode(url.getFile(), "UTF-8");
				}
				// FileOutputStream truncates any existing file, and the writer uses the platform
				// default charset, as the readers below do.
				osw = new OutputStreamWriter(new FileOutputStream(filePath));
				osw.write(sb.toString());

				// The open tab is saved as a form id rather than an index, so initTabs can find it
				// again after filtering: ids [a,b,c] with index "2" store "c". A non-numeric or
				// out-of-range index is swallowed here, and the file has already been written by
				// then.
				try {
					if ("-1".equals(cot.getCurrentOpenIndex(spaceId))
							|| cot.getCurrentOpenIndex(spaceId) == null) {
						SystemConfig.getInstance()
								.setProperty(spaceId, "-1");
					} else {
						SystemConfig.getInstance().setProperty(
								spaceId,
								cot.getFormIds(spaceId)
										.get(Integer.parseInt(cot
												.getCurrentOpenIndex(spaceId))));
					}
					SystemConfig.getInstance().save();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeWriter(osw);
		}
	}

	/**
	 * Every workspace is fetched (start 0, limit -1). A workspace with no .dat resource gets a
	 * null URL, which throws and skips only that workspace. If the workspace lookup itself fails,
	 * the single-space read of the default workspace is used, and it can return null.
	 */
	public synchronized CurrentOpenTabs read(SecurityContext sc) {
		try {
			URIInstance inst = new URIInstance();
			inst.addParam("start", "0");
			inst.addParam("limit", "-1");

			Workspace w = new Workspace();
			ItemFeed feed = w.getContext().getFinder().find(inst);
			w.getContext().close();

			CurrentOpenTabs cot = new CurrentOpenTabs();
			for (Item i : feed.getItems()) {
				BufferedReader br = null;
				try {
					String spaceId = i.getId();
					init(spaceId);
					spaceFormIds.get(spaceId).clear();
					URL url = this.getClass().getClassLoader().getResource(
							spaceId + ".dat");
					br = new BufferedReader(new InputStreamReader(url
							.openStream()));
					String line;
					while ((line = br.readLine()) != null) {
						spaceFormIds.get(spaceId).add(line);
					}
					br.close();

					cot.initTabs(spaceFormIds.get(spaceId), spaceId, sc);
				} catch (Exception ex) {
					if (br != null)
						br.close();
				}
			}

			return cot;
		} catch (Exception ex) {
			return read(Workspace.getDefaultWorkspaceId(), sc);
		}

	}

	/**
	 * Returns null when the resource is missing or anything fails; the reader is closed in the
	 * finally block either way.
	 */
	public synchronized CurrentOpenTabs read(String spaceId, SecurityContext sc) {
		BufferedReader br = null;
		try {
			init(spaceId);
			spaceFormIds.get(spaceId).clear();
			URL url = this.getClass().getClassLoader().getResource(
					spaceId + ".dat");
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;
			while ((line = br.readLine()) != null) {
				spaceFormIds.get(spaceId).add(line);
			}

			CurrentOpenTabs cot = new CurrentOpenTabs();
			cot.initTabs(spaceFormIds.get(spaceId), spaceId, sc);
			return cot;
		} catch (Exception ex) {
			return null;
		} finally {
			CloseHelper.closeReader(br);
		}
	}

	/**
	 * 初始化工作空间号对应的默认打开的Tab页ID列表
	 * @param spaceId - 工作空间号
	 */
	private void init(String spaceId) {
		if (spaceFormIds.get(spaceId) == null) {
			spaceFormIds.put(spaceId, new ArrayList<String>());
		}
	}
}
