/*
 * Wraps a CSV input stream, opened from a file path or taken as given, with settings for start
 * line (default 1), total lines and encoding. close() closes the stream and prints any error. The
 * static classifyBOM reads the stream's first four bytes to pick an encoding from a byte order
 * mark.
 */
package com.ixsatec.platform.ext.exchange;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CSVDataSource implements DataSource {

	private InputStream is = null;
	private int startLine = 1;
	private int totalLines;
	private String encoding;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getTotalLines() {
		return totalLines;
	}

	public void setTotalLines(int totalLines) {
		this.totalLines = totalLines;
	}

	public CSVDataSource(String filePath) throws IOException {
		is = new FileInputStream(filePath);
	}

	public CSVDataSource(InputStream is) throws IOException {
		this.is = is;
	}

	@Override
	public void close() {
		try {
			is.close();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public InputStream getInputStream() {
		return is;
	}

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public static String classifyBOM(InputStream is){
		String encoding = null;
		try{
			byte[] rawByteSample=new byte[4];
			// Consumes up to four bytes of the caller's stream, so a reader must take this into
			// account. Bytes not filled by a short read stay zero.
			is.read(rawByteSample);
			int b0=rawByteSample[0]&0xff;
			int b1=rawByteSample[1]&0xff;
			int b2=rawByteSample[2]&0xff;
			int b3=rawByteSample[3]&0xff;
			if(b0==0xEF &&b1==0xBB&&b2==0xBF){
				encoding = "UTF-8";
			}else if((b0==0xFE)&&(b1==0xFF)){
				encoding = "UTF-16BE";
			}//FEFF
			else if((b0==0xFF)&&(b1==0xFE)&&!(b2==0&&b3==0)){
				encoding = "UTF-16LE";
			}//FFFE
			else if(b0==0&&b1==0&&b2==0xfe&&b3==0xff){
				encoding = "UTF-32BE";
			}else if(b0==0xff&&b1==0xfe&&b2==0&&b3==0){
				encoding = "UTF-32LE";
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Returns null when no known mark matches or reading fails.
		return encoding;
	}
}
