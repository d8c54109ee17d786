/*
 * Spreadsheet formula function that maps one member digital id to the name of the group it belongs
 * to. It finds the first type-2 authority with that id in the form's workspace, then reloads it
 * under its parent id to get the parent group's record and returns that record's name. The
 * workspace comes from the form whose table id is the first sheet name before any '#'. A
 * non-string argument, parentheses in the id, no matching member or a failed parent load give
 * #VALUE!, and error arguments pass through.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.priviledge.AuthorityFinder;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class MemberGroupFunc implements FreeRefFunction {

    @Override
    public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
        switch (args.length) {
            case 1:
                ValueEval arg = args[0];
                if (arg instanceof RefEval) {
                    RefEval re = (RefEval) arg;
                    arg = re.getInnerValueEval();
                }
                if (arg instanceof ErrorEval) { return arg; }
                // Numbers, booleans and blanks are rejected before the cast below.
                if (!(arg instanceof StringEval)) { return ErrorEval.VALUE_INVALID; }
                String digitalId = ((StringEval) arg).getStringValue();
                // Parentheses would break the grouping of clauses in the bq filter that the id is
                // spliced into.
                if (digitalId.indexOf('(') >= 0 || digitalId.indexOf(')') >= 0) { return ErrorEval.VALUE_INVALID; }
                
                URIInstance inst = new URIInstance();
                inst.addParam("start", "0");
                // Only the first matching member is needed, so for a member in several groups the
                // name comes from whichever record is listed first.
                inst.addParam("limit", "1");
                
                String formId = ec.getWorkbook().getSheetName(0);
                int index = -1;
                if ((index = formId.indexOf("#")) > 0) { formId = formId.substring(0, index); }
                Form form = Form.loadByTableId(formId);
                
                inst.addParam("bq", "(digitalId,eq," + digitalId + ")and(typeId,eq,2)" +
                		            "and(workspaceId,eq," + form.getSpaceId() + ")");
                AuthorityFinder af = new AuthorityFinder();
                ItemFeed feed = af.find(inst);
                
                if (feed.getTotalCount() == 0) { return ErrorEval.VALUE_INVALID; }
                
                Authority auth = (Authority) feed.getItems().get(0);
                // Overwriting the auth id with the parent id makes the load below fetch the parent
                // group instead of the member.
                auth.setAuthId(auth.getParentId());
                
                auth = (Authority) auth.getContext().load(auth);
                
                // A null load means no parent record was found for the member's parent id.
                if (auth == null) { return ErrorEval.VALUE_INVALID; }
                
                return new StringEval(auth.getName());
            default:
                return ErrorEval.VALUE_INVALID;
        }
    }

}
