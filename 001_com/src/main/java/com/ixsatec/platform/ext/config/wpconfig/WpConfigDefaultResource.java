/*
 * Serves one WpConfig record over REST, chosen by the "wpconfigId" attribute of the request,
 * through an ItemResource backed by the "WpConfig" item context. A read loads the record by id and
 * returns it serialized as UTF-8 XML, and a delete removes the record with that id. A store
 * ignores the posted body: it only sets the loaded record's isautosave flag to "1" and updates it.
 */
package com.ixsatec.platform.ext.config.wpconfig;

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
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * @see com.ixsatec.platform.model.base.ItemResource
 */
public class WpConfigDefaultResource extends ItemResource {

    /**
     * Read from the request attributes in the constructor and null when the route has no such
     * variable; every handler builds its lookup record from it.
     */
    private String wpconfigId;

	public WpConfigDefaultResource(Context context, Request request, Response response) {
		super(context, request, response);

        this.wpconfigId = (String) request.getAttributes().get("wpconfigId");

		// The context has to be set here, before any handler runs, because each handler reaches
		// storage only through getItemContext().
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
            // load gets a record that carries only the id, and the object it returns replaces that
            // record, so the XML holds the stored fields.
            wpConfig = (WpConfig)getItemContext().load(wpConfig);

            String xmlData = getItemContext().serialize(wpConfig);

			result=new StringRepresentation(xmlData, MediaType.TEXT_XML);
			result.setCharacterSet(CharacterSet.UTF_8);

		}catch (Exception ex){
			// On failure result stays null and the error is passed to handleException.
			handleException(ex.getMessage(),ex);
		}
		return result;
	}

	@Override
	protected void removeItem() {
		// 删除节点表单数据
        WpConfig wpConfig = new WpConfig();
        wpConfig.setId(this.wpconfigId);
        getItemContext().delete(wpConfig);
	}

    /**
     * Marks the stored configuration as auto-saved.
     *
     * @param entity
     * @throws org.restlet.resource.ResourceException
     */
    @Override
    public void storeRepresentation(Representation entity) throws ResourceException {
        Representation result = null;
        try {
            // 获取节点表单数据
            WpConfig wpConfig = new WpConfig();
            wpConfig.setId(this.wpconfigId);
            wpConfig = (WpConfig)getItemContext().load(wpConfig);
            // The posted entity is never read and only this flag changes; unlike WpConfigResource,
            // the update runs without beginTransaction, commit or close.
            wpConfig.setIsautosave("1");
            WpConfig form = (WpConfig) getItemContext().update(wpConfig);
        } catch (Exception ex) {
            handleException(ex.getMessage(), ex);
        }
    }

}
