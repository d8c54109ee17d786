/*
 * Imports CSV rows into the database table behind a target Form over a JDBC connection, in one of
 * three ways: a plain insert, an update keyed on a chosen column (which can also insert rows not
 * yet present), or an insert that keeps the record IDs found in the file. process() is the entry
 * point. It maps header labels to form fields in extractValidHeads, where a null slot means the
 * column is dropped. It then builds one CellProcessor per slot in buildProcessors, prepares the
 * uniqueness queries and hands off to updateData, insertData or insertDataForOneOfMultiple. Those
 * loops share csvHead, processors, generalHead, serialFieldLabel and containsSerial, and the
 * getPrepared*Sql builders fill the last three as a side effect, so the SQL must be built before
 * any row is bound. Per-row results go to Progress, Logger and an AfterInsertListener, and the
 * connection runs with autocommit off, committing every 1000 successes and at the end.
 */
package com.ixsatec.platform.ext.exchange;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.database.SequenceGenerator;
import com.ixsatec.platform.ext.exchange.importe.CSVImporter;
import com.ixsatec.platform.ext.exchange.importe.DataImporter;
import com.ixsatec.platform.ext.exchange.importe.MappingResult;
import com.ixsatec.platform.ext.exchange.importe.ReferenceChecker;
import com.ixsatec.platform.ext.form.FilterWhereBuilder;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormCache;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.attachment.AttachmentFileManager;
import com.ixsatec.platform.ext.form.crawl.exchange.ResourceImporter;
import com.ixsatec.platform.ext.form.formula.EvalError;
import com.ixsatec.platform.ext.form.formula.FormulaEval;
import com.ixsatec.platform.ext.form.formula.FormulaEvalPoolFactory;
import com.ixsatec.platform.ext.form.formula.SyntaxErrorTranslator;
import com.ixsatec.platform.ext.form.formula.SystemMacros;
import com.ixsatec.platform.ext.form.relation.RealUniqueChecker;
import com.ixsatec.platform.ext.form.relation.record.QueryResultRow;
import com.ixsatec.platform.ext.form.relation.record.TempTableOperator;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecord;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordBuilder;
import com.ixsatec.platform.ext.form.serial.SerialNo;
import com.ixsatec.platform.ext.form.serial.SerialNoFactory;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.form.trigger.bulk.PickupChecker;
import com.ixsatec.platform.ext.form.trigger.importe.ImportPickupProcessor;
import com.ixsatec.platform.ext.form.trigger.process.HasPreChecker;
import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ItemCapacity;
import com.ixsatec.platform.workspace.Workspace;

import groovy.sql.InParameter;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javolution.util.FastMap;

import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.supercsv.cellprocessor.HashMapper;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseDateTime;
import org.supercsv.cellprocessor.constraint.ChekboxProcessor;
import org.supercsv.cellprocessor.constraint.DMinMax;
import org.supercsv.cellprocessor.constraint.IsIncludedIn;
import org.supercsv.cellprocessor.constraint.IsIncludedInTree;
import org.supercsv.cellprocessor.constraint.StrMinMax;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;
import org.w3c.dom.Node;

/**
 * Each instance serves one import. The constructor opens the reader over the data source, a single
 * pass of process() consumes it, and process() closes dataSource in its finally block, so the same
 * instance cannot read the file again.
 */
public class CSVProcessor{
	private CSVDataSource dataSource;
	private Form targetForm;
	private CsvMapReader reader;
	/**
	 * Header labels after filtering, one slot per CSV column. Each slot is passed to reader.read
	 * as the key for that column's value, and a null slot means the column is read but dropped.
	 * processors is aligned with it index by index.
	 */
	private String[] csvHead;
	/**
	 * Unfiltered copy of the header, taken before any slot is nulled. logErrorLine receives it so
	 * that a rejected raw line is written out under its original column names.
	 */
	private String[] csvHeadBefore;
	/**
	 * Labels whose values are bound after the fixed leading parameters of the current insert or
	 * update statement, in SQL column order. Whichever getPrepared*Sql builder ran last overwrites
	 * it.
	 */
	private String[] generalHead;
	/**
	 * Separate label list for the insert statement used in update mode, kept apart from
	 * generalHead because the update statements in updateData use generalHead.
	 */
	private String[] generalHeadForUpdateInsert;
	/**
	 * One processor per csvHead slot, built by buildProcessors. A null entry leaves that cell
	 * unprocessed.
	 */
	private CellProcessor[] processors;
	private Connection con;
	
	private String user;
	private String userNo;
	/**
	 * Replaced in process() by whether checkUniqueSql is to be used. Both loops only touch
	 * checkUniqueSt while this is false.
	 */
	private boolean ignoreUnique=true;
	/**
	 * The update-mode counterpart of ignoreUnique. It controls whether updateCheckUniqueSt is
	 * prepared and run for each updated row.
	 */
	private boolean updateIgnoreUnique=true;
	/**
	 * When true, rows that fail cell processing or the required-field check are still written.
	 * setOneOfMultiple turns it on, and process() otherwise copies dataImporter.isForce() into it
	 * when it is still false.
	 */
	private boolean force = false;
	/**
	 * Set by the insert SQL builders when the serial field's label is one of the CSV columns. When
	 * false and the form has a serial field, the builders add an extra trailing serial column and
	 * the loops bind the generated serial into it.
	 */
	private boolean containsSerial = false;
	private boolean noUserFields = false;
	
	private Progress progress;
	/**
	 * Set by cancel(). Each import loop checks it at the top of every row, and the pause wait in
	 * process() checks it every second.
	 */
	private boolean canceled=false;
	/**
	 * Starts true. In the normal path process() sleeps in one-second steps until setPause(false)
	 * or cancel() is called, so another thread must release it.
	 */
	private boolean pause=true;
	
	private Logger logger;
	
	/**
	 * When true, extractValidHeads keeps the system time columns, and insertData takes the created
	 * and updated times from the row instead of using the current time.
	 */
	protected boolean keepTime = false;
	protected boolean keepCreator = false;
	
	private ResourceImporter resourceImporter;
	private AttachmentImportListener beforeInsertListener;
	/**
	 * When true, most system columns in the file are dropped and insertData fills the audit
	 * columns itself. When false, insertData reads the creator and time values from the row,
	 * subject to keepCreator and the creator mapping.
	 */
	private boolean ignoreSystemFields=true;
	/**
	 * Makes every build*Processor method except the datetime one return null before
	 * customProcessors is consulted. This switches off validation and value mapping for those
	 * types.
	 */
	private boolean ignoreCheckers=false;
	/**
	 * Processors keyed by field name. They replace the built-in checker for most field types, but
	 * not when ignoreCheckers is set.
	 */
	private Map<String, CellProcessor> customProcessors = new HashMap<String, CellProcessor>();
	
	/**
	 * CSV labels the user chose not to import. extractValidHeads nulls their slots before any
	 * other filter is applied.
	 */
	private List<String> ignoredFields = new ArrayList<String>();
	private MappingResult mappingResult;
	private DataImporter dataImporter;
	
	/**
	 * Label of the form's serial field. getPreparedInsertSql and getPreparedInsertForUpdateSql
	 * assign it, so it stays null until one of them has run.
	 */
	private String serialFieldLabel = null;
	
	private boolean oneOfMultiple=false;
	private boolean generateForm = false;
	/**
	 * When non-blank, insertData writes mainRecordId into the referenceFieldName column instead of
	 * the CSV value. extractValidHeads then appends that field's label to csvHead so that the
	 * column takes part in the insert.
	 */
	private String mainFormId;
	private String referenceFieldName;
	private String mainRecordId;
	

	public String getMainFormId() {
		return mainFormId;
	}

	public void setMainFormId(String mainFormId) {
		this.mainFormId = mainFormId;
	}

	public String getReferenceFieldName() {
		return referenceFieldName;
	}

	public void setReferenceFieldName(String referenceFieldName) {
		this.referenceFieldName = referenceFieldName;
	}

	public String getMainRecordId() {
		return mainRecordId;
	}

	public void setMainRecordId(String mainRecordId) {
		this.mainRecordId = mainRecordId;
	}

	public boolean isGenerateForm() {
		return generateForm;
	}

	public void setGenerateForm(boolean generateForm) {
		this.generateForm = generateForm;
	}

	public boolean isOneOfMultiple() {
		return oneOfMultiple;
	}

	/**
	 * Turning the mode on also turns on force and ignoreCheckers. Turning it off leaves both flags
	 * as they are.
	 */
	public void setOneOfMultiple(boolean oneOfMultiple) {
		this.oneOfMultiple = oneOfMultiple;
		if(oneOfMultiple){
			setForce(true);
			setIgnoreCheckers(true);
		}
	}

	public DataImporter getDataImporter() {
		return dataImporter;
	}

	/**
	 * Only a CSVImporter counts here. Several filters in extractValidHeads and the attachment and
	 * resource hooks in insertData behave differently for other importers.
	 */
	private boolean isCSVImport(){
		return dataImporter instanceof CSVImporter;
	}
	
	public void setDataImporter(DataImporter dataImporter) {
		this.dataImporter = dataImporter;
	}

	public boolean isKeepCreator() {
		return keepCreator;
	}
	
