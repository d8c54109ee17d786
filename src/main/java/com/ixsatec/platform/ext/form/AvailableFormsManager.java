/*
 * Builds XML feeds of the entry forms the current user may use, split into webpage forms and
 * normal forms, and keeps one manager per HTTP session. A caller gets the manager from the session
 * with getManager, which also sets the transaction security context. The XML methods then call
 * buildAvailableForms, which queries every form, loads its workspace and keeps those that pass
 * PriviledgeChecker in availableForms. While the shared static flag is true, getAvailableForms
 * queries the store again, adds newly permitted forms and drops forms that are no longer returned.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.tabs.CurrentOpenTabs;
import com.ixsatec.platform.ext.tabs.DefaultOpenTabs;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;
import com.ixsatec.platform.workspace.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 维护当前用户可用的系统交互页面和数据记录录入表单
 * 1.根据操作权限过滤可用的表单，包括普通表单和交互页面表单
 * 2.根据当前的事务上下文，返回普通表单或交互页面表单
 *
 */
public class AvailableFormsManager {


    /**
     * Session attribute key that setManager writes and getManager reads.
     */
    public static final String WEBPAGEFORM_MANAGER="WEBPAGEFORM_MANAGER";

    /**
     * Permitted forms keyed by form id; getAvailableForms may replace this map with a new one.
     */
    private Map<String,AvailableForm> availableForms = new HashMap<String,AvailableForm>();

    /**
     * Static, so it is shared by every manager in every session; while it is true, each
     * getAvailableForms call queries the store again.
     */
    private static boolean availableFormsChanged=false;

    public static synchronized boolean isAvailableFormsChanged() {
		return availableFormsChanged;
	}

	public static synchronized void setAvailableFormsChanged(boolean availableFormsChanged) {
		AvailableFormsManager.availableFormsChanged = availableFormsChanged;
	}

	/**
	 * Distinct workspace ids in the order getForms first meets them; each getForms call clears and
	 * refills it.
	 */
	private List<String> availableSpaces = new ArrayList<String>();

    //标记是否已经进行过加载
    private boolean initialized=false;

    /**
     * Security context saved by the first buildAvailableForms call; later permission checks and
     * default tab reads use it.
     */
    private SecurityContext sc;

