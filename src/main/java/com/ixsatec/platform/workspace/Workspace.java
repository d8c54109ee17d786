/*
 * Models a workspace record and adds static helpers that find the default or first workspace,
 * relabel the default one, parse a workspace's variables as XML and cache loaded workspaces. Each
 * getContext call builds a new item context over the Workspace directory, and load, finder and
 * persister calls go through it. The default id sits in a static field guarded by synchronized
 * methods, while loaded workspaces stay in a concurrent map until clearCache empties it.
 */
package com.ixsatec.platform.workspace;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Workspace extends Item {
	private String label;
	private String desc;
	/**
	 * Filled once by getDefaultWorkspaceId and shared by all instances; written only through the
	 * synchronized static methods.
	 */
	private static String defaultWorkspaceId;
	private Integer defaulte;
	private Integer enableAnonymous=1;
	public static final int HOMEPAGE_TYPE_FORM=0;
	public static final int HOMEPAGE_TYPE_APP=1;
	public static final int HOMEPAGE_TYPE_SINGLEAPP=2;
	/**
	 * Holds one of the HOMEPAGE_TYPE constants and starts as the form type.
	 */
	private Integer homePageType=0;
	private Integer canSwitch=1;
	private Integer isTest=0;
	private String variables;
	private String shortcut;
	
	public String getShortcut() {
		return shortcut;
	}
	public void setShortcut(String shortcut) {
		this.shortcut = shortcut;
	}
	public String getVariables() {
		// Null, empty or blank text becomes an empty variables element, so callers that parse or
		// wrap the result never get an empty string.
		if(variables==null||variables.trim().length()==0)
			return "<variables/>";
		return variables;
	}
	public void setVariables(String variables) {
		this.variables = variables;
	}
	public Integer getCanSwitch() {
		return canSwitch;
	}
	public void setCanSwitch(Integer canSwitch) {
		this.canSwitch = canSwitch;
	}
	public Integer getIsTest() {
		return isTest;
	}
	public void setIsTest(Integer isTest) {
		this.isTest = isTest;
	}
	public Integer getHomePageType() {
		return homePageType;
	}
	public void setHomePageType(Integer homePageType) {
		this.homePageType = homePageType;
	}
	public boolean enableAnonymous(){
		return enableAnonymous.intValue()==1;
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
        ItemContext itemContext=ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("Workspace"),new Binding());
        return itemContext;
	}
	public static void setDefaultSpaceName(String name){
		Workspace space=null;
		try{
			URIInstance inst=new URIInstance();
			inst.addParam("bq","(defaulte,eq,1)");
			// Takes the first workspace whose defaulte is 1; if there is none, get(0) throws and
			// the catch only prints the error.
			space=(Workspace)new Workspace().getContext().getFinder().find(inst).getItems().get(0);
			space.setLabel(name);
			space.getContext().beginTransaction();
			space.getContext().getPersister().update(space);
			space.getContext().commit();
		}catch(Exception ex){
			if(space!=null)
				space.getContext().rollback();
			ex.printStackTrace();
		}
	}
	public synchronized static String getDefaultWorkspaceId(){
		// The query runs only while no id is cached; if it fails or finds no row the field stays
		// null and the next call queries again.
		if(defaultWorkspaceId==null){
			try{
				PreparedStatement ps=TransactionContext.getConnection().prepareStatement("select id from workspace where col_defaulte = 1");		
				ResultSet rs=ps.executeQuery();
				if(rs.next())
					defaultWorkspaceId=rs.getString(1);			
			}catch(Exception ex){
			}finally{
				// Closes the TransactionContext connection whether or not the query succeeded.
				TransactionContext.close();
			}
		}
		return defaultWorkspaceId;
	}
	/**
	 * Returns spaceId when the lookup lists a workspace with exactly that id, otherwise the first
	 * one listed; without spaceId it takes the first workspace with defaulte 1. If the first query
	 * finds nothing, it retries with an empty bq filter and a page of one row from offset 0 and
	 * returns that workspace's id.
	 */
	public synchronized static String getFirstWorkspaceId(String spaceId){
		Workspace ws=new Workspace();
		try{
			URIInstance inst=new URIInstance();
			if(spaceId!=null&&spaceId.trim().length()>0)
				inst.addParam("firstSpaceId",spaceId);
			else{
				inst.addParam("bq","(defaulte,eq,1)");
			}
			ItemFeed feed=ws.getContext().find(inst);
			if(feed.getItems().size()>0){
				if(spaceId!=null&&spaceId.trim().length()>0){
					for(Item i:feed.getItems()){
						ws=(Workspace)i;
						if(ws.getId().equals(spaceId))
							return spaceId;
					}
					// no exact match: fall back to the first space found
					ws=(Workspace)feed.getItems().get(0);
				}else{
					return feed.getItems().get(0).getId();
				}
			}else{
				inst.addParam("start","0");
				inst.addParam("limit","1");
				inst.addParam("bq","");
				feed=ws.getContext().find(inst);
				if(feed.getItems().size()>0){
					ws=(Workspace)feed.getItems().get(0);
					return ws.getId();
				}
			}
		}catch(Exception ex){		
		}finally{
			// Exceptions are swallowed, so on failure the method falls through to whatever id ws
			// holds at that point.
			TransactionContext.close();
		}
		return ws.getId();
	}		
	public synchronized static void setDefaultWorkspaceId(String defaultWorkspaceId){
		Workspace.defaultWorkspaceId=defaultWorkspaceId;
	}
	public static Document getGlobalVarDefinition(String spaceId){
		Workspace ws=new Workspace();
		ws.setId(spaceId);
		ws=(Workspace)ws.getContext().load(ws);		
		try{
			 DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			 factory.setNamespaceAware(false);
			 // These features and the entity-expansion setting keep the parser from fetching
			 // external entities or an external DTD while reading the variables text.
			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 factory.setExpandEntityReferences(false);
			 DocumentBuilder builder=factory.newDocumentBuilder();
			 Document document=builder.parse(new InputSource(new StringReader(ws.getVariables())));
             return document;
		}catch(Exception ex){
			// Parse and configuration errors are rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Loaded workspaces keyed by space id; an entry is never refreshed, so later changes are not
	 * seen until clearCache runs.
	 */
	private static ConcurrentMap<String,Workspace> W=new ConcurrentHashMap<String,Workspace>();
	public static Workspace load(String spaceId){
		Workspace w=W.get(spaceId);
		if(w==null){
			w=new Workspace();
			w.setId(spaceId);
			w=(Workspace)w.getContext().load(w);
			W.put(spaceId,w);
		}
		return w;
	}
	public static void clearCache(){
		W.clear();
	}
	/**
	 * Wraps the variables XML; for example, an empty one yields
	 * <spaceinfo><variables/></spaceinfo>.
	 */
	public String getXmlInfoString(){
		StringBuffer sb=new StringBuffer();
		sb.append("<spaceinfo>");
		sb.append(this.getVariables());
		sb.append("</spaceinfo>");
		return sb.toString();
	}
}
