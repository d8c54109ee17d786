/*
 * Handles an upload that pairs a form description with a CSV file already stored in the csvtemp
 * folder under the form.export directory and named by csvId. The upload is saved under a random
 * UUID name with tabs turned into commas, then read back as one string. That string and a CSV data
 * source go to CSVFormGen, and the generated form is saved under a second UUID name. The response
 * names both files for a follow-up import call, and reading or removing the resource is not
 * supported.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVFormGen;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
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
 * 导入CSV文件表单
 */
public class ImportDataCSVForm extends ItemResource {

	private String spaceId;

	public ImportDataCSVForm(Context context, Request request,
			Response response) {
		super(context, request, response);
		this.spaceId = (String) request.getAttributes().get("spaceId");
		// Each resource gets its own item context, backed by the Storage directory and a fresh
		// Groovy binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		this.setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {

		URIInstance uriInstance = new URIInstance();
		uriInstance.setUri(this.getRequest().getResourceRef().getQuery());
		uriInstance.getString("csvfmid");
		String csvId = uriInstance.getString("csvId");
		String force=uriInstance.getString("force");
		try {
			InputStream is = entity.getStream();
			String exportDir = SystemConfig.getInstance().getProperty(
					"form.export");
			String fileName = UUID.randomUUID().toString();

			String filePath = exportDir + "/csvtemp/" + fileName;
			String fileCSVPath =  exportDir + "/csvtemp/" + csvId;
			// Canonicalising resolves any .. segments in csvId, so the CSV must sit directly
			// inside csvtemp; for example csvId ../x resolves into the export directory itself and
			// is rejected.
			File csvParent = new File(fileCSVPath).getCanonicalFile().getParentFile();
			if (csvParent == null || !csvParent.equals(new File(exportDir + "/csvtemp").getCanonicalFile())) {
				throw new IOException("Invalid csvId");
			}
			writeFile(is, filePath);
			
			File filecvstmp = new File(fileCSVPath);
			File fileformtmp = new File(filePath);
			
			InputStream iscsvtmp = new FileInputStream(filecvstmp);
			InputStream isformtmp = new FileInputStream(fileformtmp);

			StringBuffer buffer = new StringBuffer();
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(isformtmp, "UTF-8"));

			String line = "";
			// readLine drops line terminators, so the form description is joined into one string
			// with nothing between its lines.
			while ((line = bufferReader.readLine()) != null) {
				buffer.append(line);
			}

			
			line = buffer.toString();
			CSVDataSource dataSource = new CSVDataSource(iscsvtmp);
			dataSource.setStartLine(1);
			dataSource.setEncoding("UTF-8");
			
			CSVFormGen cf = new CSVFormGen(dataSource, "", "");
			
			cf.setCsvfilename(fileCSVPath);
			
			cf.setFormDes(line);
			
			String fileNamefm = UUID.randomUUID().toString();
			
			String filePathfm = exportDir + "/csvtemp/" + fileNamefm;
			
			 // The generated form is encoded as UTF-8 and saved under a new UUID name, passing
			 // through the same tab-to-comma step.
			 InputStream isfm = new ByteArrayInputStream(cf
					.buildStringOutForm().getBytes("UTF-8"));			

			 writeFile(isfm, filePathfm);
			
			getResponse().setStatus(Status.SUCCESS_OK);
			// Plain-text service path naming the generated form file and csvId; force is true
			// whenever getString returned non-null for it.
			getResponse().setEntity("/magicflu/service/s/"+spaceId+"/import/csv/"+ fileNamefm+"/"+ csvId+"?force="+(force!=null),MediaType.TEXT_PLAIN);
			return ;
		} catch (Exception ex) {
			// Any failure, including the Invalid csvId check, goes to handleException with its
			// message.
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

	protected static void writeFile(InputStream is, String path)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		byte[] data = new byte[8192];
		int len = -1;
		// Copies in 8192-byte chunks until read returns -1, rewriting each chunk in place before
		// writing it.
		while ((len = is.read(data, 0, 8192)) > -1) {
			makeCSV(data, len);

			fos.write(data, 0, len);
		}
		fos.close();

	}

	protected static void makeCSV(byte[] data, int datalen) throws IOException {

		// Only the first datalen bytes are touched: each tab (9) becomes a comma (44), so a chunk
		// holding a, tab, b is written as a,b.
		for (int i = 0; i < datalen; i++) {
			if (data[i] == 9) {
				data[i] = 44;
			}
		}

	}

}
