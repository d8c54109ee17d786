package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import au.id.jericho.lib.html.Source;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 附件文本提取：导入记录后，把附件字段中各附件的文本（txt、html、xml、xls、docx、xlsx、pptx、odt等）
 * 写入附件文本列 COL_字段名#TEXT，供全文检索使用。
 */
public class AttachmentListTextExtractor {

	/**
	 * @param idsFile
	 *            导入记录的ID，每行一个
	 */
	public static void extract(String formId, String idsFile) {
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			return;
		}
		List<String> fields = form.fieldNamesByType("attachment");
		if (fields.size() == 0) {
			return;
		}
		List<String> ids = readIds(idsFile);
		if (ids.size() == 0) {
			return;
		}
		int max = TableConstants.getMaxVarcharSize();
		Connection con = TransactionContext.getConnection();
		for (String fieldName : fields) {
			String column = form.tableFieldName(fieldName);
			String textColumn = ensureTextColumn(form, column, max);
			if (textColumn == null) {
				continue;
			}
			try {
				PreparedStatement select = con.prepareStatement("SELECT " + column + ", ATTACHMENTPATH FROM " + form.getTableName() + " WHERE ID=?");
				PreparedStatement update = con.prepareStatement("UPDATE " + form.getTableName() + " SET " + textColumn + "=? WHERE ID=?");
				for (String id : ids) {
					select.setInt(1, Integer.parseInt(id));
					ResultSet rs = select.executeQuery();
					if (!rs.next()) {
						rs.close();
						continue;
					}
					String xml = rs.getString(1);
					String attachmentPath = rs.getString(2);
					rs.close();
					StringBuffer text = new StringBuffer();
					for (String[] file : attachments(xml)) {
						String content = extractText(file(form, attachmentPath, fieldName, file[0], file[1]), file[1]);
						text.append(file[1]).append("\n");
						if (content != null && content.length() > 0) {
							text.append(content).append("\n");
						}
						if (text.length() > max) {
							break;
						}
					}
					String value = text.length() > max ? text.substring(0, max) : text.toString();
					update.setString(1, value);
					update.setInt(2, Integer.parseInt(id));
					update.executeUpdate();
				}
				select.close();
				update.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	static List<String> readIds(String idsFile) {
		List<String> ids = new ArrayList<String>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(idsFile));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.matches("\\d+")) {
					ids.add(line);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeReader(br);
		}
		return ids;
	}

