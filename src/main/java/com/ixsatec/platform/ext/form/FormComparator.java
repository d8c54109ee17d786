/*
 * Compares two versions of a form field by field and reports in a CompareResult what the target
 * lost or altered relative to the source. Only fields named by the source are walked, so fields
 * that are new in the target never appear.
 */
package com.ixsatec.platform.ext.form;

import java.util.Map;

/**
 * 比较两个Form
 *
 */
public class FormComparator {
       /**
        * 比较表单字段(Field)等
        * 比较项目:
        * 1.按钮被删除(webpage,webpage2)
        * 2.字段被删除
        * 3.combox的选项值被删除或脚本被修改
        * 4.树形结构的节点被删除,或节点值被修改
        */
        public CompareResult compareFields(Form sourceForm,Form targetForm){
          CompareResult result=new CompareResult();
          result.setSourceForm(sourceForm);
          result.setTargetForm(targetForm);
          for( String fieldName : sourceForm.getFieldNames() ) {
             String targetFieldLabel=targetForm.fieldLabel(fieldName);
             String fieldType=sourceForm.fieldType(fieldName);
             // A field counts as deleted when the target has no label or a blank one, and nothing
             // else is compared for it.
             if(targetFieldLabel==null || targetFieldLabel.trim().length()==0){
            	result.setDifferent(true);
            	result.addFieldResult(fieldName, fieldType, null, CompareResult.DELETED);
                continue;
             }
             if( "dropdown_list".equals(fieldType) || "checkbox".equals(fieldType) ){
               Map<Integer, String> options=sourceForm.dropdownOptions(fieldName);
               Map<Integer, String> targetOptions=targetForm.dropdownOptions(fieldName);
               // Options are matched by integer key. A key absent from the target is
               // child-deleted, a key whose text differs is changed, and keys added in the target
               // are ignored.
               for( Integer key : options.keySet() ){
                 String targetOptionValue=targetOptions.get(key);
                 if( targetOptionValue==null ){
                    result.setDifferent(true);
                    result.addFieldResult(fieldName, fieldType,key.toString(), CompareResult.CHILD_DELETED);
                    continue;
                 }
                 if( !targetOptionValue.equals(options.get(key)) ){
                    result.addFieldResult(fieldName, fieldType, key.toString(),CompareResult.CHANGED);
                    result.setDifferent(true);
                 }
               }
             }
             else if( "tree".equals(fieldType) ){
            	 String coding=sourceForm.treeCoding(fieldName);
            	 String []nodes=coding.split(",");
            	 // Takes every fourth comma-separated token, starting at index 4, as a node code.
            	 // For coding a,b,c,d,e,f,g,h,i that gives e and i. Each code is looked up in the
            	 // target: a missing node gives child-deleted and a differing value gives changed.
            	 for( int i=4;i<nodes.length;i+=4 ){
            		 String targetNodeValue=targetForm.treeNodeValue(fieldName, nodes[i]);
            		 if( targetNodeValue==null ) {
                         result.setDifferent(true);
                         result.addFieldResult(fieldName, fieldType,nodes[i], CompareResult.CHILD_DELETED);
                         continue;
            		 }
                     if( !targetNodeValue.equals(sourceForm.treeNodeValue(fieldName,nodes[i])) ) {
                    	result.addFieldResult(fieldName, fieldType,nodes[i],CompareResult.CHANGED);
                        result.setDifferent(true);
                     }
            	 }
             }
          }
          return result;
        }

}
