/*
 * Implements the same lookup as the descendant-listing formula but through getDirectSubNodeString,
 * so the result holds only the children the form reports directly under each node, as a "$V(...)$"
 * string of paths. Arguments are (field label, node path) or (form label, field label, node path).
 * Failures inside the form lookup return "$V()$".
 */
package org.apache.poi.ss.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.RefEval;
import org.apache.poi.ss.formula.eval.StringEval;
import org.apache.poi.ss.formula.eval.ValueEval;
import org.apache.poi.ss.formula.functions.FreeRefFunction;

public class TreeNodeDirectChildrenFunc implements FreeRefFunction{
	public TreeNodeDirectChildrenFunc(){
		
	}

	@Override
	public ValueEval evaluate(ValueEval[] args, OperationEvaluationContext ec) {
		
		// With three arguments the form label sits first, shifting the field label and path one
		// place to the right; other counts give #VALUE!.
		int index=0;
		switch(args.length){
		case 3:
			index=1;
			break;
		case 2:
			break;
		default:
			return ErrorEval.VALUE_INVALID;	
		}

		// Each argument cell reference is unwrapped, and an error value is returned as the formula
		// result.
		ValueEval arg = args[index];
		if(arg instanceof RefEval){
			RefEval re = (RefEval)arg;
			arg = re.getInnerValueEval();			
		}
		if(arg instanceof ErrorEval)
			return arg;	
		
		ValueEval pathArg = args[index+1];
		if(pathArg instanceof RefEval){
			RefEval re = (RefEval)pathArg;
			pathArg = re.getInnerValueEval();			
		}
		if(pathArg instanceof ErrorEval)
			return pathArg;			
		
		String fieldLabel =null;	
		String nodePath = null;
		// Values of other types stay null; a null path makes the startsWith call below throw,
		// which ends in $V()$.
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
		String formLabel=null;
		if(args.length==3){
			ValueEval formArg = args[0];
			if(formArg instanceof RefEval){
				RefEval re = (RefEval)formArg;
				formArg = re.getInnerValueEval();			
			}
			if(formArg instanceof ErrorEval)
				return formArg;	
			
			if(formArg instanceof StringEval){
				try{
					formLabel = ((StringEval)formArg).getStringValue();					
				}catch(Exception ex){}				
			}				
		}
		
		// the first sheet's name holds the form table id, optionally followed by "#..."
		String formId = ec.getWorkbook().getSheetName(0);
		int hashIndex =-1;
		// A '#' at index 0 is not treated as a separator, so such a name is used whole.
		if((hashIndex = formId.indexOf("#"))>0)
			formId = formId.substring(0,hashIndex);
		
		Form form=null;
		String fieldName=null;
		try{
			form = Form.loadByTableId(formId);
			
			if(formLabel!=null){
				// A form label switches to the form with that label in the same space, or gives
				// #VALUE! if none exists.
				form = LatestForm.findOneByLabel(form.getSpaceId(), formLabel);	
				if(form==null)return ErrorEval.VALUE_INVALID;
			}
			
			
			fieldName = form.fieldNameByLabel(fieldLabel);
			if(fieldName==null || fieldName.trim().length()==0)return ErrorEval.VALUE_INVALID;
			
			String fieldType = form.fieldType(fieldName);			
			// Reference fields redirect to Form.load of their sourceFormId and to their
			// sourceFieldName.
			if("reference".equals(fieldType)){				
				String sourceFormId = form.fieldAttr(fieldName, "sourceFormId");
				fieldName = form.fieldAttr(fieldName, "sourceFieldName");
				
				form = Form.load(sourceFormId);	
			}

			// a node path given as a vector "$V(a,b,...)$" is expanded item by item
			StringBuffer sb = new StringBuffer();			
			if(nodePath.startsWith("$V(") && nodePath.endsWith(")$")){
				nodePath = nodePath.substring(3,nodePath.length()-2);
				String[] nodePaths = nodePath.split(",");
				// idlist merges the children of all vector items without repeats, e.g. items
				// returning "5,6" and "6" give 5,6.
				List<String> idlist = new ArrayList<String>();					

				for(String nodePathItem : nodePaths){						
					String str = form.getDirectSubNodeString(fieldName,form.treeNodeId(fieldName, nodePathItem));			
					String[] ids=str.split(",");
					
					for(String id : ids){
						String idt = id.trim();
						if(idt.length()>0 && !idlist.contains(idt)){
							idlist.add(idt);
						}
					}
				}
				
				for(String id:idlist){
					sb.append(form.treeNodePath(fieldName, id.trim()) + ",");
				}

			}else{
				String str = form.getDirectSubNodeString(fieldName,form.treeNodeId(fieldName, nodePath));
				
				// Blank entries from splitting, such as the single empty string from "", are
				// skipped.
				String[] ids=str.split(",");
				for(String id : ids){
					if(id.trim().length()>0){
						sb.append(form.treeNodePath(fieldName, id.trim()) + ",");
					}
				}
			}
			
			value = sb.toString();
			// Strip the comma added after the last path.
			if(value.endsWith(","))
				value = value.substring(0,value.length()-1);
		}catch(Exception ex){
			return new StringEval("$V()$");
		}
		
		if(value==null || value.length()==0)
			return new StringEval("$V()$");
		else
			return new StringEval("$V("+value+")$");		
	}
}