	/**
	 * 附件字段XML中的附件：{id, 文件名}
	 */
	static List<String[]> attachments(String xml) {
		List<String[]> list = new ArrayList<String[]>();
		if (xml == null || xml.trim().length() == 0 || !xml.trim().startsWith("<")) {
			return list;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList entries = doc.getElementsByTagName("entry");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				NodeList id = entry.getElementsByTagName("id");
				NodeList name = entry.getElementsByTagName("fileName");
				if (id.getLength() > 0) {
					list.add(new String[] { id.item(0).getTextContent().trim(), name.getLength() > 0 ? name.item(0).getTextContent().trim() : "" });
				}
			}
		} catch (Exception ex) {
		}
		return list;
	}

	/**
	 * 附件文件：附件目录/表单ID/记录附件目录/字段名/附件ID+扩展名
	 */
	static File file(Form form, String attachmentPath, String fieldName, String id, String fileName) {
		if (attachmentPath == null || attachmentPath.trim().length() == 0 || id.indexOf("..") > -1 || id.indexOf('/') > -1) {
			return null;
		}
		String ext = "";
		if (id.indexOf('.') < 0 && fileName != null && fileName.lastIndexOf('.') > -1) {
			ext = fileName.substring(fileName.lastIndexOf('.'));
		}
		String base = SystemConfig.getInstance().getProperty("attachment.base");
		File f = new File(base + "/" + form.getId() + attachmentPath + fieldName + "/" + id + ext);
		return f.exists() ? f : null;
	}

	/**
	 * 附件文本列，不存在时添加
	 */
	private static String ensureTextColumn(Form form, String column, int size) {
		String name = column + TableConstants.ATTACHMENT_TEXT_SUFFIX;
		String quoted = "\"" + name + "\"";
		try {
			List<String> columns = QueryRecordSqlBuilder.columnNames(form.getTableName());
			if (columns == null) {
				return null;
			}
			for (String c : columns) {
				if (c.equalsIgnoreCase(name)) {
					return quoted;
				}
			}
			Connection con = TransactionContext.getConnection();
			Statement st = con.createStatement();
			String type = "Oracle".equals(SystemConfig.getInstance().getProperty("databaseType")) ? "VARCHAR2" : "VARCHAR";
			String add = "MsSql".equals(SystemConfig.getInstance().getProperty("databaseType")) || "Oracle".equals(SystemConfig.getInstance()
					.getProperty("databaseType")) ? " ADD " : " ADD COLUMN ";
			st.executeUpdate("ALTER TABLE " + form.getTableName() + add + quoted + " " + type + "(" + size + ")");
			st.close();
			DatabaseModel.getInstance().removeTableFromModel(form.getTableName());
			return quoted;
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 提取文件中的文本，不支持的格式返回null
	 */
	public static String extractText(File file, String fileName) {
		if (file == null) {
			return null;
		}
		String name = (fileName == null ? file.getName() : fileName).toLowerCase();
		try {
			if (name.endsWith(".txt") || name.endsWith(".csv") || name.endsWith(".log") || name.endsWith(".md") || name.endsWith(".json")
					|| name.endsWith(".ini") || name.endsWith(".properties")) {
				return decode(readBytes(file));
			} else if (name.endsWith(".htm") || name.endsWith(".html") || name.endsWith(".xml")) {
				return new Source(decode(readBytes(file))).getTextExtractor().setIncludeAttributes(false).toString();
			} else if (name.endsWith(".xls")) {
				InputStream is = new FileInputStream(file);
				try {
					ExcelExtractor extractor = new ExcelExtractor(new HSSFWorkbook(new POIFSFileSystem(is)));
					extractor.setIncludeSheetNames(true);
					return extractor.getText();
				} finally {
					CloseHelper.closeInputStream(is);
				}
			} else if (name.endsWith(".docx")) {
				return zippedXmlText(file, "word/document.xml", null);
			} else if (name.endsWith(".xlsx")) {
				return zippedXmlText(file, "xl/sharedStrings.xml", null);
			} else if (name.endsWith(".pptx")) {
				return zippedXmlText(file, null, "ppt/slides/slide");
			} else if (name.endsWith(".odt") || name.endsWith(".ods") || name.endsWith(".odp")) {
				return zippedXmlText(file, "content.xml", null);
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	private static String zippedXmlText(File file, String entryName, String prefix) throws Exception {
		ZipFile zip = new ZipFile(file);
		try {
			StringBuffer sb = new StringBuffer();
			List<? extends ZipEntry> entries = java.util.Collections.list(zip.entries());
			for (ZipEntry entry : entries) {
				boolean match = entryName != null ? entry.getName().equals(entryName) : entry.getName().startsWith(prefix)
						&& entry.getName().endsWith(".xml");
				if (!match) {
					continue;
				}
				InputStream is = zip.getInputStream(entry);
				try {
					String xml = new String(readBytes(is), "UTF-8");
					// 段落、单元格之间换行，去掉标签
					xml = xml.replaceAll("</(w:p|a:p|text:p|si|row)>", "\n").replaceAll("<[^>]+>", " ");
					sb.append(new Source(xml).getTextExtractor().toString()).append("\n");
				} finally {
					CloseHelper.closeInputStream(is);
				}
			}
			return sb.toString().trim();
		} finally {
			zip.close();
		}
	}

	private static byte[] readBytes(File file) throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			return readBytes(is);
		} finally {
			CloseHelper.closeInputStream(is);
		}
	}

	private static byte[] readBytes(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) > -1) {
			bos.write(buf, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * UTF-8，不是UTF-8时按GBK
	 */
	private static String decode(byte[] data) {
		try {
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException ex) {
			return new String(data, Charset.forName("GBK"));
		}
	}
}
