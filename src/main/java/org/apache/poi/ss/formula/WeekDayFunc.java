/*
 * Implements a WEEKDAY-style formula that returns the Calendar day-of-week number of one date
 * argument, 1 for Sunday through 7 for Saturday.
 */
package org.apache.poi.ss.formula;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NumberEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;
import org.apache.poi.ss.usermodel.DateUtil;

public class WeekDayFunc implements FreeRefFunction{
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
	public WeekDayFunc(){		
	}

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		switch(args.length){
		case 1:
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
				
		Date val=null;
		// Strings must carry the full "yyyy-MM-dd HH:mm:ss" date and time; a bare date fails to
		// parse, and that failure, like any other argument type, gives #N/A.
		if(arg instanceof StringEval){
			try{
				val = sdf.parse(((StringEval)arg).getStringValue());					
			}catch(Exception ex){}				
		}
		
		if(arg instanceof NumberEval){
			// Numbers are spreadsheet date serials, converted by POI's DateUtil.
			val = DateUtil.getJavaDate(((NumberEval)arg).getNumberValue());				
		}		
		if(val==null)
			return ErrorEval.NA;
		
		// The JVM's default time zone decides which calendar day the instant falls on.
		Calendar cal = Calendar.getInstance();
		cal.setTime(val);		
		return new NumberEval(cal.get(Calendar.DAY_OF_WEEK));		
	}
}
