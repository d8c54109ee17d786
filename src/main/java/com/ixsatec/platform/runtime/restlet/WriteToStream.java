/*
 * Defines a single-method callback that writes content to a caller-supplied OutputStream.
 */
package com.ixsatec.platform.runtime.restlet;

import java.io.OutputStream;

public interface WriteToStream {

    /**
     * Declares no checked exceptions, so implementations must handle any IOException internally.
     */
    void write(OutputStream out);
}
