package com.ixsatec.platform.ext.form.trigger.process;

import com.ixsatec.platform.ext.form.trigger.context.NullType;
import com.ixsatec.platform.runtime.TransactionContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * 执行上下文记录查询，返回记录序号（去掉重复，保持查询顺序）
 */
public class RecordBitSetBuilder {

	public static List<Number> buildList(String sql, List<Object> params, boolean firstOnly) {
		List<Number> list = new ArrayList<Number>();
		BitSet seen = new BitSet();
		try {
			PreparedStatement ps = TransactionContext.getConnection().prepareStatement(sql);
			int index = 1;
			if (params != null) {
				for (Object param : params) {
					if (param instanceof NullType) {
						ps.setNull(index++, ((NullType) param).getJdbcType());
					} else {
						ps.setObject(index++, param);
					}
				}
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int id = rs.getInt(1);
				if (id < 0 || seen.get(id)) {
					continue;
				}
				seen.set(id);
				list.add(id);
				if (firstOnly) {
					break;
				}
			}
			rs.close();
			ps.close();
		} catch (Exception ex) {
			throw new RuntimeException("查询上下文记录时出现异常", ex);
		}
		return list;
	}
}
