/*
 * Stores an uploaded data file in the form.export directory under a random UUID name and records
 * it as a StorageArea entity. save sends CSV input through the zip or plain line counters and
 * other input through MFDMD5Checker.checkAndSave, while saveMFDNoHash uses directSave. Both finish
 * in createStorageArea, which fills in metadata, reads the saved file as a zip to set the multiple
 * flag, and creates the entity in its own transaction. Runtime exceptions are rethrown; other
 * exceptions are printed and turn into a null result.
 */
package com.ixsatec.platform.ext.exchange.upload;

import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DataFileSaver {

	public static StorageArea save(InputStream is, StorageArea sa, boolean isCsv, boolean isZip, int startLine, String encoding){
		try {
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");
			String fileName=UUID.randomUUID().toString();
			String filePath=exportDir+"/"+fileName;
			// Only CSV input replaces this -1, so non-CSV files are recorded with -1 lines.
			int totalLines=-1;
			if(isCsv){
				if(isZip){
					totalLines=ZipCSVLinesCounter.countAndSave(is,filePath, startLine);
				}else{
					totalLines=CSVLinesCounter.countAndSave(is, filePath, startLine, encoding);
				}
			}else{
				MFDMD5Checker.checkAndSave(is, filePath);
			}
			return createStorageArea(fileName, sa, isCsv, isZip, startLine, totalLines);
		}catch (Exception ex) {
			// Runtime exceptions, including any raised from createStorageArea, reach the caller
			// unchanged; only checked exceptions are swallowed into null.
			if(ex instanceof RuntimeException){
				throw (RuntimeException)ex;
			}
			ex.printStackTrace();
			return null;
		}
	}
	
	public static StorageArea saveMFDNoHash(InputStream is, StorageArea sa){
		try {
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");
			String fileName=UUID.randomUUID().toString();
			String filePath=exportDir+"/"+fileName;
			MFDMD5Checker.directSave(is, filePath);
			return createStorageArea(fileName, sa, false, false, 0, -1);
		}catch (Exception ex) {
			if(ex instanceof RuntimeException){
				throw (RuntimeException)ex;
			}
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Copies until read returns -1 and closes only the output stream; errors are printed, not
	 * thrown, so a partly written file can remain.
	 */
	protected static void writeFile(InputStream is, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] data = new byte[8 * 1024];
			int len = -1;
			while ((len = is.read(data, 0, 8 * 1024)) > -1) {
				fos.write(data, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeOutputStream(fos);
		}
	}
	
	/**
	 * Returns true only when the saved file opens as a zip whose first entry parses as XML with
	 * /mfd/type text equal to "multiple". Any exception, such as from a plain CSV file that is not
	 * a zip, yields false.
	 */
	protected static boolean isMultiple(String filePath){
		ZipInputStream zis = null;
		try{
			boolean multiple=false;
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");
			zis=new ZipInputStream(new FileInputStream(filePath));
			zis.getNextEntry();
			String metaPath=exportDir+"/"+UUID.randomUUID().toString();
			// On a ZipInputStream, read returns -1 at the end of the current entry, so only the
			// first entry is copied to the separate UUID-named file.
			writeFile(zis, metaPath);
			zis.closeEntry();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// the meta file comes from an uploaded archive, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder;
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new FileInputStream(metaPath)));
			try{
				// When /mfd/type is absent, selectSingleNode returns null and getTextContent
				// throws; the empty catch leaves multiple false.
				multiple="multiple".equals(XPathAPI.selectSingleNode(document, "/mfd/type").getTextContent());
			}catch (Exception x){
				
			}
			
			
			return multiple;
		}catch (Exception ex) {
			return false;
		}finally{
			CloseHelper.closeInputStream(zis);
		}
	}
	
	/**
	 * The caller's StorageArea is filled in and then replaced by the instance returned from
	 * create. The description is regenerated when it is blank or still starts with the localized
	 * enter-tip text, for example the localized data-file label followed by _yyyy_MM_dd_HH_mm_ss.
	 */
	protected static StorageArea createStorageArea(String fileName, StorageArea sa, boolean isCsv, boolean isZip, int startLine, int totalLines){
		String exportDir = SystemConfig.getInstance().getProperty(
				"form.export");
		String filePath=exportDir+"/"+fileName;
		sa.setCsv(isCsv);
		sa.setZip(isZip);
		sa.setStartLine(startLine);
		sa.setTotalLines(totalLines);
		if(sa.getDesc()==null || sa.getDesc().trim().length()==0 || sa.getDesc().startsWith(MessageBundle.getMessage("importe.enterTip", TransactionContext.getCurrentI18N()))){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String desc=MessageBundle.getMessage("importe.datafile", TransactionContext.getCurrentI18N());
			desc+="_"+sdf.format(new Date());
			sa.setDesc(desc);
		}
		sa.setImportStatus("100");
		sa.setStatus("100");
		sa.setMultiple(isMultiple(filePath));
		// Integer division truncates: 900 bytes gives 0 and shows "900" plus the localized bytes
		// word, and 5000 bytes gives 4 and shows "4K".
		long fileLength=new File(filePath).length()/1024;
		if(fileLength<1){
			sa.setFileSize(new File(filePath).length()+MessageBundle.getMessage("bytes", TransactionContext.getCurrentI18N()));
		}else{
			sa.setFileSize(fileLength+"K");
		}
		sa.setFile(fileName);
		try {
			sa.getContext().beginTransaction();
			sa = (StorageArea)sa.getContext().create(sa);
			sa.getContext().commit();
			return sa;
		}catch (Exception ex) {
			// On failure the transaction is rolled back and the saved file is deleted, so no
			// stored file is left without its entity; the context is closed in every case.
			sa.getContext().rollback();
			new File(filePath).delete();
			throw new ItemException(ex.getLocalizedMessage(), ex);
		} finally {
			sa.getContext().close();
		}
	}
}
