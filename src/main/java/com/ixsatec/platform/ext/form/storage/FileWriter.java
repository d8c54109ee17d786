/*
 * Streams a file, or an input stream set beforehand, into an output stream, optionally prefixed by
 * a header. The header is either a hex MD5 digest of the file at filePath or a fixed 32-character
 * string. After copying, the file at filePath can be deleted. Callers set the path and flags
 * first, then call write.
 */
package com.ixsatec.platform.ext.form.storage;

import com.ixsatec.platform.runtime.restlet.WriteToStream;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileWriter implements WriteToStream {

	private String filePath;
	private boolean generateMd5;
	private boolean generateFakeMd5;
	private boolean deleteAfterDownload;
	/**
	 * Optional source stream. When it is null at write time, writeFile opens filePath and keeps
	 * that stream here.
	 */
	private InputStream is;
	
	public boolean isGenerateFakeMd5() {
		return generateFakeMd5;
	}

	public void setGenerateFakeMd5(boolean generateFakeMd5) {
		this.generateFakeMd5 = generateFakeMd5;
	}

	public boolean isDeleteAfterDownload() {
		return deleteAfterDownload;
	}

	public void setDeleteAfterDownload(boolean deleteAfterDownload) {
		this.deleteAfterDownload = deleteAfterDownload;
	}

	private int bufferSize=8192;
	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public InputStream getIs() {
		return is;
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public boolean isGenerateMd5() {
		return generateMd5;
	}

	public void setGenerateMd5(boolean generateMd5) {
		this.generateMd5 = generateMd5;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public void write(OutputStream os) {
		writeFile(os);
	}

	protected void writeFile(OutputStream os) {
		try {
			int len = -1;
			byte[] buf = new byte[8192];
			// md5
			if (isGenerateMd5()) {
				// The digest is always computed from the file at filePath, even when a separate
				// stream supplies the content. asHex yields 32 hex characters, which are written
				// before the content.
				String md5=MD5.asHex(MD5.getHash(new File(filePath)));
				os.write(md5.getBytes());
			}
			// This is checked independently of generateMd5, so with both flags set the header is
			// the real digest followed by this string, 64 characters in all.
			if(isGenerateFakeMd5()) {
				String fakehash="ffffffffffffffffffffffffffffffff";
				os.write(fakehash.getBytes());
			}
			if(is==null) {
				is = new FileInputStream(filePath);
			}
			// read returns -1 at end of stream, and each chunk is flushed as soon as it is
			// written.
			while ((len = is.read(buf)) > -1) {
				os.write(buf, 0, len);
				os.flush();
			}
			is.close();
			// Deletion only happens after the copy and close succeed. Any earlier exception jumps
			// to the catch and leaves the file in place.
			if(this.deleteAfterDownload) {
				new File(this.filePath).delete();
			}
		} catch (Exception ex) {
			// Checked I/O errors are rethrown unchecked because write declares no exceptions.
			throw new RuntimeException("FileWriter.writeFile",ex);
		}
	}

}
