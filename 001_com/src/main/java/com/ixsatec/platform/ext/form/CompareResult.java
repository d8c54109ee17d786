/*
 * Holds the outcome of comparing a source form with a target form: a list of per-field results,
 * each carrying a field name, a field type string, a child id and a result code, plus a difference
 * flag. The query methods scan that list in insertion order and pick out the names whose code is
 * DELETED (0) and whose type matches fixed strings.
 */
package com.ixsatec.platform.ext.form;

import java.util.ArrayList;
import java.util.List;

public class CompareResult
{
  /**
   * Result codes stored in FieldResult.resultType; the query methods below test only for DELETED,
   * written there as the literal 0.
   */
  public static final int DELETED = 0;
  public static final int CHANGED = 1;
  public static final int CHILD_DELETED = 2;
  private Form sourceForm;
  private Form targetForm;
  private List<FieldResult> fieldResults = new ArrayList();
  /**
   * Set only through setDifferent and never derived from fieldResults, so an empty result list can
   * still report true.
   */
  private boolean different;

  public Form getSourceForm()
  {
    return this.sourceForm;
  }

  public void setSourceForm(Form sourceForm) {
    this.sourceForm = sourceForm;
  }

  public Form getTargetForm() {
    return this.targetForm;
  }

  public void setTargetForm(Form targetForm) {
    this.targetForm = targetForm;
  }

  public boolean isDifferent()
  {
    return this.different;
  }

  /**
   * Returns the first matching name in insertion order, or null when no deleted webpage2 field was
   * recorded; later matches are ignored.
   */
  public String deletedWebpageFieldName()
  {
    for (FieldResult r : this.fieldResults) {
      if (("webpage2".equals(r.getFieldType())) && (r.getResultType() == 0)) {
        return r.getFieldName();
      }
    }
    return null;
  }

  public List<String> getDeletedWebpage1FieldNames() {
    List fieldNames = new ArrayList();
    for (FieldResult r : this.fieldResults) {
      if (("webpage".equals(r.getFieldType())) && (r.getResultType() == 0)) {
        fieldNames.add(r.getFieldName());
      }
    }
    return fieldNames;
  }

  /**
   * Unlike getDeletedWebpage2FieldNames, this also collects deleted html fields; each matching
   * entry adds its name in list order, so a name recorded twice appears twice.
   */
  public List<String> getDeletedFileFieldNames(){

      List fieldNames = new ArrayList();
      for (FieldResult r : this.fieldResults) {
      if (("webpage2".equals(r.getFieldType())) && (r.getResultType() == 0)) {
        fieldNames.add(r.getFieldName());
      }

      if (("html".equals(r.getFieldType())) && (r.getResultType() == 0)) {

            fieldNames.add(r.getFieldName());
      }

      }

      return fieldNames;

  }


  public List<String> getDeletedWebpage2FieldNames() {
    List fieldNames = new ArrayList();
    for (FieldResult r : this.fieldResults) {
      if (("webpage2".equals(r.getFieldType())) && (r.getResultType() == 0)) {
        fieldNames.add(r.getFieldName());
      }
    }
    return fieldNames;
  }

  public void setDifferent(boolean different) {
    this.different = different;
  }

  /**
   * Non-static inner class, so each instance is bound to an enclosing CompareResult;
   * addFieldResult creates them that way.
   */
  public class FieldResult {
    private String typeId;
    private String fieldName;
    private String fieldType;
    private int resultType;

    /**
     * The child id is kept in the field named typeId, while the getter, setter and constructor
     * call it childId.
     */
    public String getChildId()
    {
      return typeId;
    }

    public void setChildId(String childId)
    {
      this.typeId = childId;
    }

    public String getFieldName() {
      return this.fieldName;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    public String getFieldType() {
      return this.fieldType;
    }

    public void setFieldType(String fieldType) {
      this.fieldType = fieldType;
    }

    public int getResultType() {
      return this.resultType;
    }

    public void setResultType(int resultType) {
      this.resultType = resultType;
    }

    public FieldResult(String fieldName, String fieldType, String childId, int resultType) {
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.resultType = resultType;
      this.typeId = childId;
    }
  }

  public void addFieldResult(String fieldName, String fieldType, String childId, int resultType)
  {
    this.fieldResults.add(new FieldResult(fieldName, fieldType, childId, resultType));
  }

  /**
   * Returns the internal list itself, so changes a caller makes to it affect later query results.
   */
  public List<FieldResult> getFieldResults() {
    return this.fieldResults;
  }
}