    /**
     * Entry order follows HashMap iteration, so it is unspecified; totalCount is the size of the
     * filtered webpage map.
     */
    public synchronized String getAvailableWebpageFormsAsXml() {

        //加载所有当前可用列表
        buildAvailableForms(TransactionContext.getSecurityContext());

        String totalCount="<totalCount>"+getAvailableWebpageForms().size()+"</totalCount>";
        String defaultForm="";
        StringBuffer formList=new StringBuffer();
        for(AvailableForm item : getAvailableWebpageForms().values()){
            // If the defaultWebpageForm property is absent, equals(null) is false and no default
            // element is written.
            if(item.getForm().getId().equals(SystemConfig.getInstance().getProperty("defaultWebpageForm"))){
                defaultForm=new StringBuilder().append("<default><formId>")
                .append(item.getForm().getId())
                .append("</formId><spaceId>")
                .append(item.getForm().getSpaceId())
                .append("</spaceId>")
                .append("</default>").toString();
            }

            formList.append("<entry><formId>"+item.getForm().getId()+"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+"</formLabel><spaceId>"+item.getForm().getSpaceId()+"</spaceId><spaceLabel>"+escapeXml(item.getSpaceLabel())+"</spaceLabel></entry>");
        }
        return "<feed>"+totalCount+defaultForm+formList+"</feed>";
    }

    /**
     * Lists the default workspace first, then the other spaces; the session tabs may be null, and
     * getSpaceNormalForms handles that case.
     */
    public synchronized String getAvailableNormalFormsAsXml(HttpServletRequest request) {
        buildAvailableForms(TransactionContext.getSecurityContext());
        CurrentOpenTabs tabs=(CurrentOpenTabs)request.getSession().getAttribute("CURRENT_OPEN_TABS");
        //当前数据
        int totalCount=0;
        // The empty check guards getDefaultNormalForm, whose fallback calls iterator().next() and
        // would throw on an empty map.
        String defaultForm=getAvailableForms().isEmpty()?"":new StringBuilder().append("<default><formId>")
                  .append(getDefaultNormalForm().getForm().getId())
                  .append("</formId><spaceId>")
                  .append(getDefaultNormalForm().getForm().getSpaceId())
                  .append("</spaceId>")
                  .append("</default>").toString();
        StringBuffer formList=new StringBuffer();

        // totalCount is passed by value and the callee never changes it; the real count is taken
        // further down.
        formList.append(getSpaceNormalForms(tabs,Workspace.getDefaultWorkspaceId(),totalCount));


        // A copy is iterated because getSpaceNormalForms can reach getForms, which clears and
        // refills availableSpaces during the loop.
        List<String> currentSpaces=new ArrayList<String>();
        currentSpaces.addAll(this.availableSpaces);

        for(String spaceId : currentSpaces){
            if(!Workspace.getDefaultWorkspaceId().equals(spaceId)){
                  formList.append(getSpaceNormalForms(tabs,spaceId,totalCount));
            }
        }
        // Counts the occurrences of "<entry>", so three entries give 3; labels are escaped, so
        // their text cannot add matches.
        for(int i=formList.indexOf("<entry>");i>=0;i=formList.indexOf("<entry>",i+1)) totalCount++;
        return "<feed><totalCount>"+totalCount+"</totalCount>"+defaultForm+formList+"</feed>";
    }

    /**
     * Escapes only &, < and >; quotes are left as they are, and a null label is concatenated as
     * the text "null".
     */
    private static String escapeXml(String s){
        return s==null?null:s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }

    /**
     * Tab forms come first in tab order, then the space's remaining normal forms. For example,
     * tabs [B, A] and space forms A, B, C give B, A, C.
     */
    protected String getSpaceNormalForms(CurrentOpenTabs cot,String spaceId,int totalCount){
    	//考虑新建插件库后,历史库没有打开的界面,需要补建
    	if(cot==null){
    		// With no session tabs, the stored defaults for the space are read with the saved
    		// context.
    		cot=DefaultOpenTabs.getInstance().read(spaceId,this.sc);
    	}
        StringBuffer formList=new StringBuffer();
        if(cot!=null){
                List<String> formIds=cot.getFormIds(spaceId);
                if( formIds!=null ){
	                for(String formId : formIds){
	                    // Tab ids that are not permitted, or that belong to webpage forms, are
	                    // skipped.
	                    if(getAvailableForms().get(formId)!=null && !getAvailableForms().get(formId).getForm().isHasWebpage()){
	                       formList.append("<entry><formId>"+getAvailableForms().get(formId).getForm().getId()+"</formId><formLabel>"+escapeXml(getAvailableForms().get(formId).getForm().getLabel())+"</formLabel><spaceId>"+getAvailableForms().get(formId).getForm().getSpaceId()+"</spaceId><spaceLabel>"+escapeXml(getAvailableForms().get(formId).getSpaceLabel())+"</spaceLabel></entry>");
	                    }
	                }
                }
                for(AvailableForm item : getAvailableNormalForms(spaceId)){
                  if( formIds==null ) {
                     formList.append("<entry><formId>"+item.getForm().getId()+"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+"</formLabel><spaceId>"+item.getForm().getSpaceId()+"</spaceId><spaceLabel>"+escapeXml(item.getSpaceLabel())+"</spaceLabel></entry>");
                  }else{
                     //如果存在于当前打开的列表中，就忽略
                     if(!formIds.contains(item.getForm().getId())){
                       formList.append("<entry><formId>"+item.getForm().getId()+"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+"</formLabel><spaceId>"+item.getForm().getSpaceId()+"</spaceId><spaceLabel>"+escapeXml(item.getSpaceLabel())+"</spaceLabel></entry>");
                     }
                  }
                }

       }else{
                 // If no tabs exist even after the fallback, every normal form of the space is
                 // listed in map order.
                 for(AvailableForm item : getAvailableNormalForms(spaceId)){
                  formList.append("<entry><formId>"+item.getForm().getId()+"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+"</formLabel><spaceId>"+item.getForm().getSpaceId()+"</spaceId><spaceLabel>"+escapeXml(item.getSpaceLabel())+"</spaceLabel></entry>");
       	        }
       }
       return formList.toString();
    }

    /**
     * Returns the configured defaultNormalForm if it is present, otherwise any entry in HashMap
     * order; callers must make sure the map is not empty.
     */
    protected AvailableForm getDefaultNormalForm(){
        for(AvailableForm af : getAvailableForms().values()){
            if(af.getForm().getId().equals(SystemConfig.getInstance().getProperty("defaultNormalForm"))){
                return af;
            }
        }
        return getAvailableForms().values().iterator().next();
    }
    protected Map<String,AvailableForm> getAvailableForms(){

    	// Forms already in the map are not checked again; only ids that are new to the map go
    	// through PriviledgeChecker.
    	if( isAvailableFormsChanged() ) {
    		List<AvailableForm> list=getForms();
	        for(AvailableForm item : list){
	            if(!this.availableForms.containsKey(item.getForm().getId()) && PriviledgeChecker.check(item.getForm().getSpaceId(), null, item.getForm().getId(), 3,
	                  26, this.sc))
	               this.availableForms.put(item.getForm().getId(), item);
	        }
	        //新的availableForms,可能存在某个表单不再可用的情况,剔除掉
	        Map<String,AvailableForm> newAvailableForms=new HashMap<String,AvailableForm>();
	        for( String key : this.availableForms.keySet() ) {
	        	// Whether an entry is kept depends on AvailableForm.equals, because getForms
	        	// builds new AvailableForm objects on every call.
	        	if( list.contains(this.availableForms.get(key)) )
	        		newAvailableForms.put(key, this.availableForms.get(key));
	        }
	        this.availableForms=newAvailableForms;
    	}
        return this.availableForms;
    }
    /**
     * Builds a new map on each call, holding only the forms whose isHasWebpage is true.
     */
    protected Map<String,AvailableForm> getAvailableWebpageForms(){
        Map<String,AvailableForm> wfs=new HashMap<String,AvailableForm>();
        for(AvailableForm af : getAvailableForms().values()){
            if(af.getForm().isHasWebpage()) wfs.put(af.getForm().getId(), af);
        }
        return wfs;
    }
    /**
     * Normal forms (no webpage) of one space, in HashMap order.
     */
    protected List<AvailableForm> getAvailableNormalForms(String spaceId){
        List<AvailableForm> list=new ArrayList<AvailableForm>();
        for(AvailableForm af : getAvailableForms().values()){
            if(!af.getForm().isHasWebpage()&&af.getForm().getSpaceId().equals(spaceId))
                list.add(af);
        }
        return list;
    }

    /**
     * 构建当前可用的表单，已经进行权限过滤
     */
    public void buildAvailableForms(SecurityContext sc){
        // Runs only while initialized is false; the context passed here becomes sc for later
        // permission checks, and getAvailableForms may itself query the store again first.
        if(!initialized) {
        	this.sc=sc;
            for(AvailableForm item : getForms()){
                if(PriviledgeChecker.check(item.getForm().getSpaceId(), null, item.getForm().getId(), 3,
                      26, sc)){
                        getAvailableForms().put(item.getForm().getId(), item);
                }
            }
        }
    }

    /**
     * Fetches every form (start 0, limit -1) ordered by updated, newest first, and closes the form
     * context in finally even if the query throws.
     */
    protected List<AvailableForm> getForms() {
        List<AvailableForm> list = null;
        try {
            list = new ArrayList<AvailableForm>();
            URIInstance inst = new URIInstance();
            inst.addParam("start", "0");
            inst.addParam("limit", "-1");
            inst.addParam("bq","(orderby,updated,desc)");
            ItemFeed result = new Form().getContext().find(inst);
            // Cleared only after find succeeds, so a failed query leaves the earlier space list in
            // place.
            availableSpaces.clear();
            for (Item item : result.getItems()) {
                AvailableForm wform = new AvailableForm();
                wform.setForm((Form)item);
                //获取workspace,填充该form的workspacelabel
                Workspace ws = new Workspace();
                ws.setId(((Form)item).getSpaceId());
                // One workspace load per form, which supplies the space label used in the feeds.
                ws=(Workspace)new Workspace().getContext().load(ws);

                wform.setSpace(ws);
                list.add(wform);
                if(!this.availableSpaces.contains(ws.getId())) this.availableSpaces.add(ws.getId());
            }
        } finally {
            (new Form()).getContext().close();
        }
        return list;
    }

    /**
     * 根据会话中的SecurityContext设置事务上下文,并返回会话中的管理器
     */

    public static AvailableFormsManager getManager(HttpServletRequest request){
        // Copies the session's security context into TransactionContext before the XML methods
        // read it; returns null if setManager was never called for this session.
        TransactionContext.setSecurityContext((SecurityContext)request.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT));
        return (AvailableFormsManager)request.getSession().getAttribute(WEBPAGEFORM_MANAGER);
    }

    /**
     * Stores a fresh manager with an empty form map, replacing any earlier one in the session.
     */
    public static void setManager(HttpServletRequest request,SecurityContext sc){
    	AvailableFormsManager manager=new AvailableFormsManager();
        request.getSession().setAttribute(WEBPAGEFORM_MANAGER, manager);
    }

}
