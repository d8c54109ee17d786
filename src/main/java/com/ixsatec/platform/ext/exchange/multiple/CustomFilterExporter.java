/*
 * Exports rows of the customfilter or defaultcustomfilter table as a zip holding one CSV entry.
 * Both methods follow the same steps: CSVExchange writes the table to a randomly named temporary
 * file in the form.export directory, that file is copied into the zip entry and deleted, and the
 * zip's own random path is returned. With a null workspace the where clause stays null; otherwise
 * rows are limited to forms belonging to that workspace.
 */
package com.ixsatec.platform.ext.exchange.multiple;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CSVExchange;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CustomFilterExporter {

	public static String export(String workspaceId) {
		ZipOutputStream ddos = null;
		try {
			String exportDir = SystemConfig.getInstance().getProperty("form.export") + "/";
			String filePath = exportDir + UUID.randomUUID().toString();
			ddos = new ZipOutputStream(new FileOutputStream(filePath));
			String base = "";
			// customfilter.csv
			String customfilterFilePath = exportDir + UUID.randomUUID();
			String where = null;
			if (workspaceId != null) {
				where = " where formid in (select id from form where col_workspaceid='" + escapeSql(workspaceId) + "')";
			}
			CSVExchange.exportCsv(customfilterFilePath, "customfilter", where);
			ZipEntry ze = new ZipEntry(base + "customfilter.csv");
			ddos.putNextEntry(ze);
			FileInputStream fis = new FileInputStream(customfilterFilePath);
			byte[] buf = new byte[8 * 1024];
			int len = -1;
			// Copies in 8 KB chunks until read returns -1 at end of file.
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			// delete
			(new File(customfilterFilePath)).delete();
			return filePath;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeOutputStream(ddos);
		}
	}
	
	/**
	 * Same steps as export, but reads the defaultcustomfilter table and names the entry
	 * defaultcustomfilter.csv.
	 */
	public static String exportDefault(String workspaceId) {
		ZipOutputStream ddos = null;
		try {
			String exportDir = SystemConfig.getInstance().getProperty("form.export") + "/";
			String filePath = exportDir + UUID.randomUUID().toString();
			ddos = new ZipOutputStream(new FileOutputStream(filePath));
			String base = "";
			// defaultcustomfilter.csv
			String customfilterFilePath = exportDir + UUID.randomUUID();
			String where = null;
			if (workspaceId != null) {
				where = " where formid in (select id from form where col_workspaceid='" + escapeSql(workspaceId) + "')";
			}
			CSVExchange.exportCsv(customfilterFilePath, "defaultcustomfilter", where);
			ZipEntry ze = new ZipEntry(base + "defaultcustomfilter.csv");
			ddos.putNextEntry(ze);
			FileInputStream fis = new FileInputStream(customfilterFilePath);
			byte[] buf = new byte[8 * 1024];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			// delete
			(new File(customfilterFilePath)).delete();
			return filePath;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeOutputStream(ddos);
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// For example ab'c becomes ab''c; both callers reach here only with a non-null workspace
		// id.
		return value.replace("'", "''");
	}
}
