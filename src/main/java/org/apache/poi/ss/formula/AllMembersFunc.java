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

/**
 * 根据群组名获取群组的所有成员，包括下级群组中的间接成员
 */
public class AllMembersFunc implements FreeRefFunction {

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
				if (!(arg instanceof StringEval)) { return ErrorEval.VALUE_INVALID; }

				String formId = ec.getWorkbook().getSheetName(0);
				int index = -1;
				if ((index = formId.indexOf("#")) > 0) {
					formId = formId.substring(0, index);
				}
				Form form = Form.loadByTableId(formId);

				List<String> list = members(((StringEval) arg).getStringValue(), form.getSpaceId(), false);
				if (list == null || list.size() == 0) { return ErrorEval.VALUE_INVALID; }

				StringBuffer value = new StringBuffer();
				for (String did : list) {
					value.append(did + ",");
				}
				String val = value.substring(0, value.length() - 1);
				return new StringEval("$V(" + val + ")$");
			default:
				return ErrorEval.VALUE_INVALID;
		}
	}

	/**
	 * 群组的全部成员帐号（递归下级群组）；distinct 为真时去掉重复的成员
	 */
	static List<String> members(String groupName, String spaceId, boolean distinct) {
		if (groupName.indexOf('(') >= 0 || groupName.indexOf(')') >= 0) { return null; }
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "1");
		inst.addParam("bq", "(name,eq," + groupName + ")and(typeId,eq," + ("管理员".equals(groupName) ? "4" : "1")
				+ ")and(workspaceId,eq," + spaceId + ")");
		AuthorityFinder af = new AuthorityFinder();
		ItemFeed feed = af.find(inst);
		if (feed.getTotalCount() == 0) { return null; }
		Authority auth = (Authority) feed.getItems().get(0);

		List<String> list = new ArrayList<String>();
		List<String> visited = new ArrayList<String>();
		collect(af, auth.getAuthId(), spaceId, list, visited, distinct);
		return list;
	}

	private static void collect(AuthorityFinder af, String groupId, String spaceId, List<String> list,
			List<String> visited, boolean distinct) {
		if (groupId == null || visited.contains(groupId)) { return; }
		visited.add(groupId);
		// 直接成员
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "-1");
		inst.addParam("bq", "(parentId,eq," + groupId + ")and(typeId,eq,2)and(workspaceId,eq," + spaceId + ")");
		ItemFeed feed = af.find(inst);
		List<String> direct = new ArrayList<String>();
		for (Item item : feed.getItems()) {
			String did = ((Authority) item).getDigitalId();
			if (did == null || direct.contains(did)) { continue; }
			direct.add(did);
			// 去重时整个结果中不重复，否则只在同一群组内不重复
			if (distinct && list.contains(did)) { continue; }
			list.add(did);
		}
		// 下级群组
		inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "-1");
		inst.addParam("bq", "(parentId,eq," + groupId + ")and(typeId,eq,1)and(workspaceId,eq," + spaceId + ")");
		feed = af.find(inst);
		for (Item item : feed.getItems()) {
			collect(af, ((Authority) item).getAuthId(), spaceId, list, visited, distinct);
		}
	}
}
