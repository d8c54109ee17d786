/*
 * Exports the crawled web-page snapshot resources that a form's exported records refer to. export
 * reads the record CSV and collects the referenced resource ids into a BitSet. It then writes each
 * of those resources once into a temporary zip, and addFile copies that zip into the caller's
 * archive as a single entry named resources. addResource writes a per-resource entry from a file
 * on disk, and addResourceArray writes one from bytes in memory.
 */
package com.ixsatec.platform.ext.form.crawl.exchange;

import com.ixsatec.platform.ext.exchange.Progress;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.crawl.CrawlConfig;
import com.ixsatec.platform.ext.form.crawl.db.CrawlDBOperations;
import com.ixsatec.platform.ext.form.crawl.db.ResourceIndex;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ResourceExporter {
	public void export(Form form, String dataPath, ZipOutputStream zipOut, Progress progress) {
		CsvListReader reader = null;
		// Path of the temporary zip; the random UUID gives each export its own file, and the
		// finally block deletes it.
		String resourcePath = SystemConfig.getInstance().getProperty("temp.path") + "/" + UUID.randomUUID().toString();
		ZipOutputStream zos = null;
		
		try {
			if (!form.isHasWebpage()) {
				return;
			}
			progress.setStatus("写入网页快照数据...");
			reader = new CsvListReader(new FileReader(dataPath), CsvPreference.EXCEL_PREFERENCE);
			// The first two CSV rows are skipped; the third is read as the header row that locates
			// the ID column.
			reader.read();
			reader.read();
			
			List<String> line = null;
			
			line = reader.read();
			
			int idIndex = line.indexOf(TableConstants.systemFieldLabelByName("ID"));
			
			// One bit per resource id, so a resource referenced by several records is exported
			// only once: records pointing to ids {3,7} and {7} give entries 3 and 7.
			BitSet indexes = new BitSet(CrawlDBOperations.getOperations().totalResources());
			
			//收集资源id出现的情况
			while((line = reader.read()) != null) {
				// A failing row is printed and skipped, so the remaining rows still contribute
				// their ids.
				try {	
					Set<Long> ids = CrawlDBOperations.getOperations().getRecordResourceIds(form, line.get(idIndex));
					
					for (Long id : ids) {
						indexes.set(id.intValue());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			zos = new ZipOutputStream(new FileOutputStream(resourcePath));
			
			//导出使用到的资源
			for (int i = indexes.nextSetBit(0); i >= 0; i = indexes.nextSetBit(i + 1)) {
				ResourceIndex ri = CrawlDBOperations.getOperations().getResourceById(i);
				if (ri != null) {
					String filePath = CrawlConfig.getConfig().getBasePath() + ri.getSavePath();
			 		// The entry comment holds the id, URL, MD5 and the last path segment of the
			 		// saved file, separated by spaces.
			 		String comment = ri.getId() + " " + ri.getUrl() + " " + ri.getMd5() + " " + (filePath.split("/")[filePath.split("/").length - 1]);
			 		// Resources held in memory are written directly; otherwise the file under the
			 		// crawl base path is read.
			 		if (ri.getData() != null) {
			 			addResourceArray(zos, ri.getData(), ri.getId(), comment);
			 		} else {
						addResource(zos, filePath, ri.getId(), comment);
			 		}
				}
			}
			
			// Closed before addFile so the temporary zip is complete on disk before it is copied.
			zos.close();
			
			//追加资源文件用来导入
			addFile(zipOut, resourcePath);
			
			zipOut.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
			CloseHelper.closeOutputStream(zos);
			new File(resourcePath).delete();
		}
	}
	
	/**
	 * Copies the whole file at path into zos as one entry named resources, so the target archive
	 * holds the resource zip nested inside it; errors are printed, not rethrown.
	 */
	protected void addFile(ZipOutputStream zos, String path) {
		FileInputStream fis = null;
		
		try {
			File file = new File(path);
			
			//压缩包中以resources为名
			ZipEntry ze = new ZipEntry("resources");
	
			zos.putNextEntry(ze);
			
			fis = new FileInputStream(file);
			
			byte[] buf = new byte[8192];
			int len = -1;
			
			while((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeInputStream(fis);
		}
	}
	
	/**
	 * Streams one file into an entry named by the resource id, with the given comment; read or
	 * write errors are printed and swallowed.
	 */
	protected void addResource(ZipOutputStream zos, String path, long id, String comment) {
		FileInputStream fis = null;
		
		try {
			File file = new File(path);
			
			ZipEntry ze = new ZipEntry(id + "");
			
			ze.setComment(comment);
	
			zos.putNextEntry(ze);
			
			fis = new FileInputStream(file);
			
			byte[] buf = new byte[8192];
			int len = -1;
			
			while((len = fis.read(buf)) > -1) {
				zos.write(buf, 0, len);
				zos.flush();
			}
			
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeInputStream(fis);
		}
	}
	
	/**
	 * Same entry layout as addResource, but the bytes come from memory, not from a file.
	 */
	protected void addResourceArray(ZipOutputStream zos, byte[] data, long id, String comment) {
		try {
			ZipEntry ze = new ZipEntry(id + "");
			
			ze.setComment(comment);
	
			zos.putNextEntry(ze);
			
			zos.write(data);
			zos.flush();
			
			zos.closeEntry();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
