/*
 * Base Restlet resource that answers GET with a report over a set of items, serialized as UTF-8
 * text/xml. Both setItemContext and setUriInstance must be called before represent runs. The
 * URIInstance carries the query parameters passed to ItemContext.report, and the context also
 * supplies the serializer and the exception handler. The resulting ItemFeed is written through a
 * FeedSerializer, all inside a TransactionContext.getConnection and close pair. Failures go to
 * handleException, which builds a status 500 XML error body the same way Operator does.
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

/**
 * 企业级对象实例集的参数化报告服务类
 * 服务于Servlet 容器。
 * 
 *
 */
public abstract class ReportResource extends Resource {
	

	
	/**
	 * Query parameters for the report, read once per request in represent.
	 */
	private URIInstance uriInstance;
	private ItemContext itemContext;

	public ReportResource(Context context, Request request, Response response) {
        super(context, request, response);
        this.getVariants().add(new Variant(MediaType.TEXT_XML));
        this.setModifiable(false);
    }
    
	/**
	 * GET请求对应的查询报告服务方法
	 */
	@Override
    public Representation represent(Variant variant) throws ResourceException {
    	
		Representation result = null;
    	try{
    		
    		TransactionContext.getConnection();//每次请求均开启服务连接
    		ItemFeed feed = itemContext.report(this.getUriInstance());
    		
    		FeedSerializer feedSerializer = new FeedSerializer();
    		// A new FeedSerializer is made per request and given the context's serializer before
    		// serialize is called.
    		feedSerializer.setSerializer(this.itemContext.getSerializer());
    		//构建表述
        	result = new StringRepresentation(
        		    feedSerializer.serialize(feed), MediaType.TEXT_XML);
        	result.setCharacterSet(CharacterSet.UTF_8);    		
    		
    	}catch(Exception ex){
    		// result stays null on this path, and the error entity goes onto the response instead.
    		this.handleException("查询Item Report出现异常", ex);    		
    	}finally{
    		TransactionContext.close();//处理完请求后，关闭服务连接
    	}
    	
    	// Null after a failure, so the client sees only the entity set by handleException.
    	return result;
    }
	

	/**
     * 处理异常的方法
     * @param message
     * @param ex
     */
    protected void handleException(String message, Exception ex){
    	Representation result = null;
    	//转换并记录异常
		if(ex instanceof ItemException){
			ItemExceptionHandler handler = this.itemContext.getExceptionHandler();
			handler.handle((ItemException)ex);
			result = new StringRepresentation(
					handler.serialize((ItemException)ex), MediaType.TEXT_XML);
		}else{//非正常业务类异常
			// Non-business exceptions are wrapped so the client sees only the fixed generic text.
			UnknownException ue = new UnknownException(message, ex);
			UnknownExceptionHandler handler = new UnknownExceptionHandler();
			handler.handle(ue);
			result = new StringRepresentation(
					handler.serialize(ue), MediaType.TEXT_XML);
		}
		
	   	//设置输出内容   	
    	this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
    	this.getResponse().setEntity(result);
    }

	public URIInstance getUriInstance() {
		return uriInstance;
	}

	public void setUriInstance(URIInstance uriInstance) {
		this.uriInstance = uriInstance;
	}

	public ItemContext getItemContext() {
		return itemContext;
	}

	public void setItemContext(ItemContext itemContext) {
		this.itemContext = itemContext;
	}


    
}
