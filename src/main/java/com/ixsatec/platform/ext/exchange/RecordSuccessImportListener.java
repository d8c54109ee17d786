/*
 * Gathers the ids of inserted records into a file, then runs post-insert processing driven by that
 * file. start() opens a randomly named file under the form.export directory, notify() buffers one
 * id per line, flush() writes and empties the buffer, and finish() does a last flush, closes the
 * file and runs the processing. Exceptions are printed, not rethrown.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.form.CheckboxDataProcessor;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.attachment.AttachmentListTextExtractor;
import com.ixsatec.platform.ext.form.attachment.BulkGenerateThumbnail;
import com.ixsatec.platform.ext.form.formula.BulkRecalculation;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.record.TempTableOperator;
import com.ixsatec.platform.ext.form.trigger.bulk.BulkTriggerExecution;
import com.ixsatec.platform.ext.fulltext.LuceneIndexOperator;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.FileWriter;
import java.util.UUID;

public class RecordSuccessImportListener implements com.ixsatec.platform.ext.exchange.AfterInsertListener {

    private FileWriter fw = null;
    private String filePath = null;
    private String formId;
    private StringBuffer sb = null;

    private boolean oneOfMultiple = false;

    private String tempTableName;

    public boolean isOneOfMultiple() {
        return oneOfMultiple;
    }

    public void setOneOfMultiple(boolean oneOfMultiple) {
        this.oneOfMultiple = oneOfMultiple;
    }

    public String getTempTableName() {
        return tempTableName;
    }

    public void setTempTableName(String tempTableName) {
        this.tempTableName = tempTableName;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    @Override
    public void finish() {
        try {
            flush();
            fw.close();

            // With no form id, from notify() or setFormId(), nothing is processed, though the
            // finally block still drops the temp table.
            if (formId == null)
                return;
            //多值字段的“添加记录”下“第二行开始”不需要执行“公式计算”、“触发器”、“附件文本提取”
            if (!oneOfMultiple) {
                //执行公式计算
                BulkRecalculation.calculateAllForImport(formId, filePath);
                //触发执行
                TransactionContext.commit();
                BulkTriggerExecution.executeAllForImport(formId, filePath, tempTableName);
                //附件文本提取
                AttachmentListTextExtractor.extract(formId, filePath);
            }
            //复选框字段处理
            CheckboxDataProcessor.bulkProcessForImport(formId, filePath);
            //创建缩略图
            BulkGenerateThumbnail.processForImport(formId, filePath);


            Form form = Form.load(formId);

            LuceneIndexOperator lio = LuceneIndexOperator.getInst();
            //建立全文检索
            lio.asyncUpdateRecordIndexByFile(filePath, formId, form.getTableId());
            // The index is updated twice, from the id file and from the temp table.
            lio.asyncUpdateRecordIndexByTempTable(tempTableName, formId, form.getTableId());
            LatestForm.removeQueryResult(formId);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after the early return or an exception, so the temp table is dropped
            // whenever finish() is called.
            TempTableOperator.drop(tempTableName);
        }
    }


    @Override
    public void notify(int recordId, Form targetForm) {
        // Each notification overwrites formId, so finish() uses the last target form seen.
        this.formId = targetForm.getId();
        // Ids stay in memory until the next flush() writes them out.
        sb.append(recordId + "\n");
    }

    @Override
    public void start() {
        try {
            filePath = UUID.randomUUID().toString();
            // A random UUID name gives each import its own file in the export directory.
            filePath = SystemConfig.getInstance().getProperty("form.export") + "/" + filePath;
            fw = new FileWriter(filePath);
            sb = new StringBuffer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void flush() {
        try {

            fw.write(sb.toString());
            fw.flush();
            // Emptying the buffer after writing means repeated flushes never write an id twice;
            // finish() then writes only what is left.
            sb.delete(0, sb.length());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
