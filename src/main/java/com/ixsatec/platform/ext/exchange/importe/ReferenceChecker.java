/*
 * Resolves a CSV cell during import into the ID of a record in the form that a reference field
 * points to. The constructor reads the field's sourceFormId and sourceFieldName attributes, loads
 * that source form and prepares a query for ID by the source column on the TransactionContext
 * connection, so that connection has to be available when the checker is built. For a tree source
 * field it also maps node paths to node ids. execute then normalises tree paths, runs the query,
 * and returns the found ID, or records an error and passes the value to the next processor.
 */
package com.ixsatec.platform.ext.exchange.importe;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCSVException;
import org.supercsv.util.CSVContext;

public class ReferenceChecker extends CellProcessorAdaptor
{
    private Form form;

    private String fieldName;

    /**
     * Prepared once in init and reused for every cell; its parameter is the cell value or, for a
     * tree field, the node id.
     */
    private PreparedStatement checkStatement;
    
    /**
     * Label of the tree field, used to retry an input path under the root when it does not match
     * as given.
     */
    private String rootValue;

    private Map<Object, Object> valueMap;
    
    protected Set<Object> possibleValues;
    
    private boolean istree = false;
    
    /**
     * Node path to node id. Each path is stored whole and, unless it equals the root label, also
     * without its first segment: "Root/A/B" is stored under both "Root/A/B" and "A/B".
     */
    private Map<Object, Object> nodePaths;

    public ReferenceChecker(Form form, String fieldName)
    {
        init(form, fieldName);
    }

    /**
     * Any failure while loading the source form or preparing the statement is rethrown as a
     * RuntimeException, so the constructor fails instead of returning a checker without a
     * statement.
     */
    private void init(Form form, String fieldName)
    {
        try
        {
            String sourceFormId = form.fieldAttr(fieldName, "sourceFormId");
            String sourceFieldName = form.fieldAttr(fieldName,
                    "sourceFieldName");

            Form sform = new Form();
            sform.setId(sourceFormId);
            sform = (Form) sform.getContext().load(sform);

            String sourceFieldTabName = sform.tableFieldName(sourceFieldName);
            String sql = "SELECT ID FROM " + sform.getTableName() + " WHERE "
                    + sourceFieldTabName + "=?";

            this.checkStatement = TransactionContext
                    .getConnection().prepareStatement(sql);
            // From here form and fieldName refer to the source form and its field, not to the ones
            // passed in.
            this.form = sform;
            this.fieldName = sourceFieldName;
            
            String sfieldType = sform.fieldType(sourceFieldName);
            
            // Assignment inside the test: istree records whether the source field's type is tree.
            if (istree = "tree".equals(sfieldType))
            {
                String coding = sform.treeCoding(sourceFieldName);
                String fieldLabel = sform.fieldLabel(sourceFieldName);
                String[] nodes = coding.split(",");
                nodePaths = new HashMap<Object, Object>();
                
                // every fourth entry of the coding is a node id; map its path (with and without the root label) to it
                for (int i = 0; i < nodes.length; i += 4)
                {
                    String nodePath = sform.treeNodePath(sourceFieldName, nodes[i]);
                    nodePaths.put(nodePath, nodes[i]);
                    
                    if (!nodePath.equals(fieldLabel))
                    {
                        nodePaths.put(nodePath.substring(nodePath.indexOf('/') + 1), nodes[i]);
                    }
                }
                
                possibleValues = createSet(nodePaths.keySet().toArray());
                rootValue = fieldLabel;
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Returns a HashSet of the array elements; a null or empty array gives an empty set. The
     * capacity 4*nb/3+1 keeps nb entries under the 0.75 load factor, e.g. 6 entries get capacity 9
     * and fit without a resize.
     */
    private static Set<Object> createSet(Object[] arr)
    {
        int nb = arr == null ? 0 : arr.length;
        
        if (nb == 0)
        {
            return new HashSet<Object>();
        }

        final HashSet<Object> set = new HashSet<Object>(4 * nb / 3 + 1);

        for (int i = 0; i < arr.length; i++)
        {
            set.add(arr[i]);
        }

        return set;
    }

    public ReferenceChecker(Form form, String fieldName, CellProcessor next)
    {
        super(next);
        init(form, fieldName);
    }
    
    /**
     * A blank value gets an error message and is returned unchanged, without reaching next. A tree
     * value is trimmed and loses one leading slash, and is accepted only if it, or the root label
     * plus "/" plus it, is a known path; otherwise the error is set and null returned. With no
     * matching row the error is set and next gets the value; any exception is wrapped in a
     * SuperCSVException.
     */
    @Override
    public Object execute(Object value, CSVContext context)
            throws SuperCSVException, ClassCastException
    {
        try
        {
            if (value == null || value.toString().trim().equals(""))
            {
                setErrorInfo("第 " + (context.columnNumber + 1) + " 列，输入值不能为空");
                return value;
            }

            setOriginalValue(value);
            Object newValue = value;
            
            if (istree)
            {
                if (newValue instanceof String)
                {
                    newValue = newValue.toString().trim();
                }
                
                if (newValue.toString().startsWith("/"))
                {
                    newValue = newValue.toString().substring(1);
                }
                
                if (!this.possibleValues.contains(newValue))
                {
                    if (rootValue != null && !this.possibleValues.contains(rootValue + "/" + newValue))
                    {
                        Object info = newValue;
                        
                        if (this.valueMap != null)
                        {
                            info = valueMap.get(newValue);
                        }
                        
                        setErrorInfo("第 " + (context.columnNumber + 1) + " 列，"
                                + "输入值 \"" + value + "\" 未在树中找到对应节点");
                        return null;
                    }
                }
                
                // The accepted path becomes its node id for the query, e.g. " /A/B" has become
                // "A/B" and is now replaced by the id mapped to "A/B".
                newValue = nodePaths.get(newValue);
            }
            
            checkStatement.setObject(1, newValue);
            ResultSet rs = checkStatement.executeQuery();
            // Only the first matching row is used, and the result set is closed on both branches
            // before returning.
            if (rs.next())
            {
                newValue = rs.getObject(1);
                rs.close();
                return newValue;
            }
            else
            {
                rs.close();
                Object info = newValue;

                if (valueMap != null)
                {
                    info = valueMap.get(newValue);
                }

                setErrorInfo("第 " + (context.columnNumber + 1) + " 列，" 
                        + "输入值 \"" + value + "\" 未在引用的表单中找到对应记录");
                return next.execute(newValue, context);
            }
        }
        catch (Exception ex)
        {
            throw new SuperCSVException("导入数据时出现错误", context, ex);
        }
    }
}
