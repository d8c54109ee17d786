/*
 * Read-only Restlet resource for an item's state. GET opens a connection through
 * TransactionContext, asks the subclass hook representState for a text/xml body, and closes
 * TransactionContext in a finally block. The caller's nickname and digital ID are read from
 * request attributes at construction, while the item context and URI instance are supplied through
 * setters. Failures are serialized to an XML error entity with status 500.
 */
package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.model.exception.UnknownExceptionHandler;
import com.ixsatec.platform.runtime.TransactionContext;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public abstract class ItemStateResource extends Resource {

	private URIInstance uriInstance;
	private ItemContext itemContext;
	private String digitalID;
	private String nickName;


	/**
	 * Marks the resource unmodifiable, so only GET is served; unlike ItemResource it neither reads
	 * nor passes on a security context.
	 */
	public ItemStateResource(Context context, Request request, Response response) {
		super(context, request, response);
		//设定Representation类型
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		//设定资源是不可修改的
		this.setModifiable(false);
		//获取当前用户的昵称和数字ID
		this.nickName=(String)request.getAttributes().get("CURRENT_USER_NICKNAME");
		this.digitalID=(String)request.getAttributes().get("CURRENT_USER_DIGITALID");				
	}
	
	
	public String getDigitalID() {
		return digitalID;
	}


	public String getNickName() {
		return nickName;
	}

	
	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation rep=null;
		try {
			//获取数据库连接
			TransactionContext.getConnection();
			//获取Item的Representation
			rep=representState(variant);
		}catch(Exception ex) {
			// On failure rep stays null and null is returned; the error XML and status 500 are
			// placed on the response by handleException.
			handleException("获取Item状态时出现异常",ex);
		}finally {
			//关闭数据库连接
			TransactionContext.close();
		}
		return rep;	
	}

	//处理异常
	protected void handleException(String message,Exception ex) {
		// Uses the same mapping as ItemResource: an ItemException goes to the item context's
		// handler, and anything else is wrapped in an UnknownException with the message. It
		// returns nothing, so callers rely on the response entity it sets.
		Representation result=null;
		//判断异常是否为所期望的异常
		if(ex instanceof ItemException) {
			//如果是，则委托ItemExceptionHandler处理
			ItemExceptionHandler handler=itemContext.getExceptionHandler();
			handler.handle((ItemException)ex);
			result=new StringRepresentation(handler.serialize((ItemException)ex),MediaType.TEXT_XML);
		}else {
			//如果是未期望异常，则将其转换为所期望的异常
			UnknownException ue=new UnknownException(message,ex);
			//创建一个UnknownException处理器对异常进行处理
			UnknownExceptionHandler handler=new UnknownExceptionHandler();
			handler.handle(ue);
			//将异常转换为XML表示
			result=new StringRepresentation(handler.serialize(ue),MediaType.TEXT_XML);
		}	
		result.setCharacterSet(CharacterSet.UTF_8);
		//将错误码设为500
		this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		this.getResponse().setEntity(result);
	}

	public ItemContext getItemContext() {
		return itemContext;
	}

	public void setItemContext(ItemContext itemContext) {
		this.itemContext = itemContext;
	}

	public URIInstance getUriInstance() {
		return uriInstance;
	}

	public void setUriInstance(URIInstance uriInstance) {
		this.uriInstance = uriInstance;
	}

	/**
	 * Builds the state body after the connection is opened; any exception it throws is routed to
	 * handleException.
	 */
	protected abstract Representation representState(Variant variant);
}
