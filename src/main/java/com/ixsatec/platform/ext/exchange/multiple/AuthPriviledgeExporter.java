/*
 * Builds a zip holding four CSV tables for a workspace: users, authority, itemacl and itemtypeacl,
 * in that order. CSVExchange first writes each table to its own randomly named file in the
 * form.export directory. That file is then copied into a zip entry, and all four temporary files
 * are deleted once the zip is complete. AuthPriviledgeImporter reads the entries back by position,
 * so this order must not change. The returned path is the zip itself, also named by a random UUID
 * with no extension.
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

public class AuthPriviledgeExporter {

	public static String export(String workspaceId, boolean isProtectedMFD) {
		ZipOutputStream ddos = null;
		try {
			String exportDir = SystemConfig.getInstance().getProperty("form.export") + "/";
			String filePath = exportDir + UUID.randomUUID().toString();
			ddos = new ZipOutputStream(new FileOutputStream(filePath));
			String base = "";
			// users.csv
			String usersFilePath = exportDir + UUID.randomUUID();
			String where = null;
			// With no workspace the where clause stays null for all four tables; with one, each
			// table is narrowed to that workspace. In protected mode the prepended 1=2 is always
			// false, so the users condition matches no rows.
			if (workspaceId != null) {
				where = " where " + (isProtectedMFD ? "1=2 and " : "")
						+ " id in (select col_userid from spaceusers where col_workspaceid = '" + escapeSql(workspaceId) + "')";
			}
			CSVExchange.exportCsv(usersFilePath, "users", where);
			ZipEntry ze = new ZipEntry(base + "users.csv");
			ddos.putNextEntry(ze);
			FileInputStream fis = new FileInputStream(usersFilePath);
			byte[] buf = new byte[8 * 1024];
			int len = -1;
			// Copies in 8 KB chunks until read returns -1 at end of file; the same loop is
			// repeated for each entry below.
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			// auth.csv
			String authFilePath = exportDir + UUID.randomUUID();
			// In protected mode authorities of type 2 are left out, and the same exclusion is
			// repeated in both ACL filters below so their rows only refer to exported authorities.
			if (workspaceId != null) {
				where = " where " + (isProtectedMFD ? "col_typeid <> 2 and " : "") + "col_workspaceid='" + escapeSql(workspaceId)
						+ "'";
			}
			CSVExchange.exportCsv(authFilePath, "authority", where);
			ze = new ZipEntry(base + "auth.csv");
			ddos.putNextEntry(ze);
			fis = new FileInputStream(authFilePath);
			buf = new byte[8 * 1024];
			len = -1;
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			// itemacl.csv
			String itemaclFilePath = exportDir + UUID.randomUUID();
			if (workspaceId != null) {
				where = " where " + (isProtectedMFD ? "col_authorityid in(select col_authid from authority where col_typeid <> 2 and col_workspaceid='" + escapeSql(workspaceId) + "') and " : "") + "col_itemid in (select id from form where col_workspaceid='"
						+ escapeSql(workspaceId) + "')";
			}
			CSVExchange.exportCsv(itemaclFilePath, "itemacl", where);
			ze = new ZipEntry(base + "itemacl.csv");
			ddos.putNextEntry(ze);
			fis = new FileInputStream(itemaclFilePath);
			buf = new byte[8 * 1024];
			len = -1;
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			// itemtypeacl.csv
			String itemtypeaclFilePath = exportDir + UUID.randomUUID();
			// A type ACL belongs to the workspace either through a parent form in it or by having
			// the workspace id itself as parent, which the importer later maps to the new space
			// for types 2 and 5.
			if (workspaceId != null) {
				where = " where " + (isProtectedMFD ? "col_authorityid in(select col_authid from authority where col_typeid <> 2 and col_workspaceid='" + escapeSql(workspaceId) + "') and " : "") + "(col_itemparentid in (select id from form where col_workspaceid='" + escapeSql(workspaceId)
						+ "') or col_itemparentid='" + escapeSql(workspaceId) + "')";
			}
			CSVExchange.exportCsv(itemtypeaclFilePath, "itemtypeacl", where);
			ze = new ZipEntry(base + "itemtypeacl.csv");
			ddos.putNextEntry(ze);
			fis = new FileInputStream(itemtypeaclFilePath);
			buf = new byte[8 * 1024];
			len = -1;
			while ((len = fis.read(buf)) > -1) {
				ddos.write(buf, 0, len);
				ddos.flush();
			}
			fis.close();
			ddos.closeEntry();
			ddos.flush();
			// delete
			(new File(usersFilePath)).delete();
			(new File(authFilePath)).delete();
			(new File(itemaclFilePath)).delete();
			(new File(itemtypeaclFilePath)).delete();
			return filePath;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeOutputStream(ddos);
		}
	}

	// doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSql(String value) {
		// For example ab'c becomes ab''c; a null value would throw, which is why every caller
		// checks workspaceId first.
		return value.replace("'", "''");
	}
}
