/*
 * Formula function that maps a user account to the name of the first matching user, the inverse of
 * MemberIdFunc. It searches with start 0, limit 1 and the filter (account,eq,<account>). An error
 * argument is returned unchanged. A non-string argument, no match, or any exception during lookup
 * gives #VALUE!.
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.user.UserFinder;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class MemberNameFunc implements FreeRefFunction {

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		switch (args.length) {
			case 1:
				ValueEval arg = args[0];
				if(arg instanceof RefEval){
					RefEval re=(RefEval) arg;
					arg = re.getInnerValueEval();
				}
				if(arg instanceof ErrorEval){ return arg; }
				
				URIInstance inst = new URIInstance();
				inst.addParam("start", "0");
				inst.addParam("limit", "1");
				
				UserFinder uf = new UserFinder();
				try {
					String account = ((StringEval) arg).getStringValue();
					// The account "admin" gets a fixed name without querying, matching the special
					// case in MemberIdFunc in the other direction.
					if("admin".equals(account)){ return new StringEval("管理员"); }
					inst.addParam("bq", "(account,eq," + account + ")");
					ItemFeed feed = uf.find(inst);
					
					if (feed.getTotalCount() == 0) { return ErrorEval.VALUE_INVALID; }
					
					return new StringEval(((User) feed.getItems().get(0)).getName());
				} catch (Exception ex) {
					return ErrorEval.VALUE_INVALID;
				}
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}

}
