package com.ixsatec.platform.model.base;

import com.ixsatec.platform.runtime.groovy.GroovyRunner;

import groovy.lang.Binding;

/**
 * 运行类型的上下文装配脚本，创建企业级对象的上下文
 */
public class ItemContextBuilder {

	public static ItemContext createItemContext(String directory, Binding binding) {
		return (ItemContext) GroovyRunner.getInstance().run(directory, binding);
	}
}
