/*
 * Imports a form definition and its CSV data. importData deserializes the form XML at formPath
 * into sourceForm and saves it as a new form in the storage area's space, replacing targetForm. It
 * then counts the CSV records and hands the file to a CSVProcessor bound to the saved form.
 * targetForm must be set before importData runs, because its context supplies the serializer, the
 * finder and the transaction. Any failure is logged and marks progress as corrupted; the form file
 * is then deleted and the storage area's context is closed.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVProcessor;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class FormCSVImporter extends DataImporter {
	private Form sourceForm;
	private String formPath;
	/**
	 * Passed unchanged to the data source; nothing here changes it from 1.
	 */
	private int startLine = 1;
	/**
	 * Filled by count with the number of CSV records, which can differ from physical lines when a
	 * quoted field spans lines.
	 */
	private int totalLines; 

	/**
	 * Before importData has created the processor, only the flag is set.
	 */
	public void cancel(){
		this.canceled=true;
		if (processor != null) {
			processor.cancel();
		}
	}
	
	public void importData() {
		try {
			beforeImport();
			progress.setStatus("开始解析表单结构...");
			logger.log("开始解析表单结构", 0);
			readForm(formPath);

			progress.setStatus("开始创建表单...");
			logger.log("开始创建表单", 0);
			createForm();

			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");
			// The CSV is read from the configured form.export directory joined with the storage
			// area's file name.
			String filePath = exportDir + "/" + storageArea.getFile();
			progress.setStatus("开始计算CSV行数...");
			logger.log("开始计算CSV行数", 0);
			// The stream is closed by count when it closes the reader.
			count(new FileInputStream(filePath));
			
			getStorageArea().setTotalLines(totalLines);
			
			CSVDataSource dataSource = new CSVDataSource(filePath);
			dataSource.setStartLine(startLine);
			dataSource.setTotalLines(totalLines);
			processor = new CSVProcessor(dataSource, targetForm,
					TransactionContext.getConnection(),
					user, userNo);
			processor.setPause(false);
			processor.setLogger(logger);
			processor.setProgress(progress);
			processor.setForce(isForce());
			processor.setDataImporter(this);
			
			// Runs in the calling thread, so the finally block below runs only after processing
			// ends or throws.
			processor.process();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
		}finally{
			afterImport();
			storageArea.getContext().close();
		}
	}

	/**
	 * Only a form without a label gets a generated, space-unique label, and a null description
	 * becomes empty. The source form is then saved in its own transaction as the new target form
	 * and linked to the storage area.
	 */
	protected void createForm() {
		if (targetForm.getLabel() == null) {
			checkFormLabel();
			sourceForm.setDesc(targetForm.getDesc() == null ? ""
					: targetForm.getDesc());
		}

		sourceForm.setLabel(targetForm.getLabel());
		sourceForm.setSpaceId(storageArea.getSpaceId());

		sourceForm.setContent(sourceForm.getCurrentContent());
		sourceForm.setLock(1);
		sourceForm.setCreatorname(user);
		sourceForm.setCreatornum(userNo);
		sourceForm.setUpdatorname(user);
		sourceForm.setUpdatornum(userNo);

		targetForm.getContext().beginTransaction();
		// create returns the stored item, and it replaces targetForm so the processor writes rows
		// to the saved form.
		targetForm = (Form) targetForm.getContext().create(sourceForm);
		targetForm.getContext().commit();

		storageArea.setForm(targetForm);
		storageArea.getContext().update(storageArea);
	}

	private void checkFormLabel() {
		String sourceFormLabel = sourceForm.getLabel();
		ItemFinder ifinder = sourceForm.getContext().getFinder();

		URIInstance instance = new URIInstance();
		// label 可能包含各种特殊字符，需要替换掉
		String formLabel = sourceFormLabel.replaceAll("[,|\\(|\\)]", "");
		instance.setUri("start=0&limit=1&bq=(label,eq," + formLabel + ")");
		instance.getParams().put("spaceId", storageArea.getSpaceId());

		ItemFeed ifeed = ifinder.find(instance);
		// Example: if "ab" already exists in the space, "ab1", "ab2" and so on are tried until a
		// query with limit 1 reports zero matches.
		int counter = 1;
		String targetFormLabel = formLabel;
		while (ifeed.getTotalCount() > 0) {
			targetFormLabel = formLabel + counter++;
			instance.setUri("start=0&limit=1&bq=(label,eq," + targetFormLabel
					+ ")");
			instance.getParams().put("spaceId", storageArea.getSpaceId());
			ifeed = ifinder.find(instance);
		}

		targetForm.setLabel(targetFormLabel);
		targetForm.setContent(targetForm.getCurrentContent());
	}

	/**
	 * Every record, including any header row, is counted using Excel CSV rules in UTF-8; an empty
	 * file gives 0.
	 */
	public void count(InputStream is) throws IOException{
		int counter=0;
		CsvListReader reader = new CsvListReader(new InputStreamReader(
				is, "UTF-8"), CsvPreference.EXCEL_PREFERENCE);
		while(reader.read()!=null){
			counter++;
		}
		totalLines=counter;
		reader.close();
	}
	
	/**
	 * Each line is re-joined with "\n" before deserializing. Any failure becomes a
	 * RuntimeException, which importData catches and reports.
	 */
	protected void readForm(String path) {
		try {
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(path), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			br.close();
			String xml = sb.toString();
			sourceForm = (Form) targetForm.getContext().getSerializer()
					.deserialize(xml);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException("读取表单失败");
		}
	}
	
	/**
	 * The form file is deleted before the parent cleanup. A false result from delete is ignored,
	 * and exceptions are only printed so they do not escape importData's finally block.
	 */
	protected void afterImport(){
		try {
			new File(formPath).delete();
			super.afterImport();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getFormPath() {
		return formPath;
	}

	public void setFormPath(String formPath) {
		this.formPath = formPath;
	}
}
