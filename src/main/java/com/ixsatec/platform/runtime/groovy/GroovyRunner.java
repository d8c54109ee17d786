package com.ixsatec.platform.runtime.groovy;

import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.conf.SystemConfig;

import groovy.lang.Binding;
import groovy.util.GroovyScriptEngine;

/**
 * 运行groovy.scripts.path下的Groovy脚本，编译后的脚本被缓存
 */
public class GroovyRunner {

	private static GroovyRunner instance;

	private GroovyScriptEngine engine;

	private GroovyRunner() {
		try {
			engine = new GroovyScriptEngine(SystemConfig.getInstance().getProperty("groovy.scripts.path"),
					GroovyRunner.class.getClassLoader());
		} catch (Exception ex) {
			throw new RuntimeException("GroovyRunner初始化失败", ex);
		}
	}

	public static synchronized GroovyRunner getInstance() {
		if (instance == null)
			instance = new GroovyRunner();
		return instance;
	}

	/**
	 * 运行脚本并返回其结果
	 * @param script 相对于groovy.scripts.path的脚本路径
	 * @param binding 脚本的变量，可为null
	 */
	public Object run(String script, Binding binding) {
		try {
			return engine.run(script, binding == null ? new Binding() : binding);
		} catch (Exception ex) {
			throw new RuntimeException("运行脚本" + script + "出错", ex);
		}
	}

	/**
	 * 预先运行（编译）所有上下文装配脚本
	 */
	public static void runAll() {
		for (String script : ContextDirectory.getDirectories()) {
			getInstance().run(script, null);
		}
	}
}
