/*
 * Exports a form's records as a zip data file. write persists a storage-area record in its own
 * transaction, pointing at a new random-named file under form.export, then hands a task to
 * BackgroundExecutor and returns. The task runs sql, builds a temp CSV and a temp attachment zip,
 * and then packs meta.xml, data.csv, the attachment zip and the serialized form into the data
 * file. It sets the storage area's status to 100 on success or 101 on failure. setForm, setSql and
 * setStorage must be called before write, since every step reads form, sql and sa.
 */
package com.ixsatec.platform.ext.form.export;

import au.com.bytecode.opencsv.CSVWriter;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.runtime.BackgroundExecutor;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.restlet.WriteToStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MFDWriter implements WriteToStream {

	private int totalCount;

	private Form form;

	/**
	 * Query run by the background task: its first column is the record id, and the later columns
	 * are checked against the form's file fields.
	 */
	private String sql;

	private boolean isReturn;
	
	private String storageDesc;

	/**
	 * Storage-area entity given by setStorage; createStorageArea fills it in and persists it.
	 */
	private StorageArea sa;

	public StorageArea getStorage() {
		return sa;
	}

	public void setStorage(StorageArea storageDesc) {
		sa = storageDesc;
	}

	public String getStorageDesc() {
		return storageDesc;
	}

	public void setStorageDesc(String storageDesc) {
		this.storageDesc = storageDesc;
	}

	public boolean isReturn() {
		return isReturn;
	}

	public void setReturn(boolean isReturn) {
		this.isReturn = isReturn;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public Form getForm() {
		return form;
	}

	public void setForm(Form form) {
		this.form = form;
	}

	@Override
	public void write(OutputStream os) {
		try {
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			exportDir = exportDir + "/";
			String dfName = UUID.randomUUID().toString();
			String dfPath = exportDir + "/" + dfName;
			
			// The storage-area row is committed, with status 0, before the task is queued, so it
			// exists while the file is being built.
			this.form.getContext().beginTransaction();
			StorageArea sa = createStorageArea(dfPath);
			this.form.getContext().commit();
			
			BackgroundExecutor.execute(createProcessor(sa, dfPath));

		} catch (Exception ex) {
			// Undoes the storage-area insert if creating it or scheduling the task fails, then
			// rethrows the error unchecked.
			this.form.getContext().rollback();
			throw new RuntimeException(ex);
		} finally {
			this.form.getContext().close();
		}
	}

	/**
	 * Resets sa to start values: status 0, import status 100, csv and zip flags off, an empty log
	 * and an empty size. It then persists sa through its own context. The stored file name is the
	 * text after the last slash, so a path ending "/abc" gives "abc".
	 */
	protected StorageArea createStorageArea(String filePath) {

		// A missing description, or one that still starts with the fixed prompt text, is replaced
		// by a fixed prefix plus the current time, for example "_2020_01_02_03_04_05" appended.
		if (sa.getDesc() == null || sa.getDesc().startsWith("请输入描述")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String fileName = "数据文件";
			fileName += "_" + sdf.format(new Date());
			sa.setDesc(fileName);
		}
		sa.setStatus("0");
		sa.setImportStatus("100");
		sa.setCsv(false);
		sa.setZip(false);
		sa.setLastLog("");
		sa.setStartLine(0);
		sa.setFileSize("");
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		sa.setFile(fileName);
		sa.setForm(this.form);

		return (StorageArea) sa.getContext().create(sa);
	}

	/**
	 * Copies each file listed in path into the zip under root/recordId/dirName/. A directory entry
	 * is written first and an end/ marker last; for example, path ".../f1", root "attachments" and
	 * id "r1" give "attachments/r1/f1/". Errors are printed and not rethrown.
	 */
	protected void addDir(ZipOutputStream zos, String path, String root, String recordId) {
		try {
			File dir = new File(path);
			String base = root + "/" + recordId + "/" + dir.getName();

			zos.putNextEntry(new ZipEntry(base + "/"));

			File[] files = dir.listFiles();
			// listFiles gives null when path is not a readable directory; then only the directory
			// entry and the end/ entry are written.
			if (files != null) {
				for (File file : files) {
					zos.putNextEntry(new ZipEntry(base + "/" + file.getName()));
					FileInputStream fis = new FileInputStream(file);
					byte[] buf = new byte[8192];
					int len = -1;
					while ((len = fis.read(buf)) > -1) {
						zos.write(buf, 0, len);
						zos.flush();
					}
					fis.close();
					zos.closeEntry();
				}
			}
			zos.putNextEntry(new ZipEntry(base + "/end/"));
			zos.closeEntry();
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the file at path as one top-level entry named after the file, copying 8192 bytes at a
	 * time; errors are printed and not rethrown.
	 */
	protected void addFile(ZipOutputStream zos, String path) {
		try {
			File file = new File(path);
			zos.putNextEntry(new ZipEntry(file.getName()));
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len = -1;
			while ((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			fis.close();
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected Runnable createProcessor(final StorageArea sa, final String dfPath) {
		Runnable r = new Runnable(){

			@Override
			public void run() {
				// Declared outside the try so finally can delete the temp files; they stay empty
				// strings if setup fails early.
				String atPath = "";
				String csvPath = "";
				try{
					String exportDir = SystemConfig.getInstance().getProperty("form.export");
					exportDir = exportDir + "/";
					String attachmentDir = SystemConfig.getInstance().getProperty("crawl.base");
					
					String atName = UUID.randomUUID().toString();
					atPath = exportDir + "/" + atName;

					FileOutputStream dfos = new FileOutputStream(dfPath);
					FileOutputStream afos = new FileOutputStream(atPath);
					// ddos builds the final data file at dfPath; ados builds a temp attachment zip
					// that is later stored inside the data file.
					ZipOutputStream ddos = new ZipOutputStream(dfos);
					ZipOutputStream ados = new ZipOutputStream(afos);

					String base = "";
					byte[] data = "<mfd><version>1.3.2</version></mfd>".getBytes();
					ZipEntry ze = new ZipEntry(base + "meta.xml");
					ddos.putNextEntry(ze);
					ddos.write(data);
					ddos.closeEntry();

					// The data.csv entry is opened here but filled only after the query ends, by
					// copying the temp CSV into it.
					ddos.putNextEntry(new ZipEntry(base + "data.csv"));

					// The form stays locked while its records are read; finally unlocks it and
					// commits again.
					form.getContext().lock(form);
					form.getContext().commit();
					Connection con = form.getContext().createConnection();
					Statement st = con.createStatement();
					ResultSet rs = st.executeQuery(sql);
					StringWriter sw = new StringWriter();
					String csvName = UUID.randomUUID().toString();
					csvPath = exportDir + "/" + csvName;
					CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(csvPath), "UTF-8"));
					ResultSetMetaData rsm = rs.getMetaData();
					int colCount = rsm.getColumnCount();
					int count = 0;
					int totalCount = 0;

					List<String> attachments = form.getFileFields();
					ados.putNextEntry(new ZipEntry("attachments/"));

					int pcount = 0;
					while (rs.next()) {
						String row[] = new String[colCount];

						// The record id becomes both the first CSV field and the name of its
						// per-record folder in the attachment zip.
						row[0] = rs.getString(1); // RECORD_ID
						ados.putNextEntry(new ZipEntry("attachments/" + row[0] + "/"));

						// Columns 2 to colCount fill row[1] to row[colCount-1]. For a file-field
						// column whose value starts with the attachment URL prefix, the prefix is
						// stripped and the rest is resolved under crawl.base; the parent folder is
						// then zipped. For example, prefix + "/f1/a.png" gives the folder
						// crawl.base/f1.
						for (int i = 2; i < colCount + 1; i++) {
							String colName = rsm.getColumnName(i);

							row[i - 1] = rs.getString(i);

							if (attachments.contains(form.formFieldName(colName))) {
								String rpath = row[i - 1];
								if (rpath != null && rpath.startsWith("/magicflu/html/form/attachments")) {
									rpath = rpath.substring("/magicflu/html/form/attachments".length());
									File file = new File(attachmentDir + rpath);
									rpath = file.getParent();

									MFDWriter.this.addDir(ados, rpath, "attachments", row[0]);
								}
							}
						}
						ados.closeEntry();
						writer.writeNext(row);
						// Pre-increment means the CSV is flushed after every 501 rows.
						if (++count > 500) {
							writer.flush();
							count = 0;
						}
						totalCount++;
					}
					rs.close();
					st.close();
					writer.close();

					ados.closeEntry();
					ados.close();

					// Copies the finished temp CSV into the data.csv entry of the data file.
					FileInputStream fis = new FileInputStream(csvPath);
					byte[] buf = new byte[8192];
					int len = -1;
					while ((len = fis.read(buf)) > -1) {
						ddos.write(buf, 0, len);
						ddos.flush();
					}
					fis.close();
					ddos.closeEntry();
					ddos.flush();

					// The attachment zip goes in as an entry named by its random file name.
					MFDWriter.this.addFile(ddos, atPath);

					ddos.flush();
					// The record count is set before serialization so that form.xml carries it.
					form.setRecordCount(totalCount);
					data = form.getContext().serialize(form).getBytes();
					ze = new ZipEntry(base + "form.xml");
					ddos.putNextEntry(ze);
					ddos.write(data);
					ddos.closeEntry();
					ddos.flush();
					ddos.close();
					
					// Marks success in a fresh transaction and stores the size in whole kilobytes,
					// so 5000 bytes gives "4K".
					sa.getContext().beginTransaction();
					sa.setStatus("100");
					sa.setFileSize((new File(dfPath).length() / 1024) + "K");
					sa.getContext().update(sa);
					sa.getContext().commit();
				}catch(Exception ex){
					ex.printStackTrace();
					// Rolls back, then commits status 101 separately so the failure is saved
					// before the error is rethrown.
					sa.getContext().rollback();
					sa.getContext().beginTransaction();
					sa.setStatus("101");
					sa.getContext().update(sa);
					sa.getContext().commit();
					throw new RuntimeException(ex);
				}finally{
					// Runs on success and on failure: unlocks the form and deletes both temp
					// files, while the data file at dfPath is kept.
					form.getContext().unlock(form);
					form.getContext().commit();
					sa.getContext().close();
					new File(atPath).delete();
					new File(csvPath).delete();
				}
			}
		};
		return r;
	}
}
