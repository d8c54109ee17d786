/*
 * When the installation is not OEM, this code copies three logo images out of a zip archive into
 * the web image folder. It then picks a product name from the productId property and stores it in
 * the system config and in a webpage.config INI file. writeFile streams the bytes of the current
 * zip entry to disk. Any exception stops the remaining steps in check, and it is printed only in
 * debug mode.
 */
package com.ixsatec.platform.runtime;

import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ItemCapacity;
import com.ixsatec.platform.util.FileUtil;
import com.ixsatec.platform.util.OEMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.configuration.HierarchicalINIConfiguration;

public class LogoPackage {
    
    /**
     * The steps run in a fixed order: images, then saved properties, then the INI file. A failure
     * partway through leaves the earlier steps already applied.
     */
    public static void check(){
        try{
            if(!OEMUtil.isOEM()){ //不是OEM版本，自动替换成魔方的logo
                ZipInputStream zis = new ZipInputStream(new FileInputStream(SystemConfig.tomcatHome + 
                        "WEB-INF/classes/logo.dat"));
                ZipEntry ze = null;
                String home = FileUtil.unixPath(SystemConfig.tomcatHome);
                while ((ze = zis.getNextEntry()) != null) {                    
                    // Entries are matched by name suffix, so the folder prefix inside the archive
                    // does not matter, and unmatched entries are skipped.
                    if(ze.getName().endsWith("newlogo.gif")){
                        // ZipInputStream.read returns -1 at the end of the current entry, so
                        // writeFile copies only this entry and zis stays usable for the next one.
                        writeFile(zis, home + "html/image/newlogo.gif");
                    }else if(ze.getName().endsWith("newlogobig.gif")){
                        writeFile(zis, home + "html/image/newlogobig.gif");
                    }else if(ze.getName().endsWith("newlogombig.gif")){
                        writeFile(zis, home + "html/image/newlogombig.gif");
                    }
                    zis.closeEntry();
                }
                zis.close();
                
                // A missing or unknown productId keeps the standard-edition name, because equals
                // on the literal tolerates null.
                String productId = SystemConfig.getInstance().getProperty("productId");
                String productName = MessageBundle.getMessage("system.standard"
                        , SystemConfig.getLocale());
                if("MFENTS".equals(productId)){
                    productName = MessageBundle.getMessage("system.enterprise"
                            , SystemConfig.getLocale());

                    if(ItemCapacity.getInst().getCapacity(18).intValue() > 0){ //E-Bizsoft
                        productName = MessageBundle.getMessage("system.ebiz"
                                , SystemConfig.getLocale());
                    }
                }else if("MFPRO".equals(productId)){
                    productName = MessageBundle.getMessage("system.professional"
                            , SystemConfig.getLocale());
                }else if("MFDC".equals(productId)){
                    productName =  MessageBundle.getMessage("system.datacenter"
                            , SystemConfig.getLocale());
                }else if("MVM".equals(productId)){
                    // This branch uses a fixed string rather than a locale message.
                    productName = "魔方网表应用商店";
                }      
                
                SystemConfig.getInstance().setProperty("productName", productName);
                SystemConfig.getInstance().setProperty("searchName", MessageBundle.getMessage("system.search"
                        , SystemConfig.getLocale()));
                SystemConfig.getInstance().save();
                
                // The INI file sits in the parent of the Derby home: "/opt/app/db" gives
                // "/opt/app". A missing property makes new File throw, and the catch below
                // swallows it.
                String mhome = new File(SystemConfig.getInstance().getProperty("derby.system.home")).
                        getParentFile().getAbsolutePath();
                String webpageConfig = mhome + "/webpage.config";
                HierarchicalINIConfiguration wc = new HierarchicalINIConfiguration(webpageConfig);
                wc.getSection("magicflu").setProperty("productName", productName);
                wc.save(new File(webpageConfig));
            }        
        }catch(Exception ex){
            if(SystemConfig.getInstance().isDebug()){
                ex.printStackTrace();
            }
        }        
    }
    
    protected static void writeFile(InputStream is, String path){
        try{
            FileOutputStream fos = new FileOutputStream(path);
            byte[] data = new byte[8192];
            int len = -1;
            while((len = is.read(data, 0, 8192)) > -1){
                fos.write(data, 0, len);
            }
            fos.close();
        }catch(Exception ex){
            // Unlike check, this method prints errors regardless of debug mode.
            ex.printStackTrace();
        }      
    }

}
