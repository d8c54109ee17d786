/*
 * Collects ids of imported records into a randomly named file in the export directory. finish
 * hands that file and the form id to the full-text indexer for an asynchronous index update. The
 * order is start to open the file, notify to buffer one id per line, flush to write the buffer,
 * then finish, which only closes the file, so ids buffered after the last flush are not written.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.fulltext.LuceneIndexOperator;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.FileWriter;
import java.util.UUID;

public class RecordSuccessImportListener implements AfterInsertListener{
	
	private FileWriter fw=null;
	private String filePath=null;
	private String formId;
	private StringBuffer sb=null;

	public void finish() {
		try{
			
			fw.close();
			LuceneIndexOperator lio=LuceneIndexOperator.getInst();
			lio.asyncUpdateRecordIndexByFile(filePath,formId);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void notify(int recordId, Form targetForm) {
		// Only the form id of the latest notification is kept, and finish passes that one to the
		// indexer.
		formId=targetForm.getId();
		sb.append(recordId+"\n");
	}

	public void start() {
		try{
			filePath = UUID.randomUUID().toString();
			//file of imported record ids in the export dir
			filePath = SystemConfig.getInstance().getProperty(
					"form.export")
					+ "/" + filePath;
			fw=new FileWriter(filePath);
			sb=new StringBuffer();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void flush() {
		try{
			fw.write(sb.toString());
			fw.flush();
			sb.delete(0, sb.length());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
