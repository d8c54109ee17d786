/*
 * Implements a custom formula that joins its arguments into a "$V(a,b,...)$" vector string, the
 * format the tree-node functions return and accept.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class VectorFunc implements FreeRefFunction{
	public VectorFunc(){
		
	}

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		if(args.length==0)
			return new StringEval("$V()$");
		
		StringBuffer sb = new StringBuffer();
		for(ValueEval arg : args){
			if(arg instanceof RefEval){
				RefEval re = (RefEval)arg;
				arg = re.getInnerValueEval();			
			}
			
			if(arg instanceof ErrorEval)
				continue;
		
			// Error values are skipped and other types such as blanks add nothing. Numbers use
			// Java's double text, so 3 is written as "3.0" and ("a", 3) gives "$V(a,3.0)$".
			if(arg instanceof StringEval)
				sb.append(((StringEval)arg).getStringValue() + ",");	
			else if(arg instanceof NumberEval)
				sb.append(((NumberEval)arg).getNumberValue() + ",");	
		}
		
		String value = sb.toString();
		if(value.endsWith(","))
			value = value.substring(0,value.length()-1);
		
		if(value.length()==0)
			return new StringEval("$V()$");
		else
			return new StringEval("$V("+value+")$");		
	}
}
