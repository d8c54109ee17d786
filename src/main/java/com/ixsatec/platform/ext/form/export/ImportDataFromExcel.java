/*
 * Converts spreadsheet cells pasted into a web form, which arrive as tab-separated text, into a
 * CSV file and starts a background import of it into a target form. The constructor reads the
 * route attributes and form fields, and acceptRepresentation uses them in turn. writeFile turns
 * the pasted text into CSV in a temporary file. The file is saved as a StorageArea and then
 * deleted. A DataImporter is configured and handed to ImportExcecutor, and the response body is a
 * plain-text URL: the progress page on success, or the referring page with an error message on
 * failure.
 */
package com.ixsatec.platform.ext.form.export;

import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.ImportExcecutor;
import com.ixsatec.platform.ext.exchange.upload.DataFileSaver;
import com.ixsatec.platform.ext.form.storage.StorageArea;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.log.OPLogger;
import com.ixsatec.platform.util.URLUTF8Encoder;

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
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

/**
 * 将复制得到的Excel表格数据转成CSV文件，并保存为StorageArea
 */
public class ImportDataFromExcel extends ItemResource {

	/**
	 * formId, spaceId, desc and updateCsv come from the request's route attributes; the remaining
	 * string fields come from the posted form body, and all of them are read once in the
	 * constructor.
	 */
	String formId = null;
	String spaceId = null;
	String desc = null;
	String updateCsv = null;
	URIInstance uriInstance = null;
	String mainFormId = null;
	String mainRecordId = null;
	String referenceFieldName = null;
	/**
	 * Raw pasted text, with cells separated by tabs and rows by line breaks.
	 */
	String csvcontent = null;

