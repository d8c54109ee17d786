/*
 * Keeps a per-session cache of the forms a user may open and renders them as XML feeds for pages.
 * setManager builds the cache by checking every form against the session's SecurityContext with
 * PriviledgeChecker and stores the manager in the session, where getManager finds it. While the
 * static availableFormsChanged flag is set, every getAvailableForms call reloads the form list,
 * adds newly permitted forms and drops forms that are no longer listed. The flag is shared by
 * every instance and changes only through setAvailableFormsChanged. Webpage forms and normal forms
 * are listed separately; normal forms are grouped by workspace, with the default workspace first.
 */
package com.ixsatec.platform.ext.form;

import com.ixsatec.platform.ext.tabs.CurrentOpenTabs;
import com.ixsatec.platform.ext.tabs.DefaultOpenTabs;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.workspace.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 表单管理器，管理当前可用表单
 */
public class AvailableFormsManager {
	
	/**
	 * Session attribute key under which the manager is stored.
	 */
	public static final String WEBPAGEFORM_MANAGER="WEBPAGEFORM_MANAGER";
	/**
	 * Keyed by form id. A refresh replaces the whole map rather than editing it.
	 */
	private Map<String,AvailableForm> availableForms=new HashMap<String,AvailableForm>();
	
	/**
	 * Static, so it is shared by the managers of all sessions; access goes through methods
	 * synchronized on the class.
	 */
	private static boolean availableFormsChanged=false;

	public synchronized static boolean isAvailableFormsChanged(){
		return availableFormsChanged;
	}	
	
	public synchronized static void setAvailableFormsChanged(boolean param){
		availableFormsChanged=param;
	}
	
	
	/**
	 * Workspace ids in the order getForms first meets them; getForms clears and rebuilds this list
	 * on every call.
	 */
	private List<String> availableSpaces=new ArrayList<String>();
	
	/**
	 * 页面使用
	 */
	public synchronized String getAvailableWebpageFormsAsXml(){
		// Each call to getAvailableWebpageForms builds a new filtered map, and may trigger a
		// reload while the changed flag is set.
		String totalCount="<totalCount>"+getAvailableWebpageForms().size()+"</totalCount>";
		String defaultForm="";
		StringBuffer formList =new StringBuffer();
		for(AvailableForm item:getAvailableWebpageForms().values()){
			// A default element is emitted only for the form whose id equals defaultWebpageForm;
			// when none matches, the feed has no default element.
			if(item.getForm().getId().equals(SystemConfig.getInstance().getProperty("defaultWebpageForm"))){
				defaultForm="<default><formId>"+item.getForm().getId()+
					"</formId><spaceId>"+item.getForm().getSpaceId()+"</spaceId>"+
					"</default>";
			}
			// Labels are XML-escaped; ids are inserted as they are.
			formList.append("<entry><formId>"+item.getForm().getId()+
					"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+"</formLabel>"+
					"<spaceId>"+item.getForm().getSpaceId()+"</spaceId>"+
					"<spaceLabel>"+escapeXml(item.getSpaceLabel())+"</spaceLabel></entry>");
		}
		
		return "<feed>"+totalCount+defaultForm+formList+"</feed>";
	}
	
