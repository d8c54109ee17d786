/*
 * Streams a stored form file back to the browser as a download over GET. The formId parameter
 * picks a file directly inside the configured upload folder. The formLabel parameter is unescaped
 * and sanitized, then becomes the suggested file name with an ".mft" suffix. The whole file is
 * read into memory before any byte is written, and the response stream is closed in every case.
 */
package com.ixsatec.platform.runtime.deprecated;

import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.URLUTF8Encoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {

    static final long serialVersionUID = 1L;

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletOutputStream outputStream = response.getOutputStream();
        try {
            response.setContentType("application/force-download");

            String formLabel = request.getParameter("formLabel");
            formLabel = URLUTF8Encoder.unescape(formLabel);
            final String fileName = (formLabel + ".mft")
                    .replaceAll("[\\p{Cntrl}\"\\\\]", "_");
            final String formId = request.getParameter("formId");
            // the form id names a file directly inside the upload folder
            if (formId != null
                    && (formId.indexOf('/') > -1 || formId.indexOf('\\') > -1)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            final String path = SystemConfig.getInstance()
                    .getProperty("form.upload") + "/" + formId;
            // The name's bytes are re-decoded as ISO-8859-1 so each byte maps to one header
            // character.
            response.setHeader(
                    "Content-Disposition",
                    "attachment; filename=\""
                            + new String(fileName.getBytes(), "ISO-8859-1")
                            + "\"");
            final FileInputStream fis = new FileInputStream(path);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];
            int bytesRead = 0;

            // Reads in 8192-byte chunks until read returns -1, so the client receives nothing
            // until the file has been fully read.
            while ((bytesRead = fis.read(buffer, 0, 8192)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }

            byte data[] = baos.toByteArray();
            baos.close();
            fis.close();
            ((OutputStream) outputStream).write(data);
            ((OutputStream) outputStream).flush();
        } finally {
            ((OutputStream) outputStream).close();
        }
    }

}
