/*
 * Saves an uploaded CSV stream to a file path. It can do so as a raw byte copy or line by line
 * after decoding. countAndSave takes the byte-copy route and reports -1, which DataFileSaver
 * stores as the total line count.
 */
package com.ixsatec.platform.ext.exchange.upload;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CSVLinesCounter {

	/**
	 * Delegates to the two-argument writeFile, so the bytes land on disk unchanged; the constant
	 * -1 becomes totalLines in DataFileSaver.
	 */
	public static int countAndSave(InputStream is, String filePath, int startLine, String encoding) throws IOException{
		writeFile(is, filePath);
		return -1;
	}

	/**
	 * Decodes with the named charset, or the platform default when encoding is null, and writes
	 * with the platform default charset; because readLine strips terminators, every line,
	 * including a last one without a terminator, ends with a single \n.
	 */
	protected static void writeFile(InputStream is, String path, String encoding) throws IOException{
		BufferedReader br=null;
		if(encoding!=null){
			br = new BufferedReader(new InputStreamReader(is, encoding));
		}else{
			br = new BufferedReader(new InputStreamReader(is));
		}
		
		FileOutputStream fos = new FileOutputStream(path);
		OutputStreamWriter osw = new OutputStreamWriter(fos);
		String line = null;
		while ((line = br.readLine()) != null) {
			osw.write(line+"\n");
		}
		osw.close();
		fos.close();
	}
	
	protected static void writeFile(InputStream is, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		byte[] data = new byte[8 * 1024];
		int len = -1;
		// read returns -1 only at end of stream, so a zero-length read keeps looping; the input
		// stream is left open for the caller.
		while ((len = is.read(data, 0, 8 * 1024)) > -1) {
			fos.write(data, 0, len);
		}
		fos.close();
	}
}
