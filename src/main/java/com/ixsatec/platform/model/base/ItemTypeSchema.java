package com.ixsatec.platform.model.base;

/**
 * 定义企业级对象的Schema语义
 * 
 *
 */
public class ItemTypeSchema {
	
}
