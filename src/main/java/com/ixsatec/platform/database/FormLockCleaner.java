package com.ixsatec.platform.database;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.ItemFinder;
import com.ixsatec.platform.model.base.uri.URIInstance;

public class FormLockCleaner {
    
    public static void cleanLock(){
        try{
            ItemFinder ifinder = new Form().getContext().getFinder();
            URIInstance instance = new URIInstance();
            instance.setUri("start=0&limit=-1&bq=");
            instance.setEnableOr(true);
            ItemFeed ifeed = ifinder.find(instance);
            
            for(Item item:ifeed.getItems()){
                Form form = (Form) item;
                if(form.getLock()>0){
                    form.getContext().unlock(item);
                }                
            }
        }catch(Exception ex){
            ex.printStackTrace();   
        }  finally{
            new Form().getContext().close();
        }
    
    }
    
}
