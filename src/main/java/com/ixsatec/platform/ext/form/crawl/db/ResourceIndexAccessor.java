/*
 * Keeps resource records in a Berkeley DB entity store, looked up by numeric id or by url. Each
 * reference change reads the record by id and writes it back. When the count falls below one, the
 * record is removed, and so is its file on disk if it holds no inline data.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.File;

public class ResourceIndexAccessor {
    private PrimaryIndex<Long, ResourceIndex> resourceById;
    /**
     * Secondary index on the entity's url field, returning the same entities as the id index.
     */
    private SecondaryIndex<String, Long, ResourceIndex> resourcesByUrl;

    public ResourceIndex saveResource(ResourceIndex index, Transaction tx) throws DatabaseException {
        resourceById.put(tx, index);
        return index;
    }

    public ResourceIndex getResourceById(long id, Transaction tx) throws DatabaseException {
        if (tx == null) {
            return resourceById.get(id);
        } else {
            // With a transaction, the read sees only committed data under that transaction's
            // locks.
            return resourceById.get(tx, id, LockMode.READ_COMMITTED);
        }
    }

    public void deleteResource(ResourceIndex index, Transaction tx) throws DatabaseException {
        resourceById.delete(tx, index.getId());
    }

    public EntityCursor<ResourceIndex> getResourceByUrl(String url) throws DatabaseException {
        // Equal inclusive bounds select exact url matches only; the caller must close the cursor.
        return resourcesByUrl.entities(null, url, true, url, true, null);
    }

    public long totalCount() throws DatabaseException {
        return resourceById.count();
    }

    /**
     * +1
     */
    public void increaseReference(long id, Transaction tx) throws DatabaseException {
        // Expects the id to exist, since the result is used right away.
        ResourceIndex index = getResourceById(id, tx);
        index.setRefCount(index.getRefCount() + 1);
        resourceById.put(tx, index);
    }

    /**
     * -1
     */
    public void decreaseReference(long id, Transaction tx) throws DatabaseException {
        ResourceIndex index = getResourceById(id, tx);
        index.setRefCount(index.getRefCount() - 1);
        // For example, a count of 1 drops to 0, so the record is deleted instead of rewritten.
        if (index.getRefCount() < 1) {
            resourceById.delete(tx, id);
            // Without inline data, the content lives in a file at the configured base path joined
            // with the save path.
            if (index.getData() == null) {
                new File(CrawlConfig.getConfig().getBasePath() + index.getSavePath()).delete();
            }
        } else {
            resourceById.put(tx, index);
        }
    }

    public void setMd5(ResourceIndex index, Transaction tx) throws DatabaseException {
        ResourceIndex oldIndex = resourceById.get(index.getId());
        oldIndex.setMd5(index.getMd5());
        resourceById.put(oldIndex);
    }

    public ResourceIndexAccessor(EntityStore store) throws DatabaseException {
        this.resourceById = store.getPrimaryIndex(Long.class, ResourceIndex.class);
        this.resourcesByUrl = store.getSecondaryIndex(resourceById, String.class, "url");
    }
}
