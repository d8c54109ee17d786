package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.model.exception.ItemExceptionHandler;
import com.ixsatec.platform.model.exception.UnknownException;
import com.ixsatec.platform.model.exception.UnknownExceptionHandler;
import com.ixsatec.platform.model.security.SecurityContext;
import com.ixsatec.platform.runtime.SelectorManager;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.filter.LoginSecurityFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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
 * 企业级对象列表（Feed）资源
 * GET按URIInstance查询并返回feed XML；子类可分页读取（getFirstItem、getNextItemFeed）。
 */
public class FeedResource extends Resource {

	private ItemContext itemContext;
	private URIInstance uriInstance;
	private String digitalID;
	private String nickName;
	private SecurityContext securityContext;
	private int nextStart = 0; //分页读取的下一页起始位置

	public FeedResource(Context context, Request request, Response response) {
		super(context, request, response);
		//设定Representation类型
		this.getVariants().add(new Variant(MediaType.TEXT_XML));
		//获取当前用户的昵称和数字ID
		this.nickName = (String) request.getAttributes().get("CURRENT_USER_NICKNAME");
		this.digitalID = (String) request.getAttributes().get("CURRENT_USER_DIGITALID");
		this.securityContext = (SecurityContext) request.getAttributes().get(LoginSecurityFilter.CURRENT_SECURITYCONTEXT);
		TransactionContext.setSecurityContext(this.getSecurityContext());
	}

	@Override
	public Representation represent(Variant variant) throws ResourceException {
		try {
			//获取数据库连接
			TransactionContext.getConnection();
			ItemFeed feed = getItemFeed();
			FeedSerializer feedSerializer = new FeedSerializer();
			feedSerializer.setSerializer(itemContext.getSerializer());
			Representation result = new StringRepresentation(feedSerializer.serialize(feed), MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);
			return result;
		} catch (Exception ex) {
			return handleException("查询Item Feed时出现异常", ex);
		} finally {
			SelectorManager.dropSelector(this.getUriInstance().getString("selector"));
			//关闭数据库连接
			TransactionContext.close();
		}
	}

	/**
	 * 按URIInstance查询
	 */
	public ItemFeed getItemFeed() {
		return itemContext.find(uriInstance);
	}

	/**
	 * 查询第一条记录，没有时返回null
	 */
	public ItemFeed getFirstItem() {
		uriInstance.addParam("start", 0);
		uriInstance.addParam("limit", 1);
		ItemFeed feed = itemContext.find(uriInstance);
		return feed.getItems().isEmpty() ? null : feed;
	}

	/**
	 * 逐页查询，没有更多时返回null
	 */
	public ItemFeed getNextItemFeed(int pageSize) {
		if (pageSize <= 0)
			return null;
		uriInstance.addParam("start", nextStart);
		uriInstance.addParam("limit", pageSize);
		ItemFeed feed = itemContext.find(uriInstance);
		if (feed.getItems().isEmpty())
			return null;
		nextStart += feed.getItems().size();
		return feed;
	}

	//处理异常
	protected Representation handleException(String message, Exception ex) {
		Representation result = null;
		if (ex instanceof ItemException) {
			ItemExceptionHandler handler = itemContext.getExceptionHandler();
			handler.handle((ItemException) ex);
			result = new StringRepresentation(handler.serialize((ItemException) ex), MediaType.TEXT_XML);
		} else {
			UnknownException ue = new UnknownException(message, ex);
			UnknownExceptionHandler handler = new UnknownExceptionHandler();
			handler.handle(ue);
			result = new StringRepresentation(handler.serialize(ue), MediaType.TEXT_XML);
		}
		result.setCharacterSet(CharacterSet.UTF_8);
		//将错误码设为500
		this.getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
		this.getResponse().setEntity(result);
		return result;
	}

	//将输入流转成字符串
	protected String streamToString(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String line = br.readLine();
		while (line != null) {
			sb.append(line + "\n");
			line = br.readLine();
		}
		return sb.toString();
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
}
