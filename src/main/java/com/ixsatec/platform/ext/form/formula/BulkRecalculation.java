package com.ixsatec.platform.ext.form.formula;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.table.TableConstants;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.util.CloseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 批量重算记录的公式字段（导入记录之后执行公式计算）
 */
public class BulkRecalculation {

	private static final int BATCH_SIZE = 200;

	/**
	 * idsFile 中每行一个导入成功的记录ID
	 */
	public static void calculateAllForImport(String formId, String idsFile) {
		if (formId == null || idsFile == null || !new File(idsFile).exists()) {
			return;
		}
		Form form = Form.load(formId);
		List<String> fieldNames = new ArrayList<String>();
		for (String fieldName : FormulaEval.formulaFieldNames(form)) {
			// 流水号字段在导入时已经编号
			if ("serial".equals(form.fieldType(fieldName))) {
				continue;
			}
			fieldNames.add(fieldName);
		}
		if (fieldNames.size() == 0) {
			return;
		}
		StringBuffer sql = new StringBuffer("UPDATE " + form.getTableName() + " SET ");
		for (int i = 0; i < fieldNames.size(); i++) {
			sql.append((i > 0 ? ", " : "") + form.tableFieldName(fieldNames.get(i)) + " = ?");
		}
		sql.append(" WHERE ID = ?");

		BufferedReader br = null;
		PreparedStatement ps = null;
		FormulaEval fe = FormulaEvalPoolFactory.borrowFormulaEval(formId);
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(idsFile), "UTF-8"));
			Connection con = TransactionContext.getConnection();
			ps = con.prepareStatement(sql.toString());
			int counter = 0;
			String line = null;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				Record r = new Record(form);
				r.setId(line);
				try {
					r = (Record) r.getContext().load(r);
				} catch (Exception ex) {
					continue;
				}
				if (r == null) {
					continue;
				}
				Map<String, Object> data = recalculate(fe, r);
				int index = 1;
				for (String fieldName : fieldNames) {
					Object value = data.get(form.tableFieldName(fieldName));
					if (value == null) {
						ps.setNull(index++, TableConstants.getSQLType(form.fieldType(fieldName)));
					} else {
						ps.setObject(index++, value);
					}
				}
				ps.setInt(index, Integer.parseInt(line));
				ps.addBatch();
				if (++counter % BATCH_SIZE == 0) {
					ps.executeBatch();
				}
			}
			if (counter % BATCH_SIZE != 0) {
				ps.executeBatch();
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			throw new RuntimeException("执行公式计算时出现异常", ex);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
			}
			CloseHelper.closeReader(br);
			FormulaEvalPoolFactory.returnFormulaEval(formId, fe);
		}
	}

	/**
	 * 重算一条记录的公式字段，返回计算后的数据（键为表字段名）；
	 * 有启用公式的引用字段时回填后再算一次
	 */
	public static Map<String, Object> recalculate(FormulaEval fe, Record r) {
		Map<String, Object> data = FormulaEval.recordData(r);
		fe.evaluate(data);
		if (r.getForm().hasReferenceFormulaField()) {
			FillRecord.fill(r, data);
			data = FormulaEval.recordData(r);
			fe.reset();
			fe.evaluate(data);
		}
		return data;
	}
}
