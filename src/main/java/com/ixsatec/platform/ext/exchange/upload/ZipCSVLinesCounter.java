package com.ixsatec.platform.ext.exchange.upload;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ZIP压缩的CSV行计数工具类
 * 本类直接存储数据流，不统计行数
 */
public class ZipCSVLinesCounter {
	
	/**
	 * 统计并保存Zip压缩的CSV导入数据文件
	 * @param is 导入数据流
	 * @param filePath 临时文件位置，整个路径
	 * @param startLine 导入起始行
	 * @return 数据总行数，但在本方法中，方法直接返回-1
	 * @throws IOException 
	 */
	public static int countAndSave(InputStream is,String filePath,int startLine) throws IOException{
		writeFile(is,filePath);
		return -1;
	}
	
	
	protected static void writeFile(InputStream is,String path) throws IOException{						
		FileOutputStream fos=new FileOutputStream(path);
		
		byte[] data=new byte[8192];
		int len=-1;
		while((len=is.read(data,0,8192))>-1){
			fos.write(data,0,len);
		}
		fos.close();
	}
}
