/*
 * Reads branding values from SystemConfig. The search name falls back to the localized
 * "system.search" message when it is unset or blank. isOEM checks a capacity value from
 * ItemCapacity, and getHomepage uses it to choose the homepage link.
 */
package com.ixsatec.platform.util;

import com.ixsatec.platform.helper.MessageBundle;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.service.ItemCapacity;

public class OEMUtil {
	public static String getProductName(){
		return SystemConfig.getInstance().getProperty("productName");
	}
	
	public static String getSearchName(){
		String searchName = SystemConfig.getInstance().getProperty("searchName");
		if(searchName==null || searchName.trim().length()==0){
			return MessageBundle.getMessage("system.search", SystemConfig.getLocale());
		}else{
			return searchName;
		}
	}

	public static boolean isOEM(){		
		return ItemCapacity.getInst().getCapacity(17).intValue()==1;
	}
	
	public static String getHomepage() {
		if (isOEM()) {
			// An OEM build gets "#" instead of the vendor homepage address.
			return "#";
		} else {
			return "http://www.vendor-home.example";
		}
	}
}
