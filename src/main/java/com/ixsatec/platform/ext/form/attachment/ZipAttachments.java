/*
 * Builds a zip archive of attachments in a temporary file. Call order is construct, `addEntry` per
 * file, then `finishAddEntry` once. `finishAddEntry` closes the stream and returns the archive's
 * path. Exceptions are swallowed and printed only in debug mode.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipAttachments {
	private String zipFile;
	private Set<String> nameSet=new HashSet<String>();
	public ZipAttachments(){
		try {
			String tempPath=SystemConfig.getInstance().getProperty("temp.path");
			// Each archive gets a random UUID file name under the configured `temp.path`, so
			// concurrent builds don't share a file.
			zipFile=tempPath+"/"+UUID.randomUUID().toString();
			
			zos=  new  ZipArchiveOutputStream( new  FileOutputStream(zipFile));
			// Names are written in Cp437 where possible. Others fall back to UTF-8 with the
			// language-encoding flag, and Unicode extra fields are always added for readers that
			// ignore that flag.
			zos.setEncoding("Cp437"); 
			zos.setFallbackToUTF8(true); 
			zos.setUseLanguageEncodingFlag(true);
			zos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
		} catch (Exception ex) {
			if ( SystemConfig.getInstance().isDebug() ){
				ex.printStackTrace();
			}
		}
	}
	ZipArchiveOutputStream zos;
	
	public void addEntry(String fileName,InputStream is, long size){
		try{
			String finalName=fileName;
			int counter=1;
			// Duplicate names get a counter suffix: a second "a.txt" becomes "a.txt1". If "a.txt1"
			// is also taken, the loop moves on to "a.txt2".
			while(nameSet.contains(finalName)){
				finalName=fileName+counter++;
			}
			nameSet.add(finalName);
			ZipArchiveEntry ze= new ZipArchiveEntry(finalName);
			ze.setSize(size);
			zos.putArchiveEntry(ze);

			byte readBuffer[] = new byte [8192];
		    int bytesIn = -1;
		    // The input is copied in 8 KB chunks until end of stream. The caller keeps ownership
		    // of `is`, which is not closed here.
		    while ((bytesIn = is.read(readBuffer)) != -1) {
		        zos.write(readBuffer, 0, bytesIn);
		    }

			zos.closeArchiveEntry();
		}catch(Exception ex){
			if ( SystemConfig.getInstance().isDebug() ){
				ex.printStackTrace();
			}
		}
	}

	public String finishAddEntry(){
		CloseHelper.closeOutputStream(zos);
		return zipFile;
	}
}
