/*
 * Copies an uploaded CSV stream line by line into a file on disk. countAndSave is the entry point;
 * it hands all writing to writeFile and returns -1 instead of a line count.
 */
package com.ixsatec.platform.ext.exchange.upload;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * CSV行计数工具类
 */
public class CSVLinesCounter {
	
	/**
	 * 统计并保存CSV导入数据
	 * @param is 导入数据流
	 * @param filePath 临时文件位置，整个路径
	 * @param startLine 导入起始行
	 * @param encoding 导入数据流编码，null将使用系统默认编码
	 * @return 数据总行数，但在本方法中，方法直接返回-1
	 * @throws IOException 
	 */
	public static int countAndSave(InputStream is,String filePath,int startLine,String encoding) throws IOException{
		writeFile(is,filePath,encoding);
		// DataFileSaver records this -1 as totalLines for plain, uncompressed CSV uploads.
		return -1;
	}
	
	
	protected static void writeFile(InputStream is,String path,String encoding) throws IOException{						
		BufferedReader br=null;
		if(encoding!=null){
			br=new BufferedReader(new InputStreamReader(is,encoding));
		}
		else{
			br=new BufferedReader(new InputStreamReader(is));
		}
		
		FileOutputStream fos=new FileOutputStream(path);
		// The writer uses the platform default charset, so the output file is written in that
		// charset whatever the input encoding was.
		OutputStreamWriter osw=new OutputStreamWriter(fos);
		
		String line=null;
		while((line=br.readLine())!=null){
			// readLine strips \r\n, \n or \r endings, so every line, the last included, is written
			// with a single \n.
			osw.write(line+"\n");									
		}
		osw.close();
		fos.close();
	}
}
