/*
 * Builds an XML feed of the workspaces the current session user may use. It queries all workspaces
 * with the given ordering, keeps only those passing both privilege checks against the session's
 * security context, and wraps them with a count and the configured default space id.
 */
package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.PriviledgeChecker;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import javax.servlet.http.HttpServletRequest;

public class AvailableSpaceMangager {
	/**
	 * Ampersand is replaced first so the entities added later are not escaped again: "<" yields
	 * "&lt;", not "&amp;lt;".
	 */
	private static String escapeXml(String s){
		if(s==null)
			return null;
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
			.replace("\"","&quot;").replace("'","&apos;");
	}
	@SuppressWarnings("unchecked")
	public static String getAvailabeSpaces(HttpServletRequest request){
		Workspace ws=new Workspace();
		URIInstance inst=new URIInstance();
		// Start 0, limit -1 and the query, which orders by updated descending, are passed to the
		// workspace finder unchanged.
		inst.addParam("start","0");
		inst.addParam("limit","-1");
		inst.addParam("bq","(orderby,updated,desc)");
		ItemFeed feed=ws.getContext().getFinder().find(inst);
		StringBuffer xml=new StringBuffer();
		int totalCount=0;
		for(Item item:feed.getItems()){
			SecurityContext sc=(SecurityContext)request.getSession().getAttribute(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
			// An entry is emitted only when both checks succeed, each taking the item id as its
			// first and third arguments.
			if(PriviledgeChecker.checkIgnoreCreator(item.getId(), null, item.getId(), 5, 12, sc)
					&&PriviledgeChecker.check(item.getId(), null, item.getId(), Integer.valueOf(2), Integer.valueOf(14), sc)){
				xml.append("<entry>");
				xml.append("<spaceId>"+item.getId()+"</spaceId>");
				xml.append("<spaceLabel>"+escapeXml(((Workspace)item).getLabel())+"</spaceLabel>");
				xml.append("</entry>");
				totalCount++;
			}
		}
		// An unset mfdDefaultSpaceId becomes an empty spaceId element rather than being left out.
		String defaultSpaceId=SystemConfig.getInstance().getProperty("mfdDefaultSpaceId");
		if(defaultSpaceId==null)
			defaultSpaceId="";
		// totalCount counts only the entries that passed the checks, not every workspace found.
		return "<feed><totalCount>"+totalCount+"</totalCount><default><spaceId>"+defaultSpaceId+"</spaceId></default>"+xml.toString()+"</feed>";
	}
}
