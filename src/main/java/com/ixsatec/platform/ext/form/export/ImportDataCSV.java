/*
 * Takes a raw tab-separated upload, saves it as a comma-separated temporary file, runs CSVFormGen
 * over that file and saves the generated text as a second temporary file. Both files live in
 * csvtemp under the form.export directory with random UUID names. The reply is a plain-text link
 * to the field selection page that carries both names, so the next step can find the files.
 * writeFile does the tab-to-comma conversion, and writeFileAfter copies the generated text line by
 * line.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.CSVDataSource;
import com.ixsatec.platform.ext.exchange.CSVFormGen;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.log.OPLogger;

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
 * <p> 数据导入 </p>
 * <li> Post：上传CSV文件，返回字段选择页面的地址 </li>
 * 
 */
public class ImportDataCSV extends ItemResource {
	
	/**
	 * 空间id
	 */
	private String spaceId;
		
	public ImportDataCSV(Context context, Request request, Response response) {
		super(context, request, response);
		this.spaceId = (String) request.getAttributes().get("spaceId");
		// 构造ItemContext
		ItemContext itemContext = ItemContextBuilder.createItemContext(
				ContextDirectory.getDirectory("Storage"), new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {	
		
		try {
			//存储位置
			InputStream is = entity.getStream();
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			String fileName=UUID.randomUUID().toString();			
			String filePath=exportDir +"/csvtemp/"+fileName;
			// The directory is created before writeFile so that its FileOutputStream can open the
			// path; mkdirs does nothing when the directory already exists.
			new File(exportDir, "csvtemp").mkdirs();
			
			//把csv文件先存入服务器 然后 解析 生成form
			writeFile(is,filePath);		
			
			File filetmp = new File(filePath);
			InputStream istmp = new FileInputStream(filetmp);
			// The generator reads the converted comma-separated copy, not the original upload, so
			// it sees the commas that writeFile produced from tabs.
			CSVDataSource dataSource = new CSVDataSource(istmp); 
			dataSource.setEncoding("UTF-8");
			dataSource.setStartLine(1);
			CSVFormGen cf = new CSVFormGen(dataSource,"","");
			cf.process();

			String fileNamefm=UUID.randomUUID().toString();
			String filePathfm=exportDir +"/csvtemp/"+fileNamefm;

			// The generated output is encoded as UTF-8 bytes and passed through writeFileAfter,
			// which ends every line with CRLF.
			InputStream isfm = new ByteArrayInputStream(cf.buildStringOut().getBytes("UTF-8"));
			
			writeFileAfter(isfm,filePathfm);					
			
			getResponse().setStatus( Status.SUCCESS_OK);
			// The link carries the converted upload's name as csvId and the generated file's name
			// as csvfmid; both are bare UUIDs inside csvtemp.
			getResponse().setEntity(
					"/magicflu/html/form/importdatacsvselect.jsp?spaceId="+spaceId+"&csvId="+fileName+"&csvfmid="+fileNamefm,MediaType.TEXT_PLAIN);
		} catch (Exception ex) {
			// Failures go to the inherited handleException with the message; any temporary files
			// written before the failure remain on disk.
			this.handleException(ex.getMessage(), ex);
			return;

		} finally {
			TransactionContext.close();
			OPLogger.log(this.getRequest().getClientInfo().getAddress(),
					this.spaceId, null, "IMPORT", "导入Excel文件", null);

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
	 * 接受CSV文件流，写到filePath指定的位置
	 * 
	 * @param is
	 * @param path
	 * @throws IOException
	 */
	protected static void writeFile(InputStream is, String path)
			throws IOException {
		
		// The whole upload is read into memory and its lines are rejoined with CRLF, whatever line
		// ending the input used.
		BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8")); 


		FileOutputStream fos = new FileOutputStream(path);
		OutputStreamWriter os = new OutputStreamWriter(fos, "UTF-8");

		String line = null;
		String strTotal="";
		while ((line = br.readLine()) != null) {
			strTotal=strTotal+line+"\r\n";
		}
		//将所有的，换成其他的符号避免冲突
		strTotal = strTotal.replaceAll(",", "&#44;");
		strTotal = strTotal.replaceAll("\t", ",");	
		
		String strOut = "";
		// Line breaks are not separators here, so the last field of one row and the first field of
		// the next form a single item.
		String[] strlist = strTotal.split(",");
		for (int i=0;i<strlist.length;i++){
			String strItem = strlist[i];
			// A field that contains a double quote but does not start with one is wrapped in
			// quotes with its inner quotes doubled, e.g. ab"c becomes "ab""c"; the indexOf test
			// also guarantees the item is non-empty before charAt(0). Fields that already start
			// with a quote pass through unchanged.
			if(strItem.indexOf("\"")!=-1 && strItem.charAt(0)!= '"'){
				strItem = strItem.replace("\"", "\"\"");
				strItem = "\"" + strItem + "\""; 
			}	
			if (i==0){
				strOut += strItem;
			}else{
				strOut += ","+strItem;
			}
		}
		
		os.write(strOut);
		os.close();
	}
	/**
	 * 接受CSV文件流，写到filePath指定的位置
	 * 
	 * @param is
	 * @param path
	 * @throws IOException
	 */
	protected static void writeFileAfter(InputStream is, String path)
			throws IOException {
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8")); 

		//写入csv文件
		FileOutputStream fos = new FileOutputStream(path);
		OutputStreamWriter os = new OutputStreamWriter(fos, "UTF-8");

		String line = null;
		while ((line = br.readLine()) != null) {
			os.write(line+"\r\n");
		}
		os.close();
	}
	
	/**
	 * 按照规定将字符串数组里的TAB替换成,
	 * 
	 * @param data
	 * @param datalen
	 * @throws IOException
	 */
	protected static void makeCSV(byte[] data, int datalen) throws IOException {
		// Rewrites the array in place: each tab byte (9) among the first datalen bytes becomes a
		// comma (44). A datalen above data.length throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < datalen; i++) {
			if (data[i] == (byte) 9) {
				data[i] = (byte) 44;
			}
		}
	}

}
