package com.ixsatec.platform.runtime.restlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;

import org.restlet.data.MediaType;
import org.restlet.resource.OutputRepresentation;

/**
 * 以流的方式输出的Representation：输出WriteToStream写出的内容或一个文件，
 * 输出完毕后关闭所用的数据库连接，并按需删除该文件。
 */
public class OutputStreamRepresentation extends OutputRepresentation {

	private WriteToStream writer;
	private String filePath;
	private boolean deleteAfterOutput = false;
	private Connection connection;

	public OutputStreamRepresentation(MediaType mediaType) {
		super(mediaType);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		try {
			if (writer != null) {
				writer.write(out);
			} else if (filePath != null) {
				InputStream in = new FileInputStream(filePath);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
				} finally {
					in.close();
				}
			}
			out.flush();
		} finally {
			try {
				if (connection != null && !connection.isClosed())
					connection.close();
			} catch (Exception ex) {
			}
			if (deleteAfterOutput && filePath != null)
				new File(filePath).delete();
		}
	}

	public void setWriter(WriteToStream writer) {
		this.writer = writer;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setDeleteAfterOutput(boolean deleteAfterOutput) {
		this.deleteAfterOutput = deleteAfterOutput;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