	private static String escapeXml(String s){
		if(s==null){
			return null;
		}
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
			.replace("\"","&quot;").replace("'","&apos;");
	}
	
	
	/**
	 * 页面使用
	 */
	public synchronized String getAvailableNormalFormsAsXml(HttpServletRequest request){
		// Null when the session has no CURRENT_OPEN_TABS; getSpaceNormalForms then falls back to
		// DefaultOpenTabs.
		CurrentOpenTabs tabs=(CurrentOpenTabs)request.getSession().getAttribute(
				"CURRENT_OPEN_TABS");
		int totalCount=0;				
		AvailableForm defaultNormalForm=getDefaultNormalForm();
		String defaultForm=defaultNormalForm==null?"":
			"<default><formId>"+defaultNormalForm.getForm().getId()+
			"</formId><spaceId>"+defaultNormalForm.getForm().getSpaceId()+
			"</spaceId></default>";
		
		StringBuffer formList =new StringBuffer();
		
		String space=Workspace.getDefaultWorkspaceId();
		// totalCount is passed by value and the callee does not change it; the real count is
		// computed further down.
		formList.append(getSpaceNormalForms(tabs,space,totalCount));	
		
		List<String> currentSpaces=new ArrayList<String>();
		// Works on a copy because building a space's entries can call getForms, which clears and
		// refills availableSpaces during the loop.
		currentSpaces.addAll(availableSpaces);
		
		for(String spaceId:currentSpaces){
			if(!Workspace.getDefaultWorkspaceId().equals(spaceId)){
				formList.append(getSpaceNormalForms(tabs,spaceId,totalCount));	
			}
		}
		
		// Counts entries by scanning for "<entry>". Escaped labels cannot contain a raw '<', so a
		// label cannot add to the count.
		int entryIndex=formList.indexOf("<entry>");
		while(entryIndex>=0){
			totalCount++;
			entryIndex=formList.indexOf("<entry>",entryIndex+1);
		}
		
		return "<feed><totalCount>"+totalCount+"</totalCount>"+defaultForm+
			formList+"</feed>";
	}
	
	
	/**
	 * Builds the entries for one workspace. Forms open in tabs come first, in tab order, when they
	 * are available and are not webpage forms. The space's remaining normal forms follow, in
	 * HashMap order. Example: tab ids [B] and normal forms A, B, C give B, then A and C.
	 */
	protected String getSpaceNormalForms(CurrentOpenTabs cot,String spaceId,int totalCount){
		if(cot==null){
			// Uses the sc field, so buildAvailableForms must have run first.
			cot=DefaultOpenTabs.getInstance().read(spaceId, sc);
		}
		
		StringBuffer formList =new StringBuffer();
		
		if(cot!=null){
            List<String> formIds=cot.getFormIds(spaceId);
            
            if(formIds!=null){//如果该工作区中有打开的表单，则优先显示
            	for(String formId:formIds){
            		if(getAvailableForms().get(formId)!=null&&
            				!getAvailableForms().get(formId).getForm().isHasWebpage()){
            			formList.append("<entry><formId>"+
    	            			getAvailableForms().get(formId).getForm().getId()+
    	            			"</formId><formLabel>"+
    	            			escapeXml(getAvailableForms().get(formId).getForm().getLabel())+
    	            			"</formLabel>"+"<spaceId>"+
    	                		getAvailableForms().get(formId).getForm().getSpaceId()+
    	                		"</spaceId>"+
    	                		"<spaceLabel>"+escapeXml(getAvailableForms().get(formId).getSpaceLabel())+
    	                		"</spaceLabel></entry>");
            		}
            	}
            }
            
        	for(AvailableForm item:getAvailableNormalForms(spaceId)){
        		if(formIds==null){
        			formList.append("<entry><formId>"+item.getForm().getId()+
                			"</formId><formLabel>"+
                			escapeXml(item.getForm().getLabel())+
                			"</formLabel>"+
                			"<spaceId>"+
                			item.getForm().getSpaceId()+
                			"</spaceId>"+
                			"<spaceLabel>"+
                			escapeXml(item.getSpaceLabel())+
                			"</spaceLabel></entry>");
        		}
        		else{
        			// Skips forms already emitted from the tab list so none appears twice.
        			if(formIds.contains(item.getForm().getId())){
        				continue;
        			}
        			formList.append("<entry><formId>"+item.getForm().getId()+
                			"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+
                			"</formLabel>"+
                			"<spaceId>"+
                			item.getForm().getSpaceId()+
                			"</spaceId>"+
                			"<spaceLabel>"+
                			escapeXml(item.getSpaceLabel())+
                			"</spaceLabel></entry>");
        		}
        	}
		}
		else{
			for(AvailableForm item:getAvailableNormalForms(spaceId)){
				formList.append("<entry><formId>"+item.getForm().getId()+
        			"</formId><formLabel>"+escapeXml(item.getForm().getLabel())+"</formLabel>"+
        			"<spaceId>"+item.getForm().getSpaceId()+"</spaceId>"+
        			"<spaceLabel>"+escapeXml(item.getSpaceLabel())+"</spaceLabel></entry>");
			}
		}
		
		return formList.toString();
	}
	
	
	/**
	 * Searches all available forms, webpage forms included, for the defaultNormalForm id.
	 * Otherwise it returns any one form, since HashMap order is unspecified, or null when nothing
	 * is available.
	 */
	protected AvailableForm getDefaultNormalForm(){
		for(AvailableForm af:getAvailableForms().values()){
			if(af.getForm().getId().equals(SystemConfig.getInstance().getProperty("defaultNormalForm"))){
				return af;
			}
		}
		
		if(getAvailableForms().isEmpty()){
			return null;
		}
		return getAvailableForms().values().iterator().next();		
	}
	
	
	/**
	 * When the changed flag is set, reloads the form list. Permission is checked only for ids not
	 * cached yet, so cached forms are not checked again.
	 */
	protected Map<String,AvailableForm> getAvailableForms(){		
		if(isAvailableFormsChanged()){
			List<AvailableForm> list=getForms();
			
			for(AvailableForm item:list){
				if(!availableForms.containsKey(item.getForm().getId())&&
						PriviledgeChecker.check(item.getForm().getSpaceId(),null,
						item.getForm().getId(),3,26,sc)){
					availableForms.put(item.getForm().getId(),item);
				}
			}	
						
			// Keeps only cached forms that are still listed; list.contains uses
			// AvailableForm.equals, which compares form ids.
			Map<String,AvailableForm> newAvailableForms=new HashMap<String,AvailableForm>();
			for(String key:availableForms.keySet()){
				if(list.contains(availableForms.get(key))){
					newAvailableForms.put(key,availableForms.get(key));
				}
			}
			
			availableForms=newAvailableForms;
		}
		
		return availableForms;
	}
	
	
	/**
	 * Builds a new map on each call, so changes to it do not reach the cache.
	 */
	protected Map<String,AvailableForm> getAvailableWebpageForms(){
		Map<String,AvailableForm> wfs=new HashMap<String,AvailableForm>();
		for(AvailableForm af:getAvailableForms().values()){
			if(af.getForm().isHasWebpage()){
				wfs.put(af.getForm().getId(),af);
			}
		}
		
		return wfs;
	}
	
	
	/**
	 * Selects normal forms whose workspace id equals spaceId.
	 */
	protected List<AvailableForm> getAvailableNormalForms(String spaceId){
		List<AvailableForm> list=new ArrayList<AvailableForm>();
		for(AvailableForm af:getAvailableForms().values()){
			if((!af.getForm().isHasWebpage())){
				if(af.getForm().getSpaceId().equals(spaceId)){
					list.add(af);
				}
			}
		}
		
		return list;
	}
	
	
	/**
	 * Set only by buildAvailableForms; later used for permission checks on refresh and by the
	 * DefaultOpenTabs fallback.
	 */
	private SecurityContext sc;
	
