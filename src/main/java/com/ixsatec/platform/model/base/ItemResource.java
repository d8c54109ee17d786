/*
 * Base Restlet resource that maps XML item requests onto an ItemContext inside TransactionContext
 * handling. GET calls the subclass hook representItem. PUT and POST read the body as UTF-8 text,
 * strip attachments through an optional filter, deserialize an Item, stamp it with the caller's
 * nickname and digital ID, and then update or create it. DELETE calls the subclass hook
 * removeItem. Each write begins a local transaction, commits the item context and then the local
 * transaction, and rolls back on any exception. Every request path closes TransactionContext in a
 * finally block, and every failure becomes a 500 XML error body built by handleException.
 */
package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.model.exception.UnknownExceptionHandler;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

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

public abstract class ItemResource extends Resource {

	/**
	 * Supplied through setItemContext rather than the constructor; every request method
	 * dereferences it, so it must be set before GET, PUT, POST or DELETE is dispatched.
	 */
	private ItemContext itemContext;
	private String digitalID;
	private String nickName;
	private SecurityContext securityContext;
	
	/**
	 * Declares text/xml as the only variant and enables PUT and DELETE, then copies the caller's
	 * nickname, digital ID and security context from request attributes; an absent attribute
	 * leaves its field null. The security context is handed to TransactionContext here, and again
	 * by each write method after begin().
	 */
	public ItemResource(Context context, Request request, Response response) {
		super(context, request, response);
		//设定Representation类型
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		//设定资源是可修改的（即支持PUT和DELETE方法）
		this.setModifiable(true);
		//获取当前用户的昵称和数字ID
		this.nickName=(String)request.getAttributes().get("CURRENT_USER_NICKNAME");
		this.digitalID=(String)request.getAttributes().get("CURRENT_USER_DIGITALID");
		this.securityContext=(SecurityContext)request.getAttributes().get(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);				
		TransactionContext.setSecurityContext(this.getSecurityContext());
	}
	
	
	public String getDigitalID() {
		return digitalID;
	}


	public String getNickName() {
		return nickName;
	}

	
	public SecurityContext getSecurityContext() {
		return securityContext;
	}

	
	@Override
	public Representation represent(Variant variant) throws ResourceException {
		Representation rep=null;
		// An exception from opening the connection or from representItem is not propagated; the
		// error body built by handleException is returned instead, so the client still gets a
		// text/xml payload with status 500.
		try {
			//获取数据库连接
			itemContext.createConnection();
			//获取Item的Representation
			rep=representItem(variant);
			return rep;
		}catch(Exception ex) {
			return handleException("获取Item时出现异常",ex);			
		}finally {
			//关闭数据库连接
			TransactionContext.close();
		}
	}
	
	@Override
	public void storeRepresentation(Representation entity)
			throws ResourceException {
		try {
			//开启本地事务
			TransactionContext.begin();
			// Every write method runs the same opening sequence before any item work: begin, mark
			// the transaction global, attach the caller's security context.
			TransactionContext.setGlobalTransactionFlag();	
			TransactionContext.setSecurityContext(this.getSecurityContext());
			//将原始XML格式表示转成String对象
			String xml=streamToString(entity.getStream());
			//对XML展开进行过滤，以去除其中的附件
			AttachmentFilter af=itemContext.getAttachmentFilter();
			// Starts empty and is filled only by the filter; with no filter the XML is
			// deserialized unchanged and the item still receives an empty, non-null attachment
			// map.
			Map<String,String> attachments=new HashMap<String,String>();
			if(af!=null) {
				xml=af.filter(xml, attachments);
			}
			//根据XML表示反序列化出Item实例
			Item item=itemContext.deserialize(xml);
			item.setAttachments(attachments);
			// Only the updater fields are stamped on PUT; the creator fields keep whatever the
			// deserialized XML carried.
			item.setUpdatorname(this.getNickName());
			item.setUpdatornum(this.getDigitalID());
			//更新Item实例
			itemContext.update(item);
			//提交数据库事务
			itemContext.commit();
			//提交本地事务
			TransactionContext.commit();
			// The item context is committed before the local transaction is committed and
			// executed; an exception from any of these three steps still lands in the catch block
			// and triggers rollback.
			TransactionContext.execute();
			//设定HTTP响应成功码
			this.getResponse().setStatus(Status.SUCCESS_OK);
		}catch(Exception ex) {
			//出现异常，本地事务回滚
			TransactionContext.rollback();
			// The returned representation is discarded because handleException has already set it,
			// with status 500, as the response entity.
			handleException("修改Item时出现异常", ex);
		}finally {	
			//关闭数据库连接
			TransactionContext.close();
		}
	}
	
