/*
 * Spreadsheet formula function that takes one group name and returns the distinct digital ids of
 * that group's members, as a string such as $V(id1,id2)$. The workspace comes from the form whose
 * table id is the first sheet's name, cut before any '#'. The authority finder is queried twice:
 * first for the group itself with limit 1, then for all type-2 authorities whose parent is that
 * group. A wrong argument count, an unknown group or a group with no members gives #VALUE!.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.priviledge.AuthorityFinder;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class GroupMembersFunc implements FreeRefFunction {

    @Override
    public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
        // Only one argument is accepted; any other count falls to the default #VALUE! result.
        switch (args.length) {
            case 1:
                ValueEval arg = args[0];
                // A cell reference is unwrapped to its value, so the name can come from a cell or
                // a literal; an error in that cell is passed through unchanged.
                if (arg instanceof RefEval) {
                    RefEval re = (RefEval) arg;
                    arg = re.getInnerValueEval();
                }
                if (arg instanceof ErrorEval) { return arg; }
                
                URIInstance inst = new URIInstance();
                inst.addParam("start", "0");
                inst.addParam("limit", "1");
                
                // The first sheet's name carries the form's table id, optionally followed by '#'
                // and more text, e.g. 'T100#calc' gives 'T100'; because the test is index > 0, a
                // name starting with '#' is kept whole.
                String formId = ec.getWorkbook().getSheetName(0);
                int index = -1;
                if ((index = formId.indexOf("#")) > 0) {
                    formId = formId.substring(0, index);
                }
                Form form = Form.loadByTableId(formId);
                
                String groupName = ((StringEval) arg).getStringValue();
                // Parentheses are rejected because the name is spliced into the bq filter, whose
                // clauses are delimited by parentheses.
                if (groupName.indexOf('(') >= 0 || groupName.indexOf(')') >= 0) {
                    return ErrorEval.VALUE_INVALID;
                }
                // The group is matched by name and workspace, with type id 4 for one specific
                // group name and 1 for every other name.
                inst.addParam("bq", "(name,eq," + groupName + ")and(typeId,eq,"+("管理员".equals(groupName) ? "4" : "1")+")and(workspaceId,eq," + form.getSpaceId() + ")");
                
                AuthorityFinder af = new AuthorityFinder();
                ItemFeed feed = af.find(inst);
                
                if (feed.getTotalCount() == 0) { return ErrorEval.VALUE_INVALID; }
                
                // Only the first match is used, since the query above asked for at most one.
                Authority auth = (Authority) feed.getItems().get(0);
                
                inst = new URIInstance();
                inst.addParam("start", "0");
                inst.addParam("limit", "-1");
                
                // Members are the type-2 authorities in the same workspace whose parent id is the
                // group found above.
                inst.addParam("bq", "(parentId,eq," + auth.getAuthId() + ")and(typeId,eq,2)" +
                		           "and(workspaceId,eq," + form.getSpaceId() + ")");
                feed = af.find(inst);
                
                if (feed.getTotalCount() == 0) { return ErrorEval.VALUE_INVALID; }
                List<String> list = new ArrayList<String>();
                
                // Duplicate ids are dropped while first-seen order is kept, so members a, b, a
                // give the list a, b.
                for (Item item : feed.getItems()) {
                    if (!list.contains(((Authority) item).getDigitalId())) {
                        list.add(((Authority) item).getDigitalId());
                    }
                }
                
                StringBuffer value = new StringBuffer();
                for (String did : list) {
                    value.append(did + ",");
                }
                String val = value.toString();
                if (val == null || val.length() == 0) { return ErrorEval.VALUE_INVALID; }
                // The trailing comma is removed: ids a and b build 'a,b,', which becomes 'a,b' and
                // is returned as $V(a,b)$.
                val = val.substring(0, val.length() - 1);
                
                return new StringEval("$V(" + val + ")$");

            default:
                return ErrorEval.VALUE_INVALID;
        }
    }

}
