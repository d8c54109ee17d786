/*
 * Turns an uploaded tab-separated body into comma-separated text and saves it as a randomly named
 * file under the form.export directory's csvtemp folder. It then runs CSVFormGen over that file
 * and saves the generated output as a second random file. The response body is a plain-text page
 * path carrying the space id and both file names, so a later request can find the two files.
 * Failures go to handleException.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVFormGen;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.lang.Binding;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 导入CSV文件
 */
public class ImportDataCSV extends ItemResource {

	private String spaceId;

	public ImportDataCSV(Context context, Request request,
			Response response) {
		super(context, request, response);
		// spaceId comes from the route attributes and is only echoed into the response path; a
		// null value is concatenated as the text "null".
		this.spaceId = (String) request.getAttributes().get("spaceId");
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {

		try {
			InputStream is = entity.getStream();
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");
			// A random UUID name keeps concurrent uploads from overwriting each other's files; the
			// csvtemp folder must already exist, because FileOutputStream does not create
			// directories.
			String fileName = UUID.randomUUID().toString();

			String filePath = exportDir + "/csvtemp/" + fileName;
			writeFile(is, filePath);
			File filetmp = new File(filePath);

			// The converted file is reopened here because the request stream has already been
			// consumed by writeFile.
			InputStream istmp = new FileInputStream(filetmp);
			CSVDataSource dataSource = new CSVDataSource(istmp);
			dataSource.setEncoding("UTF-8");
			dataSource.setStartLine(1);
			CSVFormGen cf = new CSVFormGen(dataSource, "", "");
			cf.process();
			String fileNamefm = UUID.randomUUID().toString();
			String filePathfm = exportDir + "/csvtemp/" + fileNamefm;
			InputStream isfm = new ByteArrayInputStream(cf.buildStringOut()
					.getBytes("UTF-8"));
			writeFileAfter(isfm, filePathfm);
			getResponse().setStatus(Status.SUCCESS_OK);
			// csvId names the converted data file and csvfmid names the generated output file,
			// both inside csvtemp.
			getResponse().setEntity(
					"/magicflu/html/form/importdatacsvselect.jsp?spaceId="
							+ spaceId + "&csvId=" + fileName + "&csvfmid="
							+ fileNamefm, MediaType.TEXT_PLAIN);
		} catch (Exception ex) {
			handleException(ex.getMessage(), ex);
		}

	}

	@Override
	protected Representation representItem(Variant variant) {
		throw new RuntimeException("该方法未实现");

	}

	@Override
	protected void removeItem() {
		throw new RuntimeException("该方法未实现");
	}

	/**
	 * Reads the whole stream as UTF-8 lines joined with CRLF. Commas already in the text first
	 * become the character reference "&#44;", so they are not taken for separators, and then each
	 * tab becomes a comma. Splitting happens only on commas, so a line break stays inside an item:
	 * "x\ty\r\nz\tw\r\n" gives "x", "y\r\nz" and "w\r\n". An item that contains a double quote but
	 * does not start with one has its quotes doubled and is wrapped in quotes, so b"c becomes
	 * "b""c". Empty input writes an empty file.
	 */
	protected static void writeFile(InputStream is, String path)
			throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		FileOutputStream fos = new FileOutputStream(path);
		OutputStreamWriter os = new OutputStreamWriter(fos, "UTF-8");
		String line = null;
		String strTotal = "";
		while ((line = br.readLine()) != null) {
			strTotal = strTotal + line + "\r\n";
		}
		strTotal = strTotal.replaceAll(",", "&#44;");

		strTotal = strTotal.replaceAll("	", ",");
		String strOut = "";
		String[] strlist = strTotal.split(",");
		for (int i = 0; i < strlist.length; i++) {
			String strItem = strlist[i];
			if (strItem.indexOf("\"") != -1) {
				if (strItem.charAt(0) != '\"') {
					strItem = strItem.replace("\"", "\"\"");
					strItem = "\"" + strItem + "\"";
				}
			}
			if (i == 0) {
				strOut = strOut + strItem;
			} else {
				strOut = strOut + "," + strItem;
			}

		}
		os.write(strOut);
		os.close();
	}

	/**
	 * Copies the stream line by line, so every line ending, including one after the last line, is
	 * written as CRLF; the text is otherwise unchanged.
	 */
	protected static void writeFileAfter(InputStream is, String path)
			throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is,
				"UTF-8"));
		FileOutputStream fos = new FileOutputStream(path);
		OutputStreamWriter os = new OutputStreamWriter(fos, "UTF-8");
		String line = null;

		while ((line = br.readLine()) != null) {
			os.write(line + "\r\n");
		}
		os.close();
	}

	/**
	 * Rewrites each tab byte (9) as a comma byte (44) in place, within the first datalen bytes.
	 */
	protected static void makeCSV(byte[] data, int datalen) throws IOException {

		for (int i = 0; i < datalen; i++) {
			if (data[i] == 9) {
				data[i] = 44;
			}
		}

	}

}
