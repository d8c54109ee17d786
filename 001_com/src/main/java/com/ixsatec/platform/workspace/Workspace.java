/*
 * Holds a workspace item with its label, description, default flag and anonymous-access flag.
 * Every getContext call gives a new item context from the "Workspace" directory. Static helpers
 * find the workspace whose defaulte field equals 1: one renames it inside a transaction, and the
 * other caches its id in a static field shared by all callers.
 */
package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

public class Workspace extends Item {
	
	private String label;
	
	private String desc;
	
	private static String defaultWorkspaceId;
	
	//是否是系统默认空间
	private Integer defaulte;
	
	//是否允许匿名访问
	private Integer enableAnonymous = 1;
	/**
	 * Returns true only when the flag is 1; new instances start at 1, so anonymous access is on
	 * until set otherwise.
	 */
	public boolean enableAnonymous() {
		if(enableAnonymous==1){
			return true;
		}
		return false;
	}

	public void setEnableAnonymous(Integer enableAnonymous) {
		this.enableAnonymous = enableAnonymous;
	}
	
	public Integer getEnableAnonymous() {
		return enableAnonymous;
	}
	

	public Integer getDefaulte() {
		return defaulte;
	}

	
	public void setDefaulte(Integer defaulte) {
		this.defaulte = defaulte;
	}

	
	public String getLabel() {
		return label;
	}

	
	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public ItemContext getContext() {
		// Each call builds a separate context with an empty Groovy binding, so code needing one
		// transaction keeps the returned context instead of calling again.
		return ItemContextBuilder.createItemContext(
				(ContextDirectory.getDirectory("Workspace")), new Binding());
	}
	/**
	 * 设置默认空间的名称
	 */
	public static void setDefaultSpaceName(String name){
		Workspace space = null;
		ItemContext ctx = null;
		try {
			URIInstance inst = new URIInstance();
			// 取得默认空间
			inst.addParam("bq", "(defaulte,eq,1)");
			// Takes the first default workspace; with none, get(0) throws before ctx is assigned,
			// so the catch prints the error without a rollback.
			space=(Workspace) new Workspace().getContext().getFinder().find(inst).getItems().get(0);
			//更改空间名
			space.setLabel(name);
			//保存
			ctx = space.getContext();
			ctx.beginTransaction();
			ctx.getPersister().update(space);
			ctx.commit();
		} catch (Exception ex) {
			if(ctx != null)
				ctx.rollback();
			ex.printStackTrace();
		}
	}
	public static synchronized String getDefaultWorkspaceId(){
          // The id is looked up once and reused until setDefaultWorkspaceId replaces it; if no
          // default exists it stays null and the query runs again on the next call.
          if(defaultWorkspaceId == null){
			Workspace ws = new Workspace();
			try {
				URIInstance inst = new URIInstance();
				// 取得默认空间
				inst.addParam("bq", "(defaulte,eq,1)");
				ItemFeed feed = ws.getContext().find(inst);
				if (feed.getItems().size() > 0) {
					Workspace oitem = (Workspace) feed.getItems().get(0);
					defaultWorkspaceId = oitem.getId();
				}

			} finally {
				ws.getContext().close();
			}
		}
		return defaultWorkspaceId;
	}
	/**
	 * Synchronized like the getter so an id set here is seen by later getDefaultWorkspaceId calls.
	 */
	public static synchronized void setDefaultWorkspaceId(String defaultWorkspaceId) {
		Workspace.defaultWorkspaceId = defaultWorkspaceId;
	}
}
