/*
 * Sorts a form's trigger definitions into buckets once, when the object is built, and runs them on
 * request. The constructor reads each TriggerNode. By its "on" value and type, it puts a built
 * Trigger into an event list for create, update, delete or view, a "before" pickup list, an "open"
 * openup list, or a per-group map for "hand" and "time" groups. For time groups it also keeps one
 * Cron per group. executePickup, executeOpenup and execute pick the bucket that matches the
 * ExecutionContext's trigger type, and reset clears trigger state. For time and hand groups,
 * execute selects record ids with SQL, loads each record, and runs the group's triggers against
 * it.
 */
package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.FilterWhereBuilder;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.trigger.TriggerNode;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.SelectObject;
import com.ixsatec.platform.ext.form.trigger.exec.InfiniteLoopChecker;
import com.ixsatec.platform.ext.form.trigger.exec.Logger;
import com.ixsatec.platform.ext.form.trigger.process.group.ContextRecordsFilterSqlBuilder;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TriggerAction{
	private Logger logger;
	/**
	 * Holds create triggers whose type is neither "before" nor "open". The other event lists hold
	 * the same for their events. For view, an "open" node lands in viewTriggers, because view has
	 * no openup branch.
	 */
	private List<Trigger> createTriggers;
	private List<Trigger> updateTriggers;
	private List<Trigger> viewTriggers;
	private List<Trigger> deleteTriggers;
	/**
	 * Keyed by group id. Hand and time nodes go here without the current-group and enable checks
	 * that event triggers must pass.
	 */
	private Map<String,List<Trigger>> timeTriggers;
	private Map<String,Cron> triggerCrons;
	private Map<String,List<Trigger>> handTriggers;
	/**
	 * Holds per-group record filter builders, created lazily by execute on the time and hand
	 * paths.
	 */
	private Map<String,ContextRecordsFilterSqlBuilder> filterBuilders;
	/**
	 * "before" triggers, run by executePickup.
	 */
	private List<Trigger> createPickups;
	private List<Trigger> updatePickups;
	private List<Trigger> viewPickups;
	private List<Trigger> deletePickups;
	/**
	 * "open" triggers, run by executeOpenup.
	 */
	private List<Trigger> createOpenups;
	private List<Trigger> updateOpenups;
	private List<Trigger> deleteOpenups;
	/**
	 * Holds the three timeTrigger attributes of a time group as raw strings. They are not parsed
	 * here.
	 */
	public static class Cron{
		private String cronString;
		private String startTime;
		private String endTime;
		
		
		public String getCronString() {
			return cronString;
		}


		public void setCronString(String cronString) {
			this.cronString = cronString;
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


		public Cron(String cronString,String startTime,String endTime){
			this.cronString = cronString;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}
	/**
	 * Starts false, so a failure while reading the form's flag leaves all triggers off.
	 */
	private boolean enableTrigger=false;
	
	public TriggerAction(Form form){
		filterBuilders = new HashMap<String,ContextRecordsFilterSqlBuilder>();
		
		try{
			// Any exception from the form is treated as disabled. The trigger lists and maps below
			// are created only when triggers are enabled.
			enableTrigger=form.isEnableTrigger();
		}catch(Exception ex){
			enableTrigger=false;
		}
		if(enableTrigger){
			triggerCrons = new HashMap<String,Cron>();
			createTriggers = new ArrayList<Trigger>();
			updateTriggers = new ArrayList<Trigger>();
			deleteTriggers = new ArrayList<Trigger>();
			
			timeTriggers = new HashMap<String,List<Trigger>>();
			handTriggers = new HashMap<String,List<Trigger>>();
			viewTriggers = new ArrayList<Trigger>();
			createPickups = new ArrayList<Trigger>();
			updatePickups = new ArrayList<Trigger>();
			deletePickups = new ArrayList<Trigger>();
			viewPickups = new ArrayList<Trigger>();
			
			createOpenups = new ArrayList<Trigger>();
			updateOpenups = new ArrayList<Trigger>();
			deleteOpenups = new ArrayList<Trigger>();
			
			try{
				List<TriggerNode> tns = form.getTriggers();
				// Maps an event name to the group id currently chosen for it. Only that group's
				// event triggers are loaded.
				Map<String,String> currentGroups = form.getCurrentTriggerGroupNames();
				for(TriggerNode trigger:tns){
					
					String on = trigger.getOn();
					// Every hand node is added to its group's list, whether or not it is enabled.
					if("hand".equals(on)){
						List<Trigger> list = handTriggers.get(trigger.getGroupId());
						if(list==null){
							list = new ArrayList<Trigger>();
							handTriggers.put(trigger.getGroupId(),list);
						}
						list.add(TriggerBuilder.build(form,trigger.getGroupId(),trigger.getLabel()));
					}else if("time".equals(on)){
						List<Trigger> list = timeTriggers.get(trigger.getGroupId());
						// The cron attributes are read only when a group's first time node is
						// seen, so each group gets exactly one Cron entry.
						if(list==null){
							list = new ArrayList<Trigger>();
							timeTriggers.put(trigger.getGroupId(),list);
							// The group id is placed directly inside the XPath attribute
							// predicate.
							String cronString = form.evaluateXpath("/entry/content/form/triggers/groups//group[@id=\""+trigger.getGroupId()+"\"]/timeTrigger/@cronString").str();
							String startTime = form.evaluateXpath("/entry/content/form/triggers/groups//group[@id=\""+trigger.getGroupId()+"\"]/timeTrigger/@startTime").str();
							String endTime = form.evaluateXpath("/entry/content/form/triggers/groups//group[@id=\""+trigger.getGroupId()+"\"]/timeTrigger/@endTime").str();
							triggerCrons.put(trigger.getGroupId(), new Cron(cronString,startTime,endTime));
						}
						list.add(TriggerBuilder.build(form,trigger.getGroupId(),trigger.getLabel()));
					}else{
						// For example, with on="update" and currentGroups mapping "update" to
						// "g2", a node in group "g1" is skipped.
						if(!trigger.getGroupId().equals(currentGroups.get(on))){
							continue;
						}
						String type = trigger.getType();
						String label = trigger.getLabel();
						// The enable value must be exactly the string "true". Anything else,
						// including null, skips the node.
						if(!("true".equals(trigger.getEnable()))){
							continue;
						}
						if("create".equals(on)){ 
							if("before".equals(type)){
								createPickups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else if ("open".equals(type)) {
								createOpenups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else{
								createTriggers.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}
						}else if("update".equals(on)){
							if("before".equals(type)){
								this.updatePickups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else if ("open".equals(type)) {
								updateOpenups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else{
								this.updateTriggers.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}
						}else if("delete".equals(on)){
							if("before".equals(type)){
								this.deletePickups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else if ("open".equals(type)) {
								deleteOpenups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else{
								this.deleteTriggers.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}
						}else if("view".equals(on)){
							if("before".equals(type)){
								this.viewPickups.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}else{
								this.viewTriggers.add(TriggerBuilder.build(form,trigger.getGroupId(),label));
							}
						}
					}
				}		
			}catch(Exception ex){
				if(SystemConfig.getInstance().isDebug())
					ex.printStackTrace();
			}
		}
	}
	public Map<String, Cron> getTriggerCrons() {		
		return triggerCrons;
	}

	/**
	 * Resets every trigger in the event, pickup and openup lists it loops over, then every trigger
	 * in each hand and time group.
	 */
	public void reset(){
		for(Trigger t:this.createTriggers){
			t.reset();
		}
		for(Trigger t:this.updateTriggers){
			t.reset();
		}
		for(Trigger t:this.deleteTriggers){
			t.reset();
		}
		
		for(Trigger t:this.viewTriggers){
			t.reset();
		}
		for(Trigger t:this.createPickups){
			t.reset();
		}
		for(Trigger t:this.updatePickups){
			t.reset();
		}
		for(Trigger t:this.deletePickups){
			t.reset();
		}
		for(Trigger t:this.viewPickups){
			t.reset();
		}
		for(Trigger t:this.createOpenups){
			t.reset();
		}
		for(Trigger t:this.updateOpenups){
			t.reset();
		}
		Iterator<List<Trigger>> it = this.handTriggers.values().iterator();
		while(it.hasNext()){
			List<Trigger> triggers = it.next();
			for(Trigger t:triggers){
				t.reset();
			}
		}
		Iterator<List<Trigger>> timeit = this.timeTriggers.values().iterator();
		while(timeit.hasNext()){
			List<Trigger> triggers = timeit.next();
			for(Trigger t:triggers){
				t.reset();
			}
		}
	}
	
	/**
	 * True when at least one delete "before" trigger was loaded.
	 */
	public boolean hasDeletePickup(){
		return deletePickups.size()>0;
	}
	
	public boolean hasUpdatePickup(){	
		return updatePickups.size()>0;
	}
	public boolean hasCreatePickup(){	
		return createPickups.size()>0;
	}
	public boolean hasViewPickup(){
		return viewPickups.size()>0;	
	}
	/**
	 * True if either the update or the create event list is non-empty. Pickups and openups are not
	 * counted.
	 */
	public boolean hasUpdateOrCreateTriggers(){
		return this.updateTriggers.size()>0 ||this.createTriggers.size()>0;
	}
	/**
	 * Returns true if at least one pickup ran, and false when triggers are disabled. For create,
	 * update and delete, a before-persist context runs only pickups flagged recalculate. For
	 * example, isBeforePersist() true with isRecalculate() false skips the trigger, while
	 * isBeforePersist() false runs every pickup.
	 */
	public boolean executePickup(ExecutionContext ec){
		if(!enableTrigger)
			return false;
		boolean pickuped = false;
		if("create".equals(ec.getTriggerType())){
			for(Trigger t:this.createPickups){
				if(ec.isBeforePersist() && (!t.isRecalculate())){
					
				}else{
					t.execute(ec);
					pickuped = true;
				}
			}
		}else if("update".equals(ec.getTriggerType())){
			for(Trigger t:this.updatePickups){
				if(ec.isBeforePersist() && (!t.isRecalculate())){
					
				}else{
					t.execute(ec);
					pickuped = true;
				}
			}
		}else if("delete".equals(ec.getTriggerType())){
			for(Trigger t:this.deletePickups){
				if(ec.isBeforePersist() && (!t.isRecalculate())){
					
				}else{
					t.execute(ec);
					pickuped = true;
				}
			}
		}else if("view".equals(ec.getTriggerType())){
			// View pickups ignore the before-persist flag and always run.
			for(Trigger t:this.viewPickups){
				t.execute(ec);
				pickuped = true;
			}
		}
		return pickuped;
	}
	
	/**
	 * Runs every openup for the event and reports whether any ran. A "view" or any other type
	 * finds no bucket and returns false.
	 */
	public boolean executeOpenup(ExecutionContext ec){
		if(!enableTrigger)
			return false;
		boolean openuped = false;
		if("create".equals(ec.getTriggerType())){
			for(Trigger t:this.createOpenups){
				t.execute(ec);
				openuped = true;
			}
		}else if("update".equals(ec.getTriggerType())){
			for(Trigger t:this.updateOpenups){
				t.execute(ec);
				openuped = true;
			}
		}else if("delete".equals(ec.getTriggerType())){
			for(Trigger t:this.deleteOpenups){
				t.execute(ec);
				openuped = true;
			}
		}
		return openuped;
	}
	
	/**
	 * Sends the context to the bucket named by its trigger type. An unknown type does nothing.
	 */
	public void execute(ExecutionContext ec){
		try{
			if(!enableTrigger)
				return;
			if("create".equals(ec.getTriggerType())){
				for(Trigger t:this.createTriggers){
					t.execute(ec);
					
				}
			}else if("update".equals(ec.getTriggerType())){
				// Returns before the loop check when no update triggers exist, so nothing is
				// recorded with InfiniteLoopChecker.
				if(this.updateTriggers.size()==0)
					return;
				Record r = ec.getCurrentRecord();
				// The key joins table id, record id and "U". For example, table "t1" and record
				// "42" give "t1-42U". If the checker returns false, a RuntimeException stops the
				// update run. A null current record skips the check.
				if(r!=null && (!InfiniteLoopChecker.check(r.getForm().getTableId()+"-"+r.getId()+"U")))
					throw new RuntimeException("执行过程中出现循环");
				for(Trigger t:this.updateTriggers){
					t.execute(ec);
				}
			}else if("delete".equals(ec.getTriggerType())){
				for(Trigger t:this.deleteTriggers){
					t.execute(ec);
				}
			}else if("view".equals(ec.getTriggerType())){
				for(Trigger t:this.viewTriggers){
					t.execute(ec);
				}
			}else if("time".equals(ec.getTriggerType())){
				if(this.timeTriggers.size()==0)
					return;
				// The form comes from the formId carried in the context records, not from the form
				// passed to the constructor.
				URIInstance instance = ec.getContextRecords();
				String formId = instance.getString("formId");
				Form form = Form.load(formId);					
				ContextRecordsFilterSqlBuilder filterBuilder = filterBuilders.get(formId+"#"+ec.getGroupId());
				if(filterBuilder==null){
					filterBuilder = new ContextRecordsFilterSqlBuilder(form,ec.getGroupId());
					filterBuilders.put(ec.getGroupId(), filterBuilder);
				}
				
				SelectObject so = filterBuilder.getSelectSql();
				// The last argument is true only when the group's context-records filter type is
				// "first".
				List<Number> recordIds = RecordBitSetBuilder.buildList(so.getSql(),so.getParams(),"first".equals(form.triggerGroupContextRecordsFilterType(ec.getGroupId())));
				for(Number i:recordIds){
					try{
						// Thread-local per-step transaction state is cleared before each record is
						// processed.
						TransactionContext.clearThreadLocalPerStep();
						// A Record holding only the id is built, then loaded through its context.
						// r is replaced with the loaded result.
						Record r = new Record(form);
						r.setId(i.toString());	
						r = (Record)r.getContext().load(r);
						ec.setCurrentRecord(r);
						// The current and previous records are set to the same loaded record.
						ec.setPreviousRecord(r);
		                List<Trigger> triggers=this.timeTriggers.get(ec.getGroupId());
		                for(Trigger t:triggers){
		                	// Each trigger is reset before it runs on each record.
		                	t.reset();
		                    t.execute(ec);
		                }
					}catch(Exception ex){
						
					}
				}
			}else if("hand".equals(ec.getTriggerType())){
				// This checks whether any hand group exists at all, not the requested group. It
				// throws PersistenceException when there are none.
				if(this.handTriggers.size()==0){
					throw new PersistenceException("未定义回写公式");
				}
		        URIInstance instance = ec.getContextRecords();
		        String formId = instance.getString("formId");
		        Form form = Form.load(formId);
		        String contextType = form.triggerGroupContextRecordsType(ec.getGroupId());
		        // For "byhand", the record ids come from the query described by the context
		        // records and their filters, instead of the group's filter builder.
		        if("byhand".equals(contextType)){
		        	QueryRecordSqlBuilder builder = new QueryRecordSqlBuilder();
		        	
		    		// Selects only the id column, with paging off, so every matching row is
		    		// returned rather than one page.
		    		builder.setSelectType(QueryRecordSqlBuilder.SELECT_FIELDS);
		    		builder.getSelectFields().add("id");
		    		builder.setKeepPaging(false);
		    		String selectSql = builder.build(instance);
		    		List<Object> params= new ArrayList<Object>();
			        params.addAll(builder.getAccessoryParameters());
			        
			    	String where = builder.getWhere();
			        where = FilterWhereBuilder.build(form, where, params);
		            String mainFormId = instance.getString("mainFormId");
		            // The app form filter applies only when mainFormId is null, empty or
		            // whitespace.
		            if (mainFormId==null || mainFormId.trim().length () == 0) {
		                String formFilterId = instance.getString("formFilterId");
		                where = FilterWhereBuilder.buildAppFormFilter(form, where, params, formFilterId);
		            }      
		            String customFilterId = instance.getString("customFilterId");
		            StringBuffer customOrderBy = new StringBuffer();
		            // A custom filter is added to the where clause only when its id is present.
		            if (customFilterId != null) { 
		                where = FilterWhereBuilder.buildCustomFilter(form, where, params, customFilterId, customOrderBy, null);
		            }      	                        
		            
		            // The final SQL joins the builder's select and from with the accumulated
		            // where. Parameters run in this order: accessory parameters, then any added by
		            // the filter builders, then the builder's own where parameters.
		            selectSql = builder.getSelect()+builder.getFrom()+where;
		    		params.addAll(builder.getWhereParameters());
		    		// Passes false, so the "first" filter type does not apply on the byhand path.
		    		List<Number> recordIds = RecordBitSetBuilder.buildList(selectSql, params,false);
					for(Number i:recordIds){
						try{
							TransactionContext.clearThreadLocalPerStep();
							Record r = new Record(form);
							r.setId(i.toString());
							r = (Record)r.getContext().load(r);
							ec.setCurrentRecord(r);
							ec.setPreviousRecord(r);
							List<Trigger> triggers=this.handTriggers.get(ec.getGroupId());
							for(Trigger t:triggers){
			                	t.reset();
			                    t.execute(ec);
			                }
						}catch(Exception ex){
							
						}
					}
			        // Ends the hand run once every selected record has been processed.
			        return;
		        }else{
		        	if(this.handTriggers.size()==0){
						throw new PersistenceException("未定义回写公式");
					}
			        ContextRecordsFilterSqlBuilder filterBuilder = filterBuilders.get(formId+"#"+ec.getGroupId());
					if(filterBuilder==null){
						filterBuilder = new ContextRecordsFilterSqlBuilder(form,ec.getGroupId());
						filterBuilders.put(ec.getGroupId(), filterBuilder);
					}
					SelectObject so = filterBuilder.getSelectSql();
					// Reads the group's filter type the same way as the time path. "first" sets
					// the flag passed to buildList.
					String rftype = form.triggerGroupContextRecordsFilterType(ec.getGroupId());
					boolean isfirst = "first".equals(rftype);
					List<Number> recordIds = RecordBitSetBuilder.buildList(so.getSql(),so.getParams(),isfirst);
					// Processes each record exactly as the byhand loop does: clear step state,
					// load the record, set it as current and previous, then reset and run each of
					// the group's triggers.
					for(Number i:recordIds){
						try{
							TransactionContext.clearThreadLocalPerStep();
							Record r = new Record(form);
							r.setId(i.toString());
							r = (Record)r.getContext().load(r);
							ec.setCurrentRecord(r);
							ec.setPreviousRecord(r);
							List<Trigger> triggers=this.handTriggers.get(ec.getGroupId());
							for(Trigger t:triggers){
			                	t.reset();
			                    t.execute(ec);
			                }
						}catch(Exception ex){
							
						}
					}
		        }
			}
		}finally{
			
		}
	}

}
