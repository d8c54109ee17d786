/*
 * Holds a form's reports grouped by report group and runs the reports of one group on request; the
 * keyed pool hands these objects to the Quartz jobs. Reporters are built only when the form has
 * reporting enabled, one for each enabled report node. The schedule getters load the form by id on
 * every call instead of using the form passed to the constructor.
 */
package com.ixsatec.platform.ext.form.report;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.trigger.exec.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReporterAction {

    private Logger logger;

    private String formId;

    private boolean enableReporter = false;

    /**
     * Keyed by group id. A group whose reports are all disabled still has an entry with an empty
     * list, so getGroups still returns it.
     */
    private Map<String, List<Reporter>> reporters = new HashMap<String, List<Reporter>>();

    private Map<String, String> groupLabels = new HashMap<String, String>();

    public ReporterAction(Form form) {
        this.formId = form.getId();
        this.enableReporter = form.isEnableReport();
        if (this.enableReporter) {
            for (ReportNode rn : form.getReports()) {
                List<Reporter> reports = reporters.get(rn
                        .getGroupId());
                if (reports == null) {
                    reports = new ArrayList<Reporter>();
                    reporters.put(rn.getGroupId(), reports);
                }

                String label = rn.getLabel();
                groupLabels.put(rn.getGroupId(), form.getReportGroupLabel(rn.getGroupId()));

                // disabled reports keep their group but are not built
                if (!"true".equals(rn.getEnable())) {
                    continue;
                }

                reports.add(ReporterBuilder.build(form, rn.getGroupId(), label));
            }
        }
    }
    
    /**
     * Returns the map's live key set, not a copy, so removing through it changes this object.
     */
    public Set<String> getGroups(){
    	return this.reporters.keySet();
    }

    public String getStartTime(String groupId){
    	return Form.load(formId).getReportStartTime(groupId);
    }

    public String getEndTime(String groupId){
    	return Form.load(formId).getReportEndTime(groupId);
    }

    public boolean isEnableTimeTrigger(String groupId){
    	return Form.load(formId).isEnableTimeTrigger(groupId);
    }

    public String getCronString(String groupId){
    	return Form.load(formId).getCronString(groupId);
    }

    /**
     * Runs the group's reporters in node order; an unknown group or disabled reporting does
     * nothing. The finally block releases the form in ExecutionState on every exit, even when
     * nothing ran or a reporter threw.
     */
    public void execute(String groupId) {
        try{
	        if (!this.enableReporter)
	            return;
	        List<Reporter> reports = reporters.get(groupId);
	        if(reports != null){
	            for(Reporter r : reports){
	            	r.execute();
	            }
	        }
        }finally{
        	ExecutionState.finish(formId);
        }
    }
    
    /**
     * Resets every built reporter across all groups.
     */
    public void reset(){
    	for(String group : reporters.keySet()){
    		for(Reporter r : reporters.get(group)){
    			r.reset();
    		}
    	}
    }

}
