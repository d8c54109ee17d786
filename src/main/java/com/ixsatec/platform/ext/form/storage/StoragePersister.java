package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.model.base.DefaultItemFinder;
import com.ixsatec.platform.model.base.DefaultItemPersister;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;

/**
 * 数据存储区的持久化：删除存储区时同时删除其数据文件；按空间（spaceId）批量删除
 */
public class StoragePersister extends DefaultItemPersister {

	public StoragePersister() {
		super(StorageArea.class, "storagearea");
	}

	@Override
	public void delete(Item item) {
		StorageArea sa = (StorageArea) load(item);
		super.delete(item);
		if (sa.getId() != null) {
			deleteFile(sa);
		}
	}

	@Override
	public void bulkDelete(URIInstance inst) {
		String bq = inst.getString("bq");
		String spaceId = inst.getString("spaceId");
		if ((bq == null || bq.trim().length() == 0) && spaceId == null) {
			throw new IllegalArgumentException("批量删除数据存储区时必须指定空间或查询条件");
		}
		URIInstance q = new URIInstance();
		q.addParam("start", 0);
		q.addParam("limit", -1);
		String cond = spaceId == null ? "" : "(workspaceId,eq," + spaceId + ")";
		if (bq != null && bq.trim().length() > 0) {
			cond = cond.length() == 0 ? bq : cond + "and" + bq;
		}
		q.addParam("bq", cond);
		ItemFeed feed = new DefaultItemFinder(StorageArea.class, "storagearea").find(q);
		for (Item item : feed.getItems()) {
			super.delete(item);
			deleteFile((StorageArea) item);
		}
	}

	/**
	 * 删除form.export目录下的数据文件
	 */
	protected void deleteFile(StorageArea sa) {
		try {
			if (sa.getFile() == null || sa.getFile().trim().length() == 0) {
				return;
			}
			File dir = new File(SystemConfig.getInstance().getProperty("form.export"));
			File f = new File(dir, sa.getFile());
			String base = dir.getCanonicalPath() + File.separator;
			if (f.getCanonicalPath().startsWith(base) && f.isFile()) {
				f.delete();
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
	}
}
