/*
 * Spreadsheet formula function that takes a digital id and a group name and returns TRUE when a
 * type-2 authority with that id has a parent authority with that name. The workspace comes from
 * the form whose table id is the first sheet name before any '#'. Each matching authority is
 * reloaded as its parent by overwriting its auth id with its parent id. The first parent whose
 * name equals the second argument ends the search.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.priviledge.AuthorityFinder;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import org.apache.poi.ss.formula.eval.BoolEval;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class IsOneOfFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		// Exactly two arguments are accepted; any other count gives #VALUE!.
		switch (args.length) {
			case 2:
				ValueEval arg = args[0];
				if(arg instanceof RefEval){
					RefEval re=(RefEval) arg;
					arg = re.getInnerValueEval();
				}
				if(arg instanceof ErrorEval){ return arg; }
				
				ValueEval arg1 = args[1];
				if(arg1 instanceof RefEval){
					RefEval re=(RefEval) arg1;
					arg1 = re.getInnerValueEval();
				}
				if(arg1 instanceof ErrorEval){ return arg1; }
				
				URIInstance inst = new URIInstance();
				inst.addParam("start", "0");
				inst.addParam("limit", "-1");
				
				String formId = ec.getWorkbook().getSheetName(0);
				int index = -1;
				if ((index = formId.indexOf("#")) > 0) {
					formId = formId.substring(0, index);
				}
				Form form = Form.loadByTableId(formId);
				
				String digitalId = ((StringEval) arg).getStringValue();
				// Parentheses would break the grouping of clauses in the bq filter that the id is
				// spliced into.
				if (digitalId.indexOf('(') >= 0 || digitalId.indexOf(')') >= 0) {
					return ErrorEval.VALUE_INVALID;
				}
				inst.addParam("bq","(digitalId,eq," + digitalId +")and(typeId,eq,2)and(workspaceId," +
						 		   "eq," + form.getSpaceId() + ")");
				
				AuthorityFinder af = new AuthorityFinder();
				ItemFeed feed = af.find(inst);
				// An unknown id is not an error here; the answer is simply FALSE.
				if(feed.getTotalCount() == 0){ return BoolEval.valueOf(false); }
				Authority auth = null;
				for (Object o: feed.getItems()){
					auth = (Authority) o;
					// Loading with the parent id in place of the record's own id turns it into its
					// parent group, whose name is compared next.
					auth.setAuthId(auth.getParentId());
					auth = (Authority) auth.getContext().load(auth);
					// An exception during the comparison, such as a null reload or a non-string
					// second argument, is swallowed and only printed in debug mode, and the next
					// record is tried.
					try {
						if(((StringEval) arg1).getStringValue().equals(auth.getName())){	
							return BoolEval.valueOf(true);
						}
					} catch (Exception ex) {
						if (SystemConfig.getInstance().isDebug()) { ex.printStackTrace(); }
					}
				}
				// No parent of any matching record had the requested name.
				return BoolEval.valueOf(false);
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}

}
