/*
 * Works out which form tables the current user may full-text search, in one workspace or across
 * every workspace. buildFormFilter picks the workspaces, and internalBuildFormFilter turns each
 * one into FormFilter entries using the user's admin status and per-form privileges. The query
 * strings come from bq, bqa and bqs. Workspaces left out by the workspace query are collected in
 * spaceFilters, which persists across calls on the same builder.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.FormFinder;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.workspace.Workspace;

import java.util.HashSet;
import java.util.Set;

/**
 * 在当前用户安全上下文中可以检索的表单范围
 */
public class FormFilterBuilder {
	
	/**
	 * Ids of workspaces dropped by the bqs condition; only ever added to, never cleared.
	 */
	private Set<String> spaceFilters = new HashSet<String>();
	
	public Set<FormFilter> buildFormFilter(SecurityContext sc, String spaceId){
		Set<FormFilter> filters = new HashSet<FormFilter>();
		// A spaceId of -1 means all workspaces; any other value loads just that workspace.
		if(!"-1".equals(spaceId)){
			Workspace ws = new Workspace();
			ws.setId(spaceId);
			ws = (Workspace)ws.getContext().load(ws);
			filters.addAll(internalBuildFormFilter(sc, ws));
		}else{
			URIInstance inst = new URIInstance();
			inst.addParam("start", "0");
			inst.addParam("limit", "-1");
			ItemFeed result = new Workspace().getContext().find(inst);
			// The same URIInstance is reused, so the second query is the first one plus the bqs
			// condition.
			inst.addParam("bq", this.bqs(sc));
			ItemFeed filterResult = new Workspace().getContext().find(inst);
			// Equal counts mean no workspace was excluded, so every workspace is used without the
			// per-item contains lookup.
			if(filterResult.getTotalCount() == result.getTotalCount()){
				for(Item item : result.getItems()){
					filters.addAll(internalBuildFormFilter(sc, (Workspace)item));
				}
			}else{
				for(Item item : result.getItems()){
					// Workspaces missing from the filtered feed add no forms and are recorded in
					// spaceFilters instead.
					if(filterResult.getItems().contains(item))
						filters.addAll(internalBuildFormFilter(sc, (Workspace)item));
					else
						spaceFilters.add(item.getId());
				}
			}
			
		}
		return filters;
	}
	
	
	public Set<String> getSpaceFilters() {
		return spaceFilters;
	}


	/*
	 * 在指定业务域中可以检索的表单范围
	 * @param sc 安全上下文
	 * @param space 业务域
	 * @return 可以检索的表单范围
	 */
	private Set<FormFilter> internalBuildFormFilter(SecurityContext sc, Workspace space){
		Set<FormFilter> filters = new HashSet<FormFilter>();
		
		String spaceId = space.getId();
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "-1");
		inst.addParam("spaceId", spaceId);
		
		// Space admins get every form that passes the request-location condition, each with
		// unrestricted record access, and skip the per-form privilege checks.
		if(sc.isAdmin(spaceId)){
			inst.addParam("bq", this.bqa(sc));
			ItemFeed result = new FormFinder().find(inst);
			for(Item item : result.getItems()){
					
					FormFilter filter = new FormFilter();
					filter.setFormTableId(((Form)item).getTableId());
					filter.setCanViewRecord(true);
					filters.add(filter);
				
			}
			return filters;
		}
		
		
		ItemFeed result = new FormFinder().find(inst);
		inst.addParam("bq", this.bq(sc));
		result = new FormFinder().find(inst);
				
		int counter = 0;
		
		for(Item item : result.getItems()){
			
			// A form denied full-text access adds a filter with table id -1 instead of its own
			// table.
			if(!FulltextPriviledgeChecker.canFulltext(((Form)item).getId(), ((Form)item).getSpaceId())){
				FormFilter filter = new FormFilter();
				filter.setFormTableId("-1");
				filters.add(filter);
				continue;
			}
			
			// Full view privilege gives an unrestricted filter. Failing that, a plain check gives
			// a filter limited to records created by the current authority id.
			if(PriviledgeChecker.checkIgnoreCreator(spaceId, null, item.getId(),3,29, sc)){
				//可查看所有数据
				
				FormFilter filter = new FormFilter();
				filter.setFormTableId(((Form)item).getTableId());
				filter.setCanViewRecord(true);
				filters.add(filter);
				counter ++;
				
			}else	if(PriviledgeChecker.check(spaceId, null, item.getId(),3,29, sc)){
				//不可查看他人数据
				FormFilter filter = new FormFilter();
				filter.setFormTableId(((Form)item).getTableId());
				filter.setCreatorNum(sc.getAuthorityId());
				filters.add(filter);
			}
		}
		// An empty set is replaced by a single -1 filter, so callers always receive at least one
		// entry.
		if(filters.size() == 0){
			FormFilter filter = new FormFilter();
			filter.setFormTableId("-1");
			filters.add(filter);
		}
		return filters;
	}
	
	
	/*
	 * 查询条件：
	 * * 1，非本地请求，排除aclLevel为3的表单；
	 * * 2，非本地网络请求，排除aclLevel为2的表单；
	 * * 3，排除没有权限的表单。
	 * */
	private String bq(SecurityContext sc) {
		
		// The aclLevel clauses are skipped for local requests. For example, a remote, logged-in
		// user with authority id u1 gets
		// (aclLevel,noteq,3)and(aclLevel,noteq,2)and(formacl.col_authid,in,u1,logon)and(formacl.col_acl,gt,0).
		String bq = "";
		
		if (!sc.isRequestFromLocal())
			bq += "(aclLevel,noteq,3)";
		if (!sc.isRequestFromLocalNetwork())
			bq += "and(aclLevel,noteq,2)";
		if (sc.isAnonymous()) {
			bq += "and(formacl.col_authid,eq,anonymous)and(formacl.col_acl,gt,0)";
		} else {

			bq += "and(formacl.col_authid,in," + sc.getAuthorityId()
					+ ",logon)and(formacl.col_acl,gt,0)";
		}

		return bq;
	}
	
	/**
	 * 返回业务域管理员可检索表单的查询条件字符串
	 */
	private String bqa(SecurityContext sc) {
		String bq = "";
		if (!sc.isRequestFromLocal())
			bq += "(aclLevel,noteq,3)";
		if (!sc.isRequestFromLocalNetwork())
			bq += "and(aclLevel,noteq,2)";
		
		return bq;
	}
	
	/*
	 * 业务域查询条件：
	 * * 1，非本地请求，排除aclLevel为3的业务域；
	 * * 2，非本地网络请求，排除aclLevel为2的业务域；
	 * * 3，（未登陆用户）只包含允许匿名用户访问的业务域；
	 * * 4，非超级管理员，只包含public为0的业务域。
	 * */
	private String bqs(SecurityContext sc) {
			
		// Starting with the ordering clause lets every later condition be prefixed with and.
		String bq = "(label,orderby,asc)";
		if (!sc.isRequestFromLocal())
			bq += "and(aclLevel,noteq,3)";
		if (!sc.isRequestFromLocalNetwork())
			bq += "and(aclLevel,noteq,2)";
		if (sc.isAnonymous()) {
			bq += "and(enableAnonymous,eq,1)";
		} 
		if (!sc.isSuperAdmin()) {
			bq += "and(public,eq,0)";
		}

		return bq;
	}
		
	
}