	public void setKeepCreator(boolean keepCreator) {
		this.keepCreator = keepCreator;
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

	public void setBeforeInsertListener(AttachmentImportListener beforeInsertListener) {
		this.beforeInsertListener = beforeInsertListener;
	}




	public boolean isPause() {
		return pause;
	}




	/**
	 * Call this with false to let process() leave its wait loop. Until then the
	 * non-one-of-multiple import never starts reading rows.
	 */
	public void setPause(boolean pause) {
		this.pause = pause;
	}




	/**
	 * Binds a SecurityContext built from userNo and user to the transaction when none is bound, so
	 * later platform calls see a user. The reader uses the data source's encoding. If the encoding
	 * is null or creating the reader throws, a second reader is opened with the platform default
	 * charset.
	 */
	public CSVProcessor(CSVDataSource dataSource, Form targetForm, Connection con,String user, String userNo){
		this.dataSource=dataSource;
		this.targetForm=targetForm;
		this.con=con;
		this.user=user;
		this.userNo=userNo;
		SecurityContext sc = TransactionContext.getSecurityContext();
		if(sc==null){
			sc=new SecurityContext();
			sc.setUserId(userNo);
			sc.setUserName(user);
			TransactionContext.setSecurityContext(sc);
		}
		try{
			if(dataSource.getEncoding()==null) throw new RuntimeException("Unknown Encoding");
			reader = new CsvMapReader(new InputStreamReader(dataSource.getInputStream(),dataSource.getEncoding()),CsvPreference.EXCEL_PREFERENCE);
		}catch(Exception ex){
			reader = new CsvMapReader(new InputStreamReader(dataSource.getInputStream()),CsvPreference.EXCEL_PREFERENCE);
		}
	}
	
	//更新导入
	private void updateData(AfterInsertListener recordSuccessImportListener,boolean hasReferenceUnique,boolean hasSerialUnique,List<String> uniqueFieldLabels,PreparedStatement checkUniqueSt,PreparedStatement updateCheckUniqueSt,List<String> updateUniqueFieldLabels,boolean updateHasReferenceUnique,boolean updateHasSerialUnique) throws Exception{
		//Import to temp table
		String tempTableName = TempTableOperator.createBlankForTrigger(targetForm);
		((RecordSuccessImportListener)recordSuccessImportListener).setTempTableName(tempTableName);
		

		//while update and insert not exist.
		boolean insertNotExist = getDataImporter().isInsertNotExist();
		
		//以下过程大体跟insert方式一样，主要是判断文件里面的记录是否存在数据库中
		FormulaEval fe=null;
		// Both stay null unless rows may be inserted. The finally block returns them only under
		// the same insertNotExist condition.
		SerialNo so=null;
		 
				
		// Number of rows already in the table, counted up front so the record limits can be
		// enforced as inserts are added.
		int rcount = 0;
		PreparedStatement rpstmt = con.prepareStatement("select count(*) as rcount from "+targetForm.getTableName());
		ResultSet rrs = rpstmt.executeQuery();
		rrs.next();
		rcount = rrs.getInt(1);
		rrs.close();
		rpstmt.close();
		// Decided only when inserts are possible and the edition is neither enterprise nor MVM, by
		// loading the workspace and testing whether isTest equals 1.
		boolean isTestSpace=false;
		
		// Filled only when inserts are possible, so rows that go down the update path face no
		// required-field check. The serial label is taken out because a blank serial is generated
		// later.
		List<String> requiredFieldLabels = new ArrayList<String>();
		if(insertNotExist){
			 fe=FormulaEvalPoolFactory.borrowFormulaEval(targetForm.getId());
			 so=SerialNoFactory.getSerial(targetForm.getId());
			 if(!SystemConfig.getInstance().isEnterpriseEdition()&&!SystemConfig.getInstance().isMVMEdition()){	 	
		 		Workspace ws =new Workspace();
		 		ws.setId(targetForm.getSpaceId());
		 		ws =(Workspace)ws.getContext().load(ws);
		 		if(ws.getIsTest().intValue()==1)isTestSpace=true;
		 	}	 		 				 
			 List<String> requiredFieldNames = targetForm.getGeneralRequiredFieldNames();
			 for(String fieldName : requiredFieldNames){
				 requiredFieldLabels.add(targetForm.fieldLabel(fieldName));
			 }
			 if(serialFieldLabel!=null)//The serial field will not be validate here
				 requiredFieldLabels.remove(serialFieldLabel);
		}

		// A capacity of -1 disables the limit checks below.
		int capacity = ItemCapacity.getInst().getCapacity(13);
		
		try {
			//是否是real类型的唯一字段
			boolean isRealUnique=false;
			//根据业务id导入
			String fieldName=targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
			// The update column is mapped from its label to a field name. The record ID column
			// counts as unique without asking RealUniqueChecker.
			if("id".equals(fieldName)){
				isRealUnique=true;
			}else{
				//根据依附与其他表单的唯一字段更新
				RealUniqueChecker ruc = new RealUniqueChecker();
				isRealUnique = ruc.check(targetForm.getId(), fieldName);
			}
			
			//更新所有
			if(getDataImporter().getUpdateType()==DataImporter.CSV_UPDATETYPE_UPDATEALL){
				// With update-all every matching record is updated, so the all-matches statements
				// are chosen even when the key is not unique.
				isRealUnique=true;
			}
			
			//Import update
			PreparedStatement pstmt = null;
			String tempInsertSql = null;
			//有前置处理时，临时表复制全部字段
			boolean hasPre = HasPreChecker.check(targetForm);
			String fieldSelector = "ID";
			if(hasPre){
				Table tab = DatabaseModel.getInstance().getTable(targetForm.getTableName());
				StringBuffer sb = new StringBuffer();
				for(Column c:tab.getColumns()){
					sb.append(c.getName()+",");
				}
				fieldSelector = sb.toString();
				fieldSelector = fieldSelector.substring(0,fieldSelector.length()-1);
			}
			
			//数据权限过滤
			List<Object> filterParams = new ArrayList<Object>();
			
			// With update tracking, each matched record is updated separately by ID so it can be
			// tracked first. Without it, a single statement updates every row that has the key
			// value. Both variants end with "and id in (select ... <filter>)" so that only records
			// visible under the data-permission filter change, and filterParams are bound after
			// the other parameters.
			if(isRealUnique){
				if(PickupChecker.hasUpdatePickup(targetForm.getId())){
					String sql = getPreparedUpdateFirstByIdSql();
					String where = FilterWhereBuilder.build(targetForm, "", filterParams);
					sql = sql + " and id in(select "+targetForm.getTableName()+".id from "+targetForm.getTableName() + where + ")";
					pstmt=con.prepareStatement(sql);
				}else{
					String sql = getPreparedUpdateSql();
					String where = FilterWhereBuilder.build(targetForm, "", filterParams);
					sql = sql + " and id in(select "+targetForm.getTableName()+".id from "+targetForm.getTableName() + where + ")";
					pstmt=con.prepareStatement(sql);
				}
				// The temp-table copy is keyed by ID when tracking is on and by the key column
				// otherwise. It runs before the update, so the temp table holds the record as it
				// was.
				if(tempTableName!=null) tempInsertSql="INSERT INTO "+tempTableName+" SELECT "+fieldSelector+" FROM "+targetForm.getTableName()+" WHERE "+(PickupChecker.hasUpdatePickup(targetForm.getId())?"ID":targetForm.tableFieldName(fieldName))+"=?";			
			}
			else{
				// For a key that is not unique, only one record is updated: its ID is looked up
				// first and the update goes by ID.
				String sql = getPreparedUpdateFirstByIdSql();
				String where = FilterWhereBuilder.build(targetForm, "", filterParams);
				sql = sql + " and id in(select "+targetForm.getTableName()+".id from "+targetForm.getTableName() + where + ")";
				pstmt=con.prepareStatement(sql);
				if(tempTableName!=null) tempInsertSql="INSERT INTO "+tempTableName+" SELECT "+fieldSelector+" FROM "+targetForm.getTableName()+" WHERE "+"ID"+"=?";
			}
			// Created only when a temp table exists. Every later use is guarded by the same null
			// check on tempTableName.
			PreparedStatement tpstmt = null;
			if(tempTableName!=null){
				System.out.println("更新导入插入不存在数据"+tempInsertSql);
				tpstmt=con.prepareStatement(tempInsertSql);
			}
			PreparedStatement fpstmt=null;
			// Selects the matching IDs. The first-match query orders by ID, so rs.next() yields
			// the lowest matching ID.
			if(isRealUnique)
				fpstmt=con.prepareStatement(getPreparedUpdateALLSql());
			else
				fpstmt=con.prepareStatement(getPreparedUpdateFirstSql());
			
			//Import count
			PreparedStatement cstmt=null;
			// The count query serves two cases: skipping rows that already exist in not-update
			// mode, and spotting rows to insert when insertNotExist is on.
			boolean notUpdate = getDataImporter().getUpdateType()==DataImporter.CSV_UPDATETYPE_NOTUPDATE;
			//while not update or insert not exist.
			if(notUpdate||insertNotExist)
				cstmt=con.prepareStatement(getPreparedCountSql());
			
			//Import insert
			PreparedStatement istmt = null;
			
			if(insertNotExist){
				// Building the insert SQL also sets generalHeadForUpdateInsert, serialFieldLabel
				// and containsSerial. setDirty is paired with clearDirty after the loop and with
				// flush in the finally block.
				istmt = con.prepareStatement(getPreparedInsertForUpdateSql());
				SequenceGenerator.setDirty(TableConstants.tableName(targetForm.getTableId()), "ID");
			}
			
			Map<String, ? super Object> line = null;
			long start,end1,end2,end3,end4,end5,end6,end7,end8;
			// reader.read returns null at end of input. Each row has its own try block, so an
			// exception in one row is counted as a failure and the loop goes on.
			while ((line = reader.read(csvHead, processors)) != null) {
				 start=System.currentTimeMillis();
				try{
					//正常终止
					if (canceled) break;
					//数据表中查出的记录数
					int total = 1;
					if(notUpdate||insertNotExist){
						// Binds the update column's processed value as the lookup key. Any
						// returned row means the record exists.
						cstmt.setObject(1, line.get(getDataImporter().getUpdateField()));
						ResultSet rs=cstmt.executeQuery();
						if(rs.next()){
							total=1;
							if(notUpdate){
								progress.increaseFail();
								logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
										+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
										+ ", " + MessageBundle.getMessage("importe.notUpdate",TransactionContext.getCurrentI18N()), 1);
								rs.close();
								continue;
							}
						}else{
							total=0;
						}
						rs.close();
					}
					end1=System.currentTimeMillis();
					if(SystemConfig.getInstance().isDebug()) System.out.println("COUNT" + (end1-start));
					
					//是否插入过，用处是数据格式验证成功，但是唯一字段错误，则不需要再重新验证数据格式
					boolean inserted = false;
					// A cell-processor failure rejects the row unless force is on. With force on,
					// the row is written anyway and the failure is logged afterwards.
					if (!force && !reader.isValid()) {
						progress.increaseFail();
						logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
								+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
								+ ", "+reader.getCurrentException().getMessage(), 1);
					}else{
						// The required-field loop stops at the first blank field, counts the row
						// as failed and moves to the next row. A value made only of spaces counts
						// as blank.
						if(!force){
							//必填校验
							boolean invalid = false;
							for(String fieldLabel : requiredFieldLabels){
								Object fieldValue = line.get(fieldLabel);
								if(fieldValue==null||fieldValue.toString().trim().length()==0){
									progress.increaseFail();
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+": "
											+(progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())+", "
											+fieldLabel+MessageBundle.getMessage("importe.notNull",TransactionContext.getCurrentI18N()),1);
									invalid=true;
									break;
								}
							}
							if(invalid) continue;
						}
						// Marks that the row passed validation, so the trailing check can still
						// log a processor failure that force let through.
						inserted = true;
						// Insert path: the key was not found and insert-if-missing is on.
						if(total==0&&insertNotExist){
							//如果序列号字段是空则进行自动编号
							if(serialFieldLabel!=null){
								// A blank serial is generated. The row becomes a virtual record,
								// the SerialNo counter advances, its four parts are stored under
								// both macro name arrays, the form's formulas are evaluated, and
								// the computed serial column is read back.
								String serialNo = (String)line.get(serialFieldLabel);
								if(serialNo==null||serialNo.trim().length()<1){
									Record record = new Record(targetForm);
									record.putDataByFieldLabel(line);
									VirtualRecord vr = VirtualRecordBuilder.build(record);
									QueryResultRow qrr = new QueryResultRow(vr);
									Map map = qrr.getData();	
									//根据序号设置规则进行增长并编号
									TransactionContext.setIncreaseTextSerial();
									// The counter advances before the formulas run, so a row that
									// then fails still uses up a serial number.
									String[] sn=so.increase();
									map.put(SystemMacros.SYS_MACROS[0], sn[0]);
									map.put(SystemMacros.SYS_MACROS[1], sn[1]);
									map.put(SystemMacros.SYS_MACROS[2], sn[2]);
									map.put(SystemMacros.SYS_MACROS[3], sn[3]);
									map.put(SystemMacros.SYS_ENG_MACROS[0], sn[0]);
									map.put(SystemMacros.SYS_ENG_MACROS[1], sn[1]);
									map.put(SystemMacros.SYS_ENG_MACROS[2], sn[2]);
									map.put(SystemMacros.SYS_ENG_MACROS[3], sn[3]);
									//记录作计算
									fe.evaluate(map);	
									// The computed value is looked up by table column name, not by
									// label, because the evaluated map is keyed by column names.
									String tableSerialFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(serialFieldLabel));
									Object cno = map.get(tableSerialFieldName);
									// An empty result rejects the row. The message is the
									// formula's translated evaluation error for that column, or a
									// generic compute error when no error or no error text exists.
									if(cno==null||cno.toString().trim().equals("")){
										//配置错误
										Map errors = (Map)fe.getEvalErrors();
										EvalError error = (EvalError)errors.get(tableSerialFieldName);
										String errorInfo=null;
										if(error==null){
											errorInfo = MessageBundle.getMessage("importe.computeError",TransactionContext.getCurrentI18N());
										}else{
											SyntaxErrorTranslator.translate(error);
											errorInfo = error.getErrorInfo();
											if(errorInfo==null||errorInfo.trim().equals("")) errorInfo = MessageBundle.getMessage("importe.computeError",TransactionContext.getCurrentI18N());
										}
										progress.increaseFail();
										logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+": "+
												(progress.getSuccessCounter()+progress.getFailCounter()+dataSource.getStartLine())+ ", "
												+MessageBundle.getMessage("importe.snFieldError",TransactionContext.getCurrentI18N())+": "+errorInfo,1);
										continue;
									}
									//使用计算出的序号
									serialNo=cno.toString();
									line.put(serialFieldLabel, serialNo);
								}
							}
							
							end2=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("INSERT" + (end2-end1));
							
							
							//唯一性校验
							if (!ignoreUnique) {
								// Binds one parameter per unique field. A null is bound with the
								// column's SQL type. The query ORs the fields together, so a match
								// on any one of them rejects the row.
								StringBuffer info = new StringBuffer();
								for(int i=0;i<uniqueFieldLabels.size();i++){
									Object val = line.get(uniqueFieldLabels.get(i));
									if(val==null)
										checkUniqueSt.setNull(i+1, TableConstants.getSQLType(targetForm.fieldType(targetForm.fieldNameByLabel(uniqueFieldLabels.get(i)))));
									else
										checkUniqueSt.setObject(i+1, val);
									info.append(uniqueFieldLabels.get(i) + " ");
								}
								// rs.getInt(1) is the ID of the first clashing record, which the
								// message reports.
								ResultSet rs = checkUniqueSt.executeQuery();
								if (rs.next()) {
									progress.increaseFail();
									// Under force, only reference-source or serial unique fields
									// are checked. These branches add a note that force cannot
									// bypass them.
									if(hasReferenceUnique&&force){//需要强制插入，而且有设置主表字段的唯一性限制
										logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
												+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
												+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
												+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1))
												+ ", "+MessageBundle.getMessage("importe.uniqueRef",TransactionContext.getCurrentI18N()) + ", "+MessageBundle.getMessage("importe.cantForce",TransactionContext.getCurrentI18N()), 1);
										continue;
									}
									if(hasSerialUnique&&force){
										logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
												+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
												+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
												+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1))
												+ ", "+MessageBundle.getMessage("importe.uniqueSerial",TransactionContext.getCurrentI18N())+ ", "+MessageBundle.getMessage("importe.cantForce",TransactionContext.getCurrentI18N()), 1);
										continue;
									}
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
											+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
											+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
											+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1)), 1);
									continue;
								}
								rs.close();
							}
							
							end3=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("CHECKUNIQUE" + (end3-end2));
							
							
							//记录追踪
							if (PickupChecker.hasCreatePickup(targetForm.getId())){
								// Create tracking receives the row map before the insert.
								ImportPickupProcessor.pickupForCreate(targetForm, line);
							}
							//建立附件目录
							String recordAttachmentPath=null;
							// A new attachment directory is created for each inserted row when the
							// form has any file fields, under the configured attachment base plus
							// the form ID.
							if(targetForm.getFileFields().size()>0){ 
								String baseDir=SystemConfig.getInstance().getProperty("attachment.base")+
							       "/"+targetForm.getId();
								recordAttachmentPath=AttachmentFileManager.createResourceDir(baseDir);   	
							}
							
							end4=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("PICKUP" + (end4-end3));
							
							//插入数据库
							istmt.setInt(1, SequenceGenerator.next(TableConstants.tableName(targetForm.getTableId()), "ID"));
							// Parameter layout: 1 is the new ID from the sequence, 2 to 7 are the
							// created and updated times and users, the generalHeadForUpdateInsert
							// values start at 8, then the serial if it was appended, and last the
							// attachment path. i is incremented before each bind.
							int i=7;
							long currentTime = System.currentTimeMillis();
							istmt.setTimestamp(2, new Timestamp(currentTime));
							istmt.setString(3, user);
							istmt.setString(4, userNo);
							istmt.setTimestamp(5,new Timestamp(currentTime));
							istmt.setString(6, user);
							istmt.setString(7, userNo);
							
							for (String fieldLabel : generalHeadForUpdateInsert) {
								String fn=targetForm.fieldNameByLabel(fieldLabel);
								// A field the user may not create is bound as a typed null and
								// logged, so every later parameter stays in its position.
								if(!targetForm.getFieldAclChecker().canCreate(fn)){
									i++;
									istmt.setNull(i, TableConstants.getSQLType(targetForm.fieldType(fn)));
									logger.log(MessageBundle.getMessage("importe.cantCreate",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\"",1);
									continue;
								} 
								Object value = line.get(fieldLabel);
								// An empty string is stored as a typed null, not as "".
								if(value==null||value.toString().equals("")){
									i++;
									istmt.setNull(i,TableConstants.getSQLType(targetForm.fieldType(fn)));
									continue;
								}
								// Number values are normalised: "0E-10" becomes "0", and a
								// fractional part longer than 10 digits is cut, so
								// "3.141592653589793" becomes "3.1415926535". A value without a
								// dot is left as it is.
								if("number".equals(targetForm.fieldType(fn))){
									if(value.toString().equals("0E-10")) value="0";
									String[]parts=value.toString().split("\\.");
									if(parts.length>1&&parts[1].length()>10){
										value=parts[0]+"."+parts[1].substring(0,10);
									}
									
								}
								i++;
								istmt.setObject(i, value);
							}
							
							
							end5=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("SETVALUE" + (end5-end4));
							
							// Binds the generated or CSV serial only when the SQL builder added a
							// separate serial column.
							if(!containsSerial&&serialFieldLabel!=null){
								i++;
								istmt.setObject(i, line.get(serialFieldLabel));
							}
							
							// When there is no attachment directory, the path column gets a
							// VARCHAR null.
							if(recordAttachmentPath!=null){//实际存放文件的相对目录
								i++;
								istmt.setObject(i, recordAttachmentPath);
							}else{
								i++;
								istmt.setNull(i, Types.VARCHAR);
							}
							
							//控制可以插入数据库的大小
							rcount++;//行数++
							// The limit test runs before this row's insert. With 398 rows in a
							// test workspace, the first new row makes rcount 399 and is inserted.
							// The second makes it 400, so the loop commits and stops without
							// inserting it, and the check after the loop then throws.
							if (((rcount >=400) && isTestSpace) ||
								(!SystemConfig.getInstance().isEnterpriseEdition() && !SystemConfig.getInstance().isMVMEdition() && rcount > capacity && capacity != -1)){//到达上限
								con.commit();
								recordSuccessImportListener.flush();
								break;
							}
							//执行插入操作
							istmt.executeUpdate();	
							
							end6=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("EXECSQL" + (end6-end5));
							
							
							// increaseSuccess returns the new success count, so the connection is
							// committed and the listener flushed after every 1000 successes.
							if(progress.increaseSuccess()%1000==0){
								con.commit();
								recordSuccessImportListener.flush();
							}
							// The sequence's current value is the ID just used for this insert.
							recordSuccessImportListener.notify(SequenceGenerator.current(TableConstants.tableName(targetForm.getTableId()), "ID"), targetForm);	
							
							logger.log(null, 0);
							
							end7=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("AFTERINSERT" + (end7-end6));
							// Skips the trailing processor-failure check, because this branch
							// handled the row completely.
							continue;
						
						}else{
							
							// Update path: a blank key cannot select a record, so the row fails.
							if(line.get(getDataImporter().getUpdateField())==null||line.get(getDataImporter().getUpdateField()).toString().trim().equals("")){
								progress.increaseFail();
								logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
										+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
										+ ", "+MessageBundle.getMessage("importe.uniqueField",TransactionContext.getCurrentI18N())
										+ "\"" +getDataImporter().getUpdateField() + "\"" +MessageBundle.getMessage("importe.isNull",TransactionContext.getCurrentI18N())+", "+MessageBundle.getMessage("importe.noUpdate",TransactionContext.getCurrentI18N()), 1);
								continue;
							}
							
							if (!updateIgnoreUnique) {
								// Parameters are the values of the other unique columns followed
								// by the row's own key for the "key<>?" clause. With two unique
								// fields they take positions 1 and 2 and the key takes 3, so the
								// row does not clash with its own record.
								StringBuffer info = new StringBuffer();
								int k=0;
								for( k=0;k<updateUniqueFieldLabels.size();k++){
									Object val = line.get(updateUniqueFieldLabels.get(k));
									if(val==null)
										updateCheckUniqueSt.setNull(k+1, TableConstants.getSQLType(targetForm.fieldType(targetForm.fieldNameByLabel(updateUniqueFieldLabels.get(k)))));
									else
										updateCheckUniqueSt.setObject(k+1, val);
									info.append(updateUniqueFieldLabels.get(k) + " ");
								}
								// k equals the list size after the loop, so the key goes into the
								// last placeholder.
								updateCheckUniqueSt.setObject(k+1, line.get(getDataImporter().getUpdateField()));
								ResultSet rs = updateCheckUniqueSt.executeQuery();
								if (rs.next()) {
									progress.increaseFail();
									if(updateHasReferenceUnique&&force){//需要强制插入，而且有设置主表字段的唯一性限制
										logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
												+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
												+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
												+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1))
												+ ", "+MessageBundle.getMessage("importe.uniqueRef",TransactionContext.getCurrentI18N()) + ", "+MessageBundle.getMessage("importe.cantForce",TransactionContext.getCurrentI18N()), 1);
										continue;
									}
									if(updateHasSerialUnique&&force){
										logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
												+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
												+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
												+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1))
												+ ", "+MessageBundle.getMessage("importe.uniqueSerial",TransactionContext.getCurrentI18N())+ ", "+MessageBundle.getMessage("importe.cantForce",TransactionContext.getCurrentI18N()), 1);
										continue;
									}
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
											+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
											+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
											+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1)), 1);
									continue;
								}
								rs.close();
							}
							
							end2=System.currentTimeMillis();
							if(SystemConfig.getInstance().isDebug()) System.out.println("U-CHECKUNIQUE" + (end2-end1));
							
							
							// Unique key with update tracking: every record with the key is
							// tracked and updated one by one by ID.
							if(isRealUnique){
								if(PickupChecker.hasUpdatePickup(targetForm.getId())){
									//追踪ByPickup
									fpstmt.setObject(1, line.get(getDataImporter().getUpdateField()));
									// Each record has its own try block, so one failed record
									// counts one failure and the others are still processed.
									// Counters therefore count records here, not lines.
									ResultSet rs=fpstmt.executeQuery();
									end3=System.currentTimeMillis();
									if(SystemConfig.getInstance().isDebug()) System.out.println("U-GETQUALIFIEDRECORDS" + (end3-end2));
									
									int irecordId=-1;
									while(rs.next()){
										try{
											end4=System.currentTimeMillis();
											irecordId=rs.getInt("ID");
											ImportPickupProcessor.pickupForUpdate(targetForm, line, irecordId);
											end5=System.currentTimeMillis();
											if(SystemConfig.getInstance().isDebug()) System.out.println("U-PICKUP" + (end5-end4));
											
											
											// Parameter layout for the update by ID: 1 to 3 are
											// the update time and user, the generalHead values
											// start at 4, then the record ID, then the filter
											// parameters.
											long currentTime = System.currentTimeMillis();
											pstmt.setTimestamp(1, new Timestamp(currentTime));
											pstmt.setString(2, user);
											pstmt.setString(3, userNo);
											int i=3;
											for (String fieldLabel : generalHead) {
												String fn=targetForm.fieldNameByLabel(fieldLabel);
												// In this path a field without modify permission
												// aborts this record's update by throwing, instead
												// of binding a null.
												if(!targetForm.getFieldAclChecker().canModify(fn)){
													logger.log(MessageBundle.getMessage("importe.cantUpdate",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\"",1);
													throw new RuntimeException(MessageBundle.getMessage("importe.cantUpdate",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\"");
												}	
													
												Object value = line.get(fieldLabel);
												if(value==null||value.toString().equals("")){
													i++;
													pstmt.setNull(i, TableConstants.getSQLType(targetForm.fieldType(fn)));
													continue;
												}
												if("number".equals(targetForm.fieldType(fn))){
													if(value.toString().equals("0E-10")) value="0";
													String[]parts=value.toString().split("\\.");
													if(parts.length>1&&parts[1].length()>10){
														value=parts[0]+"."+parts[1].substring(0,10);
													}
													
												}
												i++;
												pstmt.setObject(i, value);	
											}
											
											end6=System.currentTimeMillis();
											if(SystemConfig.getInstance().isDebug()) System.out.println("U-SETVALUE" + (end6-end5));
											
											i++;
											pstmt.setInt(i, irecordId);
											// The copy into the temp table runs before the update,
											// so it keeps the record's prior values.
											if(tempTableName!=null){
												//插入临时表数据
												tpstmt.setInt(1,irecordId);
												tpstmt.executeUpdate();
											}
											
											//数据权限过滤
											for(Object param : filterParams){
												// An InParameter is bound as a null of its declared
												// type. Every other filter value is bound directly.
												if(param instanceof InParameter){
													i++;
													pstmt.setNull(i, ((InParameter)param).getType());
												}else{
													i++;
													pstmt.setObject(i, param);
												}
											}
											
											int count = pstmt.executeUpdate();	
											
											end7=System.currentTimeMillis();
											if(SystemConfig.getInstance().isDebug()) System.out.println("U-EXECSQL" + (end7-end6));
											
											
											// Zero updated rows means the permission filter or a
											// concurrent change excluded the record, so the record
											// is reported as failed.
											if(count<1){
												throw new RuntimeException(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
														+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
														+ ", " + MessageBundle.getMessage("importe.noMatch",TransactionContext.getCurrentI18N()));
											}
											if(progress.increaseSuccess()%1000==0){
												con.commit();
												recordSuccessImportListener.flush();
											}
											recordSuccessImportListener.notify(irecordId, targetForm);		
											logger.log(null, 0);
											
											end8=System.currentTimeMillis();
											if(SystemConfig.getInstance().isDebug()) System.out.println("U-AFTERUPDATE" + (end8-end7));
										
										}catch(Exception ex){
											progress.increaseFail();
											if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
											logger.log(ex.getMessage(), 1);
										}
									}
								}else{		
									// Direct update by key. getPreparedUpdateSql placed the key
									// label last in generalHead, so the final pass of this loop
									// binds the key into the WHERE clause before the filter
									// parameters.
									end3=System.currentTimeMillis();
									// direct update
									long currentTime = System.currentTimeMillis();
									pstmt.setTimestamp(1, new Timestamp(currentTime));
									pstmt.setString(2, user);
									pstmt.setString(3, userNo);
									int i = 3;
									for (String fieldLabel : generalHead) {
										Object value = line.get(fieldLabel);
										String fn=targetForm.fieldNameByLabel(fieldLabel);
										if(value==null||value.toString().equals("")){
											i++;
											pstmt.setNull(i, TableConstants.getSQLType(targetForm.fieldType(fn)));
										} else{
											if("number".equals(targetForm.fieldType(fn))){
												if(value.toString().equals("0E-10")) value="0";
												String[]parts=value.toString().split("\\.");
												if(parts.length>1&&parts[1].length()>10){
													value=parts[0]+"."+parts[1].substring(0,10);
												}
												
											}
											i++;
											pstmt.setObject(i, value);
										}
									}
									end4=System.currentTimeMillis();
									if(SystemConfig.getInstance().isDebug()) System.out.println("U-SETVALUE" + (end4-end3));
									
									// The temp-table copy by key is best effort. Its exceptions
									// are swallowed, with a stack trace only in debug mode.
									if(tempTableName!=null){
										//插入临时表数据
										tpstmt.setObject(1,line.get(getDataImporter().getUpdateField()));
										try{
											tpstmt.executeUpdate();
										}catch(Exception ex){
											if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
										}
									}
									for(Object param : filterParams){
										if(param instanceof InParameter){
											i++;
											pstmt.setNull(i, ((InParameter)param).getType());
										}else{
											i++;
											pstmt.setObject(i, param);
										}
									}
									int count = pstmt.executeUpdate();
									
									// No matching visible row makes the outer catch count the line
									// as failed.
									if(count<1){
										throw new RuntimeException(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
												+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
												+ ", " + MessageBundle.getMessage("importe.noMatch",TransactionContext.getCurrentI18N()));
									}
									end5=System.currentTimeMillis();
									if(SystemConfig.getInstance().isDebug()) System.out.println("U-EXECSQL" + (end5-end4));
									
									
									if(progress.increaseSuccess()%1000==0){
										con.commit();
										recordSuccessImportListener.flush();
									}
									// After the update, the matching IDs are queried again so that
									// each one reaches the listener and is evicted from FormCache.
									fpstmt.setObject(1, line.get(getDataImporter().getUpdateField()));
									ResultSet rs=fpstmt.executeQuery();
									int irecordId=-1;
									while(rs.next()){
										irecordId=rs.getInt("ID");
										recordSuccessImportListener.notify(irecordId, targetForm);
										FormCache.putRecord(targetForm.getTableId()+"-"+irecordId, null);
									}	
									rs.close();
									logger.log(null, 0);
									
									end6=System.currentTimeMillis();
									if(SystemConfig.getInstance().isDebug()) System.out.println("U-AFTERUPDATE" + (end6-end5));
								}
							}else{		
								//Find a record ID first
								fpstmt.setObject(1, line.get(getDataImporter().getUpdateField()));
								// For a key that is not unique, the lowest matching ID is taken.
								// When none exists, -1 stays and the update by ID below then
								// matches nothing and fails with the no-match error.
								ResultSet rs=fpstmt.executeQuery();
								int irecordId=-1;
								if(rs.next()){
									irecordId=rs.getInt("ID");
								}	
								rs.close();
								
								end3=System.currentTimeMillis();
								if(SystemConfig.getInstance().isDebug()) System.out.println("U-GETRECORDID" + (end3-end2));
								
								
								//Pickup before update
								if(PickupChecker.hasUpdatePickup(targetForm.getId())){
									// Tracking receives the chosen record ID before the update,
									// and the ID is -1 when no record matched.
									ImportPickupProcessor.pickupForUpdate(targetForm, line, irecordId);
								}
								
								end4=System.currentTimeMillis();
								if(SystemConfig.getInstance().isDebug()) System.out.println("U-PICKUP" + (end4-end3));
								
								
								// Update
								long currentTime = System.currentTimeMillis();
								pstmt.setTimestamp(1, new Timestamp(currentTime));
								pstmt.setString(2, user);
								pstmt.setString(3, userNo);
								int i = 3;
								for (String fieldLabel : generalHead) {
									Object value = line.get(fieldLabel);
									String fn=targetForm.fieldNameByLabel(fieldLabel);
									if(value==null||value.toString().equals("")){
										i++;
										pstmt.setNull(i, TableConstants.getSQLType(targetForm.fieldType(fn)));
									} else{
										if("number".equals(targetForm.fieldType(fn))){
											if(value.toString().equals("0E-10")) value="0";
											String[]parts=value.toString().split("\\.");
											if(parts.length>1&&parts[1].length()>10){
												value=parts[0]+"."+parts[1].substring(0,10);
											}
											
										}
										i++;
										pstmt.setObject(i, value);
									}
								}
								
								// The record ID fills the placeholder after the field values. The
								// filter parameters follow it.
								i++;
								pstmt.setInt(i, irecordId);
								
								end5=System.currentTimeMillis();
								if(SystemConfig.getInstance().isDebug()) System.out.println("U-SETVALUE" + (end5-end4));
								
								
								// As in the direct path, the snapshot is taken before the update
								// and its exceptions are swallowed.
								if(tempTableName!=null){
									//插入临时表数据
									tpstmt.setInt(1,irecordId);
									try{
										tpstmt.executeUpdate();
									}catch(Exception ex){
										if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
									}
								}
								
								end6=System.currentTimeMillis();
								if(SystemConfig.getInstance().isDebug()) System.out.println("U-INSERTTEMP" + (end6-end5));
								
								
								for(Object param : filterParams){
									if(param instanceof InParameter){
										i++;
										pstmt.setNull(i, ((InParameter)param).getType());
									}else{
										i++;
										pstmt.setObject(i, param);
									}
								}
								int count = pstmt.executeUpdate();
								
								end7=System.currentTimeMillis();
								if(SystemConfig.getInstance().isDebug()) System.out.println("U-EXECSQL" + (end7-end6));
								
								// Zero updated rows, either because no ID was found or because the
								// filter hid the record, fails the row.
								if(count<1){
									throw new RuntimeException(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
											+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
											+ ", " + MessageBundle.getMessage("importe.noMatch",TransactionContext.getCurrentI18N()));
								}
								
								
								if(progress.increaseSuccess()%1000==0){
									con.commit();
									recordSuccessImportListener.flush();
								}
								recordSuccessImportListener.notify(irecordId, targetForm);		
								// Setting the cache entry to null drops any cached copy of the
								// changed record.
								FormCache.putRecord(targetForm.getTableId()+"-"+irecordId, null);		
								logger.log(null, 0);
								
								end8=System.currentTimeMillis();
								if(SystemConfig.getInstance().isDebug()) System.out.println("U-AFTERUPDATE" + (end8-end7));
							
							}//end for update isRealUnique
						}//end insert not exist or update
					}//end dataFormat
					// A row that force let through despite a processor error has been written, but
					// the processor's message is still logged against its line.
					if (inserted && !reader.isValid()) {
						logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
								+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
								+ ", "+reader.getCurrentException().getMessage(), 1);
					}
				}catch (Exception ex) {
					// getErrorInfo reports the innermost cause, so the log shows the driver or
					// platform error instead of a wrapper.
					progress.increaseFail();
					if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
					logger.log(getErrorInfo(ex), 1);
				} finally {
					// Clears the serial flag for every row, including rows left by continue or by
					// an exception.
					TransactionContext.clearIncreaseTextSerial();
				}
			}
			
			
			//Close local resources
			if(notUpdate||insertNotExist)
				cstmt.close();
			
			//Close inertNotExist resource
			if(insertNotExist){
				// The sequence's dirty mark is cleared only after the insert statement is closed.
				istmt.close();
				SequenceGenerator.clearDirty(TableConstants.tableName(targetForm.getTableId()), "ID");
			}
			
			//Close update resource
			pstmt.close();
			// pstmt and fpstmt are always prepared above, so they are closed without a check.
			fpstmt.close();
			if(tempTableName!=null) tpstmt.close();
			
			// Thrown after the loop when the limit was reached. Rows committed before the break
			// stay in the table, and process() reports the failure.
			if ((rcount >=400) && isTestSpace){
       		 throw new RuntimeException("开发空间中每个表单的记录个数不能超过400");
       		}
			// -1 disables the capacity limit. Enterprise and MVM editions skip the check.
			if(!SystemConfig.getInstance().isEnterpriseEdition()&&!SystemConfig.getInstance().isMVMEdition()&& rcount > capacity && capacity != -1){
				throw new RuntimeException("该表单最多能创建" + capacity + "个记录" + MessageBundle.getMessageTip("exceedLimit", null));
			}
		} catch (Exception ex) {
			// On failure the ID sequence is synced again only if this method may have drawn IDs.
			if(insertNotExist){
				SequenceGenerator.sync(TableConstants.tableName(targetForm.getTableId()), "ID");
			}
			throw ex;
		}finally{
			// Runs even after a failure, so no stale cached record of the form survives the
			// import.
			FormCache.removeAllRecord(targetForm.getId());
			//InsertNotExit resource
			if(insertNotExist){
				SequenceGenerator.flush(TableConstants.tableName(targetForm.getTableId()), "ID");
				// The pooled evaluator is returned only when it was borrowed, that is when
				// insertNotExist is true.
				FormulaEvalPoolFactory.returnFormulaEval(targetForm.getId(), fe);			
				if(so!=null) so.flush();
			}
		}
	}
	
	/**
	 * Walks getCause() to the innermost throwable and returns its toString, "#" and its message.
	 * An SQLException with message "m" wrapped in a RuntimeException gives "java.sql.SQLException:
	 * m#m".
	 */
	private String getErrorInfo(Exception ex){
		Throwable e=ex;
		Throwable t=e.getCause();
		while(t!=null){
			e=t;
			t=e.getCause();
		}
		return e.toString()+"#"+e.getMessage();
	}
	
	/**
	 * Runs the whole import and never throws. Failures are recorded in Progress and Logger, and
	 * the finally block releases listeners, the form lock and the data source. Only the normal
	 * path waits on pause, resolves force, and builds the uniqueness queries before dispatching.
	 */
	public void process(){
		// The listener is started before any row is written and finished in the finally block,
		// after the form context commit.
		RecordSuccessImportListener recordSuccessImportListener = new RecordSuccessImportListener();
		recordSuccessImportListener.setOneOfMultiple(this.oneOfMultiple);
		recordSuccessImportListener.start();
		try {
			// A task cancelled before it starts fails at once through the catch block below.
			if(dataImporter.isCanceled()) throw new RuntimeException(MessageBundle.getMessage("importe.cancelTask",TransactionContext.getCurrentI18N()));
			
			progress.setTotalRecords(dataSource.getTotalLines()-dataSource.getStartLine());
			progress.setStatus(MessageBundle.getMessage("importe.processHeader",TransactionContext.getCurrentI18N()));
			logger.log(MessageBundle.getMessage("importe.processHeader",TransactionContext.getCurrentI18N()), 0);

			// Must run before buildProcessors and before any SQL builder, because all of them read
			// the filtered csvHead.
			extractValidHeads();
			
			progress.setPause(1);
			
			// The one-of-multiple path skips the pause wait, the force resolution and every
			// uniqueness check.
			if(this.oneOfMultiple){
				progress.setPause(2);
				progress.setStatus(MessageBundle.getMessage("importe.buildValidator",TransactionContext.getCurrentI18N()));
				logger.log(MessageBundle.getMessage("importe.buildValidator",TransactionContext.getCurrentI18N()), 0);
				buildProcessors();
				
				progress.setStatus(MessageBundle.getMessage("importe.importing",TransactionContext.getCurrentI18N()));
				logger.log(MessageBundle.getMessage("importe.importing",TransactionContext.getCurrentI18N()), 0);
				
				progress.start();
				// Autocommit is off so the periodic commits inside the loop control what becomes
				// durable.
				con.setAutoCommit(false);
				insertDataForOneOfMultiple(recordSuccessImportListener);	
				
				// Flushes the listener before the final commit, matching the order used for the
				// periodic commits.
				recordSuccessImportListener.flush();
				
				con.commit();
			}else{
				// Only this path gives the listener a form ID.
				recordSuccessImportListener.setFormId(targetForm.getId());
				
				// Polls once a second until another thread calls setPause(false). A cancel during
				// the wait aborts the import.
				while (pause){
					if (canceled) throw new RuntimeException(MessageBundle.getMessage("importe.cancelTask",TransactionContext.getCurrentI18N()));
					Thread.sleep(1000);
				}
				// force already set by setOneOfMultiple or setForce wins. Otherwise the importer's
				// setting is used.
				if(!force)
					force=dataImporter.isForce();
				
				//check unique record
				List<String> ufns = targetForm.getUniqueFieldNames();
				// Filled with labels in step with the placeholders appended to checkUniqueSql, so
				// binding by index lines up.
				List<String> uniqueFieldLabels = new ArrayList();

				List<String> updateufns = new ArrayList();
				List<String> updateUniqueFieldLabels = new ArrayList();
				
				//update mode下的唯一字段查询
				if(getDataImporter().isUpdateCsv()){
					// In update mode, every CSV column whose field is unique, or is the ID field,
					// takes part in the update uniqueness check.
					for (String fieldLabel : csvHead) {
						if(fieldLabel!=null){
							String vfieldName=targetForm.fieldNameByLabel(fieldLabel);
							if ("true".equals(targetForm.fieldAttr(vfieldName, "unique")))//有效唯一字段 
								updateufns.add(vfieldName);			
							else														 //非唯一字段的id字段
								if (vfieldName.equalsIgnoreCase("ID"))
									updateufns.add(vfieldName);
						}	
					}
					// The key column is removed, because it identifies the record being updated
					// instead of needing to be unique itself.
					updateufns.remove(targetForm.fieldNameByLabel(getDataImporter().getUpdateField()));
				}
				
				//如果是强制导入，那么记录的重复不受唯一性字段限制
				if(force){
					// Force turns both checks off here. The block further down turns them back on
					// for reference-source and serial fields.
					this.ignoreUnique=true;
					this.updateIgnoreUnique=true; //强制导入也不需要检查update csv的唯一性
				}else{
					// Without force, a check runs only when there is at least one unique field.
					this.ignoreUnique=ufns.size()==0;
					this.updateIgnoreUnique=updateufns.size()==0;
				}
				// The query ORs one placeholder per unique field. Deleting the last three
				// characters removes the trailing "or ", so fields a and b give "... where a=? or
				// b=? ".
				StringBuffer checkUniqueSql = new StringBuffer();
				checkUniqueSql.append("select id from "+TableConstants.tableName(targetForm.getTableId())+" where ");
				if(!ignoreUnique){
					for (String fieldName : ufns) {
						checkUniqueSql.append(targetForm.tableFieldName(fieldName)+"=? or ");
						uniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
					}
					checkUniqueSql.delete(checkUniqueSql.length()-3, checkUniqueSql.length());
				}
				
				StringBuffer updateCheckUniqueSql = new StringBuffer();
				updateCheckUniqueSql.append("select id from "+TableConstants.tableName(targetForm.getTableId())+" where ");
				// The update query wraps the OR group in parentheses so the later "and key<>?"
				// applies to the whole group.
				if(!updateIgnoreUnique){
					updateCheckUniqueSql.append("(");
					for (String fieldName : updateufns) {
						updateCheckUniqueSql.append(targetForm.tableFieldName(fieldName)+"=? or ");
						updateUniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
					}
					updateCheckUniqueSql.delete(updateCheckUniqueSql.length()-3, updateCheckUniqueSql.length());
					updateCheckUniqueSql.append(")");
				}
				
				boolean hasReferenceUnique=false;
				boolean hasSerialUnique=false;
				// Under force, unique fields that are the source of a one-to-many relation or have
				// serial type are still checked. Each match appends a placeholder and a label
				// together, so a field that is both gets two entries and binding stays aligned.
				if(ufns.size()>0&&force){
					for (String fieldName : ufns) {
						// The relation lookup uses an XPath query over the form definition, built
						// from the field name.
						Node node=targetForm.selectSingleNode("/entry/content/form/relations/relation[@type='onetomany' and @sourceFieldName='" +fieldName+"']");
						if(node!=null){
							ignoreUnique=false;
							hasReferenceUnique=true;
							checkUniqueSql.append(targetForm.tableFieldName(fieldName)+"=? or ");
							uniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
						}
						String fieldType = targetForm.fieldType(fieldName);
						if("serial".equals(fieldType)){
							ignoreUnique=false;
							hasSerialUnique=true;
							checkUniqueSql.append(targetForm.tableFieldName(fieldName)+"=? or ");
							uniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
						}
					}
					checkUniqueSql.delete(checkUniqueSql.length()-3, checkUniqueSql.length());
				}
				
			
				//for update_csv_mode updateCheckUniqueSql
				boolean updateHasReferenceUnique=false;
				boolean updateHasSerialUnique=false;
				// Under force the update query becomes "(x=? or y=?) and key<>?" for the
				// reference-source and serial fields. When none match, only "key<>?" is appended
				// directly after "where".
				if(updateufns.size()>0&&force){
					StringBuffer sb = new StringBuffer();
					for (String fieldName : updateufns) {
						Node node=targetForm.selectSingleNode("/entry/content/form/relations/relation[@type='onetomany' and @sourceFieldName='" +fieldName+"']");
						if(node!=null){
							updateIgnoreUnique=false;
							updateHasReferenceUnique=true;
							sb.append(targetForm.tableFieldName(fieldName)+"=? or ");
							updateUniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
						}
						String fieldType = targetForm.fieldType(fieldName);
						if("serial".equals(fieldType)){
							updateIgnoreUnique=false;
							updateHasSerialUnique=true;
							updateUniqueFieldLabels.add(targetForm.fieldLabel(fieldName));
							sb.append(targetForm.tableFieldName(fieldName)+"=? or ");
						}
					}
					String tempWhereSql = sb.toString();
					if(tempWhereSql.endsWith("or ")){
						tempWhereSql = tempWhereSql.substring(0,tempWhereSql.length()-3);
					}
					// The parentheses and " and " are added only when at least one field produced
					// a placeholder.
					if(tempWhereSql.trim().length()>0)
						tempWhereSql = "(" + tempWhereSql + ")" + " and ";
					updateCheckUniqueSql.append(tempWhereSql);
					
					//除去update本身的对象，不进行唯一性重复判断
					String updateFieldName = targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
					updateCheckUniqueSql.append(targetForm.tableFieldName(updateFieldName) + "<>?");
						
				}else{
					// Without force, and when update uniqueness is checked, the self-exclusion
					// clause is joined to the parenthesised group.
					if(!updateIgnoreUnique){
						//除去update本身的对象，不进行唯一性重复判断
						String updateFieldName = targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
						updateCheckUniqueSql.append(" and " + targetForm.tableFieldName(updateFieldName) + "<>?");
					}
				}
				
				// Processors are built only after the uniqueness setup. In this path the update
				// statements are prepared later inside updateData.
				progress.setPause(2);
				progress.setStatus(MessageBundle.getMessage("importe.buildValidator",TransactionContext.getCurrentI18N()));
				logger.log(MessageBundle.getMessage("importe.buildValidator",TransactionContext.getCurrentI18N()), 0);
				buildProcessors();
	
				progress.setStatus(MessageBundle.getMessage("importe.importing",TransactionContext.getCurrentI18N()));
				logger.log(MessageBundle.getMessage("importe.importing",TransactionContext.getCurrentI18N()), 0);
				// Autocommit must be off before any statement runs, so periodic commits group the
				// writes.
				con.setAutoCommit(false);
				PreparedStatement checkUniqueSt = null;
				PreparedStatement updateCheckUniqueSt = null;
				// Each statement is prepared only when its check is on and stays null otherwise.
				// The loops touch it only under the same flag.
				if(!ignoreUnique){
					checkUniqueSt = con.prepareStatement(checkUniqueSql.toString());
				}	
				if(!updateIgnoreUnique){
					updateCheckUniqueSt = con.prepareStatement(updateCheckUniqueSql.toString());
				}
				
	
				progress.start();
				// Dispatches on the importer mode: an update CSV goes to updateData, a generated
				// form reuses the keep-ID insert, and everything else goes to insertData.
				if(getDataImporter().isUpdateCsv()){
					updateData(recordSuccessImportListener,hasReferenceUnique,hasSerialUnique,uniqueFieldLabels,checkUniqueSt,updateCheckUniqueSt,updateUniqueFieldLabels,updateHasReferenceUnique,updateHasSerialUnique);
				}else{
					if(isGenerateForm()){
						insertDataForOneOfMultiple(recordSuccessImportListener);
					}else{
						insertData(recordSuccessImportListener,hasReferenceUnique,hasSerialUnique,uniqueFieldLabels,checkUniqueSt);
					}
				}
				if (!ignoreUnique){
					checkUniqueSt.close();
				}
				// The final listener flush and commit make the remaining rows since the last 1000
				// boundary durable.
				recordSuccessImportListener.flush();
				con.commit();
			}
			
			// A cancel that stopped the loop early is reported as an error, although the rows
			// written so far have already been committed.
			if (canceled) throw new RuntimeException(MessageBundle.getMessage("importe.cancelTask",TransactionContext.getCurrentI18N()));
		} catch (Exception ex) {
			// Failures are logged at level 2, the progress is marked corrupted and the method
			// returns without rethrowing.
			if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
			logger.log(ex.getMessage(), 2);
			progress.setCorrupted(true);
			progress.setStatus(ex.getMessage());
			// Every record not counted as a success is recorded as failed, so a total of 100 with
			// 40 successes sets the fail counter to 60.
			progress.setFailCounter(progress.getTotalRecords()-progress.getSuccessCounter());
			return;
		} finally {
			// Runs on success, failure and cancel. The attachment and resource listeners finish
			// first, then the form is unlocked and its context committed.
			if (beforeInsertListener != null) {
				beforeInsertListener.finish();
			}
			if (resourceImporter != null) {
				resourceImporter.finish();
			}
			targetForm.getContext().unlock(targetForm);
			targetForm.getContext().commit();
			progress.setStatus(MessageBundle.getMessage("importe.executeFormula", TransactionContext.getCurrentI18N()));
			logger.log(MessageBundle.getMessage("importe.executeFormula",TransactionContext.getCurrentI18N()), 0);
			recordSuccessImportListener.finish();
			// The data source is closed last, so the reader cannot be used again.
			dataSource.close();
		}
	}

	/**
	 * Inserts each row as a new record with an ID from the sequence. Along the way it validates
	 * required fields, generates blank serials, checks uniqueness, fills audit columns according
	 * to the keep and mapping flags, and enforces record limits. IDs are synced back after a
	 * failure and flushed at the end.
	 */
	private void insertData(AfterInsertListener recordSuccessImportListener,boolean hasReferenceUnique,boolean hasSerialUnique,List<String> uniqueFieldLabels,PreparedStatement checkUniqueSt) throws Exception{
		// Borrowed from the pool here and returned in the finally block, whatever the outcome.
		FormulaEval fe=FormulaEvalPoolFactory.borrowFormulaEval(targetForm.getId());
		SerialNo so=SerialNoFactory.getSerial(targetForm.getId());
		 
		try {
			// Starting row count for the limit checks. A test workspace that already holds 400 or
			// more rows throws before any row is read.
			int rcount = 0;
			PreparedStatement rpstmt = con.prepareStatement("select count(*) as rcount from "+targetForm.getTableName());
			ResultSet rrs = rpstmt.executeQuery();
			rrs.next();
			rcount = rrs.getInt(1);
			rrs.close();
			rpstmt.close();
			boolean isTestSpace=false;
			if(!SystemConfig.getInstance().isEnterpriseEdition()&&!SystemConfig.getInstance().isMVMEdition()){	 	
		 		Workspace ws =new Workspace();
		 		ws.setId(targetForm.getSpaceId());
		 		ws =(Workspace)ws.getContext().load(ws);
		 		if(ws.getIsTest().intValue()==1){
		 			isTestSpace=true;
		 			if (rcount >= 400){
		   				throw new RuntimeException("开发空间中每个表单的记录个数不能超过400");
		   			}
		 		}
		 	}
			
			// A capacity of -1 disables the capacity limit.
			int capacity = ItemCapacity.getInst().getCapacity(13);
		
			// Building the SQL sets generalHead, serialFieldLabel and containsSerial, which the
			// required-field list and the loop below depend on.
			PreparedStatement pstmt = con.prepareStatement(getPreparedInsertSql());
			
			Map<String, ? super Object> line = null;
			
			// The attachment listener is started with the filtered header before the first row
			// reaches it.
			if (beforeInsertListener != null) {
				beforeInsertListener.setTargetForm(targetForm);
				beforeInsertListener.setValidHead(csvHead);
				beforeInsertListener.setLogger(logger);
				beforeInsertListener.start();
			}
	
			// The resource importer shares the logger and progress, so its results appear in the
			// same report.
			if (resourceImporter != null) {
			
				resourceImporter.setLogger(logger);
				resourceImporter.setValidHead(csvHead);
				resourceImporter.start(progress);
			}
			// Marks the ID sequence while IDs are drawn row by row. It is cleared after the loop
			// and flushed in the finally block.
			SequenceGenerator.setDirty(TableConstants.tableName(targetForm.getTableId()), "ID");
			
			// Built after the SQL so that serialFieldLabel is known and the serial field can be
			// left out of the required check.
			List<String> requiredFieldNames = targetForm.getGeneralRequiredFieldNames();
			List<String> requiredFieldLabels = new ArrayList<String>();
			for(String fieldName : requiredFieldNames){
				requiredFieldLabels.add(targetForm.fieldLabel(fieldName));
			}
			if(serialFieldLabel!=null)//The serial field will not be validate here
				requiredFieldLabels.remove(serialFieldLabel);
			
			// Pattern used to parse the created and updated times from the row when rowKeepTime is
			// set.
			SimpleDateFormat sdfdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while ((line = reader.read(csvHead, processors)) != null) {
				try{
					//正常终止
					if (canceled) break;
	
					//是否插入过，用处是数据格式验证成功，但是唯一字段错误，则不需要再重新验证数据格式
					boolean inserted = false;
					// The rejected raw line is also passed to logErrorLine with the original
					// headers.
					if (!force && !reader.isValid()) {
						progress.increaseFail();
						logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
								+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
								+ ", "+reader.getCurrentException().getMessage(), 1);
						logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
					}else{
						// Stops at the first blank required field. A value of only spaces counts
						// as blank.
						if(!force){
							//必填校验
							boolean invalid = false;
							for(String fieldLabel : requiredFieldLabels){
								Object fieldValue = line.get(fieldLabel);
								if(fieldValue==null||fieldValue.toString().trim().length()==0){
									progress.increaseFail();
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+": "
											+(progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())+", "
											+fieldLabel+MessageBundle.getMessage("importe.notNull",TransactionContext.getCurrentI18N()),1);
									logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
									invalid=true;
									break;
								}
							}
							if(invalid) continue;
						}
						// Marks the row as validated so that a processor failure force let through
						// is logged after the insert.
						inserted = true;
						//如果序列号字段是空则进行自动编号
						if(serialFieldLabel!=null){
							// Same serial generation as in updateData: the counter advances, the
							// formulas are evaluated and the computed column is read back by table
							// column name.
							String serialNo = (String)line.get(serialFieldLabel);
							if(serialNo==null||serialNo.trim().length()<1){
								Record record = new Record(targetForm);
								record.putDataByFieldLabel(line);
								VirtualRecord vr = VirtualRecordBuilder.build(record);
								QueryResultRow qrr = new QueryResultRow(vr);
								Map map = qrr.getData();	
								//根据序号设置规则进行增长并编号
								TransactionContext.setIncreaseTextSerial();
								// The counter advances before evaluation, so a row whose formula
								// then fails still uses up a number.
								String[] sn=so.increase();
								map.put(SystemMacros.SYS_MACROS[0], sn[0]);
								map.put(SystemMacros.SYS_MACROS[1], sn[1]);
								map.put(SystemMacros.SYS_MACROS[2], sn[2]);
								map.put(SystemMacros.SYS_MACROS[3], sn[3]);
								map.put(SystemMacros.SYS_ENG_MACROS[0], sn[0]);
								map.put(SystemMacros.SYS_ENG_MACROS[1], sn[1]);
								map.put(SystemMacros.SYS_ENG_MACROS[2], sn[2]);
								map.put(SystemMacros.SYS_ENG_MACROS[3], sn[3]);
								//记录作计算
								fe.evaluate(map);	
								String tableSerialFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(serialFieldLabel));
								Object cno =  map.get(tableSerialFieldName);
								// An empty computed serial fails the row with the formula error,
								// or with a generic message when none is available.
								if(cno==null||cno.toString().trim().equals("")){
									//配置错误
									Map errors = (Map)fe.getEvalErrors();
									EvalError error = (EvalError)errors.get(tableSerialFieldName);
									String errorInfo=null;
									if(error==null){
										errorInfo = MessageBundle.getMessage("importe.computeError",TransactionContext.getCurrentI18N());
									}else{
										SyntaxErrorTranslator.translate(error);
										errorInfo = error.getErrorInfo();
										if(errorInfo==null||errorInfo.trim().equals("")) errorInfo = MessageBundle.getMessage("importe.computeError",TransactionContext.getCurrentI18N());
									}
									progress.increaseFail();
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+": "+
											(progress.getSuccessCounter()+progress.getFailCounter()+dataSource.getStartLine())+ ","
											+MessageBundle.getMessage("importe.snFieldError",TransactionContext.getCurrentI18N())+": "+errorInfo,1);
									logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
									continue;
								}
								//使用计算出的序号
								serialNo=cno.toString();
								line.put(serialFieldLabel, serialNo);
							}
						}
						
						//唯一性校验
						if (!ignoreUnique) {
							// Placeholders are bound in uniqueFieldLabels order. A null value is
							// bound with the column's SQL type, and a match on any field rejects
							// the row.
							StringBuffer info = new StringBuffer();
							for(int i=0;i<uniqueFieldLabels.size();i++){
								Object val = line.get(uniqueFieldLabels.get(i));
								if(val==null)
									checkUniqueSt.setNull(i+1, TableConstants.getSQLType(targetForm.fieldType(targetForm.fieldNameByLabel(uniqueFieldLabels.get(i)))));
								else
									checkUniqueSt.setObject(i+1, val);
								info.append(uniqueFieldLabels.get(i) + " ");
							}
							// rs.getInt(1) is the ID of the first clashing record, which the
							// message names.
							ResultSet rs = checkUniqueSt.executeQuery();
							if (rs.next()) {
								progress.increaseFail();
								if(hasReferenceUnique&&force){//需要强制插入，而且有设置主表字段的唯一性限制
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
											+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
											+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
											+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1))
											+ ", "+MessageBundle.getMessage("importe.uniqueRef",TransactionContext.getCurrentI18N()) + ", "+MessageBundle.getMessage("importe.cantForce",TransactionContext.getCurrentI18N()), 1);
									logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
								}else if(hasSerialUnique&&force){
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
											+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
											+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
											+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1))
											+ ", "+MessageBundle.getMessage("importe.uniqueSerial",TransactionContext.getCurrentI18N())+ ", "+MessageBundle.getMessage("importe.cantForce",TransactionContext.getCurrentI18N()), 1);
									logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
								}else{
									logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N()) + ": "
											+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
											+ ", " + MessageBundle.getMessage("importe.mustUnique",TransactionContext.getCurrentI18N()) + ": " + info.toString()
											+ ". " + MessageBundle.formatMessage("importe.recordDuplicate", TransactionContext.getCurrentI18N(),rs.getInt(1)), 1);
								}
								// Every rejected duplicate also has its raw line passed to the
								// error-line log.
								logger.logErrorLine(reader.getLineBeforeProcessed(), targetForm.getLabel(), csvHeadBefore);
								continue;
							}
							rs.close();
						}
						
						//记录追踪
						if (PickupChecker.hasCreatePickup(targetForm.getId())){
							// Create tracking receives the row before it is inserted.
							ImportPickupProcessor.pickupForCreate(targetForm, line);
						}
	
						// A new attachment directory is created for each row when the form has
						// file fields. Otherwise the path column receives "".
						String recordAttachmentPath=null;
						if(targetForm.getFileFields().size()>0){ 
							String baseDir=SystemConfig.getInstance().getProperty("attachment.base")+
							   "/"+targetForm.getId();
							recordAttachmentPath=AttachmentFileManager.createResourceDir(baseDir);   	
						}
						
						//插入数据库
						int recordId = SequenceGenerator.next(TableConstants.tableName(targetForm.getTableId()), "ID");
						//记录插入前
						if (beforeInsertListener!=null && !isCSVImport()) { // 非CSV文件的附件导入，在这里进行附件导入
							beforeInsertListener.notify(recordId, reader.getLineNumber(), line, targetForm, csvHead, recordAttachmentPath);
						}
	
						// Parameter layout: 1 is the ID, 2 to 7 are CREATED, CREATORNAME,
						// CREATORNUM, UPDATED, UPDATORNAME and UPDATORNUM, then the generalHead
						// values from 8, the optional serial, and the attachment path.
						pstmt.setInt(1, recordId);
						int i=7;
	
						// With system fields ignored, the CSV values are used only when keepTime
						// or keepCreator kept those columns. Any blank value falls back to the
						// current time or the importing user.
						if(ignoreSystemFields){
							if(keepTime){
								Object updated = line.get(TableConstants.systemFieldLabelByName("UPDATED"));
								Object created = line.get(TableConstants.systemFieldLabelByName("CREATED"));
								pstmt.setObject(5, isBlank((String)updated)?new Timestamp(System.currentTimeMillis()):updated);
								pstmt.setObject(2, isBlank((String)created)?new Timestamp(System.currentTimeMillis()):created);
							}else{
								long currentTime = System.currentTimeMillis();
								pstmt.setTimestamp(2, new Timestamp(currentTime));
								pstmt.setTimestamp(5, new Timestamp(currentTime));
							}
		
							if(keepCreator){
								Object creator = line.get(TableConstants.systemFieldLabelByName("CREATORNAME"));
								Object creatorNum = line.get(TableConstants.systemFieldLabelByName("CREATORNUM"));
								Object updator = line.get(TableConstants.systemFieldLabelByName("UPDATORNAME"));
								Object updatorNum = line.get(TableConstants.systemFieldLabelByName("UPDATORNUM"));
								pstmt.setObject(3, isBlank((String)creator)?user:creator);
								pstmt.setObject(4, isBlank((String)creatorNum)?userNo:creatorNum);
								pstmt.setObject(6, isBlank((String)updator)?user:updator);
								pstmt.setObject(7, isBlank((String)updatorNum)?userNo:updatorNum);
							}else{
								pstmt.setString(3,user);
								pstmt.setString(4,userNo);
								pstmt.setString(6,user);
								pstmt.setString(7,userNo);
							}
						}else{
							// When system fields are read, rowKeepTime starts from keepTime but
							// may be switched off for this row below.
							boolean rowKeepTime=keepTime;
							// noUserFields or an importer set to use the current logon always
							// records the importing user.
							if(noUserFields||dataImporter.isUseCurrentLogon()){
								pstmt.setString(3,user);
								pstmt.setString(4,userNo);
								pstmt.setString(6,user);
								pstmt.setString(7,userNo);												
							}else{
								Object creator = line.get(TableConstants.systemFieldLabelByName("CREATORNAME"));
								Object creatorNum = line.get(TableConstants.systemFieldLabelByName("CREATORNUM"));
								Object updator = line.get(TableConstants.systemFieldLabelByName("UPDATORNAME"));
								Object updatorNum = line.get(TableConstants.systemFieldLabelByName("UPDATORNUM"));
								// A blank creator replaces all four user values with the importing
								// user and drops the CSV times for this row, so a row without a
								// creator takes the current time.
								if(keepCreator){
									if(isBlank((String)creator)){
										creator=user;
										creatorNum=userNo;
										updator=user;
										updatorNum=userNo;
										rowKeepTime=false;
									}
									pstmt.setObject(3, creator);
									pstmt.setObject(4, creatorNum);
									pstmt.setObject(6, updator);
									pstmt.setObject(7, updatorNum);
								}else{
									// The creator mapping is keyed by the row's creator number. A
									// target whose ID is "system" sets creator and updater to the
									// localized system role name with number "system".
									if(dataImporter.getCreatorMapping()!=null){
										TargetUser tu = (TargetUser)dataImporter.getCreatorMapping().get(creatorNum);
										if(tu!=null&&"system".equals(tu.getId())){
											creator = MessageBundle.getMessage("role.system",SystemConfig.getLocale());
											creatorNum = "system";
											updator = MessageBundle.getMessage("role.system",SystemConfig.getLocale());
											updatorNum = "system";
										}else{
											// A missing target, or one whose ID is "-1", means the
											// importing user. Otherwise the target's name and ID
											// are used.
											if(tu==null||"-1".equals(tu.getId())){
												creator=user;
												creatorNum=userNo;
											}else{
												creator = tu.getName();
												creatorNum = tu.getId();
											}
											// The updater is looked up separately by the row's
											// updater number, with the same fallback to the
											// importing user.
											tu=(TargetUser)dataImporter.getCreatorMapping().get(updatorNum);
											if(tu==null||"-1".equals(tu.getId())){
												updator = user;
												updatorNum = userNo;
											}else{
												updator = tu.getName();
												updatorNum = tu.getId();
											}
										}
									}else{
										// Without a mapping, creator and updater are both the
										// importing user.
										creator = user;
										creatorNum = userNo;
										updator = user;
										updatorNum = userNo;
									}
									pstmt.setObject(3, creator);
									pstmt.setObject(4, creatorNum);
									pstmt.setObject(6, updator);
									pstmt.setObject(7, updatorNum);
								}
							}
		
							// CSV times must match "yyyy-MM-dd HH:mm:ss". A missing or malformed
							// value makes the parse throw, and the row fails in the catch block
							// below.
							if(rowKeepTime){
								pstmt.setTimestamp(5,new Timestamp(sdfdt.parse((String)line.get(TableConstants.systemFieldLabelByName("UPDATED"))).getTime()));
								pstmt.setTimestamp(2,new Timestamp(sdfdt.parse((String)line.get(TableConstants.systemFieldLabelByName("CREATED"))).getTime()));											
							}else{
								long currentTime = System.currentTimeMillis();
								pstmt.setTimestamp(2, new Timestamp(currentTime));
								pstmt.setTimestamp(5, new Timestamp(currentTime));	
							}
						}
	
						// A field the user may not create is bound as a typed null and logged, so
						// the later positions stay correct.
						for (String fieldLabel : generalHead) {
							String fieldName = targetForm.fieldNameByLabel(fieldLabel);
							if(!targetForm.getFieldAclChecker().canCreate(fieldName)){
								i++;
								pstmt.setNull(i, TableConstants.getSQLType(targetForm.fieldType(fieldName)));
								logger.log(MessageBundle.getMessage("importe.cantCreate",TransactionContext.getCurrentI18N())+"\""+fieldLabel+"\"",1);
								continue;
							}
							
							// For a child import, the reference field takes mainRecordId whatever
							// the CSV holds. referenceFieldName must be set whenever mainFormId is
							// non-blank.
							if(mainFormId != null && mainFormId.trim().length() > 0 && referenceFieldName.equals(fieldName)){
								//如果是创建关联字段，则不需要设置该值，直接使用传递过来的mainRecordId
								i++;
								pstmt.setObject(i, mainRecordId);
								continue;
							}
							// A null or empty value is stored as a typed null.
							Object value = line.get(fieldLabel);
							if(value==null||value.toString().equals("")){
								i++;
								pstmt.setNull(i,TableConstants.getSQLType(targetForm.fieldType(fieldName)));
								continue;
							}
							// "0E-10" becomes "0", and the fractional part is cut to 10 digits, so
							// "1.123456789012" becomes "1.1234567890".
							if("number".equals(targetForm.fieldType(fieldName))){
								if(value.toString().equals("0E-10")) value="0";
								String[]parts=value.toString().split("\\.");
								if(parts.length>1&&parts[1].length()>10){
									value=parts[0]+"."+parts[1].substring(0,10);
								}
								i++;
								pstmt.setObject(i, value);
							}else
							if("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))){//连接Oracle特别处理
								// On Oracle, date and datetime values are cast to java.sql.Date
								// and Timestamp for the typed setters. A value of another type
								// makes the cast throw, and the row is counted as failed.
								if("date".equals(targetForm.fieldType(fieldName))){
									//Oracle中日期需通过setDate设值
									i++;
									pstmt.setDate(i, (Date)value);
								}else if("datetime".equals(targetForm.fieldType(fieldName))){
									//Oracle中日期时间需通过setTimestamp设值
									i++;
									pstmt.setTimestamp(i, (Timestamp)value);
								}else{
									i++;
									pstmt.setObject(i, value);
								}
							}else{
								i++;
								pstmt.setObject(i, value);
							}
						}
	
						// Binds the serial into the extra column only when the SQL builder added
						// one.
						if(!containsSerial&&serialFieldLabel!=null){
							i++;
							pstmt.setObject(i, line.get(serialFieldLabel));
						}
	
						if(recordAttachmentPath!=null){
							i++;
							pstmt.setObject(i, recordAttachmentPath);
						}else{
							i++;
							pstmt.setObject(i, "");
						}
						// Written only after all parameters are bound.
						pstmt.executeUpdate();	
		
						// Commits and flushes the listener after every 1000 successes, as in the
						// other loops.
						if(progress.increaseSuccess()%1000==0){
							con.commit();
							recordSuccessImportListener.flush();
						}
						// The sequence's current value equals recordId drawn above.
						recordSuccessImportListener.notify(SequenceGenerator.current(TableConstants.tableName(targetForm.getTableId()), "ID"), targetForm);
						
						//非CSV导入时导入资源
						if (resourceImporter != null && !isCSVImport()) {
							// For importers other than CSV, resources are imported after the
							// record exists, using its ID and attachment directory.
							resourceImporter.importResource(reader.getLineNumber(), line, SequenceGenerator.current(TableConstants.tableName(targetForm.getTableId()), "ID"), recordAttachmentPath);
						}
		
						logger.log(null, 0);	
						
						//控制可以插入数据库的大小
						rcount++;//行数++
						// Here the limit is tested after the insert. With 398 rows in a test
						// workspace, two rows bring rcount to 400, the loop commits and stops, and
						// the check after the loop throws.
						if (((rcount >=400) && isTestSpace) ||
							(!SystemConfig.getInstance().isEnterpriseEdition() && !SystemConfig.getInstance().isMVMEdition() && rcount > capacity && capacity != -1)){//到达上限
							con.commit();
							recordSuccessImportListener.flush();
							break;
						}
					}
					// A row force let through is written, but its processor error is still logged
					// and its raw line recorded.
					if (inserted && !reader.isValid()) {
						logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
								+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
								+ ", "+reader.getCurrentException().getMessage(), 1);
						logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
					}
				}catch (Exception ex) {
					// Any row exception counts as a failure and logs the innermost cause. The loop
					// continues with the next row.
					progress.increaseFail();
					if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
					logger.log(getErrorInfo(ex), 1);
					logger.logErrorLine(reader.getLineBeforeProcessed(), targetForm.getLabel(), csvHeadBefore);
				} finally {
					// The serial flag is cleared for every row.
					TransactionContext.clearIncreaseTextSerial();
				}
			}
			pstmt.close();
			
			// Clears the sequence's dirty mark after a loop that ended normally.
			SequenceGenerator.clearDirty(TableConstants.tableName(targetForm.getTableId()), "ID");
			
			// Reaching 400 rows in a test workspace is reported as an error after the break. Rows
			// committed at the break stay in the table.
			if ((rcount >=400) && isTestSpace){
	       		 throw new RuntimeException("开发空间中每个表单的记录个数不能超过400");
	       	}
			if(!SystemConfig.getInstance().isEnterpriseEdition()&& rcount > capacity && capacity != -1){
				throw new RuntimeException("该表单最多能创建" + capacity + "个记录" + MessageBundle.getMessageTip("exceedLimit", null));
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			// After a failure the sequence is synced, and the exception is rethrown to process().
			SequenceGenerator.sync(TableConstants.tableName(targetForm.getTableId()), "ID");
			throw ex;
		} finally{
			// Runs on both outcomes and releases the sequence, the pooled evaluator and the serial
			// counter.
			SequenceGenerator.flush(TableConstants.tableName(targetForm.getTableId()), "ID");
			FormulaEvalPoolFactory.returnFormulaEval(targetForm.getId(), fe);
			if(so!=null) so.flush();
		}
	}

	
	/**
	 * Inserts rows keeping the record ID taken from the file's ID column, with no required-field
	 * or uniqueness checks. Creator and updater come through the importer's mapping, and the ID
	 * sequence and serial settings are realigned afterwards.
	 */
	private void insertDataForOneOfMultiple(AfterInsertListener recordSuccessImportListener) throws Exception{
	
		 
		// The counter is advanced once per inserted row without using its value. The finally block
		// resets its settings from the form's serial field attributes.
		SerialNo so=SerialNoFactory.getSerial(targetForm.getId());
		 
		try {
			// Current row count, used for the test-workspace and capacity limits as in insertData.
			int rcount = 0;
			PreparedStatement rpstmt = con.prepareStatement("select count(*) as rcount from "+targetForm.getTableName());
			ResultSet rrs = rpstmt.executeQuery();
			rrs.next();
			rcount = rrs.getInt(1);
			rrs.close();
			rpstmt.close();
			boolean isTestSpace=false;
			if(!SystemConfig.getInstance().isEnterpriseEdition()&&!SystemConfig.getInstance().isMVMEdition()){	 	
		 		Workspace ws =new Workspace();
		 		ws.setId(targetForm.getSpaceId());
		 		ws =(Workspace)ws.getContext().load(ws);
		 		if(ws.getIsTest().intValue()==1){
		 			isTestSpace=true;
		 			if (rcount >= 400){
		   				throw new RuntimeException("开发空间中每个表单的记录个数不能超过400");
		   			}
		 		}
		 	}
			
			int capacity = ItemCapacity.getInst().getCapacity(13);
		
			// Columns come only from mapped CSV labels, so ID and the audit fields are inserted
			// only if the file supplies them.
			PreparedStatement pstmt = con.prepareStatement(getPreparedInsertSqlForOneOfMultiple());
			
			Map<String, ? super Object> line = null;
			
			// The attachment listener starts before any row, with the filtered header.
			if (beforeInsertListener != null) {
				beforeInsertListener.setTargetForm(targetForm);
				beforeInsertListener.setValidHead(csvHead);
				beforeInsertListener.setLogger(logger);
				beforeInsertListener.start();
			}
	
			if (resourceImporter != null) {
				resourceImporter.setLogger(logger);
				resourceImporter.setValidHead(csvHead);
				resourceImporter.start(progress);
			}
			
			
			// Used only on Oracle, to turn created and updated strings into timestamps.
			SimpleDateFormat sdfdt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Used only on Oracle, to turn date strings in "yyyy-MM-dd" form into java.sql.Date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			while ((line = reader.read(csvHead, processors)) != null) {
				try{
					//正常终止
					if (canceled) break;

					//是否插入过，用处是数据格式验证成功，但是唯一字段错误，则不需要再重新验证数据格式
					boolean inserted = false;
					// The failure message also shows the row's value under the localized record-ID
					// label.
					if (!force && !reader.isValid()) {
						progress.increaseFail();
						logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
								+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
								+ ", "+MessageBundle.getMessage("importe.id",TransactionContext.getCurrentI18N())+": "+line.get(MessageBundle.getMessage("form.id",TransactionContext.getCurrentI18N()))
								+ ", "+reader.getCurrentException().getMessage(), 1);
						logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
					}else{
						//英文表头映射到系统字段标签
						if(!line.containsKey("序号"))line.put("序号", line.get("Record ID"));
						// Each of these fallbacks copies a value from an English-headed column
						// only when the localized key is absent. A file that has both headings
						// keeps the localized value.
						if(!line.containsKey("修改时间"))line.put("修改时间", line.get("Last Modified"));
						if(!line.containsKey("创建时间"))line.put("创建时间", line.get("Created"));
						if(!line.containsKey("修改人"))line.put("修改人", line.get("Last Modified By (Name)"));
						if(!line.containsKey("创建人"))line.put("创建人", line.get("Created By (Name)"));
						if(!line.containsKey("修改人ID"))line.put("修改人ID", line.get("Last Modified By (Account)"));
						if(!line.containsKey("创建人ID"))line.put("创建人ID", line.get("Created By (Account)"));						
						
						// Every row that reaches this point is attempted. No required or
						// uniqueness check runs in this mode.
						inserted = true;
						if(so!=null) so.increase();
						
						// A new attachment directory is created for each row when the form has
						// file fields.
						String recordAttachmentPath=null;
						if(targetForm.getFileFields().size()>0){ 
							String baseDir=SystemConfig.getInstance().getProperty("attachment.base")+
							   "/"+targetForm.getId();
							recordAttachmentPath=AttachmentFileManager.createResourceDir(baseDir);   	
						}
						
						//插入数据库
						int recordId = Integer.parseInt((String)(line.get(TableConstants.systemFieldLabelByName("ID"))));
						
						//记录插入前
						if (beforeInsertListener!=null) {
							// The attachment listener is told about every row here, whatever the
							// importer type, using the ID from the file.
							beforeInsertListener.notify(recordId, reader.getLineNumber(), line, targetForm, csvHead, recordAttachmentPath);
						}

						// Parameters start at 1 because the statement has no fixed leading
						// columns.
						int i=0;
						
						// Labels of the four user columns, used both to read the row and to write
						// the resolved values back into it.
						String creatorLabel = TableConstants.systemFieldLabelByName("CREATORNAME");
						String creatorNumLabel = TableConstants.systemFieldLabelByName("CREATORNUM");
						String updatorLabel = TableConstants.systemFieldLabelByName("UPDATORNAME");
						String updatorNumLabel = TableConstants.systemFieldLabelByName("UPDATORNUM");
						
						Object creator = line.get(creatorLabel);
						Object creatorNum = line.get(creatorNumLabel);
						Object updator = line.get(updatorLabel);
						Object updatorNum = line.get(updatorNumLabel);
						
						// With a mapping, a creator number that has no target switches all four
						// values to the importing user. A target with ID "-1" replaces only the
						// creator.
						if(dataImporter.getCreatorMapping()!=null){
							TargetUser tu = (TargetUser)dataImporter.getCreatorMapping().get(creatorNum);
							if(tu==null){
								creator = user;
								creatorNum = userNo;
								updator = user;
								updatorNum = userNo;
							}else{
								if("-1".equals(tu.getId())){
									creator=user;
									creatorNum=userNo;
								}else{
									creator = tu.getName();
									creatorNum = tu.getId();
								}
								// The updater is resolved on its own number. A missing target or
								// "-1" means the importing user.
								tu=(TargetUser)dataImporter.getCreatorMapping().get(updatorNum);
								if(tu==null||"-1".equals(tu.getId())){
									updator = user;
									updatorNum = userNo;
								}else{
									updator = tu.getName();
									updatorNum = tu.getId();
								}
							}
						}
						
						// A blank creator, after mapping, falls back to the importing user for all
						// four values.
						if(isBlank((String)creator)){
							creator=user;
							creatorNum=userNo;
							updator=user;
							updatorNum=userNo;
						}
						
						// The resolved values are written back into the row so the generalHead
						// loop binds them like any other column.
						line.put(creatorLabel, creator);
						line.put(creatorNumLabel, creatorNum);
						line.put(updatorLabel, updator);
						line.put(updatorNumLabel, updatorNum);
						
						// Columns without create permission are bound as typed nulls and logged,
						// so every position stays aligned.
						for (String fieldLabel : generalHead) {
							String fieldName = targetForm.fieldNameByLabel(fieldLabel);
							if(!targetForm.getFieldAclChecker().canCreate(fieldName)){
								i++;
								pstmt.setNull(i, TableConstants.getSQLType(targetForm.fieldType(fieldName)));
								logger.log(MessageBundle.getMessage("importe.cantCreate",TransactionContext.getCurrentI18N())+"\""+fieldLabel+"\"",1);
								continue;
							}
							Object value = line.get(fieldLabel);
							if(value==null||value.toString().equals("")){
								i++;
								pstmt.setNull(i,TableConstants.getSQLType(targetForm.fieldType(fieldName)));
								continue;
							}
							if("number".equals(targetForm.fieldType(fieldName))){
								if(value.toString().equals("0E-10")) value="0";
								String[]parts=value.toString().split("\\.");
								if(parts.length>1&&parts[1].length()>10){
									value=parts[0]+"."+parts[1].substring(0,10);
								}
								i++;
								pstmt.setObject(i, value);
							}else
							if("Oracle".equals(SystemConfig.getInstance().getProperty("databaseType"))){//连接Oracle特别处理
								// On Oracle, date strings are parsed as "yyyy-MM-dd". A malformed
								// value throws and the row fails.
								if("date".equals(targetForm.fieldType(fieldName))){
									String dvalue = (String)value;
									java.util.Date tmpDate = sdf.parse((String)dvalue);
									i++;
									pstmt.setDate(i, new Date(tmpDate.getTime()));
								}else if("datetime".equals(targetForm.fieldType(fieldName))){
									// The datetime value is cast to Timestamp. Any other type
									// makes the cast throw and the row fail.
									i++;
									pstmt.setTimestamp(i, (Timestamp)value);
								}
								else{
									// The created and updated fields arrive as strings and are
									// parsed with the datetime pattern.
									if("created".equals(fieldName) || "updated".equals(fieldName)){
										String dvalue = (String)value;
										java.util.Date tmpDate = sdfdt.parse((String)dvalue);
										i++;
										pstmt.setTimestamp(i, new Timestamp(tmpDate.getTime()));
									}else{
										i++;
										pstmt.setObject(i, value);
									}
								}
							}else{
								i++;
								pstmt.setObject(i, value);
							}
						}
	
						// The attachment path is the last placeholder. It holds "" when there is
						// no directory.
						if(recordAttachmentPath!=null){
							i++;
							pstmt.setObject(i, recordAttachmentPath);
						}else{
							i++;
							pstmt.setObject(i, "");
						}
						
						// The insert uses the file's ID, so an ID already in the table makes the
						// statement throw and the row fail.
						pstmt.executeUpdate();	
		
						if(progress.increaseSuccess()%1000==0){
							con.commit();
							recordSuccessImportListener.flush();
						}//data bulk flush for import
						// The listener receives the file's ID, not a sequence value.
						recordSuccessImportListener.notify(recordId, targetForm);
						
						if (resourceImporter != null) {
							resourceImporter.importResource(reader.getLineNumber(), line, recordId, recordAttachmentPath);
						}
		
						logger.log(null, 0);	
						
						//控制可以插入数据库的大小
						rcount++;//行数++
						// As in insertData, the limit is tested after the insert. Reaching it
						// commits and stops the loop.
						if (((rcount >=400) && isTestSpace) ||
							(!SystemConfig.getInstance().isEnterpriseEdition() && !SystemConfig.getInstance().isMVMEdition() && rcount > capacity && capacity != -1)){//到达上限
							con.commit();
							recordSuccessImportListener.flush();
							break;
						}
					}
					if (inserted && !reader.isValid()) {
						logger.log(MessageBundle.getMessage("importe.line",TransactionContext.getCurrentI18N())+ ": "
								+ (progress.getSuccessCounter() + progress.getFailCounter() + dataSource.getStartLine())
								+ ", "+MessageBundle.getMessage("importe.id",TransactionContext.getCurrentI18N())+": "+line.get(MessageBundle.getMessage("form.id",TransactionContext.getCurrentI18N()))
								+ ", "+reader.getCurrentException().getMessage(), 1);
						logger.logErrorLine(reader.getLineBeforeProcessed(),targetForm.getLabel(),csvHeadBefore);
					}
				}catch (Exception ex) {
					// A failed row is logged with its root cause and raw line, and the loop
					// continues.
					if(SystemConfig.getInstance().isDebug()) ex.printStackTrace();
					progress.increaseFail();
					logger.log(getErrorInfo(ex), 1);
					logger.logErrorLine(reader.getLineBeforeProcessed(), targetForm.getLabel(), csvHeadBefore);
				}
			}
			pstmt.close();
			
			// Reaching 400 rows in a test workspace is reported after the loop. Committed rows
			// remain.
			if ((rcount >=400) && isTestSpace){
	       		 throw new RuntimeException("开发空间中每个表单的记录个数不能超过400");
	       	}
			if(!SystemConfig.getInstance().isEnterpriseEdition()&&!SystemConfig.getInstance().isMVMEdition()&& rcount > capacity && capacity != -1){
				throw new RuntimeException("该表单最多能创建" + capacity + "个记录" + MessageBundle.getMessageTip("exceedLimit", null));
			}
		}catch (Exception ex) {
			// After a failure the sequence is synced and the exception rethrown. The finally block
			// syncs again.
			SequenceGenerator.sync(TableConstants.tableName(targetForm.getTableId()), "ID");
			throw ex;
		} finally{
			//与数据库中的最大ID同步序列器
			SequenceGenerator.sync(TableConstants.tableName(targetForm.getTableId()), "ID");
			// Syncing comes first so that the flushed state reflects the IDs taken from the file.
			SequenceGenerator.flush(TableConstants.tableName(targetForm.getTableId()), "ID");
			//按字段属性重新设置序列号器
			String serialFieldName = targetForm.getSerialFieldName();
			if(serialFieldName!=null){
				String allSN=targetForm.fieldAttr(serialFieldName,"allSN");
				String daySN=targetForm.fieldAttr(serialFieldName,"daySN");
				String monthSN=targetForm.fieldAttr(serialFieldName,"monthSN");
				String yearSN=targetForm.fieldAttr(serialFieldName,"yearSN");
				// Each group of four setters sits in one try block, so a missing or non-numeric
				// attribute stops the rest of its group silently. For example, allSN "5" with
				// daySN missing sets only the all counter.
				try{
					so.setAllSN(Integer.parseInt(allSN));
					so.setDaySN(Integer.parseInt(daySN));
					so.setMonthSN(Integer.parseInt(monthSN));
					so.setYearSN(Integer.parseInt(yearSN));
				}catch(Exception ex){
					
				}
				
				String allSNDigits=targetForm.fieldAttr(serialFieldName,"allSNDigits");
				String daySNDigits=targetForm.fieldAttr(serialFieldName,"daySNDigits");
				String monthSNDigits=targetForm.fieldAttr(serialFieldName,"monthSNDigits");
				String yearSNDigits=targetForm.fieldAttr(serialFieldName,"yearSNDigits");
				try{
					so.setAllSNDigits(Integer.parseInt(allSNDigits));
					so.setDaySNDigits(Integer.parseInt(daySNDigits));
					so.setMonthSNDigits(Integer.parseInt(monthSNDigits));
					so.setYearSNDigits(Integer.parseInt(yearSNDigits));
				}catch(Exception ex){
					
				}
			}
			// The serial counter is flushed whether or not the serial field was reset.
			if(so!=null) so.flush();
		}
	}

	/**
	 * Treats null, empty and all-space strings as blank.
	 */
	private boolean isBlank(String value){
		return (value==null||value.trim().length()<1);
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Progress getProcess() {
		return progress;
	}

	/**
	 * Import loops stop at the next row. A cancelled import then reports a cancel error from
	 * process().
	 */
	public void cancel(){
		this.canceled=true;
	}
	
	public boolean isIgnoreUnqiue() {
		return ignoreUnique;
	}

	/**
	 * Only affects one-of-multiple imports, because the normal path in process() overwrites this
	 * flag.
	 */
	public void setIgnoreUnqiue(boolean ignoreUnqiue) {
		this.ignoreUnique = ignoreUnqiue;
	}

	/**
	 * Reads the header at the configured start line and keeps only the columns that can be
	 * written, replacing the others with null slots and recording the reason for each in
	 * mappingResult. Any exception is rethrown as a DataFormatException.
	 */
	protected void extractValidHeads() {
		try {
			// The header is read at the start line, so rows above it are skipped.
			csvHead = reader.getCSVHeader(dataSource.getStartLine());
			csvHeadBefore = new String[csvHead.length];
			System.arraycopy(csvHead, 0, csvHeadBefore, 0, csvHead.length);
			// In one-of-multiple mode only reference columns that do not depend on themselves are
			// dropped. Every other column is kept unchecked.
			if(oneOfMultiple){
				//引用字段只保留依赖自身的字段，其余字段直接保留
				List<String> superCsvHead = new ArrayList<String>();
				for (String fieldLabel : csvHead) {
					String fieldName = targetForm.fieldNameByLabel(fieldLabel);
					if("reference".equals(targetForm.fieldType(fieldName))){
						String dependOn = targetForm.fieldAttr(fieldName,"dependOn");
						if(fieldName.equals(dependOn)){
							superCsvHead.add(fieldLabel);
						}else{
							superCsvHead.add(null);
						}
					}else{
						superCsvHead.add(fieldLabel);
					}
				}
				// Passing csvHead reuses the same array, because the list has the same length.
				csvHead = (String[]) superCsvHead.toArray(csvHead);
			}else{
				if (csvHead==null) throw new DataFormatException(MessageBundle.getMessage("importe.noHeader",TransactionContext.getCurrentI18N()));
			
				//Filter unqualified fields
				List<String> superCsvHead = new ArrayList<String>();
				// counter counts dropped columns. index is the 1-based column number used in
				// messages.
				int counter = 0;
				int index = 1;//index of csv data column
				// The checks run in order and the first match decides, so an ignored label is
				// dropped before any permission or type check.
				for (String fieldLabel : csvHead) {
					String fieldName = targetForm.fieldNameByLabel(fieldLabel);
					// A label that maps to no form field is dropped and reported.
					if(fieldName==null||fieldName.trim().length()==0){//Invalid column
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null)
							mappingResult.addFieldResult(fieldLabel, null, null,null, 2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\","+MessageBundle.getMessage("importe.noTargetField",TransactionContext.getCurrentI18N()));
						index++;
						continue;
					}
					
					String enableFormula = targetForm.fieldAttr(fieldName,"enableFormula");
					if(ignoredFields.contains(fieldLabel)){//Column user wanna ignore(not import)
						superCsvHead.add(null);
						counter++;
					}else if(fieldLabel==null||fieldLabel.trim().equals("")){//Null column
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null)
							mappingResult.addFieldResult(null, null, null,null, 2, MessageBundle.formatMessage("importe.nullColumnLabel",TransactionContext.getCurrentI18N(),index));
					}else if(superCsvHead.contains(fieldLabel)){//Duplicated field (Two left columns sharing the same label)
						// A second column with an already kept label is dropped, so only the
						// leftmost copy is imported.
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null)
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel,TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),2,MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.columnDuplicate",TransactionContext.getCurrentI18N()));
					}else if(isCSVImport()&&!targetForm.getFieldAclChecker().canCreate(fieldName)){//field not createble
						// For CSV imports, a field without create permission is dropped.
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null)
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel,TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),2,MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.noCreatePriviledge",TransactionContext.getCurrentI18N()));
					}else if(getDataImporter().isUpdateCsv()&&!targetForm.getFieldAclChecker().canModify(fieldName)){//field not modifyble
						// In update mode, a field without modify permission is still kept when it
						// is queryable and unique, because it can act as the update key.
						if(targetForm.getFieldAclChecker().canQuery(fieldName) && "true".equals(targetForm.fieldAttr(fieldName, "unique"))){
							superCsvHead.add(fieldLabel);
							if(mappingResult!=null) 
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),1, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.noUpdatePriviledge1",TransactionContext.getCurrentI18N()));
						}else{
							superCsvHead.add(null);
							counter++;
							if(mappingResult!=null)
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel,TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),2,MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.noUpdatePriviledge",TransactionContext.getCurrentI18N()));
						}
					}else if(ignoreSystemFields&&TableConstants.isSystemField(fieldName)){//System field
						// Among system fields, ID is kept in update mode, time fields when
						// keepTime is set and user fields when keepCreator is set. Every other
						// system field is dropped.
						if(getDataImporter().isUpdateCsv()&&fieldName.equalsIgnoreCase("ID")){//except for ID
							superCsvHead.add(fieldLabel);
							if(mappingResult!=null) 
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),1, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.sameSystemField1",TransactionContext.getCurrentI18N()));
						}else if (keepTime && TableConstants.isSystemTimeField(fieldName)) {
							superCsvHead.add(fieldLabel);
							if(mappingResult!=null)
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel,TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),0,null);
						} else if (keepCreator && TableConstants.isSystemUserField(fieldName)) {
							superCsvHead.add(fieldLabel);
							if(mappingResult!=null) 
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel,TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),0,null);
						}else{
							superCsvHead.add(null);
							if(mappingResult!=null)
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel,TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),2,MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.sameSystemField",TransactionContext.getCurrentI18N()));
						}
						// Counted as dropped even when kept. An update file whose only column is
						// ID therefore leaves counter equal to the length and fails the match
						// check.
						counter++;
					}else if("true".equals(enableFormula)){//Field with formula enalbed defaultly
						// Formula-driven fields are always dropped, since their values are
						// computed.
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null) 
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 1, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.formulaField",TransactionContext.getCurrentI18N()));
					}else if(isCSVImport()&&"html".equals(targetForm.fieldType(fieldName))){//HTML field
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null) 
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.htmlField",TransactionContext.getCurrentI18N()));
					}else if(isCSVImport()&&("webpage".equals(targetForm.fieldType(fieldName))||"webpage2".equals(targetForm.fieldType(fieldName)))){
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null) 
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.webpageField",TransactionContext.getCurrentI18N()));
					}else if(isCSVImport()&&("attachment".equals(targetForm.fieldType(fieldName))||"image".equals(targetForm.fieldType(fieldName)))){
						superCsvHead.add(null); //去掉附件导入
						counter++;
						if(mappingResult!=null) 
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.fileField",TransactionContext.getCurrentI18N()));
					}else if(isCSVImport()&&"serial".equals(targetForm.fieldType(fieldName))){
						// Serial columns are kept. A blank value is generated during the insert.
						superCsvHead.add(fieldLabel); 
						if(mappingResult!=null) 
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 1, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.codingField",TransactionContext.getCurrentI18N()));
					}else if(isCSVImport()&&"reference".equals(targetForm.fieldType(fieldName))){
						// A reference column is kept only when it depends on itself. Columns that
						// depend on another field are dropped.
						String dependOn = targetForm.fieldAttr(fieldName,"dependOn");
						if(fieldName.equals(dependOn)){
							superCsvHead.add(fieldLabel);
							if(mappingResult!=null)
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 1,MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.mainRefField",TransactionContext.getCurrentI18N()));
						}else{
							superCsvHead.add(null);
							counter++;
							if(mappingResult!=null) 
								mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)),2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.assistantField",TransactionContext.getCurrentI18N()));
						}
					}else if(isCSVImport()&&"embed".equals(targetForm.fieldType(fieldName))){
						// Embedded fields are dropped.
						superCsvHead.add(null);
						if(mappingResult!=null)
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \""+fieldLabel+"\" "+MessageBundle.getMessage("importe.embedField",TransactionContext.getCurrentI18N()));
						counter++;
					}else if(isCSVImport()&&"comment".equals(targetForm.fieldType(fieldName))){
						superCsvHead.add(null);
						counter++;
						if(mappingResult!=null) 
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, null, 2, MessageBundle.getMessage("importe.csvColumn",TransactionContext.getCurrentI18N())+" \"" + fieldLabel + "\" "+MessageBundle.getMessage("importe.commentField",TransactionContext.getCurrentI18N()));
					}else{
						superCsvHead.add(fieldLabel);
						if(mappingResult!=null)
							mappingResult.addFieldResult(fieldLabel, null, fieldLabel, TableConstants.getTypeChinseName(targetForm.fieldType(fieldName)), 0,null);
					}
					index++;
				}
				// Reuses the header array, because the list has the same length.
				csvHead = (String[]) superCsvHead.toArray(csvHead);
				// Fails when every column was dropped, since nothing would be imported.
				if (csvHead.length == counter) throw new DataFormatException(MessageBundle.getMessage("importe.noMatchFound",TransactionContext.getCurrentI18N()));
				
				//update mode 中导入字段显示
				if( getDataImporter().isUpdateCsv() && mappingResult!= null ){
					// In update mode, mapping results for unique fields and the ID field are
					// marked unique unless their result type is 2.
					for(MappingResult.FieldResult fr: mappingResult.getFieldResults()){
						String fieldName = targetForm.fieldNameByLabel(fr.getTargetField());
						if(fieldName == null || fieldName.trim().length() == 0) continue;
						String unique  = targetForm.fieldAttr(fieldName, "unique");
						if( "true".equals(unique) && fr.getResultType() != 2){
							fr.setUnique(true);
						}else if("id".equals(fieldName)) {
							if( fr.getResultType() != 2)
								fr.setUnique(true);
						}				
					}
				}
				
				
				if(!oneOfMultiple){
					// Appends the reference field's label when the file lacks it, so the insert
					// SQL includes that column and insertData binds mainRecordId into it.
					if(mainFormId != null && mainFormId.trim().length()>0){
						//如果存在主表单，则需要把对应主表单字段ID放到字段中
						String referenceFieldLabel = targetForm.fieldLabel(referenceFieldName);
						boolean finded=false;
						for(String head:csvHead){
							if(referenceFieldLabel.equals(head)){
								finded=true;
								break;
							}
						}
						if(!finded){
							List<String> list = Arrays.asList(csvHead);
							list = new ArrayList<String>(list);
							list.add(referenceFieldLabel);
							csvHead = list.toArray(new String[0]);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Every failure, including the DataFormatException thrown above, is rethrown as a
			// DataFormatException with the original message.
			ex.printStackTrace();
			progress.setPause(1);
			throw new DataFormatException(ex.getMessage());
		}
	}

	/**
	 * Builds one processor per csvHead slot so the two arrays stay aligned. A null label, an embed
	 * field, a reference that depends on another field or an unknown type gives a null processor.
	 */
	protected void buildProcessors(){
		List<CellProcessor> tmp=new ArrayList();
		for(String fieldLabel:csvHead){
			if(fieldLabel==null){
				tmp.add(null);
				continue;
			}
			String fieldName=targetForm.fieldNameByLabel(fieldLabel);
			String fieldType=targetForm.fieldType(fieldName);
			if ("text".equals(fieldType)||"multiline_text".equals(fieldType)) 
				tmp.add(buildTextProcessor(fieldName));
			else if ("number".equals(fieldType)) 
				tmp.add(buildNumberProcessor(fieldName));
			else if ("date".equals(fieldType)) 
				tmp.add(buildDateProcessor(fieldName));
			else if ("serial".equals(fieldType)) 
				tmp.add(buildSerialProcessor(fieldName));
			else if ("datetime".equals(fieldType)) 
				tmp.add(buildDateTimeProcessor(fieldName));
			else if ("dropdown_list".equals(fieldType)) 
				tmp.add(buildDropdownProcessor(fieldName));
			else if ("checkbox".equals(fieldType)) 
				tmp.add(buildCheckboxProcessor(fieldName));
			else if ("tree".equals(fieldType)) 
				tmp.add(buildTreeProcessor(fieldName));
			else if ("url".equals(fieldType)) 
				tmp.add(buildUrlProcessor(fieldName));
			else if ("system".equals(fieldType)) 
				tmp.add(buildSystemProcessor(fieldName));
			else if ("webpage".equals(fieldType)) 
				tmp.add(buildWebpageProcessor(fieldName));//预留
			else if ("webpage2".equals(fieldType))
				tmp.add(buildWebpageProcessor(fieldName));//预留	
			else if ("html".equals(fieldType)) 
				tmp.add(buildHtmlProcessor(fieldName));//由于现在不支持HTML类型,->NULL
			else if ("attachment".equals(fieldType)||"image".equals(fieldType)) 
				tmp.add(buildAttachmentProcessor(fieldName));//预留
			else if ("reference".equals(fieldType)) {
				// Only reference fields that depend on themselves are checked by a
				// ReferenceChecker.
				String dependOn = targetForm.fieldAttr(fieldName,"dependOn");
				if(fieldName.equals(dependOn)){
					tmp.add(buildReferenceProcessor(fieldName));
				}else{
					tmp.add(null);
				}
			}else if("embed".equals(fieldType)){
				tmp.add(null);
			}else{
				tmp.add(null);
			}
		}
		// The processor array has the same length and order as csvHead.
		processors = tmp.toArray(new CellProcessor[0]);
	}
	
	/**
	 * The length limit comes from the field's maxlen attribute. A required field needs at least
	 * one character, and optional fields are wrapped in NotRequired. A missing maxlen makes
	 * Long.parseLong throw.
	 */
	private CellProcessor buildTextProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		String required=targetForm.fieldAttr(fieldName,"required");
		String maxlen=targetForm.fieldAttr(fieldName,"maxlen");
		if("true".equals(required))
			return new StrMinMax(1L,Long.parseLong(maxlen));
		else
			return new NotRequired(new StrMinMax(0L,Long.parseLong(maxlen)));
	}
	/**
	 * Serial values are only trimmed.
	 */
	private CellProcessor buildSerialProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		return new TrimProcessor();
	}
	/**
	 * Attachment columns get no processing.
	 */
	private CellProcessor buildAttachmentProcessor(String fieldName){
		return null;
	}
	/**
	 * HTML columns get no processing.
	 */
	private CellProcessor buildHtmlProcessor(String fieldName){
		return null;
	}
	/**
	 * Returns a custom processor if one is registered and null otherwise.
	 */
	private CellProcessor buildWebpageProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		return null;
	}
	/**
	 * Bounds come from the minvalue and maxvalue attributes. A missing bound makes
	 * Double.parseDouble throw.
	 */
	private CellProcessor buildNumberProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		String maxvalue=targetForm.fieldAttr(fieldName,"maxvalue");
		String minvalue=targetForm.fieldAttr(fieldName,"minvalue");
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required))
			return new DMinMax(Double.parseDouble(minvalue),Double.parseDouble(maxvalue));
		else
			return new NotRequired(new DMinMax(Double.parseDouble(minvalue),Double.parseDouble(maxvalue)));
	}
	/**
	 * Dates must match "yyyy-MM-dd". An optional empty cell passes through NotRequired.
	 */
	private CellProcessor buildDateProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required)){
			return new ParseDate("yyyy-MM-dd");
		}else{
			return new NotRequired(new ParseDate("yyyy-MM-dd"));//Null
		}
	}
	/**
	 * The empty ignoreCheckers branch means datetime strings are still parsed into timestamps when
	 * checks are off, so later binding receives time values.
	 */
	private CellProcessor buildDateTimeProcessor(String fieldName){
		//日期时间即使忽略校验也要转换
		if(ignoreCheckers){}
		// A custom processor still overrides the built-in parser.
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required))
			return new ParseDateTime("yyyy-MM-dd HH:mm:ss");
		else
			return new NotRequired(new ParseDateTime("yyyy-MM-dd HH:mm:ss"));//Null
	}
	/**
	 * Checks that a cell holds one of the option labels and then maps it to its key as a string.
	 * For options {1:"Red", 2:"Blue"}, the cell "Blue" becomes "2".
	 */
	private CellProcessor buildDropdownProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		Map<Integer,String> options=targetForm.dropdownOptions(fieldName);
		Map<Object,Object> optionsInverse=new HashMap<Object,Object>();
		for(Integer key:options.keySet()){
			optionsInverse.put(options.get(key),key.toString());
		}
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required))
			return new IsIncludedIn(options.values().toArray(),new HashMapper(optionsInverse));
		else
			return new NotRequired(new IsIncludedIn(options.values().toArray(),new HashMapper(optionsInverse)));
	}
	/**
	 * Uses the same label-to-key map as dropdowns, built in a FastMap and handed to
	 * ChekboxProcessor.
	 */
	private CellProcessor buildCheckboxProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		Map<Integer,String> options=targetForm.dropdownOptions(fieldName);
		Map<String,String> optionsInverse=new FastMap();
		for(Object key:options.keySet()){
			optionsInverse.put(options.get(key),key.toString());
		}
		ChekboxProcessor cp=new ChekboxProcessor();
		cp.setValueMap(optionsInverse);
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required))
			return cp;
		else
			return new NotRequired(cp);
		
	}
	/**
	 * treeCoding is split on commas and read in steps of 4, taking each step's first element as a
	 * node ID. Every node with a non-empty path is registered under its path. When the path
	 * differs from the field label, it is also registered under label plus path and under the path
	 * without its first character, so more spellings map to the same node.
	 */
	private CellProcessor buildTreeProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		String coding=targetForm.treeCoding(fieldName);
		String fieldLabel=targetForm.fieldLabel(fieldName);
		String[]nodes=coding.split(",");
		Map<Object,Object> nodePaths=new HashMap<Object,Object>();
		for(int i=0;i<nodes.length;i+=4){
			String nodePath=targetForm.treeNodePath(fieldName,nodes[i]);
			if(nodePath==null||nodePath.trim().length()<=0) continue;
			nodePaths.put(nodePath, nodes[i]);
			if(!nodePath.equals(fieldLabel)){
				nodePaths.put(fieldLabel+nodePath, nodes[i]);
				nodePaths.put(nodePath.substring(1), nodes[i]);
			}
		}
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required)){
			// The field label is set as the tree's root value.
			IsIncludedInTree iiit=new IsIncludedInTree(nodePaths.keySet().toArray(),new HashMapper(nodePaths));
			iiit.setRootValue(fieldLabel);
			return iiit;
		}else{
			IsIncludedInTree iiit=new IsIncludedInTree(nodePaths.keySet().toArray(),new HashMapper(nodePaths));
			iiit.setRootValue(fieldLabel);
			return new NotRequired(iiit);
		}
	}
	/**
	 * A ReferenceChecker validates the cell against the referenced data. Optional fields are
	 * wrapped in NotRequired.
	 */
	private CellProcessor buildReferenceProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		ReferenceChecker rc=new ReferenceChecker(targetForm,fieldName);
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required))
			return rc;
		else
			return new NotRequired(rc);//Null
	}
	/**
	 * URLs are limited to 1024 characters, with at least one when the field is required.
	 */
	private CellProcessor buildUrlProcessor(String fieldName){
		if(ignoreCheckers) return null;
		if(customProcessors.containsKey(fieldName)) return customProcessors.get(fieldName);
		String required=targetForm.fieldAttr(fieldName,"required");
		if("true".equals(required))
			return new StrMinMax(1L,1024L);
		else
			return new NotRequired(new StrMinMax(0L,1024L));
	}
	/**
	 * System columns get no processing.
	 */
	private CellProcessor buildSystemProcessor(String fieldName){
		return null;
	}
	
	/**
	 * Builds the insert with seven fixed audit columns, the non-system kept columns, an extra
	 * serial column when the file lacks it, and ATTACHMENTPATH. For kept labels Name and Qty plus
	 * a serial field, that gives 11 columns and 11 placeholders.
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
		String serialFieldName = targetForm.getSerialFieldName();
		// Side effect: sets serialFieldLabel, which the insert loop and required-field list read
		// later.
		if(serialFieldName!=null) serialFieldLabel=targetForm.fieldLabel(serialFieldName);
		for (String head : csvHead) {
			if(head==null) continue;
			// System columns are skipped because the seven fixed columns already cover the audit
			// values.
			if (TableConstants.isSystemField(targetForm.fieldNameByLabel(head))) continue;
			String tabFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(head));
			tmp.add(head);
			insert.append("," + tabFieldName);
			values.append(",?");
			// Side effect: containsSerial decides whether the extra serial column is appended.
			if(head.equals(serialFieldLabel)) containsSerial=true;
		}
		if(!containsSerial&&serialFieldName!=null){
			insert.append("," + targetForm.tableFieldName(serialFieldName));
			values.append(",?");
		}
		insert.append(",ATTACHMENTPATH");
		values.append(",?");
		// Side effect: generalHead is replaced with the labels bound from parameter 8 on.
		generalHead = (String[]) tmp.toArray(new String[0]);
		insert.append(") ");
		values.append(")");
		insert.append(values.toString());
		return insert.toString();
	}
	
	/**
	 * Builds an insert with no fixed columns. Each kept label is added unless its table column
	 * name is null or ends with "_", and ATTACHMENTPATH comes last.
	 */
	private String getPreparedInsertSqlForOneOfMultiple(){
		StringBuffer insert = new StringBuffer();
		insert.append("insert into " + TableConstants.tableName(targetForm.getTableId()) + "(");
		StringBuffer values = new StringBuffer();
		values.append("values(");
		List<String> tmp = new ArrayList<String>();
		for (String head : csvHead) {
			if(head==null) continue;
			String tabFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(head));//这种方式转换不一定导入的字段就是对应的列表字段
			if (tabFieldName==null||tabFieldName.endsWith("_")) continue;
			tmp.add(head);
			insert.append(tabFieldName+",");
			values.append("?,");
		}
		insert.append("ATTACHMENTPATH");
		values.append("?");
		// Side effect: generalHead becomes the labels bound from parameter 1 on.
		generalHead = (String[]) tmp.toArray(new String[0]);
		insert.append(") ");
		values.append(")");
		insert.append(values.toString());
		return insert.toString();
	}
	
	/**
	 * Same layout as getPreparedInsertSql, but the label list goes to generalHeadForUpdateInsert
	 * so that the update statements' generalHead stays intact.
	 */
	private String getPreparedInsertForUpdateSql() {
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
		String serialFieldName = targetForm.getSerialFieldName();
		if(serialFieldName!=null) serialFieldLabel=targetForm.fieldLabel(serialFieldName);
		for (String head : csvHead) {
			if(head==null) continue;
			if (TableConstants.isSystemField(targetForm.fieldNameByLabel(head))) continue;
			String tabFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(head));
			tmp.add(head);
			insert.append("," + tabFieldName);
			values.append(",?");
			if(head.equals(serialFieldLabel)) containsSerial=true;
		}
		if(!containsSerial&&serialFieldName!=null){
			insert.append("," + targetForm.tableFieldName(serialFieldName));
			values.append(",?");
		}
		insert.append(",ATTACHMENTPATH");
		values.append(",?");
		generalHeadForUpdateInsert=(String[]) tmp.toArray(new String[0]);
		insert.append(") ");
		values.append(")");
		insert.append(values.toString());
		return insert.toString();
	}
	
	/**
	 * Update by key: the key column is left out of SET, and its label is added last to generalHead
	 * so the binding loop fills the WHERE placeholder. Columns Name and Code keyed by Code give
	 * "... set UPDATED=?,UPDATORNAME=?,UPDATORNUM=?,name=? where code=?".
	 */
	private String getPreparedUpdateSql() {
		StringBuffer update = new StringBuffer();
		update.append("update " + TableConstants.tableName(targetForm.getTableId()) + " set ");
		update.append("UPDATED=?,");
		update.append("UPDATORNAME=?,");
		update.append("UPDATORNUM=?");
		List<String> tmp = new ArrayList<String>();
		for (String head : csvHead) {
			if(head==null) continue;
			if (TableConstants.isSystemField(targetForm.fieldNameByLabel(head))) continue;
			if(head.equals(getDataImporter().getUpdateField())) continue;
			String tabFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(head));
			tmp.add(head);
			update.append("," + tabFieldName + "=?");
		}
		String updateFieldName = targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
		tmp.add(getDataImporter().getUpdateField());
		update.append(" where " + targetForm.tableFieldName(updateFieldName) + "=?");
		generalHead = (String[]) tmp.toArray(new String[0]);
		return update.toString();
	}
	/**
	 * Returns matching IDs, used only to test whether a key exists.
	 */
	private String getPreparedCountSql(){
		StringBuffer count = new StringBuffer();		
		count.append("select ID from " +TableConstants.tableName(targetForm.getTableId()));
		String updateFieldName = targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
		count.append(" where "+ targetForm.tableFieldName(updateFieldName) + "=?");
		return count.toString();
	}
	/**
	 * Orders by ID so the first row is the lowest matching ID.
	 */
	private String getPreparedUpdateFirstSql(){
		StringBuffer update = new StringBuffer();		
		update.append("select ID from " +TableConstants.tableName(targetForm.getTableId()));
		String updateFieldName = targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
		update.append(" where "+ targetForm.tableFieldName(updateFieldName) + "=?");
		update.append(" order by ID");
		return update.toString();
	}
	/**
	 * Returns every matching ID, in no set order.
	 */
	private String getPreparedUpdateALLSql(){
		StringBuffer update = new StringBuffer();		
		update.append("select ID from " +TableConstants.tableName(targetForm.getTableId()));
		String updateFieldName = targetForm.fieldNameByLabel(getDataImporter().getUpdateField());
		update.append(" where "+ targetForm.tableFieldName(updateFieldName) + "=?");
		return update.toString();
	}
	/**
	 * Same SET list as getPreparedUpdateSql but matched by ID. generalHead excludes the key, and
	 * the ID is bound after the field values.
	 */
	private String getPreparedUpdateFirstByIdSql() {
		StringBuffer update = new StringBuffer();
		update.append("update " + TableConstants.tableName(targetForm.getTableId()) + " set ");
		update.append("UPDATED=?,");
		update.append("UPDATORNAME=?,");
		update.append("UPDATORNUM=?");
		List<String> tmp = new ArrayList<String>();
		for (String head : csvHead) {
			if(head==null) continue;
			if (TableConstants.isSystemField(targetForm.fieldNameByLabel(head))) continue;
			if(head.equals(getDataImporter().getUpdateField())) continue;
			String tabFieldName = targetForm.tableFieldName(targetForm.fieldNameByLabel(head));
			tmp.add(head);
			update.append("," + tabFieldName + "=?");
		}
		
		update.append(" where ID=?");
		generalHead = (String[]) tmp.toArray(new String[0]);
		return update.toString();
	}
	public Progress getProgress() {
		return progress;
	}

	/**
	 * Must be set before process(), which uses Progress from its first steps.
	 */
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
