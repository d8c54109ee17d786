/*
 * Keeps a transactional Berkeley DB JE entity store named "CrawlDB" that holds resource index
 * entries (URL, reference count, save path, md5 and optional inline data) and resource references.
 * Each resource reference is keyed by form table, field and record id, and lists the resource
 * index ids that record uses. A lazily built singleton from getOperations owns the environment and
 * store, and shutdown closes both and clears it so the next getOperations opens them again.
 * saveResource registers a download with refCount 1 and links it to the record, then
 * commitResource either merges it into an existing entry with the same URL and md5 or records its
 * md5 and path. Removal methods decrease the count of each index a reference lists and delete the
 * reference inside one transaction.
 */
package com.ixsatec.platform.ext.form.crawl.db;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.content.FormContentOperator;
import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.ixsatec.platform.ext.form.formula.EvalErrorProcessor;
import com.ixsatec.platform.ext.preference.UserPreferenceOperator;
import com.ixsatec.platform.metasearch.FavoritePageOperations;
import com.ixsatec.platform.runtime.conf.ConfigContentOperator;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ConfigIndexAccessor;
import com.ixsatec.platform.util.FileUtil;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CrawlDBOperations {
    private Environment env;
    private EntityStore store;
    private ResourceReferenceAccessor refAccessor;
    private ResourceIndexAccessor indexAccessor;
    /**
     * Created by getOperations and set back to null by shutdown, so a later getOperations builds a
     * fresh instance from the current CrawlConfig.
     */
    private static CrawlDBOperations operations;

    public EntityStore getStore() {
        return store;
    }

    public Environment getEnv() {
        return env;
    }

    private CrawlDBOperations(CrawlConfig config) throws DatabaseException {
        EnvironmentConfig envConfig = new EnvironmentConfig();
        // Caps each JE log file at 104857600 bytes (100 × 1024 × 1024); these are the files that
        // cleanLog in shutdown works over.
        envConfig.setConfigParam("je.log.fileMax", "104857600");
        envConfig.setAllowCreate(true);
        // Both the environment and the store must be transactional for beginTransaction and the
        // txn-scoped accessor calls to work.
        envConfig.setTransactional(true);
        env = new Environment(new File(config.getResourceHome()), envConfig);

        StoreConfig storeConfig = new StoreConfig();
        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);
        // With allowCreate, an existing CrawlDB in the resource home directory is reopened with
        // its data rather than replaced.
        store = new EntityStore(env, "CrawlDB", storeConfig);

        refAccessor = new ResourceReferenceAccessor(store);
        indexAccessor = new ResourceIndexAccessor(store);
    }

    /**
     * Returns the id of the first entry the URL lookup yields, or null when there is none or the
     * lookup fails; the cursor is closed in every case.
     */
    public synchronized Long checkExist(String url) {
        EntityCursor<ResourceIndex> indexes = null;
        try {
            indexes = indexAccessor.getResourceByUrl(url);
            ResourceIndex index = indexes.first();
            if (index == null) {
                return null;
            } else {
                return index.getId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(indexes);
        }
        return null;
    }

    public synchronized int totalResources() {
        try {
            // The long count is narrowed to int, and any failure reports 0.
            return (int) indexAccessor.totalCount();
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public synchronized String getResourceUrl(String id) {
        try {
            // The id string is parsed as a decimal long, and the stored save path is returned. A
            // non-numeric id or a missing entry throws inside the try and yields null.
            return indexAccessor.getResourceById(Long.parseLong(id), null).getSavePath();
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public synchronized void shutdown() {
        try {
            FormContentOperator.getInst().reset();
            FavoritePageOperations.getInst().reset();
            ConfigContentOperator.getInst().reset();
            UserPreferenceOperator.getInst().reset();
            ConfigIndexAccessor.getInst().reset();
            EvalErrorProcessor.reset();

            refAccessor = null;
            indexAccessor = null;
            // Each close step has its own empty catch, so a failure in one still lets the later
            // steps and the null assignments run.
            try {
                store.close();
                System.out.println("关闭BDBSTORE");
            } catch (Exception ex) {
            }
            try {
                // cleanLog runs after the store is closed and before the environment is closed.
                env.cleanLog();
                System.out.println("运行CleanLog");
            } catch (Exception ex) {

            }
            try {
                env.close();
                System.out.println("关闭BDBEnv");
            } catch (Exception ex) {
            }
            store = null;
            env = null;
            operations = null;
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 删除一个表单列的资源
     *
     * 删除一个表单列的资源时，只需将这个表单列被引用的所有资源处理即可
     */
    public synchronized void removeFormResource(String formId, String fieldName, String formTableId) {
        try {
            // Both identities share the table id and field name and differ only in record id ("0"
            // versus "2147483647"), so the range query covers references of this one form column.
            RecordIdentity id1 = new RecordIdentity(formTableId, fieldName, "0");
            RecordIdentity id2 = new RecordIdentity(formTableId, fieldName, String.valueOf(Integer.MAX_VALUE));
            internalBulkRemoveFormResource(id1, id2, formId, fieldName, formTableId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void internalBulkRemoveFormResource(RecordIdentity id1, RecordIdentity id2, String formId, String fieldName, String formTableId) {
        Transaction txn = null;
        EntityCursor<ResourceReference> refs = null;
        try {
            txn = beginTransaction();
            refs = refAccessor.getReferenceByIdRange(id1, id2, txn);
            ResourceReference ref = null;
            // For each reference in range, every index it lists loses one count before the
            // reference itself is deleted through the cursor, all in the same transaction.
            while ((ref = (ResourceReference) refs.next()) != null) {
                //引用计数-
                for (Long rid : ref.getResourceIndexes()) {
                    indexAccessor.decreaseReference(rid, txn);
                }
                //删除引用数据
                refs.delete();
            }
            // JE requires open cursors to be closed before commit; the second close in finally is
            // harmless because closeCursor ignores errors.
            closeCursor(refs);
            txn.commit();
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
            // Any failure rolls back the whole batch, so no counts change and no references are
            // removed.
            abortTransaction(txn);
        } finally {
            closeCursor(refs);
        }
    }

    /**
     * 删除表单记录
     *
     * 删除表单记录时，需要删除这条记录引用的资源
     */
    public void removeRecordResource(String formId, String fieldName, String recordId, String formTableId) {
        Transaction txn = null;
        try {
            txn = beginTransaction();
            RecordIdentity id = new RecordIdentity(formTableId, fieldName, recordId);
            // When the record has no reference, ref is null; the resulting exception aborts the
            // transaction and nothing changes.
            ResourceReference ref = refAccessor.getReferenceById(id, txn);
            for (Long rid : ref.getResourceIndexes()) {
                indexAccessor.decreaseReference(rid, txn);
            }
            // The reference is deleted through the primary index keyed by RecordIdentity, inside
            // the same transaction as the count decreases.
            store.getPrimaryIndex(RecordIdentity.class, ResourceReference.class).delete(txn, id);
            txn.commit();
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
            abortTransaction(txn);
        }
    }

    public synchronized void bulkRemoveRecordResource(String formId, String fieldName, String[] recordIds, String formTableId) {
        // Each record runs its own transaction, so a failure on one id rolls back only that record
        // and the loop continues.
        for (String id : recordIds) {
            removeRecordResource(formId, fieldName, id, formTableId);
        }
    }

    /**
     * 获得某条表单记录的所有资源引用
     */
    public List<ResourceIndex> getRecordResources(Form form, String recordId) {
        try {
            List<ResourceIndex> indexes = new ArrayList();
            // Only the form's webpage field is looked up, and reads run without a transaction. A
            // record with no reference makes the loop throw, so the method returns null.
            ResourceReference ref = refAccessor.getReferenceById(new RecordIdentity(form.getTableId(), form.getWebpageFieldName(), recordId), null);
            for (Long id : ref.getResourceIndexes()) {
                indexes.add(indexAccessor.getResourceById(id, null));
            }
            return indexes;
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public Set<Long> getRecordResourceIds(Form form, String recordId) {
        try {
            ResourceReference ref = refAccessor.getReferenceById(new RecordIdentity(form.getTableId(), form.getWebpageFieldName(), recordId), null);
            // A record with no reference throws here and yields null, rather than an empty set.
            return ref.getResourceIndexes();
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public synchronized ResourceIndex getResourceById(int id) {
        try {
            return indexAccessor.getResourceById(id, null);
        } catch (Exception ex) {
            if (SystemConfig.getInstance().isDebug()) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public synchronized ResourceIndex saveResource(String url, Record record) {
        Transaction txn = null;
        try {
            txn = beginTransaction();
            ResourceIndex index = new ResourceIndex();
            index.setUrl(url);
            // The new entry starts at refCount 1, which counts the reference added below.
            index.setRefCount(1);
            index.setTimeStamp(System.currentTimeMillis());
            // The first save assigns the id, and the returned entity is used from here on because
            // getResourcePath needs that id. For example, id 42 gives a path ending in "/42",
            // which the second save stores.
            index = indexAccessor.saveResource(index, txn);
            //添加引用关联
            index.setSavePath(ResourceFileManager.getResourcePath(index.getId()));
            indexAccessor.saveResource(index, txn);
            ResourceReference ref;
            RecordIdentity id = new RecordIdentity(record.getForm().getTableId(), record.getForm().getWebpageFieldName(), record.getId());
            ref = refAccessor.getReferenceById(id, txn);
            // A record's first resource creates its reference with the record key and form id.
            if (ref == null) {
                ref = new ResourceReference();
                ref.setId(id);
                ref.setFormId(record.getForm().getId());
            }
            ref.getResourceIndexes().add(index.getId());
            refAccessor.saveReference(ref, txn);
            index.setTimeStamp(System.currentTimeMillis());

            txn.commit();
            return index;
        } catch (Exception ex) {
            ex.printStackTrace();
            abortTransaction(txn);
        }
        return null;
    }

    public synchronized ResourceIndex commitResource(ResourceIndex index, String md5, String savePath, Record record) {
        EntityCursor<ResourceIndex> indexes = null;
        Transaction txn = null;
        boolean closed = false;
        try {
            indexes = indexAccessor.getResourceByUrl(index.getUrl());
            ResourceIndex element = null;
            boolean foundIdentical = false;
            // Scans the entries stored under the same URL and stops at the first one whose stored
            // md5 equals the new md5; element then holds that match.
            while ((element = (ResourceIndex) indexes.next()) != null) {
                if (md5.equals(element.getMd5())) {
                    foundIdentical = true;
                    break;
                }
            }
            //删除先前的资源文件
            if (!savePath.equals(index.getSavePath())) {
                new File(CrawlConfig.getConfig().getBasePath() + index.getSavePath()).delete();
            }
            // The cursor is closed before any transaction begins; the closed flag keeps finally
            // from closing it twice.
            closeCursor(indexes);
            closed = true;
            // Duplicate content: the record's reference is moved from the new id to the matching
            // entry, the new entry and its downloaded file are deleted, and the match gains one
            // count. The match is then returned.
            if (foundIdentical) {
                //资源重复
                //ref list: old id => existing id
                txn = beginTransaction();
                ResourceReference ref = refAccessor.getReferenceById(new RecordIdentity(record.getForm().getTableId(), record.getForm().getWebpageFieldName(), record.getId()), txn);
                ref.getResourceIndexes().remove(index.getId());
                ref.getResourceIndexes().add(element.getId());
                refAccessor.saveReference(ref, txn);
                //index remove old index
                indexAccessor.deleteResource(index, txn);
                //file remove
                new File(CrawlConfig.getConfig().getBasePath() + savePath).delete();
                //existing index ref++
                element = indexAccessor.getResourceById(element.getId(), txn);
                indexAccessor.increaseReference(element.getId(), txn);
                txn.commit();
                return element;
            } else {
                //资源不重复
                txn = beginTransaction();
                //修改： savePath MD5
                index.setSavePath(savePath);
                index.setMd5(md5);
                //读入内存数据
                String filePath = CrawlConfig.getConfig().getBasePath() + savePath;
                // Files under 1048576 bytes (1 MiB) are inlined into the entry. A 500000-byte file
                // is loaded and later deleted from disk, while a 2000000-byte file stays on disk.
                if (new java.io.File(filePath).length() < 1048576) {
                    index.setData(FileUtil.fileToArray(filePath));
                }
                //保存修改后的
                indexAccessor.saveResource(index, txn);
                txn.commit();
                //删除文件
                if (index.getData() != null) {
                    new java.io.File(filePath).delete();
                }
                return index;
            }
        } catch (Exception ex) {
            abortTransaction(txn);
            ex.printStackTrace();
            // The transaction is aborted and the passed-in index object is returned, possibly with
            // savePath and md5 already set on it in memory.
            return index;
        } finally {
            if (!closed) {
                closeCursor(indexes);
            }
        }
    }

    /**
     * Close errors are swallowed so cleanup never replaces the caller's result or exception.
     */
    private void closeCursor(EntityCursor<?> cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null when the environment or store cannot be opened; a later call tries again
     * because operations stays null.
     */
    public static synchronized CrawlDBOperations getOperations() {
        try {
            if (operations == null) {
                operations = new CrawlDBOperations(CrawlConfig.getConfig());
            }
            return operations;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    protected void abortTransaction(Transaction txn) {
        try {
            if (txn != null) {
                txn.abort();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Failures are rethrown unchecked so callers' catch blocks run. At that point txn is still
     * null, so abortTransaction does nothing.
     */
    protected Transaction beginTransaction() {
        try {
            Transaction txn = env.beginTransaction(null, null);
            return txn;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
