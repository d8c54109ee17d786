package com.ixsatec.platform.runtime.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 把响应内容先写入缓冲区，由HtmlCharsetDetectFilter检测编码后再输出
 * 内容长度由过滤器输出时决定，这里不传给原响应
 */
public class HtmlResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer;

	private ServletOutputStream outputStream;

	private PrintWriter writer;

	public HtmlResponseWrapper(HttpServletResponse response, ByteArrayOutputStream buffer) {
		super(response);
		this.buffer = buffer;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null)
			throw new IllegalStateException("getWriter() has already been called on this response.");
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					buffer.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					buffer.write(b, off, len);
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (outputStream != null)
			throw new IllegalStateException("getOutputStream() has already been called on this response.");
		if (writer == null) {
			String encoding = getCharacterEncoding();
			final String charset = encoding == null ? "ISO-8859-1" : encoding;
			// 字符直接编码写入缓冲区，过滤器读取缓冲区时不会遗漏未刷新的内容
			writer = new PrintWriter(new Writer() {
				@Override
				public void write(char[] cbuf, int off, int len) throws IOException {
					buffer.write(new String(cbuf, off, len).getBytes(charset));
				}

				@Override
				public void flush() {
				}

				@Override
				public void close() {
				}
			});
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
	}

	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setHeader(String name, String value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.addHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.setIntHeader(name, value);
	}

	@Override
	public void addIntHeader(String name, int value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.addIntHeader(name, value);
	}

	@Override
	public void resetBuffer() {
		buffer.reset();
	}

	@Override
	public void reset() {
		super.reset();
		buffer.reset();
	}
}
