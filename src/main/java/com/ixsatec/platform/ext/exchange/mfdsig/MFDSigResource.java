package com.ixsatec.platform.ext.exchange.mfdsig;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.exception.ItemException;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * 一个产品的MFD签名（授权）
 * GET：读取（不给出ID时为空间中最近安装的产品的签名）；PUT：修改产品名称、描述和logo，授权信息不变；
 * POST：更新授权，须经应用商店签发的授权码验证，本系统没有验证所需的密钥，授权不被修改；DELETE：删除签名。
 */
public class MFDSigResource extends ItemResource {

	private String spaceId;

	private String id;

	public MFDSigResource(Context context, Request request, Response response) {
		super(context, request, response);
		spaceId = (String) request.getAttributes().get("spaceId");
		id = (String) request.getAttributes().get("id");
		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("MFDSig"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		MFDSig sig = load();
		if (sig == null) {
			getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		Representation result = new StringRepresentation(getItemContext().serialize(sig), MediaType.TEXT_XML);
		result.setCharacterSet(CharacterSet.UTF_8);
		return result;
	}

	/**
	 * 更新授权
	 */
	@Override
	public void acceptRepresentation(Representation entity) throws ResourceException {
		try {
			MFDSig sig = load();
			if (sig == null) {
				throw new ItemException("未发现该产品的签名");
			}
			throw new ItemException("无法验证“" + sig.getProductLabel() + "”的授权码，授权未更新");
		} catch (Exception ex) {
			handleException(ex.getMessage(), ex);
		} finally {
			TransactionContext.close();
		}
	}

	/**
	 * 修改产品的显示信息（名称、描述、logo），有效期、用户数、授权状态等保持不变
	 */
	@Override
	public void storeRepresentation(Representation entity) throws ResourceException {
		try {
			MFDSig sig = load();
			if (sig == null) {
				throw new ItemException("未发现该产品的签名");
			}
			MFDSig posted = (MFDSig) getItemContext().deserialize(streamToString(entity.getStream()));
			if (posted.getProductLabel() != null && posted.getProductLabel().trim().length() > 0)
				sig.setProductLabel(posted.getProductLabel());
			if (posted.getProductDesc() != null)
				sig.setProductDesc(posted.getProductDesc());
			if (posted.getLogoUrl() != null)
				sig.setLogoUrl(posted.getLogoUrl());
			if (posted.getLoginLogoUrl() != null)
				sig.setLoginLogoUrl(posted.getLoginLogoUrl());
			if (posted.getMainpageLogoUrl() != null)
				sig.setMainpageLogoUrl(posted.getMainpageLogoUrl());
			getItemContext().beginTransaction();
			getItemContext().update(sig);
			getItemContext().commit();
			getResponse().setStatus(Status.SUCCESS_OK);
		} catch (Exception ex) {
			getItemContext().rollback();
			handleException(ex.getMessage() == null ? "修改MFD签名时出现异常" : ex.getMessage(), ex);
		} finally {
			TransactionContext.close();
		}
	}

	@Override
	protected void removeItem() {
		MFDSig sig = load();
		if (sig == null) {
			throw new ItemException("未发现该产品的签名");
		}
		getItemContext().delete(sig);
	}

	/**
	 * 按ID读取签名；没有ID时取本空间最近的签名；不存在时返回null
	 */
	private MFDSig load() {
		if (id != null && id.trim().length() > 0) {
			MFDSig sig = new MFDSig();
			sig.setId(id);
			sig = (MFDSig) getItemContext().load(sig);
			return sig.getId() == null ? null : sig;
		}
		URIInstance inst = new URIInstance();
		inst.addParam("spaceId", spaceId);
		inst.addParam("start", 0);
		inst.addParam("limit", 1);
		inst.addParam("bq", "(updated,orderby,desc)");
		ItemFeed feed = getItemContext().find(inst);
		return feed.getItems().isEmpty() ? null : (MFDSig) feed.getItems().get(0);
	}
}
