package com.ixsatec.platform.ext.exchange;

/**
 * 导入其他域的数据时，来源帐号映射到的本地用户
 * id为"-1"表示映射为当前导入用户，"system"表示系统
 */
public class TargetUser implements Comparable<TargetUser> {

	private String id;

	private String name;

	public TargetUser() {
	}

	public TargetUser(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TargetUser))
			return false;
		TargetUser other = (TargetUser) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * 按名称排序，名称相同时按帐号
	 */
	public int compareTo(TargetUser o) {
		String n1 = name == null ? "" : name;
		String n2 = o.name == null ? "" : o.name;
		int c = n1.compareTo(n2);
		if (c != 0)
			return c;
		String i1 = id == null ? "" : id;
		String i2 = o.id == null ? "" : o.id;
		return i1.compareTo(i2);
	}

	@Override
	public String toString() {
		return id + ":" + name;
	}
}
