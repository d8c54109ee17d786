package com.ixsatec.platform.ext.form.relation;

import com.ixsatec.platform.database.DatabaseModel;
import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.pool.LatestForm;
import com.ixsatec.platform.ext.form.relation.manytomany.ManyToManyOperator;
import com.ixsatec.platform.ext.form.relation.record.QueryRecordSqlBuilder;
import com.ixsatec.platform.ext.form.relation.record.VirtualRecordOperator;
import com.ixsatec.platform.model.exception.PersistenceException;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.Statement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 删除表单前清除它与其他表单的关系：其他表单定义中指向它的关系、多对多关系表、formrelation中的记录
 */
public class ReferenceFieldRemover {

	public static void clear(Form mainForm) {
		String formId = mainForm.getId();
		List<String> related = FormRelationOperator.sourceFormIds(mainForm);
		// 多对多关系表
		for (String sformId : VirtualRecordOperator.manyToManyFormIds(mainForm)) {
			Form sform = Form.load(sformId);
			if (sform == null || sform.getId() == null) {
				continue;
			}
			String rtable = ManyToManyOperator.relationTableName(mainForm.getTableId(), sform.getTableId());
			if (QueryRecordSqlBuilder.columnNames(rtable) != null) {
				try {
					Statement st = TransactionContext.getConnection().createStatement();
					st.executeUpdate("DROP TABLE " + rtable);
					st.close();
				} catch (Exception ex) {
					throw new PersistenceException("删除多对多关系表时出错", ex);
				}
				DatabaseModel.getInstance().removeTableFromModel(rtable);
			}
		}
		// 其他表单中指向该表单的关系
		for (String id : related) {
			Form form = Form.load(id);
			if (form == null || form.getId() == null) {
				continue;
			}
			NodeList nl = form.evaluateXpath("/entry/content/form/relations/relation[@formId='" + formId + "']") == null ? null : form
					.evaluateXpath("/entry/content/form/relations/relation[@formId='" + formId + "']").nodelist();
			if (nl == null || nl.getLength() == 0) {
				continue;
			}
			List<Node> nodes = new ArrayList<Node>();
			for (int i = 0; i < nl.getLength(); i++) {
				nodes.add(nl.item(i));
			}
			for (Node node : nodes) {
				node.getParentNode().removeChild(node);
			}
			form.setContent(form.getCurrentContent());
			form.getContext().partialUpdate(form, "content");
			LatestForm.remove(form.getId());
		}
		FormRelationOperator.deleteRelations(formId);
	}
}
