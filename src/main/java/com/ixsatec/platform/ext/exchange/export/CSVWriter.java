/*
 * Writes the records of a form to a CSV file. It writes two info rows (form label with export
 * time, then description) and a row of column labels. It then runs countSql to set the progress
 * total, and runs querySql with the same where parameters. Each result row is turned into one line
 * of strings by field type, honouring per-field permission flags and anonymous mode. Each line
 * goes to an optional attachment listener before it is written. A failing row counts as a fail and
 * the export goes on; an error outside the rows marks progress corrupted. In every case the
 * listener is finished and the writer closed.
 */
package com.ixsatec.platform.ext.exchange.export;

import com.ixsatec.platform.database.ExtractTextFromXml;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.NumberFormatter;
import com.ixsatec.platform.util.OracleClobToStr;

import groovy.sql.InParameter;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CSVWriter extends DataExporter {

	/**
	 * Shared pattern for the export time in the first row and for every datetime and
	 * created/updated timestamp cell.
	 */
	private SimpleDateFormat datetimesdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void exportData() {

		org.supercsv.io.CsvListWriter writer = null;
		try{
			// Super CSV's Excel preference uses comma separators and quotes cells that hold
			// commas, quotes or line breaks, so the multi-line link cells built below stay in one
			// cell.
			writer = new CsvListWriter(new FileWriter(filePath), CsvPreference.EXCEL_PREFERENCE);

			SimpleDateFormat datesdf = new SimpleDateFormat("yyyy-MM-dd");

			//输出表单描述、导出时间
			progress.setStatus("开始输出描述信息...");
			writer.write(new String[]{form.getLabel(), "导出时间：" + datetimesdf.format(new Date())}); // 表单名
			writer.write(new String[]{"表单描述：" + form.getDesc()}); // 表单描述

			//输出表头
			List<String> fieldLabels = new ArrayList<String>();
			// The extra sequence label here must match the sequence value added at the start of
			// every data row, or columns shift by one.
			if(isExportNumber())fieldLabels.add("次序");
			for(String fieldName : selectedFieldNames){
				String fieldLabel = form.fieldLabel(fieldName);
				fieldLabels.add(fieldLabel);
			}
			progress.setStatus("开始输出表头...");
			writer.write(fieldLabels);

			// The listener learns the selected field names before any row is passed to it.
			if(attachmentListener != null){
				attachmentListener.setSelectedFieldNames(selectedFieldNames);
				attachmentListener.start();
			}

			// Parameters are bound by position from 1 in list order, so whereParameters must line
			// up with the placeholders of both countSql and querySql. An InParameter is bound as a
			// typed NULL rather than as an object.
			PreparedStatement cpstmt = TransactionContext.getConnection().prepareStatement(countSql);
			int index = 1;
			for(Object param : whereParameters){
				if(param instanceof InParameter){
					cpstmt.setNull(index++, ((InParameter)param).getType());
				} else{
					cpstmt.setObject(index++, param);
				}
			}

			if(SystemConfig.getInstance().isDebug()){
				System.out.println("CSVWriter#countSql:" + countSql + "|" + whereParameters);
			}

			ResultSet rscount = cpstmt.executeQuery();
			// Assumes the count query returns one row; its first column becomes the total used for
			// progress.
			rscount.next();
			progress.setTotalRecords(rscount.getInt(1));
			rscount.close();
			cpstmt.close();

			PreparedStatement pstmt = TransactionContext.getConnection().prepareStatement(querySql);
			index = 1;
			for(Object param : whereParameters){
				if(param instanceof InParameter){
					pstmt.setNull(index++, ((InParameter)param).getType());
				} else{
					pstmt.setObject(index++, param);
				}
			}
			
			if(SystemConfig.getInstance().isDebug()){
				System.out.println("CSVWriter#querySql:" + querySql + "|" + whereParameters);
			}

			ResultSet rs = pstmt.executeQuery();

			//输出数据
			progress.setStatus("开始输出数据...");
			progress.start();

			while(rs.next()){				

				// Keys are database column names, not field names. Only columns of selected fields
				// plus ATTACHMENTPATH are collected, so any other column lookup yields null.
				Map<String, Object> rawValues = new HashMap<String, Object>();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				for(int i = 1; i < columnCount + 1; i++){
					String columnName = rsmd.getColumnName(i);
					String fieldName = form.formFieldName(columnName);

					if(selectedFieldNames.contains(fieldName)){
						String fieldType = form.fieldType(fieldName);
						// Date fields and references to date fields are read with getDate so that
						// the later cast to java.sql.Date holds. A date reference still falls
						// through to getString and prints the Date's toString form.
						if(fieldType.equals("date")
								|| (fieldType.equals("reference") && form.fieldAttr(fieldName, "sourceFieldType").equals("date"))){
							rawValues.put(columnName, rs.getDate(columnName));
						}else{//Oracle image|attachment类型需要转换,其他数据库不用转换
							if("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))
									&& (fieldType.equals("image") || fieldType.equals("attachment"))){
								rawValues.put(columnName, OracleClobToStr.to(rs.getObject(columnName)));
							}else{
								rawValues.put(columnName, rs.getObject(columnName));
							}
						}
					} else if(columnName.equalsIgnoreCase("ATTACHMENTPATH")){//附件目录
						rawValues.put(columnName, rs.getObject(columnName));
						continue;
					}
				}

				// Null when no selected field maps to the ID column, since getString returns null
				// for a missing key.
				String recordId = getString("ID", rawValues);

				// Checked once per row; the exception escapes to the outer catch, which marks the
				// export corrupted with this message.
				if(isCanceled()){
					throw new RuntimeException("用户取消导出任务");
				}
				try{					
					List<String> values = new ArrayList<String>();
					// Numbering uses the success counter, so failed rows use up no number: after 5
					// successes and 2 fails the next line is numbered 6.
					if(isExportNumber())values.add(progress.getSuccessCounter() + 1 + "");

					String creator = null;
					String creatornum = null;
					String updator = null;
					String updatornum = null;
					for(String fieldName : selectedFieldNames){
						
						//包含有从表体多个表单引用的字段，判断是否有权限读取引用的表单等
						Integer pflag = 0;
						// Flag 1 means no access to the referenced form and flag 2 no access to
						// the record; both write a notice instead of the value. Null, 0, 3 or
						// other values go on to the normal checks.
						pflag = (Integer) getCantExportFields().get(fieldName);
						if(pflag != null && pflag >0) {
							if(pflag == 1) {
								values.add("无权读取引用的表单");
								continue;
								}else if(pflag == 2) {
									values.add("无权读取引用的记录");
									continue;
								}else if(pflag == 3){
									//has permission, do nothing
								}
						}
						if(!form.getFieldAclChecker().canQuery(fieldName)){
							values.add("无权读取该字段的值");
							continue;
						}

						// In anonymous mode the user and time system fields are blanked; other
						// types are converted as in the non-anonymous path below.
						if(isExportAsAnonymous()){  //涉密时
							//System, 创建人/创建时间/修改人/修改时间, 均设置为空""
							if(TableConstants.isSystemUserField(fieldName) ||
									TableConstants.isSystemTimeField(fieldName)){
								values.add("");
								continue;
							}

							//资产字段,导出链接，或导出原值
							if("html".equals(form.fieldType(fieldName)) || "webpage2".equals(form.fieldType(fieldName))){
								// Mode 2 builds a URL from server name, ATTACHMENTPATH, field name
								// and stored value; any other mode writes the stored value.
								if(getExportAttachment() == 2){
									values.add(getServerName() + "/magicflu/html/form/attachments" + getString("ATTACHMENTPATH", rawValues)+ fieldName + "/" + getString(form.tableFieldName(fieldName), rawValues));
								}else{
									values.add(getString(form.tableFieldName(fieldName), rawValues));
								}

								continue;
							}

							//附件字段,导出链接，或导出空值
							if("attachment".equals(form.fieldType(fieldName)) || "image".equals(form.fieldType(fieldName))){
								// Mode 2 with link mode 1 writes one download URL per non-blank
								// id, joined by newlines in a single cell; ids ["a"," ","b"] give
								// two lines. Mode 2 with another link mode, and mode 0, write an
								// empty cell; other modes write the stored value.
								if(getExportAttachment() == 2){
									if(getExportAttachmentLink() == 1){
										List<String> ids = ExtractTextFromXml.extaractIds(getString(form.tableFieldName(fieldName), rawValues));
										StringBuffer sb = new StringBuffer();
										for(String id :ids){
											if(id != null && id.trim().length() >= 1){
												sb.append(getServerName() + "/magicflu/service/s/" + form.getSpaceId() + "/forms/" + form.getOriginalFormId() +  "/records/" + recordId + "/" + fieldName + "/attachments/download/" + id + "\n");
											}
										}

										values.add(sb.toString());

									}else{
										values.add("");
									}
								}else{
									if(getExportAttachment() == 0){
										values.add("");
									}else{
										values.add(getString(form.tableFieldName(fieldName), rawValues));
									}
								}

								continue;
							}

							if("datetime".equals(form.fieldType(fieldName))){
								// getTimestamp returns null when the value is missing or not a
								// Timestamp, which leaves the cell empty.
								java.sql.Timestamp t = getTimestamp(form.tableFieldName(fieldName), rawValues);
								if(t != null){
									values.add(datetimesdf.format(t));
								}else{
									values.add("");
								}

								continue;
							}

							if("date".equals(form.fieldType(fieldName))){
								// The direct cast relies on the getDate read above for date
								// fields.
								java.sql.Date t = (java.sql.Date)rawValues.get(form.tableFieldName(fieldName));
								if(t != null){
									values.add(datesdf.format(t));
								}else{
									values.add("");
								}

								continue;
							}

							if("system".equals(form.fieldType(fieldName))){
								// Only created and updated are formatted as timestamps; other
								// system fields drop through to the number check and then to the
								// plain string.
								if("created".equals(fieldName) || "updated".equals(fieldName)){
									java.sql.Timestamp t = getTimestamp(form.tableFieldName(fieldName), rawValues);
									if(t != null){
										values.add(datetimesdf.format(t));
									}else{
										values.add("");
									}									

									continue;
								}
							}

							if("number".equals(form.fieldType(fieldName))){
								BigDecimal bd = getBigDecimal(form.tableFieldName(fieldName), rawValues);
								if(bd == null){
									values.add("");
								}else{
									// A missing or non-integer pointnum makes parseInt throw; the
									// row's catch then counts the whole row as failed. With
									// pointnum "2" the double value is formatted with 2 as the
									// decimal count.
									String pointNum = form.fieldAttr(fieldName, "pointnum");
									int pn = Integer.parseInt(pointNum);
									values.add(NumberFormatter.formatNumber(bd.doubleValue(), pn));
								}
								continue;
							}

							values.add(getString(form.tableFieldName(fieldName), rawValues));
							continue;
						}

						//资产
						if("html".equals(form.fieldType(fieldName))|| "webpage2".equals(form.fieldType(fieldName))){
							if(getExportAttachment() == 2){
								values.add(getServerName() + "/magicflu/html/form/attachments" + getString("ATTACHMENTPATH", rawValues)+ fieldName + "/" + getString(form.tableFieldName(fieldName), rawValues));
							}else{
								values.add(getString(form.tableFieldName(fieldName), rawValues));
							}
							continue;
						}

						//附件字段,导出链接，或导出空值
						if("attachment".equals(form.fieldType(fieldName)) || "image".equals(form.fieldType(fieldName))){
							if(getExportAttachment() == 2){
								if(getExportAttachmentLink() == 1){
									List<String> ids = ExtractTextFromXml.extaractIds(getString(form.tableFieldName(fieldName), rawValues));
									StringBuffer sb = new StringBuffer();
									for(String id :ids){
										if(id != null && id.trim().length() >= 1){
											sb.append(getServerName() + "/magicflu/service/s/" + form.getSpaceId() + "/forms/" + form.getOriginalFormId() +  "/records/" + recordId + "/" + fieldName + "/attachments/download/" + id + "\n");
										}
									}

									values.add(sb.toString());

								}else{
									values.add("");
								}
							}else{
								if(getExportAttachment() == 0){
									values.add("");
								}else{
									values.add(getString(form.tableFieldName(fieldName), rawValues));
								}
							}

							continue;
						}

						//下面为非涉密的处理
						if("datetime".equals(form.fieldType(fieldName))){
							java.sql.Timestamp t = getTimestamp(form.tableFieldName(fieldName), rawValues);
							if(t != null){
								values.add(datetimesdf.format(t));
							}else{
								values.add("");
							}

							continue;
						}

						if("date".equals(form.fieldType(fieldName))){
							java.sql.Date t = (java.sql.Date)rawValues.get(form.tableFieldName(fieldName));
							if(t != null){
								values.add(datesdf.format(t));
							}else{
								values.add("");
							}

							continue;
						}

						if("system".equals(form.fieldType(fieldName))){
							if("created".equals(fieldName) || "updated".equals(fieldName)){
								java.sql.Timestamp t = getTimestamp(form.tableFieldName(fieldName), rawValues);
								if(t != null){
									values.add(datetimesdf.format(t));
								}else{
									values.add("");
								}									

								continue;
							}
						}

						if("number".equals(form.fieldType(fieldName))){
							BigDecimal bd = getBigDecimal(form.tableFieldName(fieldName), rawValues);
							if(bd == null){
								values.add("");
							}else{
								String pointNum = form.fieldAttr(fieldName, "pointnum");
								int pn = Integer.parseInt(pointNum);
								values.add(NumberFormatter.formatNumber(bd.doubleValue(), pn));
							}
							continue;
						}

						// Any other type is written as the value's toString, or null when the
						// column was not collected or holds SQL NULL.
						String value = getString(form.tableFieldName(fieldName), rawValues);
						values.add(value);

						// Creator and updator names and numbers are captured only when those
						// fields are selected and only outside anonymous mode, for the user list
						// below.
						if(fieldName.equals("creatorname")){
							creator = value;
						}else if(fieldName.equals("creatornum")){
							creatornum = value;
						}else if(fieldName.equals("updatorname")){
							updator = value;
						}else if(fieldName.equals("updatornum")){
							updatornum = value;
						}						
					}

					if(attachmentListener != null){
						// The listener receives the finished row values and the record's
						// attachment path before the row is written.
						attachmentListener.notify(values, form, selectedFieldNames, getString("ATTACHMENTPATH", rawValues));
					}

					//将数据中出现的用户放入用户列表中
					if(isExportAsAnonymous()){ 
						// In anonymous mode a single "anonymous" entry with a localized label
						// stands for all users.
						getUserList().put("anonymous", MessageBundle.getMessage("role.anonymous", SystemConfig.getLocale()));
					}else {
						if(creatornum != null){
							// Keyed by user number, so repeated users across rows overwrite the
							// same entry.
							getUserList().put(creatornum, creator);
						}
						if(updatornum != null){
							getUserList().put(updatornum, updator);
						}
					}

					// The success count rises only after the write returns; a write failure counts
					// as a fail instead.
					writer.write(values);
					progress.increaseSuccess();
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(ex.getMessage(), 1);
					progress.increaseFail();
				}
			}

			rs.close();
			pstmt.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
		} finally{

			// Runs after success, failure or cancel, so the listener always gets finish and the
			// file is closed; close errors are only logged.
			if(attachmentListener != null){
				attachmentListener.finish();
			}

			try{
				if(writer != null)
					writer.close();
			} catch(Exception ex){
				logger.log(ex.getMessage(), 2);
			}
		}
	}

	/**
	 * Returns null both when the key is absent and when its value is null, because the
	 * NullPointerException from toString is caught.
	 */
	public String getString(String name, Map<String, Object> rawValues){
		try{
			return rawValues.get(name).toString();
		}catch(Exception ex){
			return null;
		}
	}

	/**
	 * Returns null for a missing key or for a value of another type, since the ClassCastException
	 * is caught.
	 */
	public Timestamp getTimestamp(String name, Map<String, Object> rawValues){
		try{
			return (Timestamp)rawValues.get(name);

		}catch(Exception ex){
			return null;
		}
	}

	/**
	 * Same rule as getTimestamp: a value stored as another numeric type, such as Integer, yields
	 * null and an empty cell.
	 */
	public BigDecimal getBigDecimal(String name, Map<String, Object> rawValues){
		try{
			return (BigDecimal)rawValues.get(name);

		}catch(Exception ex){
			return null;
		}
	}

}