	/**
	 * Stores sc before loading, because a refresh inside getAvailableForms needs it. While the
	 * changed flag is set, each getAvailableForms call in the loop also reloads the list.
	 */
	public void buildAvailableForms(SecurityContext sc){
		this.sc=sc;
		for(AvailableForm item:getForms()){
			if(PriviledgeChecker.check(item.getForm().getSpaceId(),null,
					item.getForm().getId(),3,26,sc)){
				getAvailableForms().put(item.getForm().getId(),item);
			}
		}
	}

	
	/**
	 * Loads every form (limit -1), newest update first, wraps each with its workspace and records
	 * the workspace ids. The form context is closed in finally, whether the query succeeds or
	 * throws.
	 */
	protected List<AvailableForm> getForms() {
		try{
			List<AvailableForm> list=new ArrayList<AvailableForm>();
			
			URIInstance inst=new URIInstance();
			inst.addParam("start","0");
			inst.addParam("limit","-1");
			inst.addParam("bq","(orderby,updated,desc)");
			ItemFeed result=new Form().getContext().find(inst);
			
			availableSpaces.clear();
			for(Item item:result.getItems()){
				AvailableForm wform=new AvailableForm();
				wform.setForm((Form)item);
				
				Workspace ws=new Workspace();
				ws.setId(((Form)item).getSpaceId());
				// One workspace load per form, so forms that share a workspace load it repeatedly.
				ws=(Workspace)new Workspace().getContext().load(ws);
				wform.setSpace(ws);
				
				list.add(wform);
				if(!availableSpaces.contains(ws.getId())){
					availableSpaces.add(ws.getId());
				}
			}
			
			return list;
		}
		finally{
			new Form().getContext().close();	
		}
	}


	/**
	 * Null when setManager has not run for this session.
	 */
	public static AvailableFormsManager getManager(HttpServletRequest request){
		return (AvailableFormsManager)request.getSession().getAttribute(WEBPAGEFORM_MANAGER);
	}
	
	
	/**
	 * Builds a fresh manager and replaces any manager already in the session.
	 */
	public static void setManager(HttpServletRequest request,
			SecurityContext sc){
		AvailableFormsManager manager=new AvailableFormsManager();
		manager.buildAvailableForms(sc);
		request.getSession().setAttribute(WEBPAGEFORM_MANAGER,manager);
	}		
}
