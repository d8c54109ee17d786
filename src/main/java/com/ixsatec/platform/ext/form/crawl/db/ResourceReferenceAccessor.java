/*
 * Reads and writes ResourceReference rows through their primary index, keyed by RecordIdentity and
 * opened from the given store.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

public class ResourceReferenceAccessor {
	private PrimaryIndex<RecordIdentity, ResourceReference> referenceById;

	public void saveReference(ResourceReference ref, Transaction tx)
			throws DatabaseException {
		referenceById.put(tx, ref);
	}

	/**
	 * Returns null when no row has this key.
	 */
	public ResourceReference getReferenceById(RecordIdentity id, Transaction tx)
			throws DatabaseException {
		return referenceById.get((RecordIdentity) id);
	}

	/**
	 * Deletes by the row's key alone, without reading ref's other fields.
	 */
	public void deleteReference(ResourceReference ref, Transaction tx)
			throws DatabaseException {
		referenceById.delete(tx, (RecordIdentity) ref.getId());
	}

	public EntityCursor<ResourceReference> getReferenceByIdRange(
			RecordIdentity id1, RecordIdentity id2, Transaction tx)
			throws DatabaseException {
		// Both ends are inclusive in composite key order; the cursor runs under tx, so the caller
		// must close it before ending tx.
		return referenceById.entities(tx, id1, true, id2, true,
				CursorConfig.DEFAULT);
	}

	public ResourceReferenceAccessor(EntityStore store)
			throws DatabaseException {
		referenceById = store.getPrimaryIndex(RecordIdentity.class,
				ResourceReference.class);
	}
}