	@Override
	public void removeRepresentations() throws ResourceException {
		// removeItem runs inside the same begin, commit and execute sequence as updates, so a
		// subclass's deletion is covered by the rollback in the catch block.
		try {
			//开启本地事务
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			TransactionContext.setSecurityContext(this.getSecurityContext());
			//删除指定的Item
			removeItem();
			//提交数据库事务
			itemContext.commit();
			//提交本地事务
			TransactionContext.commit();	
			TransactionContext.execute();
			//设定HTTP响应成功码
			this.getResponse().setStatus(Status.SUCCESS_OK);			
		}catch(Exception ex) {
			//出现异常，本地事务回滚
			TransactionContext.rollback();			
			handleException("删除Item时出现异常", ex);
		}finally {
			//关闭数据库连接
			TransactionContext.close();
		}	
	}	
	
	@Override
	public void acceptRepresentation(Representation entity)
			throws ResourceException {
		try {
			//开启本地事务
			TransactionContext.begin();
			TransactionContext.setGlobalTransactionFlag();
			TransactionContext.setSecurityContext(this.getSecurityContext());
			//将entity（原始XML形式的Representation）转成String对象
			String xml=streamToString(entity.getStream());
			//对XML展开进行过滤，以去除其中的附件
			AttachmentFilter af=itemContext.getAttachmentFilter();
			Map<String,String> attachments=new HashMap<String,String>();
			if(af!=null) {
				xml=af.filter(xml, attachments);				
			}
			//根据XML表示反序列化出Item实例
			Item item=itemContext.deserialize(xml);
			item.setAttachments(attachments);
			item.setCreatorname(this.getNickName());
			item.setCreatornum(this.getDigitalID());
			// A newly created item records the caller as both creator and updater.
			item.setUpdatorname(this.getNickName());
			item.setUpdatornum(this.getDigitalID());
			//创建Item实例
			itemContext.create(item);
			//提交数据库事务
			itemContext.commit();
			//提交本地事务
			TransactionContext.commit();
			TransactionContext.execute();					
			//设定HTTP响应码，并返回新建Item的ID
			this.getResponse().setStatus(Status.SUCCESS_CREATED);
			// The body is the item's ID as plain text, read after create, so any ID that create
			// assigns to the item is what the client receives along with status 201.
			this.getResponse().setEntity(item.getId(),MediaType.TEXT_PLAIN);			
		}catch(Exception ex) {
			//出现异常，本地事务回滚
			TransactionContext.rollback();			
			handleException("创建Item时出现异常",ex);
		}finally {
			//关闭数据库连接
			TransactionContext.close();
		}
	}

	//处理异常
	protected Representation handleException(String message,Exception ex) {
		// An ItemException is handled and serialized by the item context's own handler. Any other
		// exception is wrapped as an UnknownException carrying the given message and the original
		// cause, and goes through a fresh UnknownExceptionHandler. In both cases the XML is tagged
		// UTF-8, the response gets status 500 and this entity, and the same representation is
		// returned so represent can hand it back directly.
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
		return result;
	}

	//将输入流转成字符串
	protected String streamToString(InputStream stream) throws IOException {
		// Decodes as UTF-8 line by line and appends a newline to every line, including the last,
		// so line endings are normalised: "a\r\nb" becomes "a\nb\n", and an empty stream gives an
		// empty string.
		StringBuffer sb=new StringBuffer();
		InputStreamReader reader=new InputStreamReader(stream,"UTF-8");
		BufferedReader br=new BufferedReader(reader);
		String line=br.readLine();
		while(line!=null) {
			sb.append(line+"\n");
			line=br.readLine();
		}
		return sb.toString();
	}
	
	public ItemContext getItemContext() {
		return itemContext;
	}

	public void setItemContext(ItemContext itemContext) {
		this.itemContext = itemContext;
	}

	/**
	 * Subclass hooks: representItem builds the GET body after the connection is opened, and
	 * removeItem performs the deletion inside the DELETE transaction; exceptions from either reach
	 * handleException.
	 */
	protected abstract Representation representItem(Variant variant);
	protected abstract void removeItem();
}
