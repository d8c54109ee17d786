/*
 * Lucene FieldSelector whose accept method returns null for every field name.
 */
package com.ixsatec.platform.ext.fulltext;

import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;

public class IdentitySelector implements FieldSelector {
  public FieldSelectorResult accept(String fieldName) {
    return null;
  }
}
