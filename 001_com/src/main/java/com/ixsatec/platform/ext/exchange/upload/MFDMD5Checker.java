/*
 * Reads a 32-character MD5 hex header from the start of a stream, then copies the remaining bytes
 * either to a file or into memory while computing their MD5, and rejects the data with
 * ItemException when header and computed digest differ. Any other exception is printed and
 * rethrown wrapped in RuntimeException; the class holds no state.
 */
package com.ixsatec.platform.ext.exchange.upload;

import com.ixsatec.platform.model.exception.ItemException;
import com.twmacinta.util.MD5OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * MFD机制MD5校验码，操作MD5校验码数据，判断文件是否完整
 * 本类无状态，可以多线程使用
 */
public class MFDMD5Checker {

	public MFDMD5Checker() {
	}
	
	
	/**
	 * 上传数据文件时不是CSV文件时，使用此方法进行校验，如果校验失败抛出异常。
	 * 开头的MD5码为32个'f'时不做校验，直接保存。
	 * @param is 文件输入流，数据流开始时的32字节存放的是标准MD5码
	 * @param filePath 文件写入路径
	 */
	public static void checkAndSave(InputStream is,String filePath) {
		try{
			// A header of 32 'f' characters turns the check off: the payload is copied as is and
			// no digest is computed.
			String fakehash="ffffffffffffffffffffffffffffffff";
			
			String shash="";	
			byte[] hash=new byte[32];
			// IOUtils.read keeps reading until 32 bytes arrive or the stream ends, so the header
			// is consumed in full and the payload starts right after it.
			IOUtils.read(is,hash,0,32);
			shash=new String(hash);
			
			FileOutputStream fos=new FileOutputStream(filePath);
			if(fakehash.equals(shash)){
				byte[] data=new byte[8192];
				int len=-1;
				while((len=is.read(data,0,8192))>-1){
					fos.write(data,0,len);
				}
				
				fos.close();
				return;
			}
			else{
				// Every byte written through the MD5 stream reaches the file and also updates the
				// digest, so the hash covers exactly the bytes saved, which is everything after
				// the header.
				MD5OutputStream mos=new MD5OutputStream(fos);							
				byte[] data=new byte[8192];
				int len=-1;
				while((len=is.read(data,0,8192))>-1){
					mos.write(data,0,len);
				}
				
				fos.close();
				// The file is already written and closed at this point, so a mismatch leaves it on
				// disk. The comparison is case-sensitive against asHex().
				if(!shash.equals(mos.getMD5().asHex())){
					throw new ItemException("文件不完整或被损坏");
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			
			// ItemException is rethrown unchanged so the caller keeps the integrity message.
			if(ex instanceof ItemException){
				throw (ItemException)ex;
			}
			else{
				throw new RuntimeException(ex);
			}
		}
	}
	

	/**
	 * 对数据流进行MD5校验，如果校验失败抛出异常。
	 * @param is 文件输入流，数据流开始时的32字节存放的是标准MD5码
	 * @return 如果校验失败，将会抛出异常，否则返回除去MD5部分的实际数据
	 */
	public static byte[] checkAndReturn(InputStream is){
		try{
			String shash="";	
			byte[] hash=new byte[32];
			is.read(hash,0,32);			
			shash=new String(hash);
			
			// The whole payload is buffered in memory, so its size is bounded by the heap.
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			MD5OutputStream mos=new MD5OutputStream(baos);
			
			byte[] data=new byte[8192];
			int len=-1;
			while((len=is.read(data,0,8192))>-1){
				mos.write(data,0,len);
			}
			
			baos.close();
			if(!shash.equals(mos.getMD5().asHex())){
				throw new ItemException("文件不完整或被损坏");
			}
			
			// Holds only the bytes after the 32-byte header.
			return baos.toByteArray();
		}
		catch(Exception ex){
			ex.printStackTrace();
			
			if(ex instanceof ItemException){
				throw (ItemException)ex;
			}
			else{
				throw new RuntimeException(ex);
			}
		}
	}
}
