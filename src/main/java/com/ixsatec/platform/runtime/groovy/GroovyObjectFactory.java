package com.ixsatec.platform.runtime.groovy;

/**
 * 按类名创建对象（访问检查器、序列化器、校验器等插件）
 */
public class GroovyObjectFactory {

	private static final GroovyObjectFactory instance = new GroovyObjectFactory();

	public static GroovyObjectFactory getInstance() {
		return instance;
	}

	public Object createObject(String className) {
		try {
			return Class.forName(className, true, GroovyObjectFactory.class.getClassLoader()).newInstance();
		} catch (Exception ex) {
			throw new RuntimeException("无法创建对象" + className, ex);
		}
	}
}
