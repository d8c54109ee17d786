/*
 * Runs one configured write-back rule for a context record: it checks that an evaluator exists,
 * that the rule is enabled and that its condition holds, then performs the configured action once,
 * or once per row of an optional source query. The action is chosen by actionType. It either
 * creates, updates or deletes records of a target form, or copies computed values back into the
 * current record. Phase formulas kept in the invokes map under "enter", "leave", "beforeop" and
 * "afterop" run around the matching evaluator variable computations. State passes through the
 * shared ExecutionContext and the ExecutionFormulaEval, which carry the current, previous, source
 * and target records between steps.
 */
package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionFormulaEval;
import com.ixsatec.platform.ext.form.trigger.context.FormSource;
import com.ixsatec.platform.ext.form.trigger.context.FormTarget;
import com.ixsatec.platform.ext.form.trigger.context.NullType;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;
import com.ixsatec.platform.ext.form.trigger.exec.ExecutionCondition;
import com.ixsatec.platform.ext.form.trigger.exec.Logger;
import com.ixsatec.platform.ext.form.trigger.exec.RecordValidator;
import com.ixsatec.platform.ext.form.trigger.exec.ValueAssignment;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A mutable holder of rule settings filled through setters; execute is the entry point, and each
 * run stores its records in the shared efeval, so runs of one instance must not overlap.
 */
public class Trigger {
	private String label;
	/**
	 * Picks the branch in internalExec: "create", "update", "delete", "pickup" or "openup"; any
	 * other value, including null, makes the action a no-op while the surrounding phases and
	 * senders still run.
	 */
	private String actionType;
	/**
	 * When "first", the source row loop stops after the first row that passes the inner condition
	 * and runs the action.
	 */
	private String execType;
	/**
	 * When "first", update and delete handle only the first id returned by the target query.
	 */
	private String targetExecType;
	/**
	 * Read only when sourceUsed is also true; supplies the source query and the field aliases that
	 * become keys of each source row map.
	 */
	private FormSource source;
	private FormTarget target;
	/**
	 * Consulted only when conditionUsed is true; its stop flag also makes imports skip the rule
	 * and turns a failed condition into an exception.
	 */
	private ExecutionCondition execCondition;
	private ExecutionFormulaEval efeval;
	private ValueAssignment vassign;
	/**
	 * Sent once per execute from the finally block, after success or failure of the action.
	 */
	private MessageSender sender;
	/**
	 * Sent after each individual action run, so with a source query it fires once per accepted
	 * row.
	 */
	private InnerMessageSender isender;
	private boolean sourceUsed = false;
	private boolean conditionUsed = false;
	private boolean innerConditionUsed = false;
	/**
	 * In update, lets a missing target row be created instead of updated.
	 */
	private boolean insertNotExist = false;
	private boolean enable = true;
	private boolean pickup = false;
	private boolean openup = false;
	/**
	 * In pickup, false lets non-null values bypass field validation.
	 */
	private boolean recalculate = true;
	/**
	 * Used only to load the form for logging when no evaluator is set.
	 */
	private String formId;
	/**
	 * Phase formula lists keyed by "enter", "leave", "beforeop" and "afterop"; each list is
	 * iterated without a null check, so every key the chosen path reads must map to a list,
	 * possibly empty.
	 */
	private Map<String, List<InvokeFormula>> invokes = new HashMap<String, List<InvokeFormula>>();
	
