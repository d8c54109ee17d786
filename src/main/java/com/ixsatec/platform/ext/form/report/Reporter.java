/*
 * Runs one configured report operation against a form table: creating records (optionally one per
 * source row), updating, deleting, emptying the table or re-adjusting serial numbers of matching
 * records. The public execute method holds the flow: it sets the thread's in-trigger flag, checks
 * a main condition, runs the "enter" formulas, calls the private worker chosen by actionType, and
 * in its finally block runs the leave phase and clears the flag. All workers share the
 * ReportFormulaEval in rfeval, which carries the current, source and target records and computed
 * variables between steps, so the order of its set and compute calls matters. Update, delete and
 * serial adjustment first collect target ids, then process each id inside a transaction committed
 * in batches, skipping records that fail.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.serial.AjustSerial;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.FormSource;
import com.ixsatec.platform.ext.form.trigger.context.FormTarget;
import com.ixsatec.platform.ext.form.trigger.context.NullType;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;
import com.ixsatec.platform.ext.form.trigger.exec.InfiniteLoopChecker;
import com.ixsatec.platform.ext.form.trigger.exec.Logger;
import com.ixsatec.platform.ext.form.trigger.exec.RecordValidator;
import com.ixsatec.platform.ext.form.trigger.process.InvokeFormula;
import com.ixsatec.platform.ext.fulltext.LuceneIndexOperator;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Reporter {

	private String label;

	/**
	 * Selects the worker in execute: "create", "update", "delete", "truncate" or "ajustserial";
	 * any other value runs only the enter and leave phases.
	 */
	private String actionType;

	/**
	 * When "first", the source-row loops in execute and update stop after the first row.
	 */
	private String execType;

	/**
	 * When "first", only the first matching target id is collected for update, delete and serial
	 * adjustment.
	 */
	private String targetExecType;

	private FormSource source;

	private FormTarget target;
	
	/**
	 * Notified for each processed record by the workers, whereas mainSender is notified once, in
	 * the leave phase of execute.
	 */
	private MessageSender sender;
	
	private MessageSender mainSender;
	
	/**
	 * Not read by any method here apart from its accessors; the same holds for cronString,
	 * startTime and endTime.
	 */
	private boolean enableTimeTrigger = false;
	
	private String cronString;
	
	private ReportFormulaEval rfeval;
	
	private String startTime;

	private String endTime;
	
	/**
	 * Gates the per-record execCondition in the workers; mainConditionUsed gates
	 * mainExecCondition, which is checked once before the enter phase.
	 */
	private boolean conditionUsed = false;
	
	private boolean mainConditionUsed = false;
	
	private ExecutionCondition  mainExecCondition;
	
	private ExecutionCondition  execCondition;
	
	/**
	 * Formula lists keyed by phase name: execute reads "enter" and "leave", the workers read
	 * "beforeop" and "afterop". Each key a run reaches must map to a list, since the lists are
	 * iterated without a null check.
	 */
	private Map<String, List<InvokeFormula>> invokes = new HashMap<String, List<InvokeFormula>>();	
	
	private String formId;
	
	public Map<String, List<InvokeFormula>> getInvokes() {
		return invokes;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public MessageSender getMainSender() {
		return mainSender;
	}

	public void setMainSender(MessageSender mainSender) {
		this.mainSender = mainSender;
	}

	public ExecutionCondition getMainExecCondition() {
		return mainExecCondition;
	}

	public void setMainExecCondition(ExecutionCondition mainExecCondition) {
		this.mainExecCondition = mainExecCondition;
	}

	public ExecutionCondition getExecCondition() {
		return execCondition;
	}

	public void setExecCondition(ExecutionCondition execCondition) {
		this.execCondition = execCondition;
	}

	public boolean isMainConditionUsed() {
		return mainConditionUsed;
	}

	public void setMainConditionUsed(boolean mainConditionUsed) {
		this.mainConditionUsed = mainConditionUsed;
	}

	public boolean isConditionUsed() {
		return conditionUsed;
	}

	public void setConditionUsed(boolean conditionUsed) {
		this.conditionUsed = conditionUsed;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCronString() {
		return cronString;
	}

	public void setCronString(String cronString) {
		this.cronString = cronString;
	}

	public MessageSender getSender() {
		return sender;
	}

	public void setSender(MessageSender sender) {
		this.sender = sender;
	}

	/**
	 * When true and source is set, create runs once per source row and update looks up source
	 * values for every target record.
	 */
	private boolean sourceUsed = false;

	/**
	 * When false, execute logs and returns before the trigger flag is set, so neither the enter
	 * nor the leave phase runs.
	 */
	private boolean enable = true;
	
	public boolean isEnableTimeTrigger() {
		return enableTimeTrigger;
	}

	public void setEnableTimeTrigger(boolean enableTimeTrigger) {
		this.enableTimeTrigger = enableTimeTrigger;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getExecType() {
		return execType;
	}

	public void setExecType(String execType) {
		this.execType = execType;
	}

	public String getTargetExecType() {
		return targetExecType;
	}

	public void setTargetExecType(String targetExecType) {
		this.targetExecType = targetExecType;
	}

	
	public FormSource getSource() {
		return source;
	}

	public void setSource(FormSource source) {
		this.source = source;
	}

	public FormTarget getTarget() {
		return target;
	}

	public void setTarget(FormTarget target) {
		this.target = target;
	}

	public boolean isSourceUsed() {
		return sourceUsed;
	}

	public void setSourceUsed(boolean sourceUsed) {
		this.sourceUsed = sourceUsed;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	

	public ReportFormulaEval getRfeval() {
		return rfeval;
	}

	public void setRfeval(ReportFormulaEval rfeval) {
		this.rfeval = rfeval;
	}


	public void execute() {

		// These flags let the finally block undo only what was done: the trigger flag is cancelled
		// only if it was set, and the leave phase runs only once the main condition has passed.
		boolean flagSet = false;
		boolean entered = false;

		try {
			
			if(enable == false){
				if(Logger.isEnable(rfeval.getForm().getSpaceId())){
					Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "报表公式未启用");
				}
				return;
			}
			
			TransactionContext.setInTriggerFlag();
			flagSet = true;
			
			ExecutionContext ec = new ExecutionContext();
			
			// Enter variables are computed on a fresh context before the main condition is
			// checked.
			this.rfeval.computeEnterVarValue(ec);	
			
			ec.setReval(this.rfeval);
			
			// mainExecCondition is consulted only when mainConditionUsed is true; a false result
			// logs and returns before entered is set.
			if(this.mainConditionUsed){
				if(mainExecCondition.canGoOn(ec) == false){
					if(Logger.isEnable(rfeval.getForm().getSpaceId())){
						Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "报表操作未能执行，不满足执行条件");
					}
					return;
				}
			}
			
			// From here on, the leave phase in finally runs even if a later step throws.
			entered = true;
			List<InvokeFormula> enter = this.invokes.get("enter");
			
			for(InvokeFormula f: enter){
				f.execute();
			}
			
			if ("create".equals(this.actionType)) {
				
				
				if (this.sourceUsed && this.source != null) {

					// The source select is built from the report's source filter data. NullType
					// parameters are skipped and the index advances only for bound values, so
					// params [a, NullType, b] bind a to 1 and b to 2.
					List<Object> sParameters = this.rfeval.getSourceFilterData();
					SelectObject so = this.source.getSelectSql(sParameters);					
					PreparedStatement sourcePS = TransactionContext.getConnection().prepareStatement(so.getSql());
					
					if(SystemConfig.getInstance().isDebug()){
						System.out.println(so.getSql());
					}
					
					int paramIndex = 1;
					
					for(Object param : so.getParams()){
						
						if(param instanceof NullType){
							continue;
						}
						
						sourcePS.setObject(paramIndex++, param);
					}
					
					try {
						ResultSet sourceRS = sourcePS.executeQuery();
						while (sourceRS.next()) {

							try{
								
								Map<String, Object> sdata = new HashMap<String, Object>();
								
								// Each source field alias is read by column label into the map
								// handed to rfeval, before create builds the target record from
								// the assignments.
								for(String fieldName : this.source.getFieldAliases()){
									sdata.put(fieldName, sourceRS.getObject(fieldName));
								}
								
								rfeval.setSourceData(sdata, this.source.getForm());
								// create catches and logs its own exceptions, so one failed record
								// does not end the loop; the inner catch covers reading the row
								// and setSourceData.
								create();		
				
								// With execType "first" only the first source row produces a
								// record.
								if ("first".equals(this.execType)) {
									break;
								}
							}catch(Exception ex){
								if(Logger.isEnable(rfeval.getForm().getSpaceId())){
									Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "执行时发生异常“"+Logger.getErrorInfo(ex)+"”");
								}
							}					
						}
						sourceRS.close();
						sourcePS.close();
						
						
					} catch (Exception ex) {
						// Any failure running the source query or walking its rows is reported as
						// no matching record found in the source form.
						ex.printStackTrace();
						throw new RuntimeException("执行" + this.getLabel()
								+ "时，未能从数据源表单" + source.getForm().getLabel()
								+ "找到符合条件的记录");
					}
				} else {
					// Without a source, exactly one record is created.
					this.create();
				}
			}else if ("update".equals(this.actionType)) {
				this.update();
			}else if ("delete".equals(this.actionType)) {
				this.delete();
			}else if("truncate".equals(this.actionType)){
				this.truncate();
			}else if("ajustserial".equals(this.actionType)){
				this.ajustserial();
			}
		} catch (Exception ex) {
			if(Logger.isEnable(rfeval.getForm().getSpaceId())){
				Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "执行时发生异常“"+Logger.getErrorInfo(ex)+"”");
			}
			// Persistence exceptions propagate unchanged; any other exception is rethrown as a
			// RuntimeException carrying only its message.
			if(ex instanceof PersistenceException){
				throw (PersistenceException)ex;
			}else{
				throw new RuntimeException(ex.getMessage());
			}
						
		}finally{		
			// Runs on every exit, including the early returns for a disabled report or a failed
			// main condition.
			InfiniteLoopChecker.clearThreadLocal();
		
			
			if(entered){
			// The leave phase uses a fresh context: mainSender is notified, leave variables are
			// computed, then the "leave" formulas run, in that order.
			ExecutionContext ec = new ExecutionContext();
			ec.setReval(this.rfeval);
			this.mainSender.send(ec);
			
			this.rfeval.computeLeaveVarValue(ec);	
			
			List<InvokeFormula> beforeop = this.invokes.get("leave");
			
			for(InvokeFormula f: beforeop){
				f.execute();
			}
			
			}
			if(flagSet){
				TransactionContext.cancelInTriggerFlag();
			}
			
		}

	}
	
	
	
	

	/**
	 * Collects matching target ids, then for each id reloads the record, checks the condition,
	 * applies source values and assignments, and saves it with audit fields filled. Ids are read
	 * and the query closed before the global transaction begins.
	 */
	private void update() {
		try {
			
			long start = System.currentTimeMillis();
			
			// Target ids come from the target form's select built from the update filter data;
			// column 1 of each row is read as the record id.
			List<Object> tParameters = this.rfeval.getUpdateFilterData();
			SelectObject soo = this.target.getSelectSql(tParameters);
			PreparedStatement targetPS = TransactionContext.getConnection().prepareStatement(soo.getSql());
			
			int paramIndex = 1;
			
			for(Object param : soo.getParams()){
				
				if(param instanceof NullType){
					continue;
				}
				
				targetPS.setObject(paramIndex++, param);
			}
			
			ResultSet targetRS = targetPS.executeQuery();
			
			List<Integer> ids = new ArrayList<Integer>();
			
			while (targetRS.next()) {
				ids.add(targetRS.getInt(1));
				if ("first".equals(this.targetExecType)) {
					break;
				}
			}
			
			targetRS.close();
			targetPS.close();
			
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			
			int counter = 0;
			
			for(Integer i: ids){
				
				
				try{
					
					Record tr = new Record(this.target.getForm());
					tr.setId(i.toString());
					// The record is reloaded by id, so the condition and formulas work on stored
					// values rather than on the bare id.
					tr = (Record)tr.getContext().load(tr);	
					
					// The current record is set on rfeval before the condition is checked and
					// before the source filter data is read.
					this.rfeval.setCurrentRecord(tr);
					
					ExecutionContext ec = new ExecutionContext();
					ec.setReval(this.rfeval);
					ec.setCurrentRecord(tr);
					
					if(this.conditionUsed){
						if(this.execCondition.canGoOn(ec) == false){
							if(Logger.isEnable(rfeval.getForm().getSpaceId())){
								Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "报表操作未能执行，不满足执行条件");
							}
							continue;
						}
					}
					
					// Source rows are queried anew for each target record; unless execType is
					// "first", setSourceData is called for every row, the last call coming from
					// the last row.
					if (this.sourceUsed && this.source != null) {
						
						List<Object> sParameters = this.rfeval.getSourceFilterData();
						SelectObject so = this.source.getSelectSql(sParameters);
						PreparedStatement sourcePS = TransactionContext.getConnection().prepareStatement(so.getSql());
						
						int sparamIndex = 1;
						
						for(Object param : so.getParams()){
							
							if(param instanceof NullType){
								
								continue;								
							}
							
							sourcePS.setObject(sparamIndex++, param);
							
						}
						
						ResultSet sourceRS = sourcePS.executeQuery();
						
						boolean reset = false;						
						while (sourceRS.next()) {
							
							Map<String, Object> sdata = new HashMap<String, Object>();
							
							for(String fieldName : this.source.getFieldAliases()){
								
								sdata.put(fieldName, sourceRS.getObject(fieldName));
							}
							
							this.rfeval.setSourceData(sdata, this.source.getForm());	
							reset = true;
							
							if ("first".equals(this.execType)) {
								break;
							}							
						}		
						
						// No matching source row: clear the source values
						if(reset == false){
							// Nulls for every alias replace source values that a previous target
							// record's row would otherwise leave in rfeval.
							Map<String, Object> sdata = new HashMap<String, Object>();
							
							for(String fieldName : this.source.getFieldAliases()){
								sdata.put(fieldName, null);
							}
							this.rfeval.setSourceData(sdata, this.source.getForm());
						}
						
						
						sourceRS.close();
						sourcePS.close();
					} 
					
					List<InvokeFormula> beforeop = this.invokes.get("beforeop");
					
					for(InvokeFormula f: beforeop){
						f.execute();
					}
					
					// The loaded record is handed to rfeval before before-op variables are
					// computed; getTargetRecord then writes the assignment data onto this same
					// record.
					this.rfeval.setTargetRecord(tr);		
					this.rfeval.computeBeforeOpVarValue(ec);
					tr = this.getTargetRecord(tr);			
					Object updatorName = tr.getData().get("UPDATORNAME");
					Object updatorNum = tr.getData().get("UPDATORNUM");
					Object updated = tr.getData().get("UPDATED");
					
					// A missing updater name or number defaults to fixed system values.
					if (updatorName == null) {
						updatorName = "系统";
					}
					if (updatorNum == null) {
						updatorNum = "system";
					}
					if (updated == null) {
						tr.set("UPDATED", new Timestamp(System
								.currentTimeMillis()));
					}
					// UPDATED first gets the current time if empty, but is then cleared unless the
					// formula assigns the UPDATED form field; an assigned null therefore ends as
					// the current time and an unassigned field ends as null.
					if (!this.rfeval.fieldIsAssigned(TableConstants
							.formFieldName("UPDATED"))) {
						tr.set("UPDATED", null);
					}
					tr.set("UPDATORNAME", updatorName);
					tr.set("UPDATORNUM", updatorNum);
					
					
					// Saved and committed through the record's own context before the after-op
					// variables, sender and "afterop" formulas run.
					tr = (Record)tr.getContext().update(tr);
					tr.getContext().commit();
					
					this.rfeval.computeAfterOpVarValue(ec);
					
					sender.send(ec);

					List<InvokeFormula> afterop = this.invokes.get("afterop");
					for(InvokeFormula f: afterop){
						f.execute();
					}
					
					// Commit in batches and start a new transaction
					if(counter++> 100){
						counter = 0;
						TransactionContext.commit();
						TransactionContext.execute();
						TransactionContext.begin();
						TransactionContext.setGlobalTransactionFlag();
					}
				}catch(Exception ex){
					// A failing record is only printed to standard output, not passed to Logger,
					// and the loop moves on to the next id.
					System.out.println(this.getLabel() + "更新报表记录"+i+"时发生异常“" + ex.getMessage() + "”");
				}
									
			}
			
			// Commits whatever the last partial batch holds.
			TransactionContext.commit();
			TransactionContext.execute();
			
			if (SystemConfig.getInstance().isDebug()) {
				System.out.println("执行时间" + (System.currentTimeMillis() - start));
			}
		} catch (Exception ex) {
			if(Logger.isEnable(rfeval.getForm().getSpaceId())){
				Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "更新报表记录时发生异常“"+Logger.getErrorInfo(ex)+"”");
			}
			throw new RuntimeException(ex);
		}
	}
	
	
	/**
	 * Collects ids like update, but loads each record from the report's own form
	 * (rfeval.getForm()) and removes it through VirtualRecordOperator. Here before-op variables
	 * are computed before the "beforeop" formulas, and the sender is called before the deletion
	 * and only when enabled.
	 */
	private void delete() {
		try {
			
			List<Object> tParameters = this.rfeval.getUpdateFilterData();
			SelectObject so = this.target.getSelectSql(tParameters);
			PreparedStatement targetPS = TransactionContext.getConnection().prepareStatement(so.getSql());
			
			int paramIndex = 1;
			
			for(Object param : so.getParams()){
				
				if(param instanceof NullType){
					continue;
				}
				
				targetPS.setObject(paramIndex++, param);
			}
			
			ResultSet targetRS = targetPS.executeQuery();
			
			List<Integer> ids = new ArrayList<Integer>();
			
			while (targetRS.next()) {
				ids.add(targetRS.getInt(1));
				if ("first".equals(this.targetExecType)) {
					break;
				}
			}
			
			targetRS.close();
			targetPS.close();
			
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();		
			
			int counter = 0;
			
			for(Integer id: ids){
				
				
				
				try{
					
					Record tr = new Record(this.rfeval.getForm());
					tr.setId(id.toString());
					tr = (Record)tr.getContext().load(tr);	
					
					ExecutionContext ec = new ExecutionContext();
					ec.setReval(this.rfeval);
					ec.setCurrentRecord(tr);
					
					this.rfeval.setCurrentRecord(tr);
					
					if(this.conditionUsed){
						if(this.execCondition.canGoOn(ec) == false){
							if(Logger.isEnable(rfeval.getForm().getSpaceId())){
								Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "报表操作未能执行，不满足执行条件");
							}
							continue;
						}
					}
					
					
					this.rfeval.computeBeforeOpVarValue(ec);
					
					List<InvokeFormula> beforeop = this.invokes.get("beforeop");
					
					for(InvokeFormula f: beforeop){
						f.execute();
					}
					
					if(this.sender.isEnable()){
						sender.send(ec);
					}
					

					
					URIInstance inst = new URIInstance();
					inst.addParam("formId", this.rfeval.getForm().getId());
					// The filter selects the single record by id, e.g. id 42 gives "id(eq):42".
					inst.addParam("bq", "id(eq):"+id);
					
					VirtualRecordOperator.deleteVirtualRecord(inst);
					
					this.rfeval.computeAfterOpVarValue(ec);
					List<InvokeFormula> afterop = this.invokes.get("afterop");
					for(InvokeFormula f: afterop){
						f.execute();
					}
					
					if(counter++> 100){
						counter = 0;
						TransactionContext.commit();
						TransactionContext.execute();
						TransactionContext.begin();
						TransactionContext.setGlobalTransactionFlag();
					}
					
					
					
				}catch(Exception ex){
					// Per-record failures are logged and the loop continues with the next id.
					if(Logger.isEnable(rfeval.getForm().getSpaceId())){
						Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "删除报表记录"+id+"时发生异常“"+Logger.getErrorInfo(ex)+"”");
					}				
				}
			}
				
			TransactionContext.commit();
			TransactionContext.execute();
			
		} catch (Exception ex) {
			if(Logger.isEnable(rfeval.getForm().getSpaceId())){
				Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "删除报表记录时发生异常“"+Logger.getErrorInfo(ex)+"”");
			}
			
	
			
			throw new RuntimeException(ex);
		}
	}	
	
	/**
	 * Returns at once when the form has no text serial fields. Otherwise the matching ids are
	 * sorted ascending, e.g. [7, 3, 5] becomes [3, 5, 7], and records are adjusted in that order,
	 * with AjustSerial.reduce run once before the final commit.
	 */
	private void ajustserial() {
		try {
			
			if(this.rfeval.getForm().getTextSerialFiels().size() == 0){
				return;
			}
			
			List<Object> tParameters = this.rfeval.getUpdateFilterData();
			SelectObject so = this.target.getSelectSql(tParameters);
			PreparedStatement targetPS = TransactionContext.getConnection().prepareStatement(so.getSql());
			
			int paramIndex = 1;
			
			for(Object param : so.getParams()){
				
				if(param instanceof NullType){
					continue;
				}
				
				targetPS.setObject(paramIndex++, param);
			}
			
			ResultSet targetRS = targetPS.executeQuery();
			
			List<Integer> ids = new ArrayList<Integer>();
			
			while (targetRS.next()) {
				ids.add(targetRS.getInt(1));
				if ("first".equals(this.targetExecType)) {
					break;
				}
			}
			
			targetRS.close();
			targetPS.close();
			
			List<Integer> list = new ArrayList<Integer>();
			list.addAll(ids);
			Collections.sort(list);
			
			// Computed once from the full sorted list, before any record is changed and before the
			// transaction begins, then passed unchanged to every ajust call.
			Map<String, Integer> initialValues = AjustSerial.getInitialValues(this.rfeval.getForm(), list);
			
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();		
			
			int counter = 0;
			
			for(Integer id: list){

				try{
					
					Record tr = new Record(this.rfeval.getForm());
					tr.setId(id.toString());
					tr = (Record)tr.getContext().load(tr);	
					
					ExecutionContext ec = new ExecutionContext();
					ec.setReval(this.rfeval);
					ec.setCurrentRecord(tr);
					
					this.rfeval.setCurrentRecord(tr);
					
					if(this.conditionUsed){
						if(this.execCondition.canGoOn(ec) == false){
							if(Logger.isEnable(rfeval.getForm().getSpaceId())){
								Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "报表操作未能执行，不满足执行条件");
							}
							continue;
						}
					}
					
					this.rfeval.computeBeforeOpVarValue(ec);
					
					List<InvokeFormula> beforeop = this.invokes.get("beforeop");
					
					for(InvokeFormula f: beforeop){
						f.execute();
					}
					
					if(this.sender.isEnable()){
						sender.send(ec);
					}
					

					// Each call receives the same initial values and the same sorted id list,
					// whatever record is current.
					AjustSerial.ajust(tr, initialValues, list);
					
					this.rfeval.computeAfterOpVarValue(ec);
					List<InvokeFormula> afterop = this.invokes.get("afterop");
					for(InvokeFormula f: afterop){
						f.execute();
					}
					
					if(counter++> 100){
						counter = 0;
						TransactionContext.commit();
						TransactionContext.execute();
						TransactionContext.begin();
						TransactionContext.setGlobalTransactionFlag();
					}
					
					
					
				}catch(Exception ex){
					if(Logger.isEnable(rfeval.getForm().getSpaceId())){
						Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "删除报表记录"+id+"时发生异常“"+Logger.getErrorInfo(ex)+"”");
					}				
				}
			}
			
			// Runs once after all records, inside the transaction of the last batch.
			AjustSerial.reduce(this.rfeval.getForm());
				
			TransactionContext.commit();
			TransactionContext.execute();
			
		} catch (Exception ex) {
			if(Logger.isEnable(rfeval.getForm().getSpaceId())){
				Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "删除报表记录时发生异常“"+Logger.getErrorInfo(ex)+"”");
			}
			
	
			
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Tries TRUNCATE TABLE on the report form's table and falls back to DELETE FROM when the
	 * database rejects it with an SQLException. No condition, sender or formula phase runs for
	 * this action.
	 */
	private void truncate(){
		try{
			String tableName = this.rfeval.getForm().getTableName();
			Connection con = TransactionContext.getConnection();
			try{				
				PreparedStatement ps = con.prepareStatement("TRUNCATE TABLE "+tableName);		 
				ps.execute();
			}catch(SQLException se){
				// Fall back to DELETE where TRUNCATE fails
				PreparedStatement ps = con.prepareStatement("DELETE FROM "+tableName);
				ps.execute();
			}
		}catch(Exception ex){					
			if(Logger.isEnable(rfeval.getForm().getSpaceId())){
				Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "清空报表记录时发生异常“"+Logger.getErrorInfo(ex)+"”");
			}
			throw new RuntimeException(ex);
		}finally{
			// Runs whether or not emptying succeeded, scheduling removal of the form's full-text
			// index entries.
			LuceneIndexOperator.getInst().asyncDeleteRecordIndexByFormId(this.rfeval.getForm().getId(), this.rfeval.getForm().getTableId());
		}
	}

	/**
	 * Builds one target record from the current assignment data and saves it. Before-op variables
	 * are computed before the record exists, and the condition is checked against the built
	 * record, so a failed condition drops it unsaved. Exceptions are logged and swallowed, so
	 * callers such as the source loop in execute keep going.
	 */
	private void create() {
		try {
			
			ExecutionContext ec = new ExecutionContext();
			ec.setReval(this.rfeval);
			
			this.rfeval.computeBeforeOpVarValue(ec);
				
			Record trecord = this.getTargetRecord(null);
			
			ec.setCurrentRecord(trecord);
			
			this.rfeval.setCurrentRecord(trecord);
			
			if(this.conditionUsed){
				if(this.execCondition.canGoOn(ec) == false){
					if(Logger.isEnable(rfeval.getForm().getSpaceId())){
						Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "报表操作未能执行，不满足执行条件");
					}
					return;
				}
			}
			
			// Here the "beforeop" formulas run after the condition, and only when it passed.
			List<InvokeFormula> beforeop = this.invokes.get("beforeop");
			
			for(InvokeFormula f: beforeop){
				f.execute();
			}										

			
			Object creatorName = trecord.getData().get("CREATORNAME");
			Object creatorNum = trecord.getData().get("CREATORNUM");
			Object updatorName = trecord.getData().get("UPDATORNAME");
			Object updatorNum = trecord.getData().get("UPDATORNUM");
			Object created = trecord.getData().get("CREATED");
			Object updated = trecord.getData().get("UPDATED");
			
			
			// Creator and updater name and number default to fixed system values, and CREATED and
			// UPDATED to the current time, only when the assignments left them empty.
			if (creatorName == null){
				creatorName = "系统";
			}
			if (creatorNum == null){
				creatorNum = "system";
			}
			if (updatorName == null){
				updatorName = "系统";
			}
			if (updatorNum == null){
				updatorNum = "system";
			}
			if (created == null){
				trecord.set("CREATED", new Timestamp(System.currentTimeMillis()));
			}
			if (updated == null){
				trecord.set("UPDATED", new Timestamp(System.currentTimeMillis()));
			}
			trecord.set("CREATORNAME", creatorName);
			trecord.set("CREATORNUM", creatorNum);
			trecord.set("UPDATORNAME", updatorName);
			trecord.set("UPDATORNUM", updatorNum);
			// create returns the stored record, which replaces trecord before the commit and the
			// after-op steps.
			trecord = (Record)trecord.getContext().create(trecord);
			
			trecord.getContext().commit();									
					
			this.rfeval.computeAfterOpVarValue(ec);
			
			this.sender.send(ec);
			
			List<InvokeFormula> afterop = this.invokes.get("afterop");
			
			for(InvokeFormula f: afterop){
				f.execute();
			}
			
		} catch (Exception ex) {
			if(Logger.isEnable(rfeval.getForm().getSpaceId())){
				Logger.log(rfeval.getForm().getSpaceId(), rfeval.getForm().getLabel(), this.getLabel(), "创建报表记录时发生异常“"+Logger.getErrorInfo(ex)+"”");
			}			
		}

	}
	

	/**
	 * Writes every assignment held by rfeval onto the given record, or onto a new record of the
	 * target form when given null. Each key is a form field name validated by RecordValidator and
	 * stored under its table field name; the first invalid value throws with the field label and
	 * value, leaving fields set before it on the record. An empty assignment map returns the
	 * record unchanged.
	 */
	private Record getTargetRecord(Record trecord) {

		if (trecord == null) {
			trecord = new Record(this.target.getForm());
		}

		Map data = this.rfeval.getAssignmentData();
		
		RecordValidator rv = new RecordValidator(this.target.getForm());

		for (Object key : data.keySet()) {
			
			if(rv.validate((String)key, data.get(key))){
				trecord.set(this.target.getForm().tableFieldName((String)key), data.get(key));
			}else{
				String error = "校验错误，字段“"+this.target.getForm().fieldLabel((String)key)+"”，值“"+data.get(key)+"”";
				throw new RuntimeException(error);
			}
		}

		return trecord;
	}
	
	/**
	 * Only delegates to the formula evaluator; this object's own settings are left as they are.
	 */
	public void reset(){
		this.rfeval.reset();		
	}

}
