/*
 * Wraps a Berkeley DB Java Edition entity store for FavoritePage records, using a primary index
 * keyed by Long id and secondary indexes on the keyword and url fields. Saves, reads and deletes
 * go through the primary index. Keyword lookups hand back an open cursor that the caller must
 * close. checkExsit joins both secondary indexes to find the record matching a keyword and url
 * pair.
 */
package com.ixsatec.platform.metasearch;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityJoin;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.ForwardCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

public class FavoritePageAccessor {

	// Primary index
	private PrimaryIndex<Long, FavoritePage> resourceById;

	// Secondary index on keyword.
	private SecondaryIndex<String, Long, FavoritePage> resourcesByKeyword;

	private SecondaryIndex<String, Long, FavoritePage> resourcesByUrl;

	public FavoritePage saveResource(FavoritePage item, Transaction tx)
			throws DatabaseException {
		resourceById.put(tx, item);
		return item;
	}

	public FavoritePage getResourceById(long id, Transaction tx)
			throws DatabaseException {
		// Without a transaction the read uses default locking; inside one it reads committed data
		// only.
		if (tx == null)
			return resourceById.get(id);
		else
			return resourceById.get(tx, id, LockMode.READ_COMMITTED);
	}

	public void deleteResource(FavoritePage item, Transaction tx)
			throws DatabaseException {
		resourceById.delete(tx, item.getId());
	}

	public EntityCursor<FavoritePage> getResourceByKeyword(String keyword)
			throws DatabaseException {
		// Both bounds are the keyword and both are inclusive, so the cursor covers exactly that
		// key, with no transaction and default cursor settings.
		return resourcesByKeyword.entities(null, keyword, true, keyword, true,
				null);
	}

	public long totalCount() throws DatabaseException {
		return resourceById.count();
	}

	/**
	 * A failure opening an index is only printed, leaving that field and any later ones null, so
	 * later calls through them throw.
	 */
	public FavoritePageAccessor(EntityStore store) {
		try {
			resourceById = store.getPrimaryIndex(Long.class,
					FavoritePage.class);
			resourcesByKeyword = store.getSecondaryIndex(resourceById,
					String.class, "keyword");
			resourcesByUrl = store.getSecondaryIndex(resourceById, String.class,
					"url");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public FavoritePage checkExsit(String keyword, String url) {
		ForwardCursor<FavoritePage> cursor = null;
		try {
			cursor = doTwoConditionsJoin(resourceById, resourcesByKeyword, new String(keyword),resourcesByUrl,new String(url));
			// Only the first joined match is returned; null means no record has both values, or
			// the lookup failed.
			FavoritePage fp = cursor.next();
			return fp;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			closeCursor(cursor);
		}
	}

	private <PK, SK1, SK2, E> ForwardCursor<E> doTwoConditionsJoin(
			PrimaryIndex<PK, E> pk, SecondaryIndex<SK1, PK, E> sk1, SK1 key1, SecondaryIndex<SK2, PK, E> sk2, SK2 key2)
			throws DatabaseException {

		assert pk != null;
		assert sk1 != null;
		assert sk2 !=null;

		// The join yields only entities meeting every added condition, here keyword equal to key1
		// and url equal to key2.
		EntityJoin<PK, E> join = new EntityJoin<PK, E>(pk);
		join.addCondition(sk1, key1);
		join.addCondition(sk2, key2);
		return join.entities();
	}

	private void closeCursor(ForwardCursor<? extends Object> cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
	}
}
