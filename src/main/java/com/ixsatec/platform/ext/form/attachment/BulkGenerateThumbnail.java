package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 导入记录后为图片字段中的图片生成缩略图，保存在附件数据库的thumbnail表中（ID与附件ID相同）
 */
public class BulkGenerateThumbnail {

	private static final int DEFAULT_SIZE = 100;

	public static void processForImport(String formId, String idsFile) {
		Form form = Form.load(formId);
		if (form == null || form.getId() == null) {
			return;
		}
		List<String> fields = form.fieldNamesByType("image");
		if (fields.size() == 0) {
			return;
		}
		List<String> ids = AttachmentListTextExtractor.readIds(idsFile);
		if (ids.size() == 0) {
			return;
		}
		Connection fcon = null;
		try {
			fcon = FileDatabase.get().getConnection();
			Connection con = TransactionContext.getConnection();
			for (String fieldName : fields) {
				int width = size(form.fieldAttr(fieldName, "iconWidth"));
				int height = size(form.fieldAttr(fieldName, "iconHeight"));
				PreparedStatement select = con.prepareStatement("SELECT " + form.tableFieldName(fieldName) + ", ATTACHMENTPATH FROM "
						+ form.getTableName() + " WHERE ID=?");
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
					for (String[] att : AttachmentListTextExtractor.attachments(xml)) {
						try {
							BufferedImage image = read(form, attachmentPath, fieldName, att, fcon);
							if (image == null) {
								continue;
							}
							byte[] png = thumbnail(image, width, height);
							FileDatabase.get().deleteThumbnailById(att[0], fcon);
							FileDatabase.get().saveThumbnail(att[0], formId, id, fieldName, new ByteArrayInputStream(png), fcon);
						} catch (Exception ex) {
							if (SystemConfig.getInstance().isDebug()) {
								ex.printStackTrace();
							}
						}
					}
				}
				select.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fcon != null) {
				FileDatabase.get().close(fcon);
			}
		}
	}

	private static int size(String value) {
		try {
			int v = Integer.parseInt(value.trim());
			return v > 0 ? v : DEFAULT_SIZE;
		} catch (Exception ex) {
			return DEFAULT_SIZE;
		}
	}

	/**
	 * 图片文件，文件不在附件目录中时从附件数据库读取
	 */
	private static BufferedImage read(Form form, String attachmentPath, String fieldName, String[] att, Connection fcon) throws Exception {
		File file = AttachmentListTextExtractor.file(form, attachmentPath, fieldName, att[0], att[1]);
		if (file != null) {
			return ImageIO.read(file);
		}
		InputStream is = null;
		try {
			is = FileDatabase.get().load(att[0], fcon);
			return is == null ? null : ImageIO.read(is);
		} finally {
			CloseHelper.closeInputStream(is);
		}
	}

	/**
	 * 按比例缩小到不超过width x height的PNG
	 */
	static byte[] thumbnail(BufferedImage image, int width, int height) throws Exception {
		int w = image.getWidth();
		int h = image.getHeight();
		double scale = Math.min(1.0, Math.min((double) width / w, (double) height / h));
		int tw = Math.max(1, (int) Math.round(w * scale));
		int th = Math.max(1, (int) Math.round(h * scale));
		BufferedImage thumb = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(image, 0, 0, tw, th, null);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", bos);
		return bos.toByteArray();
	}
}
