/*
 * Imports custom filters from a zip archive. The first entry is unpacked to a randomly named file
 * under the configured "form.export" directory. That file is read as UTF-8 Excel-style CSV, and
 * each row becomes a new CustomFilter whose user id, form id and content are remapped through the
 * supplied maps. importDefaultData runs the same unpack steps but hands the file to
 * importDefaultFilters.
 */
package com.ixsatec.platform.ext.exchange.multiple;

import com.ixsatec.platform.ext.exchange.TargetUser;
import com.ixsatec.platform.ext.preference.CustomFilter;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * 处理自定义查询的导入动作
 */
public class CustomFilterImporter {
	public static void updateData(String customLetPath, String spaceId,
			Map<String, String> formIdMapping) {
	}

	/**
	 * 导入来自其他空间的自定义查询，表单Id通过formIdMapping映射到新的表单Id
	 * @param customLetPath
	 * @param userMapping
	 * @param spaceId
	 * @param formIdMapping 
	 */
	public static void importData(String customLetPath,
			Map<String, TargetUser> userMapping, String spaceId, Map<String, String> formIdMapping) {
		// Declared outside the try so the finally block can close it on every path.
		ZipInputStream zis = null;
		try {
			String tmpLocation = SystemConfig.getInstance().getProperty("form.export") + "/";
			zis = new ZipInputStream(new FileInputStream(customLetPath));
			// Only the first entry is used; writeFile stops at the end of that entry because
			// ZipInputStream returns -1 there.
			zis.getNextEntry();
			// A random UUID name keeps concurrent imports from overwriting each other's temporary
			// file.
			String customFilterPath = tmpLocation + UUID.randomUUID().toString();
			writeFile(zis, customFilterPath);
			zis.closeEntry();
			importFilters(customFilterPath, userMapping, formIdMapping);
			new File(customFilterPath).delete();
		} catch (Exception ex) {
			// Checked I/O and config errors are rethrown unchecked, and the temporary-file delete
			// is then not reached.
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeInputStream(zis);
		}
	}

	/**
	 * MFD处理时的引入默认值规则
	 * @param customLetPath
	 * @param userMapping
	 * @param spaceId
	 * @param formIdMapping
	 */
	public static void importDefaultData(String customLetPath,
			Map<String, TargetUser> userMapping, String spaceId,
			Map<String, String> formIdMapping) {
		ZipInputStream zis = null;
		try {
			String tmpLocation = SystemConfig.getInstance().getProperty(
					"form.export") + "/";
			zis = new ZipInputStream(new FileInputStream(customLetPath));
			zis.getNextEntry();
			String customFilterPath = tmpLocation
					+ UUID.randomUUID().toString();
			writeFile(zis, customFilterPath);
			zis.closeEntry();
			importDefaultFilters(customFilterPath, userMapping, formIdMapping);
			new File(customFilterPath).delete();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeInputStream(zis);
		}
	}

	private static void importDefaultFilters(String filterPath,
			Map<String, TargetUser> userMapping, Map<String, String> formIdMapping) {
	}

	private static void importFilters(String filterPath,
			Map<String, TargetUser> userMapping, Map<String, String> formIdMapping) {
		CsvListReader reader = null;
		try {
			reader = new CsvListReader(new InputStreamReader(
					new FileInputStream(filterPath), "UTF-8"),
					CsvPreference.EXCEL_PREFERENCE);
			List<String> data = null;
			// Columns used per row: 3 title, 4 content, 5 user id, 6 form id, 7 default flag;
			// columns 0 to 2 are ignored.
			while ((data = reader.read()) != null) {
				// A failing row (too few columns, unmapped user, non-numeric flag) is skipped,
				// traced only in debug mode, and later rows still import.
				try{
				String title = data.get(3);
				String content = data.get(4);
				//声明时的用户id同样需要映射
				String userid = data.get(5);
				// The literal "publick" is kept as is; any other id absent from userMapping throws
				// here, dropping the row.
				if(!"publick".equals(userid)){
					userid = userMapping.get(userid).getId();
				}
				String formid = data.get(6);
				// An unmapped form id becomes null rather than failing the row.
				formid = formIdMapping.get(formid);
				Integer defaulte = Integer.parseInt(data.get(7));
				CustomFilter cf = new CustomFilter();
				cf.setId(UUID.randomUUID().toString());
				cf.setTitle(title);
				//content中的表单Id同样需要映射
				cf.setContent(CustomFilterProcessor.processFilter(content, formIdMapping));
				cf.setUserId(userid);
				cf.setFormId(formid);
				cf.setDefaulte(defaulte);
				cf.getContext().create(cf);
				} catch(Exception ex){
					if(SystemConfig.getInstance().isDebug()){
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Close errors are swallowed so they cannot hide the outcome of the import.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	private static void writeFile(InputStream is, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] data = new byte[8192];
			int len = -1;
			// Each read yields up to 8192 bytes, and only the returned length is written; -1 ends
			// the loop.
			while ((len = is.read(data, 0, 8192)) > -1) {
				fos.write(data, 0, len);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeOutputStream(fos);
		}
	}
}
