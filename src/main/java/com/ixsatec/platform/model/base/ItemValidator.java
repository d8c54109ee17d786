/*
 * Contract for custom rules that check a definition string, reporting failure by throwing
 * ValidationException.
 */
package com.ixsatec.platform.model.base;

import com.ixsatec.platform.model.exception.ValidationException;

/**
 * 企业级对象合法性校验的接口
 * 用户扩展自定义的规则以实现对企业级对象实例存入数据的合法性校验。
 * 
 *
 */
public interface ItemValidator {

	public void validate(String definition) throws ValidationException;
	
}
