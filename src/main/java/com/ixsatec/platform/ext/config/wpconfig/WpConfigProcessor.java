/*
 * Changes the Windows registry by exporting a parent key with regedit /e to a uniquely named .reg
 * file in the configured registry.path directory, editing that text, and importing it again with
 * regedit /s. write swaps a key's section for one built by keyString, or appends it if absent;
 * delete turns the key's header into a removal header and drops its contents. Files are read and
 * written as UTF-16LE, each regedit process is awaited before the next step, and exceptions are
 * only printed.
 */
package com.ixsatec.platform.ext.config.wpconfig;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.UUID;

public class WpConfigProcessor {


	public void write(String parentKey, String key, Map<String,String> values) {
		try {
			String regpath = SystemConfig.getInstance().getProperty("registry.path");
			// A random UUID name keeps concurrent calls from sharing one export file.
			regpath += "/" + UUID.randomUUID().toString() + ".reg";
			String[] cmd = { "cmd.exe", "/C", "regedit /e \"" + regpath + "\" \"" + parentKey + "\"" };
			Process p = Runtime.getRuntime().exec(cmd);
			// Waiting is needed so the export file exists and is complete before it is read.
			p.waitFor();
			
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(regpath), "UTF-16LE"));
			String line = null;
			boolean found = false;
			String keyString = keyString(parentKey, key, values);
			while((line=br.readLine())!=null) {
				if(line.equals("[" + parentKey + "\\" + key + "]")) {
					found = true;
					// skip the old values up to the next section header
					while((line=br.readLine())!=null) {
						// Only the old values are skipped; a following header, even one for a
						// subkey, is kept after the new section, so subkeys survive.
						if(line.startsWith("[") && line.endsWith("]")) {
							break;
						}
					}
					sb.append(keyString);
					sb.append("\r\n");
					if(line != null) {
						sb.append(line + "\r\n");
					}
				} else {
					sb.append(line + "\r\n");
				}
			}
			// Key not yet present: its section is appended at the end of the export.
			if(!found) {
				sb.append("\r\n");
				sb.append(keyString);
			}
			br.close();
			
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(regpath), "UTF-16LE");
			osw.write(sb.toString());
			osw.close();
			
			String[] cmd1 = { "cmd.exe", "/C", "regedit /s \"" + regpath + "\"" };
			Process p1 = Runtime.getRuntime().exec(cmd1);
			p1.waitFor();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void delete(String parentKey, String key) {
		try {
			String regpath = SystemConfig.getInstance().getProperty("registry.path");
			regpath += "/" + UUID.randomUUID().toString() + ".reg";
			String[] cmd = { "cmd.exe", "/C", "regedit /e \"" + regpath + "\" \"" + parentKey + "\"" };
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
			
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(regpath), "UTF-16LE"));
			String line = null;
			boolean skipping = false;
			String subPrefix = "[" + parentKey + "\\" + key + "\\";
			while((line=br.readLine())!=null) {
				if(line.equals("[" + parentKey + "\\" + key + "]")) {
					// On import, a header of the form [-path] removes that key together with its
					// subkeys.
					sb.append("[-" + parentKey + "\\" + key + "]\r\n\r\n");
					skipping = true;
				} else if(skipping && !(line.startsWith("[") && line.endsWith("]") && !line.startsWith(subPrefix))) {
					// drop the values and subkeys of the deleted key
					continue;
				} else {
					// A header outside the key ends skipping; with key B, "[...\BC]" lacks the
					// prefix "[...\B\" and is kept.
					skipping = false;
					sb.append(line + "\r\n");
				}
			}
			br.close();
			
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(regpath), "UTF-16LE");
			osw.write(sb.toString());
			osw.close();
			
			String[] cmd1 = { "cmd.exe", "/C", "regedit /s \"" + regpath + "\"" };
			Process p1 = Runtime.getRuntime().exec(cmd1);
			p1.waitFor();
			
			(new File(regpath)).delete();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	public String keyString(String parentKey, String key, Map<String,String> values) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("[" + parentKey + "\\" + key + "]\r\n");
		// Lines are written verbatim, so names and values must already be in .reg syntax, such as
		// "Port" and dword:00000050; map iteration order sets their order.
		for(String name : values.keySet()) {
			sb.append(name + "=" + values.get(name) + "\r\n");
		}
		
		return sb.toString();
	}
}
