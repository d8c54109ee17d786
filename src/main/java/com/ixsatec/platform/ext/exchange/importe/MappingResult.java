/*
 * Collects the outcome of mapping source fields onto target fields and renders it as XML. Callers
 * add one FieldResult per field through addFieldResult, with SUCCESS, WARNING or ERROR as the
 * result type, and toXml writes the results in insertion order.
 */
package com.ixsatec.platform.ext.exchange.importe;

import java.util.ArrayList;
import java.util.List;

public class MappingResult
{
    /**
     * Codes for FieldResult.resultType; toXml writes the number itself, e.g. 2 for ERROR.
     */
    public static final int SUCCESS = 0;

    public static final int WARNING = 1;

    public static final int ERROR = 2;

    /**
     * Shared with callers: getFieldResults returns this list itself and setFieldResults replaces
     * it, so changes made outside show up in toXml.
     */
    private List<FieldResult> fieldResults = new ArrayList<FieldResult>();

    /**
     * One field's mapping outcome. unique is not a constructor argument; it starts false and
     * changes only through setUnique.
     */
    public static class FieldResult
    {
        private String sourceField;
        
        private String sourceFieldType;
        
        private String targetField;
        
        private String targetFieldType;

        /**
         * Meant to hold one of SUCCESS, WARNING or ERROR; the setter and constructor accept any
         * int.
         */
        private int resultType;

        private boolean unique = false;
        
        private String message;

        public boolean isUnique()
        {
            return unique;
        }

        public void setUnique(boolean unique)
        {
            this.unique = unique;
        }

        public String getSourceField()
        {
            return sourceField;
        }

        public void setSourceField(String sourceField)
        {
            this.sourceField = sourceField;
        }

        public String getTargetField()
        {
            return targetField;
        }

        public void setTargetField(String targetField)
        {
            this.targetField = targetField;
        }

        public int getResultType()
        {
            return resultType;
        }

        public void setResultType(int resultType)
        {
            this.resultType = resultType;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        public String getSourceFieldType()
        {
            return sourceFieldType;
        }

        public void setSourceFieldType(String sourceFieldType)
        {
            this.sourceFieldType = sourceFieldType;
        }

        public String getTargetFieldType()
        {
            return targetFieldType;
        }

        public void setTargetFieldType(String targetFieldType)
        {
            this.targetFieldType = targetFieldType;
        }
        
        public FieldResult(String sourceField, String sourceFieldType, String targetField, String targetFieldType, int resultType,
                String message)
        {
            super();
            this.sourceField = sourceField;
            this.targetField = targetField;
            this.resultType = resultType;
            this.message = message;
            this.sourceFieldType = sourceFieldType;
            this.targetFieldType = targetFieldType;
        }
    }

    public List<FieldResult> getFieldResults()
    {
        return fieldResults;
    }

    public void setFieldResults(List<FieldResult> fieldResults)
    {
        this.fieldResults = fieldResults;
    }

    public void addFieldResult(String sourceField, String sourceFieldType, String targetField, String targetFieldType, int resultType,
            String message)
    {
        this.fieldResults.add(new FieldResult(sourceField, sourceFieldType, targetField, targetFieldType, resultType, message));
    }
    
    /**
     * Each result becomes a fieldResult element with unique as a true/false attribute and one
     * child per property. A null text property gives an empty element, so a result with no message
     * writes <message></message>.
     */
    public String toXml()
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<mappingResult>");
        
        for (FieldResult result : fieldResults)
        {
            xml.append("<fieldResult unique=\"" + result.isUnique() + "\">");
            xml.append("<sourceField>");
            xml.append(result.getSourceField() == null? "" : escapeXml(result.getSourceField()));
            xml.append("</sourceField>");
            
            xml.append("<sourceFieldType>");
            xml.append(result.getSourceFieldType() == null? "" : escapeXml(result.getSourceFieldType()));
            xml.append("</sourceFieldType>");
            
            xml.append("<targetField>");
            xml.append(result.getTargetField() == null? "" : escapeXml(result.getTargetField()));
            xml.append("</targetField>");
            
            xml.append("<targetFieldType>");
            xml.append(result.getTargetFieldType() == null? "" : escapeXml(result.getTargetFieldType()));
            xml.append("</targetFieldType>");
            
            xml.append("<resultType>");
            xml.append(result.getResultType());
            xml.append("</resultType>");
            
            xml.append("<message>");
            xml.append(result.getMessage() == null? "" : escapeXml(result.getMessage()));
            xml.append("</message>");
            xml.append("</fieldResult>");
        }
        
        xml.append("</mappingResult>");
        return xml.toString();
    }

    /**
     * Escapes & first so the entities added for < and > are not escaped again: "a<b" becomes
     * "a&lt;b", whereas escaping & last would give "a&amp;lt;b". Quotes are left as they are,
     * since the values are written only as element text.
     */
    private static String escapeXml(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