        /**
         * Returns the map itself rather than a copy, so callers fill the phase lists through it.
         */
        public Map<String, List<InvokeFormula>> getInvokes() {
            return invokes;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public boolean isRecalculate() {
            return recalculate;
        }

        public void setRecalculate(boolean recalculate) {
            this.recalculate = recalculate;
        }

        public boolean isOpenup() {
            return openup;
        }

        public void setOpenup(boolean openup) {
            this.openup = openup;
        }

        public MessageSender getSender() {
            return sender;
        }

        public void setSender(MessageSender sender) {
            this.sender = sender;
        }

        public InnerMessageSender getIsender() {
            return isender;
        }

        public void setIsender(InnerMessageSender isender) {
            this.isender = isender;
        }

        public boolean isPickup() {
		return pickup;
	}

	public void setPickup(boolean pickup) {
		this.pickup = pickup;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isInsertNotExist() {
		return insertNotExist;
	}
	
	public void setInsertNotExist(boolean insertNotExist) {
		this.insertNotExist = insertNotExist;
	}

	public boolean isConditionUsed() {
		return conditionUsed;
	}

	public void setConditionUsed(boolean conditionUsed) {
		this.conditionUsed = conditionUsed;
	}

	public boolean isInnerConditionUsed() {
		return innerConditionUsed;
	}

	public void setInnerConditionUsed(boolean innerConditionUsed) {
		this.innerConditionUsed = innerConditionUsed;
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
	
	public ExecutionCondition getExecCondition() {
		return execCondition;
	}
	
	public void setExecCondition(ExecutionCondition execCondition) {
		this.execCondition = execCondition;
	}
	
	public ValueAssignment getVassign() {
		return vassign;
	}
	
	public void setVassign(ValueAssignment vassign) {
		this.vassign = vassign;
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
	
	public ExecutionFormulaEval getEfeval() {
		return efeval;
	}
	
	public void setEfeval(ExecutionFormulaEval efeval) {
		this.efeval = efeval;
	}

	/**
	 * Runs the rule for ec's current record; failures end as a PersistenceException when one
	 * reaches this level unwrapped, otherwise as a RuntimeException.
	 */
	public void execute(ExecutionContext ec) {
		try {
			// Without an evaluator nothing can run, so the form is loaded by formId only to write
			// a log entry, and the method returns.
			if(efeval == null) {
				Form form = Form.load(formId);
				if(Logger.isEnable(form.getSpaceId())) {
					Logger.log(form.getSpaceId(), form.getLabel(), getLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "”回写公式有语法错误");
				}
				return;
			}
			// A disabled rule is logged and skipped before any evaluator state is touched.
			if(!enable) {
				if(Logger.isEnable(efeval.getForm().getSpaceId())) {
					Logger.log(efeval.getForm().getSpaceId(), efeval.getForm().getLabel(), getLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "”回写公式未启用");
				}
				return;
			}
			// During import, a condition-guarded rule whose condition is marked stop is skipped
			// silently, before evaluation, so it neither runs nor raises the condition's error.
			if(ec.isImporte() && conditionUsed && execCondition.isStop()) {
				return;
			}
			ec.setTriggerLabel(getLabel());
			// The evaluator needs the current and previous records before computing enter
			// variables, and ec must hold the evaluator before canGoOn, because later steps and
			// logging read it back through ec.getEval().
			efeval.setCurrentRecord(ec.getCurrentRecord());
			efeval.setPreRecord(ec.getPreviousRecord());
			efeval.computeEnterVarValue(ec);
			ec.setEval(efeval);
			// A failed condition is logged; with stop set it throws the condition's message, or a
			// default text when the message is null or blank, and otherwise the method returns
			// quietly; both exits happen before the inner try, so neither sender nor the leave
			// phase runs.
			if(conditionUsed && !execCondition.canGoOn(ec)) {
				if(Logger.isEnable(efeval.getForm().getSpaceId())) {
					Logger.log(ec.getEval().getForm().getSpaceId(), ec.getEval().getForm().getLabel(), ec.getTriggerLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "”未能执行回写，不满足执行条件");
				} 
				if(execCondition.isStop()) {
					String message = execCondition.getMessage(ec);
					throw new PersistenceException(message == null || message.trim().length() == 0 ? "校验失败" : message);
				}
				return;
			}
			// Enter formulas run only after the condition has passed and before any source query.
			List<InvokeFormula> enter = invokes.get("enter");
			for(InvokeFormula f : enter) {
				f.execute();
			}
			Connection scon = null;
			try {
				// Source mode: the action runs per source row; otherwise it runs once in the else
				// branch.
				if(sourceUsed && source != null) {
					List<Object> sParameters = source.getParameters(ec);
					scon = TransactionContext.getConnection();
					SelectObject so = source.getSelectSql(sParameters);
					// In debug mode the trigger type, SQL and parameter list are printed to
					// standard output before the query runs.
					if(SystemConfig.getInstance().isDebug()) {
						System.out.println("触发类型：" + ec.getTriggerType());
						System.out.println(so.getSql());
						System.out.println(so.getParams());
					}
					PreparedStatement sourcePS = scon.prepareStatement(so.getSql());
					// NullType parameters are skipped without consuming a placeholder index; for
					// example params [a, NullType, b] bind a to index 1 and b to index 2.
					int paramIndex = 1;
					for(Object param : so.getParams()) {
						if(param instanceof NullType) {
							continue;
						}
						sourcePS.setObject(paramIndex++, param);
					}
					try {
						ResultSet sourceRS = sourcePS.executeQuery();
						// once tells whether any row reached the action; counter counts rows
						// successfully advanced, for repositioning after a reopen.
						boolean once = false;
						int counter = 0;
						while(true) {
							try {
								// next() is wrapped separately so that a result set closed during
								// the action can be recovered instead of failing the loop.
								if(!sourceRS.next()) break;
							} catch(Exception ex) {
								// a closed result set (XCL16) is reopened and advanced to the current row
								if(ex instanceof SQLException && "XCL16".equals(((SQLException) ex).getSQLState())) {
									sourceRS = sourcePS.executeQuery();
									// Re-executes the query and advances counter + 1 times; for
									// example after three processed rows counter is 3, so next()
									// is called four times and the cursor lands on the fourth row,
									// the one the failed call was fetching.
									for(int i = 0;i < counter + 1;i++) {
										sourceRS.next();
									}
								} else {
									throw new RuntimeException(ex.getMessage(), ex);
								}
							}
							counter++;
							// A fresh map per row, keyed by field alias, is handed to both ec and
							// the evaluator so formulas of this run see the current source row.
							Map<String, Object> sdata = new HashMap<String, Object>();
							for(String fieldName : source.getFieldAliases()) {
								sdata.put(fieldName, sourceRS.getObject(fieldName));
							}
							ec.setSourceRecord(sdata);
							efeval.setSourceData(sdata);
							// Rows rejected by the inner condition are skipped and do not set
							// once.
							if(innerConditionUsed && !efeval.getInnerConditionData()) {
								continue;
							}
							once = true;
							internalExec(ec);
							if(isender != null) {
								isender.send(ec);
							}
							if("first".equals(execType)) break;
						}
						sourceRS.close();
						sourcePS.close();
						// When no row reached the action, either because the query was empty or
						// every row was filtered, the action still runs once with every alias set
						// to null, unless the inner condition rejects that all-null row.
						if(!once) {
							Map<String, Object> sdata = new HashMap<String, Object>();
							for(String fieldName : source.getFieldAliases()) {
								sdata.put(fieldName, null);
							}
							ec.setSourceRecord(sdata);
							efeval.setSourceData(sdata);
							if(innerConditionUsed && !efeval.getInnerConditionData()) {
								// Returning here still runs the finally block below, so sender and
								// the leave phase fire even though no action ran.
								return;
							}
							internalExec(ec);
							if(isender != null) {
								isender.send(ec);
							}
						}
					} catch(Exception ex) {
						// The failure is printed in debug mode, logged with the rule label and
						// message, and rethrown to the outer handler.
						if(SystemConfig.getInstance().isDebug()) {
							ex.printStackTrace();
						}
						String message = ex.getMessage();
						Logger.log(ec.getEval().getForm().getSpaceId(), ec.getEval().getForm().getLabel(), ec.getTriggerLabel(), "执行" + this.getLabel() + "时出现异常" + (message != null ? ("，因为" + message) : ""));
						throw ex;
					}
				} else {
					internalExec(ec);
					if(isender != null) {
						isender.send(ec);
					}
				}
			} catch(Exception ex) {
				// A PersistenceException keeps its type so callers can tell validation failures
				// apart; anything else is wrapped with its cause.
				if(ex instanceof PersistenceException) {
					throw (PersistenceException) ex;
				} else {
					throw new RuntimeException(ex);
				}
			} finally {
				// The finally block runs after success, failure or the early return above: sender
				// is sent, leave variables are computed, and leave formulas run, in that order.
				if(sender != null) {
					sender.send(ec);
				}
				efeval.computeLeaveVarValue(ec);
				List<InvokeFormula> beforeop = invokes.get("leave");
				for(InvokeFormula f : beforeop) {
					f.execute();
				}
			}
		} catch(Exception ex) {
			// Outermost handler: logging is wrapped in its own try so a failure while logging
			// cannot replace the original exception.
			if(SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			try {
				if(Logger.isEnable(efeval.getForm().getSpaceId())) {
					Logger.log(ec.getEval().getForm().getSpaceId(), ec.getEval().getForm().getLabel(), ec.getTriggerLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "” 执行回写时发生异常“" + Logger.getErrorInfo(ex) + "”");
				}
			} catch(Exception e) {
				if(SystemConfig.getInstance().isDebug()) {
					e.printStackTrace();
				}
			}
			// PersistenceException is rethrown as is; any other exception becomes a
			// RuntimeException carrying only its message.
			if(ex instanceof PersistenceException) {
				throw (PersistenceException) ex;
			} else {
				throw new RuntimeException(ex.getMessage());
			}
		}
	}

	/**
	 * Dispatches on actionType; string comparison uses the constant first, so a null actionType
	 * simply matches nothing.
	 */
	private void internalExec(ExecutionContext ec) {
		if("create".equals(actionType)) {
			create(ec);
		} else if("update".equals(actionType)) {
			update(ec);
		} else if("delete".equals(actionType)) {
			delete(ec);
		} else if("pickup".equals(actionType)) {
			pickup(ec);
		} else if("openup".equals(actionType)) {
			openup(ec);
		}
	}

	/**
	 * Runs the before-op phase, takes the evaluator's context assignment map, runs the after-op
	 * phase, then writes every entry into the current record under the table field name of its
	 * key, with no validation.
	 */
	private void openup(ExecutionContext ec) {
		efeval.computeBeforeOpVarValue(ec);
		List<InvokeFormula> beforeop = invokes.get("beforeop");
		for(InvokeFormula f : beforeop) {
			f.execute();
		}
		// The raw map is read with String keys, so each key must be a form field name that
		// tableFieldName can map.
		Map data = ec.getEval().getContextAssignmentData();
		efeval.computeAfterOpVarValue(ec);
		List<InvokeFormula> afterop = invokes.get("afterop");
		for(InvokeFormula f : afterop) {
			f.execute();
		}
		RecordValidator rv = new RecordValidator(ec.getEval().getForm());
		for(Object key : data.keySet()) {
			ec.getCurrentRecord().set(ec.getCurrentRecord().getForm().tableFieldName((String) key), data.get(key));
		}
	}

	/**
	 * Like openup, but each assigned value is checked before it is written into the current
	 * record.
	 */
	private void pickup(ExecutionContext ec) {
		efeval.computeBeforeOpVarValue(ec);
		List<InvokeFormula> beforeop = invokes.get("beforeop");
		for(InvokeFormula f : beforeop) {
			f.execute();
		}
		Map data = ec.getEval().getContextAssignmentData();
		efeval.computeAfterOpVarValue(ec);
		List<InvokeFormula> afterop = invokes.get("afterop");
		for(InvokeFormula f : afterop) {
			f.execute();
		}
		RecordValidator rv = new RecordValidator(ec.getEval().getForm());
		for(Object key : data.keySet()) {
			Object val = data.get(key);
			// With recalculate false a non-null value is written directly; null values, and all
			// values when recalculate is true, must pass RecordValidator or a PersistenceException
			// names the field label and the rejected value; entries written before the failing one
			// stay set on the current record.
			if(!recalculate && val != null) {
				ec.getCurrentRecord().set(ec.getCurrentRecord().getForm().tableFieldName((String) key), val);
			} else if(rv.validate((String) key, data.get(key))) {
				ec.getCurrentRecord().set(ec.getCurrentRecord().getForm().tableFieldName((String) key), data.get(key));
			} else {
				String error = "字段“" + ec.getEval().getForm().fieldLabel((String) key) + "”的值“" + data.get(key) + "”无效";
				throw new PersistenceException(error);
			}
		}
	}

	/**
	 * Updates target records found by the target query, or creates one when insertNotExist is set
	 * and none is found; returns without work when target or vassign is missing.
	 */
	private void update(ExecutionContext ec) {
		try {
			if(target == null || vassign == null) {
				return;
			}
			// The in-trigger flag is raised for the persistence calls below and cleared in finally
			// on every exit.
			TransactionContext.setInTriggerFlag();
			List<Object> tParameters = target.getParameters(ec);
			SelectObject so = target.getSelectSql(tParameters);
			PreparedStatement targetPS = TransactionContext.getConnection().prepareStatement(so.getSql());
			int paramIndex = 1;
			for(Object param : so.getParams()) {
				if(param instanceof NullType) {
					continue;
				}
				targetPS.setObject(paramIndex++, param);
			}
			// The first column of the target query is read as the record id, as an int or a string
			// depending on the branch.
			ResultSet targetRS = targetPS.executeQuery();
			if(!insertNotExist) {
				// All ids are gathered before any record is loaded or changed, and targetExecType
				// "first" keeps only the first one.
				List<Integer> ids = new ArrayList<Integer>();
				while(targetRS.next()) {
					ids.add(targetRS.getInt(1));
					if("first".equals(targetExecType)) break;
				}
				for(Integer id : ids) {
					// Each id runs its full before-op, update and after-op sequence inside its own
					// try, so a failure skips that id's after-op phase and moves on to the next
					// id.
					try {
						efeval.computeBeforeOpVarValue(ec);
						List<InvokeFormula> beforeop = invokes.get("beforeop");
						for(InvokeFormula f : beforeop) {
							f.execute();
						}
						// A target form without an id skips persistence, but the before-op and
						// after-op phases still run.
						if(target.getForm().getId() != null) {
							Record tr = new Record(target.getForm());
							tr.setId(id.toString());
							// The stored updator name, number and update time are read before
							// assignment so they can be restored under the configured policy.
							tr = (Record) tr.getContext().load(tr);
                                                        Object oupdatorName = tr.getUpdatorname();
                                                        Object oupdatorNum = tr.getUpdatornum();
                                                        Object oupdated = tr.getUpdated();
							ec.getEval().setTargetRecord(tr);
							// vassign applies the rule's value assignments to the loaded record;
							// the target record is set on the evaluator first so assignment
							// formulas can read it.
							tr = vassign.getTargetRecord(tr, ec);
                                                        Object updatorName = tr.getData().get("UPDATORNAME");
                                                        Object updatorNum = tr.getData().get("UPDATORNUM");
                                                        Object updated = tr.getData().get("UPDATED");
                                                        // Fills updator fields the assignments left null:
                                                        // "system" uses the fixed system name and the number
                                                        // "system", "current" uses the logged-in user, and
                                                        // any other value, including an unset property,
                                                        // keeps the stored values; for example, with no
                                                        // property set, a record last edited by user U stays
                                                        // attributed to U.
                                                        String modifier = SystemConfig.getInstance().getProperty("ModifierByTrigger");
                                                        if(updatorName == null) {
                                                            if("system".equals(modifier)) {
                                                                updatorName = "系统";
                                                            } else if("current".equals(modifier)) {
                                                                updatorName = TransactionContext.getSecurityContext().getUserName();
                                                            } else {
                                                                updatorName = oupdatorName;
                                                            }
                                                        }
                                                        if(updatorNum == null) {
                                                            if("system".equals(modifier)) {
                                                                updatorNum = "system";
                                                            } else if("current".equals(modifier)) {
                                                                updatorNum = TransactionContext.getSecurityContext().getUserId();
                                                            } else {
                                                                updatorNum = oupdatorNum;
                                                            }
                                                        }                                                        
                                                        // An unassigned update time keeps the stored value
                                                        // only when KeepUpdatedByTrigger is exactly "true";
                                                        // otherwise it becomes the current time.
                                                        if(updated == null) {
                                                            if("true".equals(SystemConfig.getInstance().getProperty("KeepUpdatedByTrigger"))) {
                                                                tr.set("UPDATED", oupdated);
                                                            } else {
                                                                tr.set("UPDATED", new Timestamp(System.currentTimeMillis()));
                                                            }
                                                        }
                                                        tr.set("UPDATORNAME", updatorName);
                                                        tr.set("UPDATORNUM", updatorNum);
							// Each record is updated and committed on its own, so records
							// processed earlier stay committed even if a later id fails.
							tr.getContext().update(tr);
							tr.getContext().commit();
						}
						efeval.computeAfterOpVarValue(ec);
						List<InvokeFormula> afterop = invokes.get("afterop");
						for(InvokeFormula f : afterop) {
							f.execute();
						}
					} catch(Exception ex) {
						// a failing target record does not stop the remaining ones
					}
				}
			} else {
				// insertNotExist with no matching row: a new target record is built from the
				// assignments alone, since there is nothing to load.
				if(!targetRS.next()) {
					efeval.computeBeforeOpVarValue(ec);
					List<InvokeFormula> beforeop = invokes.get("beforeop");
					for(InvokeFormula f : beforeop) {
						f.execute();
					}
					if(target.getForm().getId() != null) {
						ec.getEval().setTargetRecord(new Record(target.getForm()));
						Record tr = vassign.getTargetRecord(ec);
                                                Object creatorName = tr.getData().get("CREATORNAME");
                                                Object creatorNum = tr.getData().get("CREATORNUM");
						Object updatorName = tr.getData().get("UPDATORNAME");
						Object updatorNum = tr.getData().get("UPDATORNUM");
                                                Object created = tr.getData().get("CREATED");    
                                                Object updated = tr.getData().get("UPDATED"); 
                                                // For a new record there are no stored values to
                                                // keep, so only "current" uses the logged-in user
                                                // and every other setting uses the system name and
                                                // number.
                                                String modifier = SystemConfig.getInstance().getProperty("ModifierByTrigger");
                                                if(creatorName == null) {
                                                    if("current".equals(modifier)) {
                                                        creatorName = TransactionContext.getSecurityContext().getUserName();
                                                    } else {
                                                        creatorName = "系统";
                                                    }
                                                }
                                                if(creatorNum == null) {
                                                    if("current".equals(modifier)) {
                                                        creatorNum = TransactionContext.getSecurityContext().getUserId();
                                                    } else {
                                                        creatorNum = "system";
                                                    }
                                                }
                                                if(updatorName == null) {
                                                    if("current".equals(modifier)) {
                                                        updatorName = TransactionContext.getSecurityContext().getUserName();
                                                    } else {
                                                        updatorName = "系统";
                                                    }
                                                }
                                                if(updatorNum == null) {
                                                    if("current".equals(modifier)) {
                                                        updatorNum = TransactionContext.getSecurityContext().getUserId();
                                                    } else {
                                                        updatorNum = "system";
                                                    }
                                                }
                                                // Missing create and update times both default to
                                                // the current time.
                                                if(created == null) {
                                                    tr.set("CREATED", new Timestamp(System.currentTimeMillis()));
                                                }
                                                if(updated == null) {
                                                    tr.set("UPDATED", new Timestamp(System.currentTimeMillis()));
                                                }
                                                tr.set("CREATORNAME", creatorName);
                                                tr.set("CREATORNUM", creatorNum);                                              
                                                tr.set("UPDATORNAME", updatorName);
                                                tr.set("UPDATORNUM", updatorNum);
						// The created record is committed right away, inside the rule's run.
						tr = (Record) tr.getContext().create(tr);
						tr.getContext().commit();
					}
					efeval.computeAfterOpVarValue(ec);
					List<InvokeFormula> afterop = invokes.get("afterop");
					for(InvokeFormula f : afterop) {
						f.execute();
					}
				} else {
					// Rows exist and only the first is wanted: it is updated outside any per-id
					// try, so a failure here propagates to the outer handler instead of being
					// skipped.
					if("first".equals(targetExecType)) {
						efeval.computeBeforeOpVarValue(ec);
						List<InvokeFormula> beforeop = invokes.get("beforeop");
						for(InvokeFormula f : beforeop) {
							f.execute();
						}
						if(target.getForm().getId() != null) {
							Record tr = new Record(target.getForm());
							tr.setId(targetRS.getString(1));
							tr = (Record) tr.getContext().load(tr);
                                                        Object oupdatorName = tr.getUpdatorname();
                                                        Object oupdatorNum = tr.getUpdatornum();
                                                        Object oupdated = tr.getUpdated();
							ec.getEval().setTargetRecord(tr);
							tr = vassign.getTargetRecord(tr, ec);
                                                        Object updatorName = tr.getData().get("UPDATORNAME");
                                                        Object updatorNum = tr.getData().get("UPDATORNUM");
                                                        Object updated = tr.getData().get("UPDATED");
                                                        String modifier = SystemConfig.getInstance().getProperty("ModifierByTrigger");
                                                        if(updatorName == null) {
                                                            if("system".equals(modifier)) {
                                                                updatorName = "系统";
                                                            } else if("current".equals(modifier)) {
                                                                updatorName = TransactionContext.getSecurityContext().getUserName();
                                                            } else {
                                                                updatorName = oupdatorName;
                                                            }
                                                        }
                                                        if(updatorNum == null) {
                                                            if("system".equals(modifier)) {
                                                                updatorNum = "system";
                                                            } else if("current".equals(modifier)) {
                                                                updatorNum = TransactionContext.getSecurityContext().getUserId();
                                                            } else {
                                                                updatorNum = oupdatorNum;
                                                            }
                                                        }                                                        
                                                        if(updated == null) {
                                                            if("true".equals(SystemConfig.getInstance().getProperty("KeepUpdatedByTrigger"))) {
                                                                tr.set("UPDATED", oupdated);
                                                            } else {
                                                                tr.set("UPDATED", new Timestamp(System.currentTimeMillis()));
                                                            }
                                                        }
                                                        tr.set("UPDATORNAME", updatorName);
                                                        tr.set("UPDATORNUM", updatorNum);
                                                        tr = (Record) tr.getContext().update(tr);
							tr.getContext().commit();
						}
						efeval.computeAfterOpVarValue(ec);
						List<InvokeFormula> afterop = invokes.get("afterop");
						for(InvokeFormula f : afterop) {
							f.execute();
						}
					} else {
						// do/while is used because the cursor already sits on the first row after
						// the existence check above, and a plain while loop would skip that row.
						List<Integer> ids = new ArrayList<Integer>();
						do {
							ids.add(targetRS.getInt(1));
							if("first".equals(targetExecType)) break;
						} while(targetRS.next());
						for(Integer id : ids) {
							try {
								efeval.computeBeforeOpVarValue(ec);
								List<InvokeFormula> beforeop = invokes.get("beforeop");
								for(InvokeFormula f : beforeop) {
									f.execute();
								}
								if(target.getForm().getId() != null) {
									Record tr = new Record(target.getForm());
									tr.setId(id.toString());
									tr = (Record) tr.getContext().load(tr);
                                                                        Object oupdatorName = tr.getUpdatorname();
                                                                        Object oupdatorNum = tr.getUpdatornum();
                                                                        Object oupdated = tr.getUpdated();
									ec.getEval().setTargetRecord(tr);
									tr = vassign.getTargetRecord(tr, ec);
                                                                        Object updatorName = tr.getData().get("UPDATORNAME");
                                                                        Object updatorNum = tr.getData().get("UPDATORNUM");
                                                                        Object updated = tr.getData().get("UPDATED");
                                                                        String modifier = SystemConfig.getInstance().getProperty("ModifierByTrigger");
                                                                        if(updatorName == null) {
                                                                            if("system".equals(modifier)) {
                                                                                updatorName = "系统";
                                                                            } else if("current".equals(modifier)) {
                                                                                updatorName = TransactionContext.getSecurityContext().getUserName();
                                                                            } else {
                                                                                updatorName = oupdatorName;
                                                            }
                                                        }
                                                                        if(updatorNum == null) {
                                                                            if("system".equals(modifier)) {
                                                                                updatorNum = "system";
                                                                            } else if("current".equals(modifier)) {
                                                                                updatorNum = TransactionContext.getSecurityContext().getUserId();
                                                                            } else {
                                                                                updatorNum = oupdatorNum;
                                                                            }
                                                                        }                                                        
                                                                        if(updated == null) {
                                                                            if("true".equals(SystemConfig.getInstance().getProperty("KeepUpdatedByTrigger"))) {
                                                                                tr.set("UPDATED", oupdated);
                                                                            } else {
                                                                                tr.set("UPDATED", new Timestamp(System.currentTimeMillis()));
                                                                            }
                                                                        }
                                                                        tr.set("UPDATORNAME", updatorName);
                                                                        tr.set("UPDATORNUM", updatorNum);
									tr = (Record) tr.getContext().update(tr);
									tr.getContext().commit();
								}
								efeval.computeAfterOpVarValue(ec);
								List<InvokeFormula> afterop = invokes.get("afterop");
								for(InvokeFormula f : afterop) {
									f.execute();
								}
							} catch(Exception ex) {
								// a failing target record does not stop the remaining ones
							}
						}
					}
				}
			}
			// Result set and statement are closed only on the normal path; the connection comes
			// from TransactionContext and is left open.
			targetRS.close();
			targetPS.close();
		} catch(Exception ex) {
			// Any failure, including a PersistenceException, is logged and wrapped in a
			// RuntimeException, so execute receives it as a generic error.
			if(Logger.isEnable(efeval.getForm().getSpaceId())) {
				Logger.log(ec.getEval().getForm().getSpaceId(), ec.getEval().getForm().getLabel(), ec.getTriggerLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "” 执行回写更新时发生异常“" + Logger.getErrorInfo(ex) + "”");
			}
			throw new RuntimeException(ex);
		} finally {
			TransactionContext.cancelInTriggerFlag();
		}
	}

	/**
	 * Deletes each target record matched by the target query, running the before-op and after-op
	 * phases around every deletion.
	 */
	private void delete(ExecutionContext ec) {
		try {
			if(target == null) {
				return;
			}
			TransactionContext.setInTriggerFlag();
			List<Object> tParameters = target.getParameters(ec);
			SelectObject so = target.getSelectSql(tParameters);
			PreparedStatement targetPS = TransactionContext.getConnection().prepareStatement(so.getSql());
			int paramIndex = 1;
			for(Object param : so.getParams()) {
				if(param instanceof NullType) {
					continue;
				}
				targetPS.setObject(paramIndex++, param);
			}
			ResultSet targetRS = targetPS.executeQuery();
			// Ids are collected first, and "first" keeps only one; unlike update there is no
			// per-id try, so the first failing id stops the remaining ones.
			List<Integer> ids = new ArrayList<Integer>();
			while(targetRS.next()) {
				ids.add(targetRS.getInt(1));
				if("first".equals(targetExecType)) break;
			}
			for(Integer id : ids) {
				efeval.computeBeforeOpVarValue(ec);
				List<InvokeFormula> beforeop = invokes.get("beforeop");
				for(InvokeFormula f : beforeop) {
					f.execute();
				}
				if(target.getForm().getId() != null) {
					// Deletion goes through VirtualRecordOperator with the target form id and an
					// id filter, so id 42 produces the filter value "id(eq):42".
					URIInstance inst = new URIInstance();
					inst.addParam("formId", target.getForm().getId());
					inst.addParam("bq", "id(eq):" + id);
					VirtualRecordOperator.deleteVirtualRecord(inst);
				}
				efeval.computeAfterOpVarValue(ec);
				List<InvokeFormula> afterop = invokes.get("afterop");
				for(InvokeFormula f : afterop) {
					f.execute();
				}
			}
			targetRS.close();
			targetPS.close();
		} catch(Exception ex) {
			// Failures are logged with the context record id and wrapped in a RuntimeException.
			if(Logger.isEnable(efeval.getForm().getSpaceId())) {
				Logger.log(ec.getEval().getForm().getSpaceId(), ec.getEval().getForm().getLabel(), ec.getTriggerLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "” 执行回写删除时发生异常“" + Logger.getErrorInfo(ex) + "”");
			}
			throw new RuntimeException(ex);
		} finally {
			TransactionContext.cancelInTriggerFlag();
		}
	}

	/**
	 * Creates one target record from the value assignments; returns when vassign is missing, while
	 * target is read without a check and must be set.
	 */
	private void create(ExecutionContext ec) {
		try {
			if(vassign == null) {
				return;
			}
			TransactionContext.setInTriggerFlag();
			efeval.computeBeforeOpVarValue(ec);
			List<InvokeFormula> beforeop = invokes.get("beforeop");
			for(InvokeFormula f : beforeop) {
				f.execute();
			}
			if(target.getForm().getId() != null) {
				// The assignments produce the new record from the context; audit fields they leave
				// null are filled below.
				Record trecord = vassign.getTargetRecord(ec);
                                Object creatorName = trecord.getData().get("CREATORNAME");
                                Object creatorNum = trecord.getData().get("CREATORNUM");
                                Object updatorName = trecord.getData().get("UPDATORNAME");
                                Object updatorNum = trecord.getData().get("UPDATORNUM");
                                Object created = trecord.getData().get("CREATED");
                                Object updated = trecord.getData().get("UPDATED");
                                // Creator and updator defaults follow ModifierByTrigger: "current"
                                // takes the logged-in user's name and id, and any other value
                                // takes the system name and number.
                                String modifier = SystemConfig.getInstance().getProperty("ModifierByTrigger");
                                if(creatorName == null) {
                                    if("current".equals(modifier)) {
                                        creatorName = TransactionContext.getSecurityContext().getUserName();
                                    } else {
                                        creatorName = "系统";
                                    }
                                }
                                if(creatorNum == null) {
                                    if("current".equals(modifier)) {
                                        creatorNum = TransactionContext.getSecurityContext().getUserId();
                                    } else {
                                        creatorNum = "system";
                                    }
                                }
                                if(updatorName == null) {
                                    if("current".equals(modifier)) {
                                        updatorName = TransactionContext.getSecurityContext().getUserName();
                                    } else {
                                        updatorName = "系统";
                                    }
                                }
                                if(updatorNum == null) {
                                    if("current".equals(modifier)) {
                                        updatorNum = TransactionContext.getSecurityContext().getUserId();
                                    } else {
                                        updatorNum = "system";
                                    }
                                }
                                if(created == null) {
                                    trecord.set("CREATED", new Timestamp(System.currentTimeMillis()));
                                }
                                if(updated == null) {
                                    trecord.set("UPDATED", new Timestamp(System.currentTimeMillis()));
                                }
                                trecord.set("CREATORNAME", creatorName);
                                trecord.set("CREATORNUM", creatorNum);
                                trecord.set("UPDATORNAME", updatorName);
                                trecord.set("UPDATORNUM", updatorNum);
				// The record is created and committed immediately; the after-op phase only runs
				// once this succeeds.
				trecord = (Record) trecord.getContext().create(trecord);
				trecord.getContext().commit();
			}
			efeval.computeAfterOpVarValue(ec);
			List<InvokeFormula> afterop = invokes.get("afterop");
			for(InvokeFormula f : afterop) {
				f.execute();
			}
		} catch(Exception ex) {
			// Failures are logged with the context record id and rethrown wrapped, and the
			// in-trigger flag is cleared in finally.
			if(Logger.isEnable(efeval.getForm().getSpaceId())) {
				Logger.log(ec.getEval().getForm().getSpaceId(), ec.getEval().getForm().getLabel(), ec.getTriggerLabel(), "上下文记录序号“" + ec.getCurrentRecord().getId() + "” 执行回写创建时发生异常“" + Logger.getErrorInfo(ex) + "”");
			}
			throw new RuntimeException(ex);
		} finally {
			TransactionContext.cancelInTriggerFlag();
		}
	}

	/**
	 * Delegates to the evaluator, so efeval must be set before this is called.
	 */
	public void reset() {
		efeval.reset();
	}
	
}
