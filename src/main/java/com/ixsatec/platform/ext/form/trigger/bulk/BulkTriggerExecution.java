package com.ixsatec.platform.ext.form.trigger.bulk;

import com.ixsatec.platform.ext.form.Form;
import com.ixsatec.platform.ext.form.Record;
import com.ixsatec.platform.ext.form.trigger.context.ExecutionContext;
import com.ixsatec.platform.ext.form.trigger.context.ValueConverter;
import com.ixsatec.platform.ext.form.trigger.exec.Logger;
import com.ixsatec.platform.ext.form.trigger.process.TriggerAction;
import com.ixsatec.platform.ext.form.trigger.process.TriggerActionPoolFactory;
import com.ixsatec.platform.runtime.TransactionContext;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 导入之后对导入的记录执行回写公式：新建的记录执行新建回写公式，更新的记录（临时表中有它修改前的值）执行修改回写公式
 */
public class BulkTriggerExecution {

	/**
	 * @param formId 导入的表单
	 * @param idsFile 导入的记录序号，每行一个
	 * @param tempTableName 更新导入时修改前的记录（至少有 ID 列），可为 null
	 */
	public static void executeAllForImport(String formId, String idsFile, String tempTableName) {
		Form form = Form.load(formId);
		if (form == null || form.getId() == null || !form.isEnableTrigger()) {
			return;
		}
		Set<Integer> ids = readIds(idsFile);
		Map<Integer, Map<String, Object>> previous = readPrevious(tempTableName);
		if (previous == null) {
			if (Logger.isEnable(form.getSpaceId())) {
				Logger.log(form.getSpaceId(), form.getLabel(), "", "读取临时表“" + tempTableName + "”中修改前的记录时发生异常，未执行回写公式");
			}
			return;
		}
		List<Integer> all = new ArrayList<Integer>(ids);
		for (Integer id : previous.keySet()) {
			if (!ids.contains(id)) {
				all.add(id);
			}
		}
		if (all.isEmpty()) {
			return;
		}
		TriggerAction ta = TriggerActionPoolFactory.borrowFormulaEval(formId);
		try {
			if (!ta.hasUpdateOrCreateTriggers()) {
				return;
			}
			for (Integer id : all) {
				try {
					TransactionContext.clearThreadLocalPerStep();
					TransactionContext.begin();
					Record r = new Record(form);
					r.setId(id.toString());
					r = (Record) r.getContext().load(r);
					ExecutionContext ec = new ExecutionContext();
					ec.setImporte(true);
					ec.setCurrentRecord(r);
					Map<String, Object> pdata = previous.get(id);
					if (pdata != null) {
						Record p = r;
						if (pdata.size() > 1) {
							p = new Record(form);
							for (Map.Entry<String, Object> e : pdata.entrySet()) {
								ValueConverter.set(p, e.getKey(), e.getValue());
							}
							p.setId(id.toString());
						}
						ec.setTriggerType("update");
						ec.setPreviousRecord(p);
					} else {
						ec.setTriggerType("create");
						ec.setPreviousRecord(r);
					}
					TransactionContext.setTriggerContext(ec);
					ta.execute(ec);
					TransactionContext.commit();
				} catch (Exception ex) {
					TransactionContext.rollback();
					if (SystemConfig.getInstance().isDebug()) {
						ex.printStackTrace();
					}
					if (Logger.isEnable(form.getSpaceId())) {
						Logger.log(form.getSpaceId(), form.getLabel(), "", "导入的记录“" + id + "”执行回写公式时发生异常“" + Logger.getErrorInfo(ex) + "”");
					}
				}
			}
		} finally {
			TriggerActionPoolFactory.returnFormulaEval(formId, ta);
			TransactionContext.close();
		}
	}

	private static Set<Integer> readIds(String idsFile) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		if (idsFile == null) {
			return ids;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(idsFile), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					try {
						ids.add(Integer.valueOf(line));
					} catch (NumberFormatException ex) {
					}
				}
			}
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ex) {
			}
		}
		return ids;
	}

	/**
	 * 临时表中修改前的记录：序号 → 列名 → 值
	 */
	private static Map<Integer, Map<String, Object>> readPrevious(String tempTableName) {
		Map<Integer, Map<String, Object>> map = new HashMap<Integer, Map<String, Object>>();
		if (tempTableName == null || tempTableName.trim().length() == 0) {
			return map;
		}
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement("SELECT * FROM " + tempTableName);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				Integer id = null;
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String col = md.getColumnName(i).toUpperCase();
					Object val = rs.getObject(i);
					if ("ID".equals(col) && val != null) {
						id = Integer.valueOf(val.toString());
					}
					row.put(col, val);
				}
				if (id != null && !map.containsKey(id)) {
					map.put(id, row);
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			if (SystemConfig.getInstance().isDebug()) {
				ex.printStackTrace();
			}
			return null;
		}
		return map;
	}
}
