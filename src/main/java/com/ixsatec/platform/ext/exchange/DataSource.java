/*
 * Supplies an input stream to read, plus a close that may throw IOException.
 */
package com.ixsatec.platform.ext.exchange;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
	
	InputStream getInputStream();
	
	void close() throws IOException;

}
