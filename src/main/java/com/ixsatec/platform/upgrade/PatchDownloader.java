/*
 * Downloads a patch in two steps, both saved under upgrade.path: first a metadata XML file from
 * the given URL, then the executable it names from the domain server. The executable's MD5 must
 * match the hash in the metadata. On a match, toinstall.lck is created to mark the patch as ready;
 * otherwise both files are removed. download.lck is present while a download runs and is removed
 * in finally.
 */
package com.ixsatec.platform.upgrade;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 补丁下载器
 */
public class PatchDownloader {

	/**
	 * 下载
	 */
	public void download(String sessionKey,String metaFileUrl) {
		System.out.println("Start downloading");
		String upgradePath = SystemConfig.getInstance().getProperty("upgrade.path");
		String lockPath = upgradePath+"/download.lck";
		String toInstallLockPath = upgradePath+"/toinstall.lck";
		String taskId = "PatchSetup";
		String metaPath = upgradePath+"/"+taskId+".xml";
		String exePath = upgradePath+"/"+taskId+".exe";
		try {
			// An existing download.lck makes this call return without downloading.
			if(new File(lockPath).exists()) {
				return;
			}
			new File(lockPath).createNewFile();
			writeFile(new URL(metaFileUrl).openStream(),metaPath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			// the meta file comes from the network: keep external entities out
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new FileInputStream(metaPath)));
			// Both /task/fileId and /task/hash must be present; a missing node yields null, and
			// the catch below prints the resulting exception.
			String fileId = XPathAPI.selectSingleNode(document, "/task/fileId").getTextContent();
			String hash = XPathAPI.selectSingleNode(document, "/task/hash").getTextContent();
			String downloadSite = "http://"+SystemConfig.getInstance().getProperty("domainServer")+"/mfservice/service/download?sessionKey="+sessionKey+"&fileId="+fileId;
			writeFile(new URL(downloadSite).openStream(),exePath);
			
			//hash check
			String chash = MD5.asHex(MD5.getHash(new File(exePath)));
			// The comparison is exact and case-sensitive against the hex string that MD5.asHex
			// builds.
			if(!hash.equals(chash)) {
				System.out.println("Downloaded file corrupted, rerequest in the next period");
				new File(exePath).delete();
				new File(metaPath).delete();
			} else {
				// This lock file is left in place, and UpgradeAgent.checkForUpdate makes no check
				// while any .lck file is in the folder.
				new File(toInstallLockPath).createNewFile();
			}
			System.out.println("Finish downloading");
		}  catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			new File(lockPath).delete();
		}
	}
	
	/**
	 * Copies the stream to path in 8 KB chunks and closes both streams; errors are only printed,
	 * so a partly written file can remain, and it then fails the hash check.
	 */
	protected void writeFile(InputStream is,String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			while((len=is.read(data,0,8192))>-1) {
				fos.write(data, 0, len);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			close(is);
			closeOut(fos);
		}
	}
	
	protected void close(InputStream is) {
		try {
			is.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void closeOut(FileOutputStream os) {
		try {
			os.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
