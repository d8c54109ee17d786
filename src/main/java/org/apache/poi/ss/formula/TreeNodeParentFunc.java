/*
 * Implements a custom formula that returns the parent of a slash-separated node path by cutting it
 * at its last '/'. It takes exactly two arguments; the first is unwrapped and checked for errors,
 * but only the path shapes the result.
 */
package org.apache.poi.ss.formula;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class TreeNodeParentFunc implements FreeRefFunction{
	public TreeNodeParentFunc(){
		
	}

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		
		switch(args.length){
		case 2:
			break;
		default:
			return ErrorEval.VALUE_INVALID;	
		}

		ValueEval arg = args[0];
		if(arg instanceof RefEval){
			RefEval re = (RefEval)arg;
			arg = re.getInnerValueEval();			
		}
		if(arg instanceof ErrorEval)
			return arg;	
		
		ValueEval pathArg = args[1];
		if(pathArg instanceof RefEval){
			RefEval re = (RefEval)pathArg;
			pathArg = re.getInnerValueEval();			
		}
		if(pathArg instanceof ErrorEval)
			return pathArg;			
		
		String fieldLabel =null;	
		String nodePath = null;
		if(arg instanceof StringEval){
			try{
				fieldLabel = ((StringEval)arg).getStringValue();					
			}catch(Exception ex){}				
		}

		if(pathArg instanceof StringEval){
			try{
				nodePath = ((StringEval)pathArg).getStringValue();					
			}catch(Exception ex){}				
		}	
		
		String  value = null;
		try{
			// For example "a/b/c" gives "a/b". A path whose only slash is first, like "/a", gives
			// #VALUE!, and a path with no slash or a null path throws and is caught as #VALUE!.
			int index=-1;
			if((index = nodePath.lastIndexOf("/"))==0)
				return ErrorEval.VALUE_INVALID;
			else
				value = nodePath.substring(0, index);
			
		}catch(Exception ex){
			return ErrorEval.VALUE_INVALID;
		}
		
		if(value==null || value.length()==0)
			return ErrorEval.VALUE_INVALID;
		else
			return new StringEval(value);		
	}
}
