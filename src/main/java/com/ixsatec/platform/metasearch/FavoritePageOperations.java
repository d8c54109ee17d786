/*
 * Keeps favorite pages per keyword in the crawl database's entity store through a lazily created
 * singleton, whose accessor is built from CrawlDBOperations. Every public instance method is
 * synchronized. Add, promote and remove each run in their own transaction, which is committed on
 * success; on any exception it is printed and the transaction aborted, so callers see no error.
 * Re-adding or promoting an existing page only refreshes its timestamp.
 */
package com.ixsatec.platform.metasearch;

import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FavoritePageOperations {

	private FavoritePageAccessor accessor;

	public static final int MAX_PER_KEYWORD = 7;

	private static FavoritePageOperations operations;

	/**
	 * The next getInst builds a new accessor from the current store; an instance already handed
	 * out keeps a null accessor.
	 */
	public synchronized void reset() {
		operations = null;
		accessor = null;
	}

	public synchronized void removePage(String pageId) {
		Transaction txn = null;
		try {
			txn = beginTransaction();
			FavoritePage fp = (FavoritePage) accessor.getResourceById(Long
					.parseLong(pageId), txn);
			accessor.deleteResource(fp, txn);
			txn.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			abortTransaction(txn);
		}
	}

	public synchronized void addPage(String keyword, String content,
			String url, String source) {
		Transaction txn = null;
		try {
			txn = beginTransaction();
			// The existence check and the keyword listing below both read outside this
			// transaction.
			FavoritePage fp = accessor.checkExsit(keyword, url);
			if (fp != null) {
				fp.setTimeStamp(System.currentTimeMillis());
				accessor.saveResource(fp, txn);
			} else {
				List<FavoritePage> pages = getPagesByKeyword(keyword);
				// Only an exact count of 7 triggers a deletion: the last page in sorted order is
				// removed so the new one keeps the total at 7. A keyword already above 7 is not
				// trimmed.
				if (pages.size() == MAX_PER_KEYWORD)
					accessor.deleteResource((FavoritePage) pages
							.get(MAX_PER_KEYWORD - 1), txn);

				fp = new FavoritePage();
				fp.setKeyword(keyword);
				fp.setContent(content);
				fp.setUrl(url);
				fp.setSource(source);
				fp.setTimeStamp(System.currentTimeMillis());
				accessor.saveResource(fp, txn);
			}
			txn.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			abortTransaction(txn);;
		}
	}

	public synchronized List<FavoritePage> getPagesByKeyword(String keyword) {
		List<FavoritePage> list = new ArrayList<FavoritePage>();
		EntityCursor<FavoritePage> cursor = null;
		try {
			cursor = accessor.getResourceByKeyword(keyword);
			Iterator<FavoritePage> it = cursor.iterator();
			while (it.hasNext())
				list.add((FavoritePage) it.next());
			// Order follows FavoritePage's natural ordering, which decides which page addPage
			// evicts.
			Collections.sort(list);
			return list;
		} catch (Exception ex) {
			ex.printStackTrace();
			return list;
		} finally {
			closeCursor(cursor);
		}
	}

	public synchronized void promotePage(String pageId) {
		Transaction txn = null;
		try {
			txn = beginTransaction();
			FavoritePage fp =  accessor.getResourceById(Long
					.parseLong(pageId), txn);
			// An unknown id yields a null page; the resulting exception aborts the transaction.
			fp.setTimeStamp(System.currentTimeMillis());
			accessor.saveResource(fp, txn);
			txn.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			abortTransaction(txn);
		}
	}

	protected void abortTransaction(Transaction txn) {
		try {
			if (txn != null)
				txn.abort();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A failure is rethrown unchecked inside the callers' try blocks, so txn stays null and
	 * abortTransaction does nothing.
	 */
	protected Transaction beginTransaction() {
		try {
			Transaction txn = CrawlDBOperations.getOperations().getEnv().beginTransaction(
					null, null);
			return txn;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private void closeCursor(EntityCursor<? extends Object> cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
	}

	private FavoritePageOperations() {
		accessor = new FavoritePageAccessor(CrawlDBOperations.getOperations().getStore());
	}

	public synchronized static FavoritePageOperations getInst() {

		if (operations == null) {
			operations = new FavoritePageOperations();
		}

		return operations;
	}
}
