/*
 * Streams a file, or a preset InputStream, into an output stream as a WriteToStream writer,
 * optionally preceded by a hash header. StorageResource configures one per download and hands it
 * to its representation, which calls write when the body is sent. The stream is read to its end
 * and then closed, so an instance can produce output once.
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
	
	public boolean isGenerateFakeMd5() {
		return generateFakeMd5;
	}
	public void setGenerateFakeMd5(boolean generateFakeMd5) {
		this.generateFakeMd5 = generateFakeMd5;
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
	private InputStream is;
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

	public void write(OutputStream os) {
		writeFile(os);
	}

	/**
	 * If both flags are set, the real MD5 hex is written first and then the fixed 32-character
	 * string. The MD5 is always computed from filePath, even when a separate input stream was
	 * supplied.
	 */
	protected void writeFile(OutputStream os) {
		try {
			int len = -1;
			byte[] buf = new byte[8192];
			if(this.isGenerateMd5()){
				// MD5.asHex yields 32 hex characters, so a client can split off the first 32 bytes
				// as the hash.
				String md5 = MD5.asHex(MD5.getHash(new File(this.filePath)));
				os.write(md5.getBytes());
			}
			if(this.isGenerateFakeMd5()){
				String fakehash = "ffffffffffffffffffffffffffffffff";
				os.write(fakehash.getBytes());
			}
			if(is == null){
				is = new FileInputStream(this.filePath); 
			}
			// Each chunk is flushed right away so the receiver gets data while the file is still
			// being read. Any I/O error is wrapped in a RuntimeException.
			while ((len = is.read(buf)) > -1) {
				os.write(buf, 0, len);
				os.flush();
			}
			is.close();
		}catch(Exception ex){
			throw new RuntimeException("FileWriter.writeFile",ex);
		}
	}
}
