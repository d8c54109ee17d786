/*
 * Reads, updates and deletes one ItemTypeAcl record through an ItemTypeAcl item context. Four
 * request attributes (typeId, authorityId, parentId and itemTypeValue) identify the record for
 * reads and deletes. A read loads the record and returns it as UTF-8 XML. A store takes the record
 * from the request body and updates it inside a transaction.
 */
package com.ixsatec.platform.priviledge;

import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.security.ItemTypeAcl;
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

public class ItemTypeAclResource extends ItemResource {
    private String typeId;
    private String authorityId;
    private String parentId;
    private String itemTypeValue;

    public ItemTypeAclResource(Context context, Request request, Response response) {
        super(context, request, response);

        typeId = (String) request.getAttributes().get("typeId");
        authorityId = (String) request.getAttributes().get("authorityId");
        parentId = (String) request.getAttributes().get("parentId");
        itemTypeValue = (String) request.getAttributes().get("itemTypeValue");

        //获取上下文对象
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("ItemTypeAcl"), new Binding());

        this.setItemContext(itemContext);

    }

    protected Representation representItem(Variant variant) {
        Representation result = null;

        ItemTypeAcl item = new ItemTypeAcl();
        // Integer.decode accepts decimal, 0x-hex or leading-zero octal. A missing or non-numeric
        // typeId makes it throw.
        item.setItemTypeId(Integer.decode(typeId));
        item.setAuthorityId(authorityId);
        item.setItemParentId(parentId);
        // An absent itemTypeValue becomes the literal string "NULL". removeItem does the same, so
        // reads and deletes build the same key.
        item.setItemTypeValue(itemTypeValue == null ? "NULL" : itemTypeValue);

        // The object returned by load replaces the key-only object, and that returned object is
        // what gets serialized.
        item = (ItemTypeAcl) getItemContext().load(item);

        //输出对象内容
        result = new StringRepresentation(getItemContext().serialize(item), MediaType.TEXT_XML);
        result.setCharacterSet(CharacterSet.UTF_8);

        return result;
    }

    public void storeRepresentation(Representation entity) throws ResourceException {
        try {
            getItemContext().beginTransaction();

            //把字符串序列反序列化成对象
            ItemTypeAcl item = (ItemTypeAcl) getItemContext().deserialize(streamToString(entity.getStream()));
            getItemContext().update(item);

            getItemContext().commit();
            //设置操作状态
            this.getResponse().setStatus(Status.SUCCESS_OK);
        } catch (Exception ex) {
            // The rollback runs before the error is reported, so a failed update leaves nothing
            // behind. The finally block then closes the context on both paths.
            getItemContext().rollback();
            handleException(ex.getMessage() == null ? "修改Item时出现异常" : ex.getMessage(), ex);
        } finally {
            getItemContext().close();
        }
    }

    protected void removeItem() {
        ItemTypeAcl item = new ItemTypeAcl();
        item.setItemTypeId(Integer.decode(typeId));
        item.setAuthorityId(authorityId);
        item.setItemParentId(parentId);
        item.setItemTypeValue(itemTypeValue == null ? "NULL" : itemTypeValue);

        // The same four-part key as representItem is used here, and delete removes the matching
        // record.
        getItemContext().delete(item);
    }

}
