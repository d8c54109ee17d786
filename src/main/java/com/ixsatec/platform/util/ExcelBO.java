/*
 * Streams a feed's items out as CSV: write delegates to toExcel, which emits header rows for the
 * sheet name and export time, the description and the column headings. It then pulls pages from
 * the resource and writes one row per item through toRecord. The setters must run first, since
 * toExcel reads headContent, resource and totalCount directly.
 */
package com.ixsatec.platform.util;

import au.com.bytecode.opencsv.CSVWriter;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.model.base.FeedResource;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.runtime.restlet.WriteToStream;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExcelBO implements WriteToStream {
	private String sheetName;
	private List<String> headContent;
	private String desc;
	private FeedResource resource;
	private int totalCount;
	
	
	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public FeedResource getResource() {
		return resource;
	}
	public void setResource(FeedResource resource) {
		this.resource = resource;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getSheetName() {
		return sheetName;
	}
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
	public List<String> getHeadContent() {
		return headContent;
	}
	public void setHeadContent(List<String> headContent) {
		this.headContent = headContent;
	}
	
	@Override
	public void write(OutputStream os) {
		toExcel(os);
	}
	
	public void toExcel(OutputStream os){
		try{

			Date now = new Date();
			DateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strNowTime = d.format(now);
			// Uses the platform default charset; the writer is flushed but never closed, so the
			// caller's stream stays open.
			CSVWriter cw = new CSVWriter(new OutputStreamWriter(os));
			
			// Built as one comma-joined string and split back into cells, so a comma inside the
			// sheet name or description yields extra cells.
			String strHeader = this.sheetName + "," +"导出时间:," + strNowTime;
			cw.writeNext(strHeader.split(","));
			
			strHeader = "表单描述:," + desc;
			cw.writeNext(strHeader.split(","));
			
			cw.writeNext(headContent.toArray(new String[0]));
			
			cw.flush();
	
			ItemFeed feed = null;
			// Page size is the smaller of 100 and totalCount: 250 gives 100, 40 gives 40.
			int pageSize = 100<totalCount?100:totalCount;
			// Pages are read until the resource returns null, flushing after each page.
			while((feed = resource.getNextItemFeed(pageSize))!=null){
				List<Item> list = feed.getItems();
				for(Item item:list){
					Record record = toRecord(item);
					cw.writeNext((String[]) record.toList().toArray(new String[0]));
				}
				cw.flush();
			}
		}catch(Exception ex){
			throw new RuntimeException("ExcelBO.toExcel", ex);
		}
		
	}
	
	/**
	 * 记录查询的结果行是QueryResultRow，取其主记录
	 */
	public static Record toRecord(Item item) {
		// Any other item must itself be a Record, or the cast throws.
		return item instanceof QueryResultRow ? ((QueryResultRow) item).getMainRecord() : (Record) item;
	}

	private String toISO88591(String src) {
		return src;
	}
	
}
