/*
 * Holds an application's label, description, space, default form, expand settings, product and
 * class, and reaches storage through a context built on the "App" directory. The expired check
 * loads the MFDSig record whose id is productId and compares its valid date with the current time.
 * getDefaultAppId fills a static cache on first use by querying for an app flagged as default;
 * setDefaultAppId overwrites that cache, and both lock on the class.
 */
package com.ixsatec.platform.ext.app;

import com.ixsatec.platform.ext.exchange.mfdsig.MFDSig;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.runtime.ContextDirectory;

import groovy.lang.Binding;

/**
 * 应用
 */
public class App extends Item
{

    private static final long serialVersionUID = 2L;
    private String label;
    private String desc;
    private String spaceId;
    /**
     * Shared by every instance; stays null until a lookup finds a default app or a caller sets it,
     * so while no app matches, each call queries again.
     */
    private static String defaultAppId;
    private String defaultFormId = "NULL";
    private Integer defaulte;//是否默认的应用
    private Integer expand = 1;
    private Integer defaultExpandLevel = 100;
    private String productId = "0";
    private String classId;//应用分类

    public String getProductId()
    {
        return productId;
    }

    @Override
    public String getClassId()
    {
        return classId;
    }

    @Override
    public void setClassId(String classId)
    {
        this.classId = classId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public Integer getExpand()
    {
        return expand;
    }

    public void setExpand(Integer expand)
    {
        this.expand = expand;
    }

    public String getDefaultFormId()
    {
        return defaultFormId;
    }

    public void setDefaultFormId(String defaultFormId)
    {
        this.defaultFormId = defaultFormId;
    }

    public Integer getDefaulte()
    {
        return defaulte;
    }

    public void setDefaulte(Integer defaulte)
    {
        this.defaulte = defaulte;
    }

    public String getSpaceId()
    {
        return spaceId;
    }

    public void setSpaceId(String spaceId)
    {
        this.spaceId = spaceId;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public boolean expired()
    {
        // A productId of "0", the field's initial value, means no product is bound, so the app
        // never expires and no MFDSig load is made.
        if ("0".equals(productId))
        {
            return false;
        }

        MFDSig ms = new MFDSig();
        ms.setId(productId);
        ms = (MFDSig) ms.getContext().load(ms);
        // Expired only when now is strictly later than the valid date; at the same millisecond the
        // app still counts as valid.
        return System.currentTimeMillis() > ms.getValidDate().getTime();
    }

    @Override
    public ItemContext getContext()
    {
        // Each call builds a new context with an empty Binding rather than returning a stored one.
        return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("App"), new Binding());
    }

    public synchronized static String getDefaultAppId()
    {
        if(defaultAppId == null)
        {
            App app = new App();
            try
            {
                URIInstance uri = new URIInstance();
                // The bq filter selects apps whose defaulte equals 1; if several match, the first
                // item in the feed is taken.
                uri.addParam("bq", "(defaulte,eq,1)");
                ItemFeed feed = app.getContext().find(uri);
                if(feed.getItems().size() > 0)
                {
                    App oitem = (App)feed.getItems().get(0);
                    defaultAppId = oitem.getId();
                }
            } finally
            {
                // Runs even when find throws, so the context is closed before the exception
                // propagates.
                app.getContext().close();
            }
        }
        
        return defaultAppId;
    }

    public synchronized static void setDefaultAppId(String defaultAppId)
    {
        App.defaultAppId = defaultAppId;
    }
}
