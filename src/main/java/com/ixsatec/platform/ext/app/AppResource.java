/*
 * Serves one App item over Restlet: GET returns it as UTF-8 XML, PUT replaces it from the request
 * body, and DELETE removes it. All three use the App item context built in the constructor. PUT
 * and DELETE record the app id in the servlet session under LASTMODIFIED_APPID. A PUT that marks
 * the app as default first clears the default flag on another app of the same workspace, inside
 * the same transaction.
 */
package com.ixsatec.platform.ext.app;

import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemResource;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

import javax.servlet.http.HttpSession;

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

public class AppResource extends ItemResource
{

    private HttpSession httpSession;
    private String appId;
    private String spaceId;

    public AppResource(Context context, Request request, Response response)
    {
        super(context, request, response);
        appId = (String) request.getAttributes().get("appId");
        spaceId = (String) request.getAttributes().get("spaceId");
        ItemContext itemContext = ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("App"), new Binding());
        setItemContext(itemContext);
        // The servlet session is taken from the request attributes and is needed later to record
        // the last modified app.
        httpSession = (HttpSession) request.getAttributes().get("SERVLET_SESSION");
    }

    @Override
    protected Representation representItem(Variant variant)
    {
        Representation result = null;
        Item item = new App();
        item.setId(appId);
        // The loaded item replaces the stub, which carried only the id.
        item = getItemContext().load(item);
        result = new StringRepresentation(getItemContext().serialize(item), MediaType.TEXT_XML);
        result.setCharacterSet(CharacterSet.UTF_8);
        return result;
    }

    @Override
    public void storeRepresentation(Representation entity) throws ResourceException
    {
        try
        {
            getItemContext().beginTransaction();
            App item = (App) getItemContext().deserialize(streamToString(entity.getStream()));
            // Calling equals on Integer.valueOf(1) keeps a null defaulte from throwing; any value
            // but 1 skips the reset.
            if (Integer.valueOf(1).equals(item.getDefaulte()))
            {
                //把已有的defaulte为1的其他应用设置为0
                URIInstance inst = new URIInstance();
                inst.addParam("bq", "(defaulte,eq,1)and(workspaceId,eq," + spaceId + ")");
                inst.addParam("workspaceId", spaceId);
                // Only the first match is examined. It is reloaded in full before its flag
                // changes, and it is skipped when it is the app being saved.
                ItemFeed feed = getItemContext().find(inst);
                if (feed.getItems().size() > 0)
                {
                    App a = (App) feed.getItems().get(0);
                    a = (App) a.getContext().load(a);
                    if (!a.getId().equals(item.getId()))
                    {
                        a.setDefaulte(0);
                        getItemContext().update(a);
                    }
                }
            }

            item.setUpdatorname(getNickName());
            item.setUpdatornum(getDigitalID());
            getItemContext().update(item);
            getItemContext().commit();
            getResponse().setStatus(Status.SUCCESS_OK);
            // The session attribute is set only after the commit, so a failed save does not record
            // the app.
            httpSession.setAttribute("LASTMODIFIED_APPID", appId);
        } catch (Exception ex)
        {
            // Rollback undoes both the default reset and the item update. The error text falls
            // back to a fixed message when the exception carries none.
            getItemContext().rollback();
            handleException(ex.getMessage() == null ? "修改Item时出现异常" : ex.getMessage(), ex);
        } finally
        {
            getItemContext().close();
        }
    }

    @Override
    protected void removeItem()
    {
        Item item = new App();
        item.setId(appId);
        // Unlike storeRepresentation, this opens no explicit transaction and catches nothing, so
        // failures propagate from delete.
        getItemContext().delete(item);
        httpSession.setAttribute("LASTMODIFIED_APPID", appId);
    }
}
