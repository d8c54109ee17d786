/*
 * Keeps the file attachments of one form field of one record: the field's column holds an XML feed
 * of entries, each with id, fileName, fileSize and mime, and the files themselves sit on disk
 * under the record's attachment path in a folder named after the field. The constructor loads the
 * form and record and parses that feed into a DOM document, which create, modify and delete change
 * in place before updateRecord writes it back. Uploads are also copied into FileDatabase, and
 * image uploads get a thumbnail there under the same id. Callers set fileName and contentStream
 * before create, and set id before reading, rotating, modifying or deleting.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.database.ExtractTextFromXml;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.util.CloseHelper;

import eu.medsea.mimeutil.MimeUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 附件访问类.
 * 
 */

public class Attachment extends Item {

	// 文件名
	private String fileName;
	// 文件大小
	private Long fileSize;
	// MIME
	private String mime;
	// 附件id
	private String id;

	/**
	 * Loaded record whose field column holds the feed and whose attachment path roots the stored
	 * files.
	 */
	private Record record;

	private Form form;

	/**
	 * Names both the record column that holds the feed and the subfolder the files are written to.
	 */
	private String fieldName;

	// 文件流
	private InputStream contentStream;

	/**
	 * Parsed feed: a feed root whose entry children hold id and
	 * content/attachment/{fileName,fileSize,mime}; every XPath here assumes that shape.
	 */
	private Document document;

	public InputStream getContentStream() {
		return contentStream;
	}

	public void setContentStream(InputStream contentStream) {
		this.contentStream = contentStream;
	}

