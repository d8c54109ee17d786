/*
 * Copies an uploaded stream to a file or a byte array, treating its first 32 bytes as a header. If
 * those bytes start with the ZIP signature, they are kept as ordinary data and nothing is checked.
 * Otherwise they are read as an MD5 hex digest, dropped from the output, and compared with the MD5
 * of the remaining bytes. A mismatch raises ItemException and other failures are wrapped in
 * RuntimeException.
 */
package com.ixsatec.platform.ext.exchange.upload;

import com.ixsatec.platform.model.exception.ItemException;
import com.twmacinta.util.MD5OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class MFDMD5Checker {

	public static void checkAndSave(InputStream is, String filePath) {
		try {
			String fakehash = "ffffffffffffffffffffffffffffffff";
			String zipMagic="504b 0304 1400 0808";
			String shash = "";
			byte[] hash = new byte[32];
			// IOUtils.read keeps reading until 32 bytes or end of stream, so a shorter stream
			// leaves zero bytes at the end of the header.
			IOUtils.read(is, hash, 0, 32);
			FileOutputStream fos = new FileOutputStream(filePath);
			
			// These four bytes are the ZIP local file header signature "PK\3\4"; the header is
			// written back first so the file holds the whole original stream.
			if(hash[0]==0x50 && hash[1]==0x4b && hash[2]==0x03 && hash[3]==0x04){
				//目前仅包含zip文件， 暂不能判断是否被破坏，因为存在单一数据文件
				fos.write(hash, 0, 32);
				byte[] data = new byte[8 * 1024];
				int len = -1;
				while ((len = is.read(data, 0, 8 * 1024)) > -1) {
					fos.write(data, 0, len);
				}
				fos.close();
				return;
			}
			
			// Decoded with the default charset, so the header must be 32 ASCII hex characters to
			// equal the asHex output.
			shash = new String(hash);
			// A header of 32 'f' characters turns verification off; the body is still saved
			// without the header.
			if (fakehash.equals(shash)) {
				byte[] data = new byte[8 * 1024];
				int len = -1;
				while ((len = is.read(data, 0, 8 * 1024)) > -1) {
					fos.write(data, 0, len);
				}
				fos.close();
				return;
			} else {
				MD5OutputStream mos = new MD5OutputStream(fos);
				byte[] data = new byte[8 * 1024];

				int len = -1;
				while ((len = is.read(data, 0, 8 * 1024)) > -1) {
					mos.write(data, 0, len);
				}

				fos.close();
				// The digest covers only the bytes after the header, and on a mismatch the file
				// has already been written.
				if (!shash.equals(mos.getMD5().asHex())) {
					throw new ItemException(
							"文件不完整或被破坏");
				}
			}
		} catch (Exception ex) {
			System.out.println(filePath);
			ex.printStackTrace();
			// ItemException is rethrown unchanged so callers keep the integrity message.
			if(ex instanceof ItemException){
				throw (ItemException)ex;
			}
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Copies the whole stream, header included, with no check.
	 */
	public static void directSave(InputStream is, String filePath) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			byte[] data = new byte[8 * 1024];
			int len = -1;
			while ((len = is.read(data, 0, 8 * 1024)) > -1) {
				fos.write(data, 0, len);
			}
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			if(ex instanceof ItemException){
				throw (ItemException)ex;
			}
			throw new RuntimeException(ex);
		}
	}

	public static byte[] checkAndReturn(InputStream is) {
		try {
			String shash = "";
			byte[] hash = new byte[32];
			is.read(hash, 0, 32);
			
			if(hash[0]==0x50 && hash[1]==0x4b && hash[2]==0x03 && hash[3]==0x04){
				//目前仅包含zip文件， 暂不能判断是否被破坏，因为存在单一数据文件
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				baos.write(hash, 0, 32);
				byte[] data = new byte[8 * 1024];
				int len = -1;
				while ((len = is.read(data, 0, 8 * 1024)) > -1) {
					baos.write(data, 0, len);
				}
				return baos.toByteArray();
			}
			
			// Unlike checkAndSave there is no all-'f' bypass, so every non-ZIP stream is verified.
			shash = new String(hash);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			MD5OutputStream mos = new MD5OutputStream(baos);
			byte[] data = new byte[8 * 1024];

			int len = -1;
			while ((len = is.read(data, 0, 8 * 1024)) > -1) {
				mos.write(data, 0, len);
			}

			baos.close();
			if (!shash.equals(mos.getMD5().asHex())) {
				throw new ItemException(
						"文件不完整或被破坏");
			}
			// The returned bytes leave out the 32-byte header.
			return baos.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			if(ex instanceof ItemException){
				throw (ItemException)ex;
			}
			throw new RuntimeException(ex);
		}
	}
}
