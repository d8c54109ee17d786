/*
 * Imports CSV rows into a form's database table. The constructor opens a Super CSV map reader over
 * the data source. process then resolves the header to form fields (extractValidHeads), builds one
 * cell processor per column (buildProcessors) and prepares an insert whose column order comes from
 * getPreparedInsertSql. It then reads rows, optionally checks unique fields, and inserts each row
 * with a pre-reserved ID. Progress, logger and dataImporter must be set before process, which
 * blocks on the pause flag until another caller clears it or cancels. Optional listeners and a
 * resource importer receive each inserted row, and commits happen every 1000 successes and at the
 * end.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.exchange.importe.CSVImporter;
import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.MappingResult;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.attachment.AttachmentFileManager;
import com.ixsatec.platform.ext.form.crawl.exchange.ResourceImporter;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.supercsv.cellprocessor.HashMapper;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.constraint.DMinMax;
import org.supercsv.cellprocessor.constraint.IsIncludedIn;
import org.supercsv.cellprocessor.constraint.IsIncludedInTree;
import org.supercsv.cellprocessor.constraint.StrMinMax;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class CSVProcessor {

	private CSVDataSource dataSource;
	private Form targetForm;
	private CsvMapReader reader;
	/**
	 * CSV header as passed to the reader; after extractValidHeads it keeps the file header's
	 * length, with null at each skipped column.
	 */
	private String[] csvHead;
	/**
	 * Labels that get their own insert placeholder, in placeholder order; filled by
	 * getPreparedInsertSql.
	 */
	private String[] generalHead;
	private CellProcessor[] processors;
	private Connection con;
	private String user;
	private String userNo;
	/**
	 * Whether the duplicate check is skipped; process recomputes it from force and the form's
	 * unique fields, so a value set before process is overwritten.
	 */
	private boolean ignoreUnqiue = true;
	private boolean force = false;
	private boolean noUserFields = false;
	private Progress progress;	
	/**
	 * Set by cancel; checked once a second while paused and before each row.
	 */
	private boolean canceled = false;
	/**
	 * Starts true, so process blocks after reading the header until setPause(false) is called.
	 */
	private boolean pause = true;
	private Logger logger;
	/**
	 * When true, CREATED and UPDATED come from the CSV instead of the clock, but only if system
	 * fields are not ignored and the row either has a creator or noUserFields is set.
	 */
	protected boolean keepTime = false;
	private ResourceImporter resourceImporter;
	private AttachmentImportListener beforeInsertListener;
	/**
	 * When true, system-field columns are dropped from the header and all six audit columns are
	 * filled from the current user and time.
	 */
	private boolean ignoreSystemFields = true;
	/**
	 * When true, every typed build method returns null, so cells are read without validation or
	 * conversion.
	 */
	private boolean ignoreCheckers = false;
	/**
	 * Per field name processors that replace the built-in checks in the typed build methods.
	 */
	private Map<String,CellProcessor> customProcessors = new HashMap<String, CellProcessor>();
	/**
	 * CSV labels whose columns are skipped without any mapping message.
	 */
	private List<String> ignoredFields = new ArrayList<String>();
	private MappingResult mappingResult;
	private DataImporter dataImporter;
	
		
	public DataImporter getDataImporter() {
		return dataImporter;
	}
	/**
	 * Only a CSVImporter rejects html, webpage, webpage2, attachment and comment fields in
	 * extractValidHeads.
	 */
	private boolean isCSVImport(){
		return dataImporter instanceof CSVImporter;
	}

	public void setDataImporter(DataImporter dataImporter) {
		this.dataImporter = dataImporter;
	}

	public boolean isKeepTime() {
		return keepTime;
	}

	public void setKeepTime(boolean keepTime) {
		this.keepTime = keepTime;
	}

	public Map<String, CellProcessor> getCustomProcessors() {
		return customProcessors;
	}

	public void setCustomProcessors(Map<String, CellProcessor> customProcessors) {
		this.customProcessors = customProcessors;
	}

	public boolean isNoUserFields() {
		return noUserFields;
	}

	public void setNoUserFields(boolean noUserFields) {
		this.noUserFields = noUserFields;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public MappingResult getMappingResult() {
		return mappingResult;
	}

	public void setMappingResult(MappingResult mappingResult) {
		this.mappingResult = mappingResult;
	}

	public List<String> getIgnoredFields() {
		return ignoredFields;
	}

	public void setIgnoredFields(List<String> ignoredFields) {
		this.ignoredFields = ignoredFields;
	}

	public boolean isIgnoreSystemFields() {
		return ignoreSystemFields;
	}

	public void setIgnoreSystemFields(boolean ignoreSystemFields) {
		this.ignoreSystemFields = ignoreSystemFields;
	}

	public boolean isIgnoreCheckers() {
		return ignoreCheckers;
	}

	public void setIgnoreCheckers(boolean ignoreCheckers) {
		this.ignoreCheckers = ignoreCheckers;
	}

	public AttachmentImportListener getBeforeInsertListener() {
		return beforeInsertListener;
	}

	public void setBeforeInsertListener(
			AttachmentImportListener beforeInsertListener) {
		this.beforeInsertListener = beforeInsertListener;
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	
	
	/**
	 * A null encoding is turned into an exception, so both that case and any failure opening the
	 * encoded reader fall back to a reader with the platform default charset, asking the data
	 * source for its stream a second time.
	 */
	public CSVProcessor(CSVDataSource dataSource, Form targetForm,
			Connection con, String user,String userNo) {		
		this.dataSource = dataSource;
		this.targetForm = targetForm;
		this.con = con;
		this.user = user;
		this.userNo = userNo;
		try {
			if(dataSource.getEncoding()==null)
				throw new RuntimeException("Unknown Encoding");
			reader = new CsvMapReader(new InputStreamReader(dataSource
					.getInputStream(),dataSource.getEncoding()), CsvPreference.EXCEL_PREFERENCE);
		} catch (Exception ex) {
			reader = new CsvMapReader(
					new InputStreamReader(dataSource.getInputStream()),
					CsvPreference.EXCEL_PREFERENCE);
		}	
		
	}

	public void process() {
		
		// Receives the ID of each inserted row, is flushed on every periodic commit and at the
		// end, and is finished in the finally block.
		AfterInsertListener createIndexListener = new RecordSuccessImportListener();
		
		createIndexListener.start();
	
		try {

            if (dataImporter.isCanceled())
                throw new RuntimeException("用户取消导入任务");

			// The total excludes lines before the start line; it also sizes the block of IDs
			// reserved below.
			progress.setTotalRecords(dataSource.getTotalLines()
					- dataSource.getStartLine());

			progress.setStatus("正在处理表头...");
			logger.log("正在处理表头", 0);
			// Must run first: buildProcessors and getPreparedInsertSql both walk the filtered
			// csvHead it produces.
			extractValidHeads();

			progress.setPause(1);

			// Polls once a second until pause is cleared; a cancel meanwhile aborts through the
			// outer catch, which marks progress corrupted.
			while (pause) {
				if (canceled)
					throw new RuntimeException("用户取消导入任务");
				Thread.sleep(1000);
			}
			// A force flag set on this object wins; otherwise the importer's flag is read after
			// the pause.
			if (!force)
                force = dataImporter.isForce();
			
			List<String> ufns = targetForm.getUniqueFieldNames();
			List<String> uniqueFieldLabels = new ArrayList<String>();

			// Forced imports skip uniqueness; otherwise the check runs only when the form declares
			// unique fields.
			if (force)
				this.ignoreUnqiue = true;
			else
				this.ignoreUnqiue = ufns.size() == 0?true:false;

			// Example: unique fields A and B give "select id from T where a=? or b=? or ";
			// deleting the last three characters removes the trailing "or ", so a row clashes if
			// any one unique field equals an existing record's.
			StringBuffer checkUniqueSql = new StringBuffer(
					"select id from " + TableConstants.tableName(targetForm.getTableId())
							+ " where ");

			if (!ignoreUnqiue) {
				for (String fieldName : ufns) {
					checkUniqueSql.append(TableConstants.tableFieldName(fieldName) + "=? or ");
					uniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
				}
				checkUniqueSql.delete(checkUniqueSql.length() - 3,
						checkUniqueSql.length());
			}

			progress.setPause(2);
			progress.setStatus("正在构造校验器...");
			logger.log("正在构造校验器", 0);
			buildProcessors();			
			progress.setStatus("正在导入数据...");
			logger.log("正在导入数据", 0);
			// Auto-commit is off so rows are committed in batches of 1000 below.
			con.setAutoCommit(false);		
			PreparedStatement pstmt = con
					.prepareStatement(getPreparedInsertSql());
			PreparedStatement checkUniqueSt = null;
			if (!ignoreUnqiue)
				checkUniqueSt = con.prepareStatement(checkUniqueSql.toString());

			Map<String, ? super Object> line = null;
			// The listener gets the filtered header, with null at skipped columns.
			if (beforeInsertListener != null) {				
				beforeInsertListener.setTargetForm(targetForm);
				beforeInsertListener.setValidHead(csvHead);
				beforeInsertListener.setLogger(logger);
				beforeInsertListener.start();

			}
			
			if (resourceImporter != null)
			{
				resourceImporter.setLogger(logger);
				resourceImporter.setValidHead(csvHead);
				resourceImporter.start(progress);
			}
			
			// Reserves a block of IDs by advancing the table's ID sequence by the total record
			// count and committing at once; rows then take consecutive IDs from current+1.
			// Example: current 100 and 50 records set the sequence to 150, and rows get IDs 101 to
			// 150.
			int current = SequenceGenerator.current(TableConstants.tableName(targetForm.getTableId()), "ID");
			SequenceGenerator.set(TableConstants.tableName(targetForm.getTableId()), "ID", current+progress.getTotalRecords());			
			con.commit();
			current++;
			int identity = current;
			
			progress.start();
			
			
			

			// The reader applies processors by position and skips columns whose header entry is
			// null.
			while ((line = reader.read(csvHead, processors)) != null) {
				try {
					if (canceled)
						break;
					boolean inserted = false;
					// With force, rows that failed validation are still inserted; the check after
					// the insert logs their validation error.
					if (force || reader.isValid()) {
						inserted = true;
						if (!ignoreUnqiue) {
							StringBuffer info = new StringBuffer();
							// Parameters are bound in the same order as the unique fields in the
							// SQL; an absent value is bound as a NULL typed from the form field.
							for (int i = 0; i < uniqueFieldLabels.size(); i++) {
								Object val = line.get(uniqueFieldLabels.get(i));
								if (val == null)
									checkUniqueSt.setNull(i + 1, TableConstants.getSQLType(targetForm
											.fieldType(targetForm.fieldNameByLabel(uniqueFieldLabels.get(i)))));
								else
									checkUniqueSt.setObject(i + 1, val);
								info.append(uniqueFieldLabels.get(i) + " ");
							}
							ResultSet rs = checkUniqueSt.executeQuery();
							// Any hit counts the row as failed and logs the clashing record's ID;
							// the logged line number is successes plus failures plus the start
							// line.
							if (rs.next()) {
								progress.increaseFail();
								logger
										.log(
												"第 "
														+ (progress
																.getSuccessCounter()
																+ progress
																		.getFailCounter() + dataSource
																.getStartLine())
														+ " 行，下列字段中的值必须是唯一的："
														+ info.toString()
														+ "，其中某些字段的值与编号为 "
														+ rs.getInt(1)
														+ " 的记录重复", 1);
								continue;
							}
							rs.close();
							
						}
						
						String recordAttachmentPath = null;
						// When the form has file fields, each inserted row gets a new resource
						// directory under the attachment base and the form ID; its path is stored
						// in ATTACHMENTPATH and passed to the listeners.
						if(targetForm.getFileFields().size()>0)
						{
							String baseDir = SystemConfig.getInstance().getProperty("attachment.base") +"/"+targetForm.getId();
							recordAttachmentPath = AttachmentFileManager.createResourceDir(baseDir);
						}
						
						// Notified before any binding, with the reader's line number and the row's
						// attachment directory.
						if (beforeInsertListener != null)
							beforeInsertListener.notify(reader.getLineNumber(),
									line, targetForm, csvHead,recordAttachmentPath);					
						
						// Parameter 1 is the ID; 2 to 7 are CREATED, CREATORNAME, CREATORNUM,
						// UPDATED, UPDATORNAME, UPDATORNUM as ordered by getPreparedInsertSql, and
						// form fields start at 8 because parameterIndex is incremented before each
						// bind.
						pstmt.setInt(1, identity++);
						int parameterIndex = 7;	
						boolean rowKeepTime = keepTime;
						if(ignoreSystemFields)
						{
							// One clock reading is used for both timestamps, so CREATED equals
							// UPDATED.
							long currentTime = System.currentTimeMillis();
							pstmt.setTimestamp(2, new java.sql.Timestamp(currentTime));
							pstmt.setString(3, user);
							pstmt.setString(4, userNo);
							pstmt.setTimestamp(5, new java.sql.Timestamp(currentTime));
							pstmt.setString(6, user);
							pstmt.setString(7, userNo);
						}						
						else
						{
							if (noUserFields) {
								pstmt.setString(3, user);
								pstmt.setString(4, userNo);
								pstmt.setString(6, user);
								pstmt.setString(7, userNo);
							}
							else
							{
								// Creator and updater come from the columns labelled as system
								// fields; a blank creator replaces all four with the current user
								// and forces current times for this row even when keepTime is set.
								Object creator = line.get(TableConstants.systemFieldLabelByName("CREATORNAME"));
								Object creatorNum = line.get(TableConstants.systemFieldLabelByName("CREATORNUM"));
								Object updator = line.get(TableConstants.systemFieldLabelByName("UPDATORNAME"));
								Object updatorNum = line.get(TableConstants.systemFieldLabelByName("UPDATORNUM"));
								if(isBlank((String)creator))
								{
									creator = user;
									creatorNum = userNo;
									updator = user;
									updatorNum = userNo;
									rowKeepTime = false;
								}	
								
								pstmt.setObject(3,creator );
								pstmt.setObject(4,creatorNum );
								pstmt.setObject(6,updator );
								pstmt.setObject(7,updatorNum );							
							}
							if (rowKeepTime) {
								// Values are bound as whatever objects the reader produced for
								// those columns.
								pstmt.setObject(2, line.get(TableConstants.systemFieldLabelByName("CREATED")));
								pstmt.setObject(5, line.get(TableConstants.systemFieldLabelByName("UPDATED")));
							} else {
								long currentTime = System.currentTimeMillis();
								pstmt.setTimestamp(2, new java.sql.Timestamp(currentTime));
								pstmt.setTimestamp(5, new java.sql.Timestamp(currentTime));
							}
						}												

						// Each generalHead label binds one parameter in order; null or empty
						// values become typed NULLs so the placeholder count stays aligned.
						for (String fieldLabel : generalHead) {
							Object value = line.get(fieldLabel);
							
														
							if(value == null || value.toString().equals(""))
							{
								parameterIndex++;
								pstmt.setNull(parameterIndex, TableConstants.getSQLType(targetForm.fieldType(targetForm.fieldNameByLabel(fieldLabel))));
							}
							else
							{
								parameterIndex++;
								pstmt.setObject(parameterIndex,	line.get(fieldLabel));
							}
							
						}
						// The trailing ATTACHMENTPATH placeholder is always bound, with an empty
						// string when the form has no file fields.
						if(recordAttachmentPath!=null)
						{
							parameterIndex++;
							pstmt.setObject(parameterIndex, recordAttachmentPath);
						}
						else
						{
							parameterIndex++;
							pstmt.setObject(parameterIndex, "");
						}
						
												

						pstmt.executeUpdate();
						// Commits and flushes the index listener whenever the success count
						// reaches a multiple of 1000.
						if(progress.increaseSuccess()%1000==0)						
						{
							con.commit();
							createIndexListener.flush();
						}
						// identity was already incremented at bind time, so identity-1 is the ID
						// just inserted.
						createIndexListener.notify(identity-1, targetForm);
						
						if(resourceImporter != null)
							resourceImporter
								.importResource(reader.getLineNumber(),
										line, (identity-1),recordAttachmentPath);

						logger.log(null, 0);
					}
					else
					{
						// Without force, rows that fail validation count as failures and are
						// logged with the reader's current exception message.
						progress.increaseFail();
						logger
								.log(
										"第 "
												+ (progress.getSuccessCounter()
														+ progress
																.getFailCounter() + dataSource
														.getStartLine())
												+ " 行"
												+ (reader
														.getCurrentException()
														.getMessage()),
										1);
					}
						
					// Only a forced row that failed validation reaches this log; it is inserted
					// and its validation message still recorded.
					if (inserted && !reader.isValid())
						logger
								.log(
										"第 "
												+ (progress.getSuccessCounter()
														+ progress
																.getFailCounter() + dataSource
														.getStartLine())
												+ " 行"
												+ (reader
														.getCurrentException()
														.getMessage()),
										1);
				} catch (Exception ex) {
					// Any error in a row, including SQL errors, counts that row as failed and the
					// loop goes on to the next.
					progress.increaseFail();
					logger.log(ex.getMessage(), 1);
				}
			}
			// After the loop, statements are closed and the last partial batch is committed; a
			// cancel is then raised so the outer catch reports the import as corrupted.
			if (!ignoreUnqiue)
				checkUniqueSt.close();
			pstmt.close();
			createIndexListener.flush();
			con.commit();
			if (canceled)
				throw new RuntimeException("用户取消导入任务");
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
			// Every record not yet counted as successful is reported as failed.
			progress
					.setFailCounter(progress.getTotalRecords()
							- progress.getSuccessCounter());

		} finally {
			// Runs whether or not the import succeeded: listeners are finished, the target form is
			// unlocked and its context committed, and the data source is closed.
			if (beforeInsertListener != null)
				beforeInsertListener.finish();
			if(resourceImporter != null)
				resourceImporter.finish();
			targetForm.getContext().unlock(targetForm);
			targetForm.getContext().commit();
			createIndexListener.finish();
			dataSource.close();
		}
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	private boolean isBlank(String val)
	{
		if(val==null||val.trim().length()<1)
			return true;
		return false;
	}
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Returns the same object as getProgress.
	 */
	public Progress getProcess() {
		return progress;
	}

	/**
	 * May be called from another thread; it takes effect at the next pause poll or the next row.
	 */
	public void cancel() {
		canceled = true;
	}	

	public boolean isIgnoreUnqiue() {
		return ignoreUnqiue;
	}

	public void setIgnoreUnqiue(boolean ignoreUnqiue) {
		this.ignoreUnqiue = ignoreUnqiue;
	}
	
	/**
	 * Reads the header at the start line and replaces every column that cannot be imported with
	 * null, keeping positions so the reader skips those columns; each decision goes to
	 * mappingResult with status 0 for mapped and 2 for skipped. Skipped are ignored labels, blank
	 * labels, repeats of an already mapped label, system fields when ignored, labels with no form
	 * field, and, for a CSVImporter, fields of type html, webpage, webpage2, attachment or
	 * comment.
	 */
	protected void extractValidHeads() {
		try {
			csvHead = reader.getCSVHeader(dataSource.getStartLine());
			if (csvHead == null)
				throw new DataFormatException(
						"无法找到CSV表头，请确保CSV有表头或者开始行设置正确");
			
			List<String> superCsvHead = new ArrayList<String>();
			// counter counts skipped columns; i is the 1-based column number used in messages.
			int counter = 0;
			int i = 1;
			
			for (String fieldLabel:csvHead) {		
				String fieldName = targetForm.fieldNameByLabel(fieldLabel);
				if(ignoredFields.contains(fieldLabel)){
					superCsvHead.add(null);
					counter ++;
				}
				else
				{
					if (fieldLabel == null || fieldLabel.trim().equals("")) {
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null)
							mappingResult.addFieldResult(null,null, null, null, 2, "CSV中的第" + i + "列，列名为空，将不能导入");
					} else {
						// Only a label already mapped counts as a repeat, so the first mapped
						// column of a name wins.
						if (superCsvHead.contains(fieldLabel)) {
							superCsvHead.add(null);
							counter++;
							if(mappingResult!=null)
								mappingResult.addFieldResult(fieldLabel,null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 2, "CSV中的列\"" + fieldLabel
										+ "\"重复，将只导入同名列中的第一列");
						}
						else if(ignoreSystemFields && TableConstants.isSystemField(fieldName))
						{
							superCsvHead.add(null);
							counter++;
							if(mappingResult!=null)
								mappingResult.addFieldResult(fieldLabel,null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 2, "CSV中的列\"" + fieldLabel
									+ "\"，列名与系统字段重名，该列将不能导入");
						}
						else {
							if (fieldName == null) {
								superCsvHead.add(null);
								counter++;
								if(mappingResult!=null)
									mappingResult.addFieldResult(fieldLabel,null, null, null, 2, "CSV中的列\"" + fieldLabel
											+ "\"，未在目标表单中找到对应列");
							}
							else
							{
								if(isCSVImport())
								{
									if("html".equals(targetForm.fieldType(fieldName)))
									{
										superCsvHead.add(null);
										counter++;
										if(mappingResult!=null)
											mappingResult.addFieldResult(fieldLabel,null, null, null, 2, "CSV中的列\"" + fieldLabel
												+ "\"对应的表单字段为网页类型，此类型字段不支持从csv文件导入");
									}
									else if("webpage".equals(targetForm.fieldType(fieldName)) || "webpage2".equals(targetForm.fieldType(fieldName)))
									{
										superCsvHead.add(null);
										counter++;
										if(mappingResult!=null)
											mappingResult.addFieldResult(fieldLabel,null, null, null, 2, "CSV中的列\"" + fieldLabel
												+ "\"对应的表单字段为网页快照类型，此类型字段不支持从csv文件导入");
									}	
									else if("attachment".equals(targetForm.fieldType(fieldName)))
									{
										superCsvHead.add(null);
										counter++;
										if(mappingResult!=null)
											mappingResult.addFieldResult(fieldLabel,null, null, null, 2, "CSV中的列\"" + fieldLabel
												+ "\"对应的表单字段为附件类型，此类型字段不支持从csv文件导入");
									}	
									else if("comment".equals(targetForm.fieldType(fieldName)))
									{
										superCsvHead.add(null);
										counter++;
										if(mappingResult!=null)
											mappingResult.addFieldResult(fieldLabel,null, null, null, 2, "CSV中的列\"" + fieldLabel
												+ "\"对应的表单字段为注释类型，此类型字段不支持从csv文件导入");
									}	
									else
									{
										superCsvHead.add(fieldLabel);
										if(mappingResult!=null)
											mappingResult.addFieldResult(fieldLabel,null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 0, null);
									}
								}
								else
								{	
									superCsvHead.add(fieldLabel);

									if(mappingResult!=null)
										mappingResult.addFieldResult(fieldLabel,null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 0, null);
								}
							}
						}
					}
				}
				i++;
			}
			// superCsvHead has exactly one entry per original column, so toArray fills the
			// existing array in place.
			csvHead = superCsvHead.toArray(csvHead);		
			// Example: a 4-column header with all 4 columns skipped throws; with 3 skipped the
			// import goes on.
			if(csvHead.length==counter)
			{
				throw new DataFormatException("CSV中的所有列都不能与目标表单中的列对应");
			}

		} catch (Exception ex) {
			// Every failure, including those thrown above, is rethrown as DataFormatException
			// keeping only the message, after reporting stage 1 to progress.
			progress.setPause(1);
			throw new DataFormatException(ex.getMessage());
		}

	}
	/**
	 * Builds a processor array aligned with csvHead: null entries stay null, and each mapped
	 * column gets a processor by its form field type. html and attachment reuse the text
	 * processor, webpage and webpage2 the webpage one, and other types get null, which leaves the
	 * cell unprocessed.
	 */
	protected void buildProcessors() {
		List<CellProcessor> tmp = new ArrayList<CellProcessor>();
		for (String fieldLabel : csvHead) {			
			if (fieldLabel == null)
				tmp.add(null);
			else {					
				String fieldName = targetForm.fieldNameByLabel(fieldLabel);
				String fieldType = targetForm.fieldType(fieldName);			
				
				if ("text".equals(fieldType)
						|| "multiline_text".equals(fieldType))
					tmp.add(buildTextProcessor(fieldName));
				else if ("number".equals(fieldType))
					tmp.add(buildNumberProcessor(fieldName));
				else if ("date".equals(fieldType))
					tmp.add(buildDateProcessor(fieldName));
				else if ("dropdown_list".equals(fieldType))
					tmp.add(buildDropdownProcessor(fieldName));
				else if ("tree".equals(fieldType))
					tmp.add(buildTreeProcessor(fieldName));
				else if ("url".equals(fieldType))
					tmp.add(buildUrlProcessor(fieldName));	
				else if ("system".equals(fieldType))
					tmp.add(buildSystemProcessor(fieldName));							
				else if ("webpage".equals(fieldType))
					tmp.add(buildWebpageProcessor(fieldName));
				else if ("webpage2".equals(fieldType))
					tmp.add(buildWebpageProcessor(fieldName));
				else if("html".equals(fieldType))
					tmp.add(buildTextProcessor(fieldName));
				else if("attachment".equals(fieldType))
					tmp.add(buildTextProcessor(fieldName));
				else
					tmp.add(null);
			}
		}
		processors = tmp.toArray(new CellProcessor[] {});
	}

	/**
	 * A required field must have 1 to maxlen characters; otherwise NotRequired wraps a 0 to maxlen
	 * check. maxlen must parse as a long or building throws, which ends the import.
	 */
	private CellProcessor buildTextProcessor(String fieldName) {
		if(ignoreCheckers)
			return null;
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} else {
			String required = targetForm.fieldAttr(fieldName,
					"required");
			String maxlen = targetForm.fieldAttr(fieldName,
					"maxlen");
			if ("true".equals(required))
				return new StrMinMax(1L, Long.parseLong(maxlen));
			else
				return new NotRequired(
						new StrMinMax(0L, Long.parseLong(maxlen)));
		}
	}
	
	/**
	 * Webpage fields are checked only when a custom processor is registered.
	 */
	private CellProcessor buildWebpageProcessor(String fieldName) 
	{	
		if(ignoreCheckers)
			return null;
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} else {			
			return null;
		}
	}

	/**
	 * Values are range-checked against the field's minvalue and maxvalue, both of which must parse
	 * as doubles.
	 */
	private CellProcessor buildNumberProcessor(String fieldName) {
		if(ignoreCheckers)
			return null;
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} else {
			String maxvalue = targetForm.fieldAttr(fieldName,
					"maxvalue");
			String minvalue = targetForm.fieldAttr(fieldName,
					"minvalue");
			String required = targetForm.fieldAttr(fieldName,
					"required");
			if ("true".equals(required))
				return new DMinMax(Double.parseDouble(minvalue), Double
						.parseDouble(maxvalue));
			else
				return new NotRequired(new DMinMax(Double
						.parseDouble(minvalue), Double.parseDouble(maxvalue)));
		}
	}

	/**
	 * Cells must match yyyy-MM-dd and are turned into dates for the insert.
	 */
	private CellProcessor buildDateProcessor(String fieldName) {
		if(ignoreCheckers)
			return null;
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} else {
			String required = targetForm.fieldAttr(fieldName,
					"required");
			if ("true".equals(required))
				return new ParseDate("yyyy-MM-dd");
			else
				return new NotRequired(new ParseDate("yyyy-MM-dd"));
		}
	}

	/**
	 * Checks the cell against the option labels, then maps the label to its key as a string.
	 * Example: options {3: "Red"} turn a cell "Red" into "3".
	 */
	private CellProcessor buildDropdownProcessor(String fieldName) {
		if(ignoreCheckers)
			return null;
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} else {
			Map<Integer, String> options = targetForm
					.dropdownOptions(fieldName);
			Map<Object, Object> optionsInverse = new HashMap<Object, Object>();
			for (Integer key : options.keySet()) {
				optionsInverse.put(options.get(key), key.toString());
			}
			String required = targetForm.fieldAttr(fieldName,
					"required");
			if ("true".equals(required))
				return new IsIncludedIn(options.values().toArray(),
						new HashMapper(optionsInverse));
			else
				return new NotRequired(new IsIncludedIn(options.values()
						.toArray(), new HashMapper(optionsInverse)));
		}
	}

	/**
	 * treeCoding is split on commas and every third entry from index 0 is taken as a node id; each
	 * node path maps to that id, and a second key without the first segment is added unless the
	 * path is the field label itself. Example: path "Region/North" for node 7 accepts both
	 * "Region/North" and "North". The field label is set as the root value.
	 */
	private CellProcessor buildTreeProcessor(String fieldName) {
		if(ignoreCheckers)
			return null;		
		
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} 
		else 
		{
			String coding = targetForm.treeCoding(fieldName);
			String fieldLabel = targetForm.fieldLabel(fieldName);
			String[] nodes = coding.split(",");
			Map<Object, Object> nodePaths = new HashMap<Object, Object>();

			for (int i = 0; i < nodes.length; i = i + 3) {
				String nodePath = targetForm.treeNodePath(fieldName, nodes[i]);
				nodePaths.put(nodePath, nodes[i]);

				// also accept the path without its root segment
				if(!nodePath.equals(fieldLabel))
					nodePaths.put(nodePath.substring(nodePath.indexOf('/') + 1), nodes[i]);
			}
			String required = targetForm.fieldAttr(fieldName,
					"required");
			if ("true".equals(required)) 
			{
				IsIncludedInTree iiit = new IsIncludedInTree(nodePaths.keySet().toArray(), new HashMapper(nodePaths));
				iiit.setRootValue(fieldLabel);
				return iiit;
			} 
			else 
			{
				IsIncludedInTree iiit = new IsIncludedInTree(nodePaths.keySet().toArray(), new HashMapper(nodePaths));
				iiit.setRootValue(fieldLabel);
				return new NotRequired(iiit);
			}
		}
	}
	
	/**
	 * URLs are limited to 1024 characters; required ones must have at least one.
	 */
	private CellProcessor buildUrlProcessor(String fieldName) 
	{
		if(ignoreCheckers)
			return null;
		if (customProcessors.containsKey(fieldName)) {
			return customProcessors.get(fieldName);
		} else {
			String required = targetForm.fieldAttr(fieldName,
					"required");				
			if ("true".equals(required)) 			
				return new StrMinMax(1L, 1024L);
			else
				return new NotRequired(new StrMinMax(0L, 1024L));			
		}
	}

	/**
	 * System fields get no processor, and customProcessors is not consulted for them.
	 */
	private CellProcessor buildSystemProcessor(String fieldName) 
	{
		return null;
	}
	
	

	/**
	 * Builds the insert in the order the row loop binds: seven audit columns, one column per
	 * non-null, non-system header label, then ATTACHMENTPATH. It also fills generalHead, so it
	 * must run after extractValidHeads and before rows are read. Example: mapped labels Name and
	 * Age give ten placeholders.
	 */
	private String getPreparedInsertSql() {
		StringBuffer insert = new StringBuffer();
		insert.append("insert into " + TableConstants.tableName(targetForm.getTableId()) + "(");
		insert.append("ID,");
		insert.append("CREATED,");
		insert.append("CREATORNAME,");
		insert.append("CREATORNUM,");	
		insert.append("UPDATED,");
		insert.append("UPDATORNAME,");
		insert.append("UPDATORNUM");
		
		StringBuffer values = new StringBuffer();
		values.append("values(?,?,?,?,?,?,?");

		List<String> tmp = new ArrayList<String>();

		for (String head : csvHead) {
			if (head == null)
				continue;
			else if(TableConstants.isSystemField(targetForm.fieldNameByLabel(head)))
				continue;
			else {
				String tabFieldName = TableConstants.tableFieldName(targetForm
						.fieldNameByLabel(head));

				tmp.add(head);
				insert.append("," + tabFieldName);
				values.append(",?");				
			}
		}
		insert.append(",ATTACHMENTPATH");
		values.append(",?");
		generalHead = tmp.toArray(new String[] {});
		insert.append(") ");
		values.append(")");
		insert.append(values.toString());		
		return insert.toString();
	}
	
	public Progress getProgress() {
		return progress;
	}

	public void setProgress(Progress progress) {
		this.progress = progress;
	}


	public ResourceImporter getResourceImporter() {
		return resourceImporter;
	}


	public void setResourceImporter(ResourceImporter resourceImporter) {
		this.resourceImporter = resourceImporter;
	}	
}
