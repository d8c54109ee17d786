/*
 * Builds storage paths for attachments under the configured "attachment.base" directory plus the
 * form id. createResourceDir creates nested folders through FileUtil and returns the last three
 * path segments. getRelativeAttachmentPath appends the file name and creates an empty file there.
 * All methods synchronize on the class.
 */
package com.ixsatec.platform.ext.form.attachment;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.FileUtil;

import java.io.File;

/**
 * 附件文件管理类.
 * 
 */

public class AttachmentFileManager {
	
	/**
	 * 得到相对文件路径
	 */
	public synchronized static String getRelativeAttachmentPath(
			String formId, String fileName) {
		String relativeAttachmentPath = null;
		try {
			String basePath = SystemConfig.getInstance().getProperty(
					"attachment.base")
					+ "/" + formId;

			relativeAttachmentPath = createResourceDir(basePath);
			// The relative path ends in "/", so the file name is appended directly.
			relativeAttachmentPath += fileName;
			new File(basePath + relativeAttachmentPath).createNewFile();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, including file creation, yields null.
			return null;
		}

		return relativeAttachmentPath;
	}

	/**
	 * 得到绝对文件路径
	 */
	public synchronized static String getAbsoluteAttachmentPath(
			String formId, String fileName) {
		String attachmentBasePath = SystemConfig.getInstance().getProperty(
				"attachment.base")
				+ "/" + formId;
		// Each call creates new folders and a new empty file through getRelativeAttachmentPath.
		return attachmentBasePath
				+ getRelativeAttachmentPath(formId, fileName);
	}

	public synchronized static String createResourceDir(
			String basePath) {
		String lastPath;
		new File(basePath).mkdirs();
		String parent = FileUtil.createFolderDir(basePath);
		parent = FileUtil.createFolderDir(parent);
		lastPath = parent + "/" + FileUtil.createFoler(parent);
		String relativePath = "/";
		String[] paths = lastPath.split("/");

		// Keeps the last three segments, e.g. "/base/f1/x/y/z" gives "/x/y/z/".
		for (int i = paths.length - 3; i < paths.length; i++) {
			relativePath += paths[i] + "/";
		}

		return relativePath;
	}
}