	/**
	 * Loads the form by id, then the record of that form, then reads the field's column through
	 * TableConstants.tableFieldName.
	 */
	public Attachment(String formId, String recordId, String fieldName) {
		try {
			form = new Form();
			form.setId(formId);
			form = (Form) form.getContext().load(form);
			record = new Record(form);
			record.setId(recordId);
			record = (Record) record.getContext().load(record);
			record.setUpdatorname(this.getUpdatorname());
			record.setUpdatorname(this.getUpdatornum());

			this.fieldName = fieldName;

			DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
			dBF.setNamespaceAware(false);
			// 附件feed不含DOCTYPE，禁止DOCTYPE以防外部实体
			dBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dsc = dBF.newDocumentBuilder();
			String attachments = (String) record.getData().get(
					TableConstants.tableFieldName(fieldName));

			// A field with no attachments yet starts as an empty feed, so create always has a root
			// to append to.
			if (attachments == null) {
				attachments = "<feed></feed>";
			}

			document = dsc.parse(new InputSource(
					new StringReader(attachments)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * 创建附件记录，将附件保存到指定目录，并将附件信息放置到record中
	 */
	public void create() {
		// Order matters: createAttachment assigns id, mime and fileSize, which toElement reads,
		// and updateRecord then persists the grown feed.
		createAttachment();
		document.getDocumentElement().appendChild(this.toElement());
		updateRecord();
	}

	protected void createAttachment() {
		if (fileName == null || fileName.trim().length() == 0 || contentStream == null) {
			throw new com.ixsatec.platform.model.exception.ValidationException("没有上传文件");
		}
		// A fresh UUID names the stored file, so uploads with the same name never collide; the
		// original name survives only in the feed.
		id = UUID.randomUUID().toString();
		String ext = "";
		if (fileName.indexOf(".") > -1) {
			// The extension starts at the last dot: "report.v2.pdf" gives ".pdf", and a name
			// without a dot gives none.
			ext = fileName.substring(fileName.lastIndexOf("."));
		}
		String storageFilePath = record.getAbsoluteAttachmentPath() + fieldName;
		(new File(storageFilePath)).mkdirs();

		storageFilePath += "/" + id + ext;
		
		saveFile(contentStream, storageFilePath);

		// Type and size come from the written file, after saveFile has finished.
		mime = MimeUtil.getMimeTypes(new File(storageFilePath)).toString();
		fileSize = new File(storageFilePath).length();
		// The database copy is keyed by the same id, so later loads, rotations and deletes can
		// find it.
		FileDatabase.get().asyncSave(id, form.getId(), record.getId(), fieldName, fileName, fileSize, mime, storageFilePath);
		saveThumbnail(storageFilePath);
	}

	/**
	 * 图片附件的缩略图，保存在附件数据库的thumbnail表中（ID与附件ID相同）
	 */
	protected void saveThumbnail(String imagePath) {
		// Only MIME strings beginning with "image/" get a thumbnail.
		if (mime == null || !mime.startsWith("image/")) {
			return;
		}
		ImageProperty ip = new ImageProperty();
		// Thumbnail size comes from the field's iconWidth and iconHeight attributes, falling back
		// to 100.
		ip.setIconWidth(iconSize(form.fieldAttr(fieldName, "iconWidth")));
		ip.setIconHeight(iconSize(form.fieldAttr(fieldName, "iconHeight")));
		String thumbnailPath = ip.generateThumbnail(imagePath, id);
		java.sql.Connection con = null;
		InputStream is = null;
		try {
			con = FileDatabase.get().getConnection();
			// Any earlier thumbnail for this id is removed first, so rotating or re-saving
			// replaces it rather than adding a second row.
			FileDatabase.get().deleteThumbnailById(id, con);
			if (new File(thumbnailPath).exists()) {
				is = new FileInputStream(thumbnailPath);
				FileDatabase.get().saveThumbnail(id, form.getId(), record.getId(), fieldName, is, con);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeInputStream(is);
			FileDatabase.get().close(con);
			// The temporary thumbnail file is removed whether or not the database insert worked.
			new File(thumbnailPath).delete();
		}
	}

	/**
	 * Parses the trimmed value, and a null or non-numeric value falls to 100: " 64 " gives 64,
	 * "abc" gives 100.
	 */
	private static int iconSize(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception ex) {
			return 100;
		}
	}
	
	public void readAttachment() {
		try {
			// Opening the stream comes before reading size and mime, so a missing file leaves
			// contentStream unset and skips both.
			fileName = evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/fileName").str();
			String ext = "";
			if(fileName.indexOf(".") > -1){
				ext = fileName.substring(fileName.lastIndexOf("."));
			}
			String storageFilePath = record.getAbsoluteAttachmentPath() + fieldName + "/" + id;
			// An id that already contains a dot is used as the whole file name; otherwise the
			// extension is appended, so id "abc" with "a.png" gives ".../abc.png".
			if(id.indexOf(".") < 0){
				storageFilePath += ext;
			}
			contentStream = new BufferedInputStream(new FileInputStream(storageFilePath));
			fileSize = Long.parseLong(evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/fileSize").str());
			mime = evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/mime").str();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 读取附件，文件不存在时读取附件数据库（con）中的副本
	 */
	public void readAttachment(java.sql.Connection con) {
		// Cleared so a stream from an earlier read is not taken as success.
		contentStream = null;
		readAttachment();
		if (contentStream == null && con != null) {
			// Size and mime are read again here because readAttachment stopped before them when
			// the file was missing.
			contentStream = FileDatabase.get().load(id, con);
			fileSize = Long.parseLong(evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/fileSize").str());
			mime = evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/mime").str();
		}
	}

	/**
	 * 附件文件的存放路径
	 */
	public String getStoragePath() {
		String name = evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/fileName").str();
		String path = record.getAbsoluteAttachmentPath() + fieldName + "/" + id;
		// Same naming rule as readAttachment: the extension is appended only when the id has no
		// dot and the stored name has one.
		return id.indexOf(".") < 0 && name.indexOf(".") > -1 ? path + name.substring(name.lastIndexOf(".")) : path;
	}

	public void closeContentStream() {
		// The stream belongs to this object once read; closing it also drops the reference.
		CloseHelper.closeInputStream(contentStream);
		contentStream = null;
	}

	/**
	 * 字段中所有附件的ID
	 */
	public List<String> getAllAttachmentIds() {
		return ExtractTextFromXml.extaractIds(nodeToXml(document));
	}

	/**
	 * 旋转图片附件，并更新附件数据库（con）中的副本
	 */
	public void rotate(String degree, java.sql.Connection con) throws java.io.IOException {
		// The database copy is rebuilt from the rotated file's new bytes and length, using the
		// current fileName and mime fields, and the thumbnail is regenerated.
		String path = getStoragePath();
		new ImageProperty().rotate(path, null, degree);
		FileDatabase.get().deleteById(id, con);
		InputStream is = new FileInputStream(path);
		try {
			FileDatabase.get().save(id, form.getId(), record.getId(), fieldName, fileName, new File(path).length(), mime, is, con);
		} finally {
			is.close();
		}
		saveThumbnail(path);
	}

	protected void updateRecord() {
		record.setUpdatorname(this.getUpdatorname());
		record.setUpdatornum(this.getUpdatornum());
		// The whole feed is serialized back into the field column, and the context update persists
		// the record.
		record.getData().set(TableConstants.tableFieldName(fieldName), nodeToXml(document));
		record.getContext().update(record);
	}

	protected String nodeToXml(Node node) {
		try {
			Transformer serializer = TransformerFactory.newInstance()
					.newTransformer();
			// The feed is stored without an XML declaration and indented; a serialization failure
			// yields null.
			serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter stringWriter = new StringWriter();
			serializer.transform(new DOMSource(node), new StreamResult(
					stringWriter));
			return stringWriter.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	protected Element toElement() {
		// The child order mirrors the /feed/entry/content/attachment paths used when reading.
		Element entryNode = document.createElement("entry");

		Element idNode = document.createElement("id");
		idNode.setTextContent(id);

		Element fileNameNode = document.createElement("fileName");
		fileNameNode.setTextContent(fileName);

		Element fileSizeNode = document.createElement("fileSize");
		fileSizeNode.setTextContent(fileSize.toString());

		Element mimeNode = document.createElement("mime");
		mimeNode.setTextContent(mime);

		Element contentNode = document.createElement("content");
		Element attachmentNode = document.createElement("attachment");

		attachmentNode.appendChild(fileNameNode);
		attachmentNode.appendChild(fileSizeNode);
		attachmentNode.appendChild(mimeNode);

		contentNode.appendChild(attachmentNode);

		entryNode.appendChild(idNode);
		entryNode.appendChild(contentNode);

		return entryNode;
	}

	/**
	 * 修改附件节点信息，并将文件替换
	 */
	public void modify() {
		// The next sibling is taken before delete removes the entry, so the replacement, which
		// gets a new id from createAttachment, goes back in the same place.
		Node sibling = this.getElementById().getNextSibling();
		this.delete();
		createAttachment();
		sibling.getParentNode().insertBefore(this.toElement(), sibling);
		updateRecord();
	}

	/**
	 * 删除附件节点信息，并删除附件文件
	 */
	public void delete() {
		// 文件以 id + 扩展名 保存，需在删除节点前取得原文件名
		String ext = "";
		XObject storedName = evaluateXpath("/feed/entry[id=\"" + id + "\"]/content/attachment/fileName");
		// An id containing a dot already names the file, so no extension is added.
		if (storedName != null && id.indexOf(".") < 0) {
			String storedFileName = storedName.str();
			if (storedFileName.indexOf(".") > -1) {
				ext = storedFileName.substring(storedFileName.lastIndexOf("."));
			}
		}
		// The entry leaves the feed and the record is saved before the file on disk is removed.
		getElementById().getParentNode().removeChild(getElementById());
		updateRecord();
		String storageFilePath = record.getAbsoluteAttachmentPath() + fieldName + "/" + id + ext;
		new File(storageFilePath).delete();
		// Both the stored copy and any thumbnail row for this id are removed.
		FileDatabase.get().deleteById(id);
		java.sql.Connection con = FileDatabase.get().getConnection();
		try {
			FileDatabase.get().deleteThumbnailById(id, con);
		} finally {
			FileDatabase.get().close(con);
		}
	}

	/**
	 * 根据附件id获取Node
	 */
	protected Node getElementById() {
		try {
			// Returns the first matching entry; when no entry matches, item(0) yields null.
			return evaluateXpath("/feed/entry[id=\"" + id + "\"]").nodelist()
					.item(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public String getAttachmentXml() {
		return nodeToXml(getElementById());
	}

	public String getAttachmentFeedXml() {
		return nodeToXml(document);
	}
	
	protected void saveFile(InputStream is, String filePath) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);

			byte[] data = new byte[8192];
			int len = -1;
			// Copies 8192 bytes at a time until read returns -1; the input stream is left for the
			// caller to close.
			while ((len = is.read(data, 0, 8192)) > -1) {
				fos.write(data, 0, len);
			}
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Rethrown so create stops before the feed or database are touched.
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeOutputStream(fos);
		}
	}
	
	public XObject evaluateXpath(String xpath){
		try {
			// Evaluation errors are swallowed and null is returned, which delete checks for.
			return XPathAPI.eval(document, xpath);
		}catch(Exception ex){
		}
		
		return null;
	}

}
