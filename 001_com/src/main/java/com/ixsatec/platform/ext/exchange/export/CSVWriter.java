/*
 * Exports the records of one form's table to a CSV file in Excel's dialect. It writes two
 * description rows, a header row, and then one row per record that matches whereSql. The select
 * lists the chosen fields' columns, then ATTACHMENTPATH and ID, and a count over the same table
 * and filter first sets the progress total. Each cell's text depends on anonymous mode and on the
 * attachment mode, where mode 2 turns html, webpage2 and attachment values into URLs. An optional
 * attachment listener is started before the query, told about each row, and finished in the
 * finally block whether or not the export fails.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.database.ExtractTextFromXml;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.util.PlatformUtil;

import java.io.FileWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CSVWriter extends DataExporter {

	@Override
	public void exportData() {
		CsvListWriter writer = null;
		try {
			// FileWriter writes in the platform's default encoding, and EXCEL_PREFERENCE sets the
			// quoting and delimiter rules for every row.
			writer = new CsvListWriter(new FileWriter(this.filePath),
					CsvPreference.EXCEL_PREFERENCE);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			this.progress.setStatus("开始输出描述信息...");
			// The first row holds the form label and the export time, and the second holds the
			// form description, both ahead of the header.
			writer.write(new String[] { form.getLabel(),
					"导出时间：" + sdf.format(new Date()) });
			writer.write(new String[] { "表单描述：" + form.getDesc() });

			this.progress.setStatus("开始构造查询语句...");

			StringBuffer sql = new StringBuffer("select ");

			List<String> fieldLabels = new ArrayList<String>();
			// When numbering is on, the header gets a leading column, and each data row gets a
			// matching sequence cell so the columns stay aligned.
			if (isExportNumber())
				fieldLabels.add("次序");

			// The header labels and the select columns are built in the same loop, so the header
			// order always matches the order of the values.
			for (String fieldName : selectedFieldNames) {
				fieldLabels.add(form.fieldLabel(fieldName));

				if ("attachment".equals(form.fieldType(fieldName))) {
					// 0 leaves attachment columns empty, 1 and 2 select the stored value
					switch (getExportAttachment()) {
					case 0:
						// An empty string aliased to the real column name keeps the later
						// rs.getString lookups by column name working in mode 0.
						sql.append("'' AS "
								+ TableConstants.tableFieldName(fieldName)
								+ ",");
						break;
					case 1:
						sql.append(TableConstants.tableFieldName(fieldName)
								+ ",");
						break;
					case 2:
						sql.append(TableConstants.tableFieldName(fieldName)
								+ ",");
						break;
					}
				} else
					sql.append(TableConstants.tableFieldName(fieldName) + ",");
			}

			// Each field column ends with a comma, so ATTACHMENTPATH closes the list, and the
			// select stays valid even when no fields are selected.
			sql.append("ATTACHMENTPATH");
			// ID is added unless a field named ID is already selected, because each row reads
			// rs.getString("ID") to build download URLs.
			if(!selectedFieldNames.contains("ID"))
				sql.append(",ID");
			sql.append(" from " + TableConstants.tableName(form.getTableId()));
			sql.append(" where " + this.whereSql);
			
			this.progress.setStatus("开始输出表头...");
			writer.write(fieldLabels);
			
			if(this.attachmentListener != null){
				attachmentListener.setSelectedFieldNames(selectedFieldNames);
				attachmentListener.setSourceForm(form);
				attachmentListener.start();
			}
			
			Statement st = TransactionContext.getConnection().createStatement();
			// The count uses the same table and where clause as the main query, so the total
			// matches the number of rows iterated.
			ResultSet rscount = st.executeQuery("select count(*) from " + TableConstants.tableName(form.getTableId()) + " where " + this.whereSql);
			rscount.next();
			this.progress.setTotalRecords(rscount.getInt(1));
			rscount.close();
			st.close();
			

			PreparedStatement pstmt = TransactionContext.getConnection()
					.prepareStatement(sql.toString());

			ResultSet rs = pstmt.executeQuery();

			this.progress.setStatus("开始输出数据...");
			this.progress.start();
			while (rs.next()) {
				String recordId = rs.getString("ID");
				// This exception is thrown outside the per-row try, so cancelling ends the whole
				// export through the outer catch and marks the progress as corrupted.
				if (this.isCanceled())
					throw new RuntimeException("用户取消导出任务");
				try {
					List<String> values = new ArrayList<String>();
					
					if (isExportNumber())
						values.add(this.progress.getSuccessCounter() + 1 + "");

					for (String fieldName : selectedFieldNames) {
						
						// Anonymous mode blanks system user and time fields. Other fields follow
						// the same rules as the non-anonymous branch below.
						if (isExportAsAnonymous()) {
							if (TableConstants.isSystemUserField(fieldName)
									|| TableConstants
											.isSystemTimeField(fieldName)) {
								values.add("");
								continue;
							} else if ("html".equals(form
									.fieldType(fieldName))
									|| "webpage2".equals(form
											.fieldType(fieldName))) {
								if (getExportAttachment() == 2)
									values.add("http://"
											+ PlatformUtil
													.getMagicfluServerName(null)
											+ "/magicflu/html/form/attachments"
											+ rs.getString("ATTACHMENTPATH")
											+ fieldName
											+ "/"
											+ rs.getString(TableConstants
													.tableFieldName(fieldName)));
								else
									values.add(rs.getString(TableConstants
											.tableFieldName(fieldName)));
							} else{
								if(getExportAttachment() == 2 && "attachment".equals(form.fieldType(fieldName))){
									// The stored value is parsed into ids, and each non-blank id
									// becomes a download URL ending in a newline, all placed in a
									// single cell. The continue skips adding the raw value.
									List<String> ids = ExtractTextFromXml.extaractIds(rs.getString(TableConstants.tableFieldName(fieldName)));
									StringBuffer sb = new StringBuffer();
									for(String id : ids){
										if(id != null && id.trim().length() >= 1){
											sb.append("http://" + PlatformUtil.getMagicfluServerName(null) + "/magicflu/service/s/"
													+ form.getSpaceId() + "/forms/" + form.getId()
													+ "/records/" + recordId + "/" + fieldName + "/attachments/download/" 
													+ id + "\n");
										}
									}
									values.add(sb.toString());
									continue;
								}
								values.add(rs.getString(TableConstants
										.tableFieldName(fieldName)));
							}
						} else if ("html".equals(form
								.fieldType(fieldName))
								|| "webpage2".equals(form
										.fieldType(fieldName))) {
							if (getExportAttachment() == 2)
								values.add("http://"
										+ PlatformUtil
												.getMagicfluServerName(null)
										+ "/magicflu/html/form/attachments"
										+ rs.getString("ATTACHMENTPATH")
										+ fieldName
										+ "/"
										+ rs.getString(TableConstants
												.tableFieldName(fieldName)));
							else
								values.add(rs.getString(TableConstants
										.tableFieldName(fieldName)));
						} else {
							if(getExportAttachment() == 2 && "attachment".equals(form.fieldType(fieldName))){
								List<String> ids = ExtractTextFromXml.extaractIds(rs.getString(TableConstants.tableFieldName(fieldName)));
								StringBuffer sb = new StringBuffer();
								for(String id : ids){
									if(id != null && id.trim().length() >= 1){
										sb.append("http://" + PlatformUtil.getMagicfluServerName(null) + "/magicflu/service/s/"
												+ form.getSpaceId() + "/forms/" + form.getId()
												+ "/records/" + recordId + "/" + fieldName + "/attachments/download/" 
												+ id + "\n");
									}
								}
								values.add(sb.toString());
								continue;
							}
							values.add(rs.getString(TableConstants
									.tableFieldName(fieldName)));
						}
					}
					
					if(this.attachmentListener != null){
						// The listener gets the values without the sequence cell, so its indexes
						// line up with selectedFieldNames.
						this.attachmentListener.notify(isExportNumber() ? values.subList(1, values.size()) : values, form, selectedFieldNames, rs.getString("ATTACHMENTPATH"));
					}
					
					writer.write(values);

					// The success counter rises only after the row is written, and the next row's
					// sequence number is read from it.
					this.progress.increaseSuccess();
				} catch (Exception ex) {
					// A failed row is logged at level 1 and counted as a failure, and the loop
					// moves on to the next record.
					ex.printStackTrace();
					this.logger.log(ex.getMessage(), 1);
					this.progress.increaseFail();
				}
			}
			rs.close();
			pstmt.close();
		} catch (Exception ex) {
			// A failure outside a row is logged at level 2, marks the progress corrupted, and puts
			// the message in the status.
			ex.printStackTrace();
			this.logger.log(ex.getMessage(), 2);
			this.progress.setCorrupted(true);
			this.progress.setStatus(ex.getMessage());
		} finally {
			if(this.attachmentListener != null){
				this.attachmentListener.finish();
			}
			
			try {
				// Closing flushes the buffered rows to the file. A close error is only logged.
				if (writer != null)
					writer.close();
			} catch (Exception ex) {
				this.logger.log(ex.getMessage(), 2);
			}
		}
	}
}
