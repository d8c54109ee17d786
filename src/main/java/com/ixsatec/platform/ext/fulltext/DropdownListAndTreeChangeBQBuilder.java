/*
 * Turns a CompareResult into an or-joined query: each dropdown_list field with result type 1 gives
 * an eq clause, and each such tree field gives an in clause over the child id and its sub-node
 * string; no difference gives an empty string.
 */
package com.ixsatec.platform.ext.fulltext;

import com.ixsatec.platform.ext.form.CompareResult;

public class DropdownListAndTreeChangeBQBuilder {

	public static String buildBq(CompareResult result){
		StringBuffer sb=new StringBuffer();
		if(!result.isDifferent())return "";
		for(CompareResult.FieldResult fr:result.getFieldResults()){
			if("dropdown_list".equals(fr.getFieldType())){
				if(fr.getResultType()==1){
					sb.append("("+fr.getFieldName()+",eq,"+fr.getChildId()+")or");
				}
			}else if("tree".equals(fr.getFieldType())){
				if(fr.getResultType()==1){
					String subNodeString=result.getSourceForm().getSubNodeString(fr.getFieldName(), fr.getChildId());
					sb.append("("+fr.getFieldName()+",in,"+fr.getChildId()+subNodeString+")or");
				}
			}
		}
		// drop the trailing "or"
		String bq=sb.toString();
		// For example, "(a,eq,1)or" becomes "(a,eq,1)".
		if(bq.length()>0)bq=bq.substring(0,bq.length()-2);
		return bq;
	}
	
}