	public ImportDataFromExcel(Context context, Request request, Response response) {
		super(context, request, response);
		formId = (String) request.getAttributes().get("formId");
		spaceId = (String) request.getAttributes().get("spaceId");
		desc = (String) request.getAttributes().get("desc");
		try {
			if (desc != null) {
				// A decoding failure is swallowed, so desc keeps its undecoded value.
				desc = URLDecoder.decode(desc, "UTF-8");
			}
		} catch (Exception ex) {
		}
		updateCsv = (String) request.getAttributes().get("updateCsv");

		Form form = request.getEntityAsForm();
		mainFormId = form.getFirstValue("mainFormId");
		mainRecordId = form.getFirstValue("mainRecordId");
		referenceFieldName = form.getFirstValue("referenceFieldName");
		csvcontent = form.getFirstValue("csvcontent");

		// The item context is built over the "Storage" directory with an empty Groovy Binding.
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Storage"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		// Fallback page used when the request carries no referrer.
		String rurl = getRequest().getReferrerRef() == null ? "/magicflu/html/import/importindex.jsp" : getRequest().getReferrerRef().getPath();
		try {

			// 将Excel复制进来的FORM表单内容存入文件系统中
			String exportDir = SystemConfig.getInstance().getProperty("form.export");
			// A random UUID name keeps concurrent pastes from writing to the same file in csvtemp.
			String fileName = UUID.randomUUID().toString();
			String filePath = exportDir + "/csvtemp/" + fileName;

			// writeFile converts the text to CSV on disk, and the file is reopened as the stream
			// DataFileSaver reads; it is closed and deleted once saving returns.
			ImportDataFromExcel.writeFile(new ByteArrayInputStream(csvcontent.getBytes("UTF-8")), filePath);
			InputStream istmp = new FileInputStream(filePath);

			StorageArea sa = new StorageArea();
			sa.setSpaceId(spaceId);
			sa.setCreatorname(getNickName());
			sa.setCreatornum(getDigitalID());
			sa.setUpdatorname(getNickName());
			sa.setUpdatornum(getDigitalID());

			com.ixsatec.platform.ext.form.Form form = com.ixsatec.platform.ext.form.Form.load(formId);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			sa.setDesc(desc);
			// A placeholder or blank description is replaced with the form label, an underscore
			// and the current time in yyyy_MM_dd_HH_mm_ss form.
			if (desc.startsWith("请输入描述") || desc.trim().equals("")) {
				sa.setDesc(form.getLabel() + "_" + sdf.format(new Date()));
			}
			sa.setExpOrImp(1);
			sa = DataFileSaver.save(istmp, sa, true, false, 1, null);
			istmp.close();
			new File(filePath).delete();
			
			
			boolean keepTime = false;
			boolean keepCreator = false;
			boolean bUpdateCsv = false;

			try {
				// parseBoolean is true only for "true" in any case; null or any other text gives
				// false.
				bUpdateCsv = Boolean.parseBoolean(updateCsv);
			} catch (Exception ex) {
			}

			DataImporter di = DataImporter.createImporter(1);
			di.setKeepTime(keepTime);
			di.setKeepCreator(keepCreator);
			di.setUpdateCsv(bUpdateCsv);
			di.setTargetForm(form);

			di.setUser(getNickName());
			di.setUserNo(getDigitalID());
			di.setStorageArea(sa);
			di.setGenerateForm(false);
			di.setMainRecordId(mainRecordId);
			di.setMainFormId(mainFormId);
			di.setReferenceFieldName(referenceFieldName);

			// 将导入任务发送到后台运行
			ImportExcecutor.execute(di, di.getTaskId(), getSecurityContext());

			// Polls every 100 ms until the task is registered; once counter passes 300, after
			// about 30 seconds, it stops waiting and returns the progress URL anyway.
			int counter = 0;
			while (ImportExcecutor.getTask(di.getTaskId()) == null) {
				try {
					Thread.sleep(100);
					if (counter++ > 300)
						break;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			getResponse().setStatus(Status.SUCCESS_OK);
			getResponse().setEntity("/magicflu/html/import/importprogress.jsp?spaceId=" + spaceId + "&taskId="
					+ di.getTaskId() + "&generateForm=false&updateCsv=" + bUpdateCsv, MediaType.TEXT_PLAIN);

		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the client receives the referrer (or default) page with the exception
			// message URL-encoded as the error parameter.
			rurl = getRequest().getReferrerRef() == null ? rurl : getRequest().getReferrerRef().getPath();
			getResponse().setEntity(
					rurl + "?spaceId=" + spaceId + "&error=" + URLUTF8Encoder.encode(ex.getMessage()),
					MediaType.TEXT_PLAIN);
		} finally {
			// Runs on both paths, so the transaction context is closed and the import is logged
			// even when it fails.
			TransactionContext.close();
			OPLogger.log(getRequest().getClientInfo().getAddress(), spaceId, formId, "IMPORT", "Excel粘贴导入", null);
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
	 * Rewrites tab-separated text from the stream as comma-separated CSV at path, merging cells
	 * that were split across lines.
	 */
	protected static void writeFile(InputStream is, String path) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		FileOutputStream fos = new FileOutputStream(path);
		OutputStreamWriter os = new OutputStreamWriter(fos);
		
		String line = null;
		String strTotal = "";
		// Every line is re-terminated with CRLF, whatever line ending it had.
		while ((line = br.readLine()) != null) {
			strTotal = strTotal + line + "\r\n";
		}

		// 将CSV中数据里面包含的逗号替换为HTML数据转义符"&#44;"
		strTotal = strTotal.replaceAll(",", "&#44;");
		// 将CSV中数据里面的制表符替换为逗号
		strTotal = strTotal.replaceAll("\t", ",");
		
		String strOut = "";
		// The -1 limit keeps trailing empty parts; the last element, after the final CRLF, is
		// always empty, which is why the loop stops one short.
		String[] lines = strTotal.split("\r\n", -1);
		for (int j = 0; j < lines.length - 1; j++) {
			String row = lines[j];
			// 以引号开头的单元格里有换行（引号未闭合）时，接上下一行
			String last = row.substring(row.lastIndexOf(',') + 1);
			// An odd quote count in a last cell that starts with a quote means it is still open,
			// so the next line is appended. For example, x,"foo followed by bar" becomes one row.
			// The j bound keeps the trailing empty element from being appended.
			while (j < lines.length - 2 && last.startsWith("\"") && (last.length() - last.replace("\"", "").length()) % 2 == 1) {
				row = row + "\r\n" + lines[++j];
				last = row.substring(row.lastIndexOf(',') + 1);
			}
			String[] strlist = row.split(",", -1);
			for (int i = 0; i < strlist.length; i++) {
				String strItem = strlist[i];
				// A cell holding a quote but not starting with one is quoted CSV-style: a"b
				// becomes "a""b". Empty cells fail the first test, so charAt(0) is never reached
				// for them.
				if (strItem.indexOf("\"") != -1 && strItem.charAt(0) != '"') {
					strItem = strItem.replace("\"", "\"\"");
					strItem = "\"" + strItem + "\"";
				}
				if (i == 0) {
					strOut = strOut + strItem;
				} else {
					strOut = strOut + "," + strItem;
				}
			}
			strOut = strOut + "\r\n";
		}
		
		os.write(strOut);
		os.close();
	}
}
