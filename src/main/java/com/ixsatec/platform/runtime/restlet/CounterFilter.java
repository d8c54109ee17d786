package com.ixsatec.platform.runtime.restlet;

import org.restlet.Context;
import org.restlet.Filter;

/**
 * REST请求链的第一个过滤器，所有请求直接交给下一个过滤器（SecurityFilter）
 */
public class CounterFilter extends Filter {

	public CounterFilter(Context context) {
		super(context);
	}
}
