/*
 * Collects the outcome of comparing a source form with a target form: a list of per-field results,
 * each tagged deleted, changed or child-deleted, plus an overall difference flag. FormComparator
 * fills it through addFieldResult and setDifferent, and callers then query it by field type for
 * deleted fields. The flag is set apart from the list, so it reflects only what the filler chose
 * to set.
 */
package com.ixsatec.platform.ext.form;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储比较的结果
 *
 */
public class CompareResult {
	public static final int DELETED=0;//某一字段被删除,或其自身被删除,自动或者按钮等
	public static final int CHANGED=1;//某一字段的值被修改
	public static final int CHILD_DELETED=2;//子字段被删除等

	/**
	 * Kept in insertion order, so every query below returns names in the order the comparison
	 * found them. A field may appear more than once, once per option or node.
	 */
	private List<FieldResult> fieldResults=new ArrayList<FieldResult>();

	private boolean different;

    private Form sourceForm;

    private Form targetForm;

    public Form getSourceForm() {
		return sourceForm;
	}

	public void setSourceForm(Form sourceForm) {
		this.sourceForm = sourceForm;
	}

	public Form getTargetForm() {
		return targetForm;
	}

	public void setTargetForm(Form targetForm) {
		this.targetForm = targetForm;
	}

	public  boolean isDifferent(){
    	return this.different;
    }


    /**
     * Returns only the first deleted field of type webpage2, or null when there is none.
     */
    public String deletedWebpageFieldName(){
       for( FieldResult result : fieldResults ){
          if("webpage2".equals(result.getFieldType()) && result.getResultType()==DELETED )
        	  return result.getFieldName();
       }
       return null;
    }
    //被删除的启用了自定义函数的字段名
    public List<String> getDeletedFormulaFieldNames(){
        List<String> results=new ArrayList<String>();
         for( FieldResult result : fieldResults ){
           // Looks the attribute up on the source form, so setSourceForm must be called first. A
           // field counts only when the attribute is exactly the string true.
           if(result.getResultType()==DELETED && "true".equals(this.sourceForm.fieldAttr(result.getFieldName(), "enableFormula")) )
         	  results.add(result.getFieldName());
        }
        return results;
    }
    public List<String> getDeletedWebpage1FieldNames(){
        List<String> results=new ArrayList<String>();
         for( FieldResult result : fieldResults ){
           if("webpage".equals(result.getFieldType()) && result.getResultType()==DELETED )
         	  results.add(result.getFieldName());
        }
        return results;
    }
    public List<String> getDeletedCheckboxFieldNames(){
        List<String> results=new ArrayList<String>();
        for( FieldResult result : fieldResults ){
          if("checkbox".equals(result.getFieldType()) && result.getResultType()==DELETED )
        	  results.add(result.getFieldName());
       }
       return results;
    }
    public List<String> getDeletedFileFieldNames(){
        List<String> results=new ArrayList<String>();
        for( FieldResult result : fieldResults ){
          // Collects deleted fields of any of three types: attachment, image and html.
          if("attachment".equals(result.getFieldType()) && result.getResultType()==DELETED )
        	  results.add(result.getFieldName());
          else if("image".equals(result.getFieldType()) && result.getResultType()==DELETED )
        	  results.add(result.getFieldName());
          else if("html".equals(result.getFieldType()) && result.getResultType()==DELETED )
        	  results.add(result.getFieldName());
       }
       return results;
    }
    public List<String> getDeletedWebpage2FieldNames(){
        List<String> results=new ArrayList<String>();
        for( FieldResult result : fieldResults ){
          if("webpage2".equals(result.getFieldType()) && result.getResultType()==DELETED )
         	  results.add(result.getFieldName());
       }
       return results;
    }
	public void setDifferent(boolean different) {
		this.different = different;
	}


	/**
	 * Non-static inner class, so each instance is tied to its enclosing CompareResult. childId
	 * holds the option key or tree node code for child-level results and is null for whole-field
	 * deletions, as FormComparator fills it.
	 */
	public class FieldResult{
		private String fieldName;
		private String fieldType;
		private int resultType;
		private String childId;

		public String getChildId() {
			return childId;
		}
		public void setChildId(String childId) {
			this.childId = childId;
		}
		public String getFieldName() {
			return fieldName;
		}
		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}
		public String getFieldType() {
			return fieldType;
		}
		public void setFieldType(String fieldType) {
			this.fieldType = fieldType;
		}
		public int getResultType() {
			return resultType;
		}
		public void setResultType(int resultType) {
			this.resultType = resultType;
		}
		public FieldResult(String fieldName,String fieldType,String childId,int resultType){
			this.fieldName=fieldName;
			this.fieldType=fieldType;
			this.resultType=resultType;
			this.childId=childId;
		}

	}

	public void addFieldResult(String fieldName,String fieldType,String childId,int resultType){
		this.fieldResults.add(new FieldResult(fieldName,fieldType,childId,resultType));
	}

	/**
	 * Returns the field itself, so changes made by callers show up in every query above.
	 */
	public List<FieldResult> getFieldResults() {
		return fieldResults;
	}

}
