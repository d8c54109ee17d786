/*
 * Builds FormFilter sets that limit full-text search to the forms a security context may see,
 * either in one workspace or, for space id "-1", in all of them. For all spaces it runs the
 * workspace query twice, once unfiltered and once with the bqs conditions. Visible workspaces get
 * per-form filters, and the rest go into spaceFilters, which callers read through getSpaceFilters
 * afterwards. Per-form filtering lists a space's forms and narrows them with bq and privilege
 * checks, unless the caller is a space admin on a local request.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.workspace.Workspace;

import java.util.HashSet;
import java.util.Set;

public class FormFilterBuilder {

	/**
	 * Filled only by the all-spaces branch and never cleared, so ids accumulate across calls on
	 * the same builder.
	 */
	private Set<String> spaceFilters=new HashSet<String>();
	
	public Set<FormFilter> buildFormFilter(SecurityContext sc, String spaceId){
		Set<FormFilter> filters=new HashSet<FormFilter>();
		if(!"-1".equals(spaceId)){
			Workspace ws=new Workspace();
			ws.setId(spaceId);
			ws=(Workspace)ws.getContext().load(ws);
			filters.addAll(internalBuildFormFilter(sc, ws));
			return filters;
		}else{
			URIInstance inst=new URIInstance();
			inst.addParam("start", "0");
			inst.addParam("limit", "-1");
			ItemFeed result=new Workspace().getContext().find(inst);
			inst.addParam("bq", bqs(sc));
			ItemFeed filterResult=new Workspace().getContext().find(inst);
			// Equal totals mean every workspace passed the access conditions, so all of them get
			// per-form filters without the membership test.
			if(filterResult.getTotalCount()==result.getTotalCount()){
				for(Item item:result.getItems()){
					filters.addAll(internalBuildFormFilter(sc, (Workspace)item));
				}
				return filters;
			}else{
				// spaces the user may not see are collected as space filters
				for(Item item:result.getItems()){
					if(filterResult.getItems().contains(item)){
						filters.addAll(internalBuildFormFilter(sc, (Workspace)item));
					}else{
						spaceFilters.add(item.getId());
					}
				}
				return filters;
			}
		}
	}
	
	public Set<String> getSpaceFilters(){
		return spaceFilters;
	}
	
	private Set<FormFilter> internalBuildFormFilter(SecurityContext sc, Workspace space){
		Set<FormFilter> filters=new HashSet<FormFilter>();
		String spaceId=space.getId();
		URIInstance inst=new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "-1");
		inst.addParam("spaceId", spaceId);
		ItemFeed result = new Form().getContext().find(inst);
		result.getTotalCount();
		// A space admin on a local request gets one filter for each form in the space, before any
		// bq is applied.
		if (sc.isAdmin(spaceId)&&sc.isRequestFromLocal()) {
			for(Item item:result.getItems()){
				FormFilter filter=new FormFilter();
				filter.setFormTableId(((Form)item).getTableId());
				filters.add(filter);
			}
			return filters;
		}
		inst.addParam("bq", bq(sc));
		result = new Form().getContext().find(inst);
		int counter=0; 
		for(Item item:result.getItems()){
			// Forms that pass the first check get a filter; failing the second check on the same
			// form only clears canViewRecord.
			if(PriviledgeChecker.checkIgnoreCreator(spaceId, null, item.getId(), 3, 29, sc)){
				FormFilter filter=new FormFilter();
				filter.setFormTableId(((Form)item).getTableId());
				if(!(PriviledgeChecker.checkIgnoreCreator(spaceId, null, item.getId(), 3, 38, sc))){
					filter.setCanViewRecord(false);
				}
				filters.add(filter);
				counter++;
			}else if(PriviledgeChecker.check(spaceId, null, item.getId(), Integer.valueOf(3), Integer.valueOf(29), sc)){
				FormFilter filter=new FormFilter();
				filter.setFormTableId(((Form)item).getTableId());
				filter.setCreatorNum(sc.getAuthorityId());
				filters.add(filter);
			}
		}
		// A filter with table id "-1" keeps the returned set non-empty when no form qualifies.
		if(filters.size()==0){
			FormFilter filter=new FormFilter();
			filter.setFormTableId("-1");
			filters.add(filter);
		}
		return filters;
	}
	
	/**
	 * Example: a remote, non-local-network, anonymous caller yields
	 * (aclLevel,noteq,3)and(aclLevel,noteq,2)and(formacl.col_authid,eq,anonymous)and(formacl.col_acl,gt,0).
	 */
	private String bq(SecurityContext sc){
		String bq="";
		if(!sc.isRequestFromLocal()){
			bq+="(aclLevel,noteq,3)";
		}
		if(!sc.isRequestFromLocalNetwork()){
			bq+="and(aclLevel,noteq,2)";
		}
		if(sc.isAnonymous()){
			bq+="and(formacl.col_authid,eq,anonymous)and(formacl.col_acl,gt,0)";
		}else {
			bq+="and(formacl.col_authid,in,"+sc.getAuthorityId()+",logon)and(formacl.col_acl,gt,0)";
		}
		return bq;
	}
	
	private String bqs(SecurityContext sc){
		String bq="(label,orderby,asc)";
		if(!sc.isRequestFromLocal()){
			bq+="and(aclLevel,noteq,3)";
		}
		if(!sc.isRequestFromLocalNetwork()){
			bq+="and(aclLevel,noteq,2)";
		}
		if(sc.isAnonymous()){
			bq+="and(enableAnonymous,eq,1)";
		}
		if(!sc.isSuperAdmin()){
			bq+="and(public,eq,0)";
		}
		return bq;
	}
	
}
