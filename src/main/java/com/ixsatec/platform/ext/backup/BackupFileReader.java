/*
 * Turns an uploaded backup package into a BackupFile record. The stream is checksum-checked and
 * saved under a random name in the configured backup directory. The package is then opened as a
 * zip, and only its meta.xml entry is copied to a second temporary file, which is parsed for
 * version, description and timestamp. On any failure the saved package is deleted and the error is
 * rethrown as a RuntimeException carrying only the message. The meta.xml copy is deleted in every
 * case.
 */
package com.ixsatec.platform.ext.backup;

import com.ixsatec.platform.ext.exchange.upload.MFDMD5Checker;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BackupFileReader {

	public BackupFile read(InputStream is){

		String fileName = UUID.randomUUID().toString();
		String exportDir = SystemConfig.getInstance().getProperty("backup.path");
		// Only fileName goes into the record, so readers of the record must join it with
		// backup.path again to find the package.
		String filePath = exportDir + "/" + fileName;
		String metaPath = exportDir + "/" + UUID.randomUUID().toString();
		try{
			MFDMD5Checker.checkAndSave(is, filePath);			
			BackupFile bf = new BackupFile();
			ZipInputStream zis =  new ZipInputStream(new FileInputStream(filePath));
			ZipEntry ze = null;
			// 只取出备份包中的meta.xml
			while ((ze = zis.getNextEntry()) != null) {
				// The suffix test also matches a nested entry such as "dir/meta.xml". If no entry
				// matches, metaPath is never written, the parse below fails, and the catch deletes
				// the package.
				if(ze.getName().endsWith("meta.xml")){
					writeFile(zis, metaPath);
					zis.closeEntry();
					break;
				}
				zis.closeEntry();
			}
			zis.close();
			String myVersion = SystemConfig.getInstance().getProperty("version"); 
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setNamespaceAware(false);
		    // With external entities and the external DTD disabled, the parser reads only the
		    // contents of meta.xml and fetches nothing that it references.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new FileInputStream(metaPath)));
			String version = XPathAPI.selectSingleNode(document, "/mfb/version").getTextContent();
			// A version ending in "e" is refused outright, before any range check.
			if(version.endsWith("e")){
				throw new ItemException("不支持从企业版还原数据");
			}else if(version.compareTo("3.6.9.0002") > 0){
				throw new ItemException("不支持高版本备份文件，请安装支持" + version + "以上版本MFB的" + SystemConfig.getInstance().getProperty("productName"));
			}
			String desc = XPathAPI.selectSingleNode(document, "/mfb/desc").getTextContent();
			String backupTimestamp = XPathAPI.selectSingleNode(document, "/mfb/backupTimestamp").getTextContent();

			bf.setVersion(version);
			bf.setDesc(desc);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			bf.setBackupTimestamp(new Timestamp(sdf.parse(backupTimestamp).getTime()));
			bf.setFile(fileName);
			// The size is in whole kilobytes, rounded down. For example, 900 bytes gives 0 and is
			// shown as "900字节", and 5000 bytes gives 4 and is shown as "4K".
			long fileLength = new File(filePath).length() / 1024;
			if(fileLength < 1) {
			    bf.setFileSize(new File(filePath).length() + "字节");
			}else {
			    bf.setFileSize(fileLength + "K");
			}
			return bf;
		}catch(Exception ex){
			new File(filePath).delete();
			throw new RuntimeException(ex.getMessage());
		}finally{
			new File(metaPath).delete();
		}
	}
	
	/**
	 * Copies the stream until read returns -1. For a ZipInputStream that happens at the end of the
	 * current entry, so only that entry's bytes are written. Errors are printed and not rethrown.
	 */
	protected void writeFile(InputStream is, String path){
		try{
		    FileOutputStream fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			while((len = is.read(data, 0, 8192)) > -1){
		        fos.write(data, 0, len);
		    }
		    fos.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
