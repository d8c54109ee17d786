package com.ixsatec.platform.ext.fulltext;

/**
 * 索引队列中的一项任务：更新（action=0）或删除（action=1）一条记录的全文索引
 * 同一记录的同一动作只保留一项（见hashCode）
 */
public class IndexTask {

	public static final int UPDATE = 0;

	public static final int DELETE = 1;

	private String formId;

	private String recordId;

	private String tableId;

	private int action;

	public IndexTask(String formId, String recordId, String tableId, int action) {
		this.formId = formId;
		this.recordId = recordId;
		this.tableId = tableId;
		this.action = action;
	}

	public String getFormId() {
		return formId;
	}

	public String getRecordId() {
		return recordId;
	}

	public String getTableId() {
		return tableId;
	}

	public int getAction() {
		return action;
	}

	@Override
	public int hashCode() {
		int h = 17;
		h = 31 * h + (tableId == null ? 0 : tableId.hashCode());
		h = 31 * h + (recordId == null ? 0 : recordId.hashCode());
		h = 31 * h + action;
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IndexTask))
			return false;
		IndexTask o = (IndexTask) obj;
		return action == o.action && eq(tableId, o.tableId) && eq(recordId, o.recordId);
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return tableId + "#" + recordId + "#" + action;
	}
}
