/*
 * Handles an upload of a form description and merges it with a CSV file already stored in the
 * csvtemp folder under the configured form.export directory. The upload is saved under a random
 * UUID name with tabs turned into commas, then read back as one string and passed with the CSV to
 * CSVFormGen. The generated form text is saved under a second UUID name. The response body is a
 * service path naming the space, the generated file, the CSV id and a force flag.
 * TransactionContext is closed after each request, on success or failure.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVFormGen;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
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

public class ImportDataCSVForm extends ItemResource {
	
	/**
	 * 空间id
	 */
	private String spaceId;
		
	public ImportDataCSVForm(Context context, Request request, Response response) {
		super(context, request, response);
		// spaceId comes from the route attribute and is only echoed into the returned path.
		this.spaceId = (String) request.getAttributes().get("spaceId");
		// 构造ItemContext
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		
		URIInstance uriInstance = new URIInstance();		
		uriInstance.setUri(this.getRequest().getResourceRef().getQuery());
		
		uriInstance.getString("csvfmid");
		String csvId = uriInstance.getString("csvId");
		// force is only tested for presence, so any value, even empty, yields force=true in the
		// returned path; absence yields false.
		String force = uriInstance.getString("force");		
		
		try {
			// csvId只能是csvtemp下的文件名
			if (csvId != null && (csvId.contains("/") || csvId.contains("\\") || csvId.contains(".."))) {
				throw new IllegalArgumentException("csvId");
			}
			//存储位置
			InputStream is = entity.getStream();
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			// A fresh UUID per upload keeps concurrent uploads from writing to the same file.
			String fileName=UUID.randomUUID().toString();			//FORM ID
			String filePath=exportDir +"/csvtemp/"+fileName;
			String fileCSVPath=exportDir +"/csvtemp/"+csvId;
			
			//把上传的form先存入服务器 然后 生成的form再存入服务器
			writeFile(is,filePath);					
			
			File filecvstmp = new File(fileCSVPath);
			File fileformtmp = new File(filePath);
			InputStream iscsvtmp = new FileInputStream(filecvstmp);
			InputStream isformtmp = new FileInputStream(fileformtmp);
			
			//读取FORM
			StringBuffer buffer = new StringBuffer();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(isformtmp,"UTF-8"));
			String line = "";
			
			// readLine drops line terminators, so lines are joined with nothing between them:
			// "a\nb" becomes "ab".
			while ((line = bufferReader.readLine()) != null) {
				buffer.append(line);
			}
			line=buffer.toString();
			
			//将Form内容和CSV导入相应数据
			CSVDataSource dataSource = new CSVDataSource(iscsvtmp); 
			dataSource.setStartLine(1);
			dataSource.setEncoding("UTF-8");
			CSVFormGen cf = new CSVFormGen(dataSource,"","");
			cf.setCsvfilename(fileCSVPath);
			cf.setFormDes(line);

			String fileNamefm=UUID.randomUUID().toString();
			String filePathfm=exportDir +"/csvtemp/"+fileNamefm;

			// The generated form goes through writeFile as well, so any tabs in it also become
			// commas.
			InputStream isfm = new ByteArrayInputStream(cf.buildStringOutForm().getBytes("UTF-8"));
			
			writeFile(isfm,filePathfm);	
			
			getResponse().setStatus( Status.SUCCESS_OK);
			getResponse().setEntity(
					"/magicflu/service/s/"+spaceId+"/import/csv/"+fileNamefm+"/"+csvId+"?force="+(force!=null),MediaType.TEXT_PLAIN);
		} catch (Exception ex) {
			// Any failure, including the csvId check, goes to handleException instead of the
			// success response.
			this.handleException(ex.getMessage(), ex);
			return;

		} finally {
			TransactionContext.close();
		}
	}

	

	@Override
	protected Representation representItem(Variant variant) {
		// Only POST is supported; GET throws.
		throw new RuntimeException("该方法未实现");
	}

	@Override
	protected void removeItem() {
		// DELETE is not supported either and throws.
		throw new RuntimeException("该方法未实现");	
	}
	
	
	/**
	 * 接受CSV文件流，写到filePath指定的位置
	 * 
	 * @param is
	 * @param path
	 * @throws IOException
	 */
	protected static void writeFile(InputStream is, String path)
			throws IOException {

		// Creates or overwrites the file at path and copies the stream in 8192-byte chunks.
		FileOutputStream fos = new FileOutputStream(path);
		byte[] data = new byte[8192];
		int len = -1;
		while ((len = is.read(data, 0, data.length)) > -1) {
			// Tabs are replaced in place before writing; only the first len bytes of the buffer
			// are valid.
			makeCSV(data, len);
			fos.write(data, 0, len);
		}
		fos.close();
	}
	
	/**
	 * 按照规定将字符串数组里的TAB替换成,
	 * 
	 * @param data
	 * @param datalen
	 * @throws IOException
	 */
	protected static void makeCSV(byte[] data, int datalen) throws IOException {
		for (int i = 0; i < datalen; i++) {
			// Byte 9 is TAB and 44 is a comma; a byte-wise swap is correct for UTF-8 because ASCII
			// bytes never occur inside multibyte sequences.
			if (data[i] == (byte) 9) {
				data[i] = (byte) 44;
			}
		}
	}

}
