/*
 * Restlet resource for a single WpConfig item, found by the "wpconfigId" route attribute. GET
 * loads the item and returns it serialized as UTF-8 XML, DELETE removes it by id, and PUT
 * deserializes the posted body and updates it inside a transaction on the resource's item context.
 */
package com.ixsatec.platform.ext.config.wpconfig;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.runtime.ContextDirectory;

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
 * @see com.ixsatec.platform.model.base.ItemResource
 */
public class WpConfigResource extends ItemResource {

    private String wpconfigId;

	public WpConfigResource(Context context, Request request, Response response) {
		super(context, request, response);

        // Becomes null when the route gives no wpconfigId.
        this.wpconfigId = (String) request.getAttributes().get("wpconfigId");

		ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("WpConfig"),
				new Binding());
		setItemContext(itemContext);
	}

	@Override
	protected Representation representItem(Variant variant) {
		Representation result = null;
		try {

			// 获取节点表单数据
            WpConfig wpConfig = new WpConfig();
            wpConfig.setId(this.wpconfigId);
            // The probe object carries only the id, and the loaded item replaces it.
            wpConfig = (WpConfig)getItemContext().load(wpConfig);

            String xmlData = getItemContext().serialize(wpConfig);

			result=new StringRepresentation(xmlData, MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);

		}catch (Exception ex){
			// If loading or serializing throws, the error goes to handleException and null is
			// returned.
			handleException(ex.getMessage(),ex);
		}
		return result;
	}

	@Override
	protected void removeItem() {
		// 删除节点表单数据
        WpConfig wpConfig = new WpConfig();
        wpConfig.setId(this.wpconfigId);
        // Delete is keyed only on the id set above.
        getItemContext().delete(wpConfig);
	}

    /**
     * Updates the item from the posted representation in one transaction.
     *
     * @param entity
     * @throws org.restlet.resource.ResourceException
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        ItemContext itemContext = getItemContext();
        try {
            itemContext.beginTransaction();
            // 获取前台的记录
            Item item = itemContext.deserialize(streamToString(entity.getStream()));
            WpConfig form = (WpConfig) itemContext.update(item);
            // 交易提交
            itemContext.commit();
            // 更新为成功
            getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception ex) {
            ex.printStackTrace();
            // 回滚交易
            getItemContext().rollback();
            handleException("修改Item时出现异常", ex);
        } finally {
            // The context is closed whether the update succeeded or failed.
            getItemContext().close();
        }
    }

}
