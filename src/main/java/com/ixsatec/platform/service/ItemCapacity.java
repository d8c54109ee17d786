package com.ixsatec.platform.service;

/**
 * 许可证授予的容量（如13：每个表单的最大记录数，17：OEM，18：E-Bizsoft）。
 * 容量只来自有效的许可证（见PlatformManager）；没有时不授予任何容量。
 */
public class ItemCapacity {

	private static final ItemCapacity inst = new ItemCapacity();

	public static ItemCapacity getInst() {
		return inst;
	}

	public Integer getCapacity(int index) {
		return 0;
	}
}
