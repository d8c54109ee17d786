/*
 * Holds a resource request identifier and its parameters as a decoded name-to-value map. setUri
 * stores the raw string and merges its name=value pairs into the map; typed getters read single
 * values, addParam adds more, and toURIString encodes the map back.
 */
package com.ixsatec.platform.model.base.uri;

import com.ixsatec.platform.model.base.Item;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 企业级对象资源网络请求标识的包装类
 * 在RESTful服务中用来表述资源的请求与结果的标识。
 * 
 *
 */
public class URIInstance extends Item{
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * setUri never clears this map, so earlier pairs survive unless a later pair reuses the name.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private String uri;

	private boolean enableOr = false;
	
	public boolean isEnableOr() {
		return enableOr;
	}

	public void setEnableOr(boolean enableOr) {
		this.enableOr = enableOr;
	}

	/**
	 * 解析URI字符串中的参数
	 * @param uri 资源标识
	 */
	private void parse(String uri){
		try {
			String[] vars = uri.split("&");
			for (String var : vars) {
				// Only the text between the first and second '=' is kept; "a=" or "a" yields one
				// part and is skipped.
				String[] vals = var.split("=");
				if (vals.length < 2)
					continue;
				String name = vals[0];
				String value = vals[1];
				params.put(name, URLDecoder.decode(value, "UTF-8"));
			}
	
		} catch (Exception ex) {
			// A bad escape ends parsing here, keeping the pairs already stored.
			ex.printStackTrace();
		}
	}
	
	/**
	 * 获取资源标识的参数
	 * @return 返回类型Map<String, String>
	 */
	public Map<String, String> getParams(){
		return this.params;
	}
	
	/**
	 * 获取资源标识的URI字符串
	 * @return 返回类型字符串
	 */
	public String getUri() {
		return uri;
	}
	
	/**
	 * 获得请求参数中某个参数的值
	 * @param paramName 参数的名称
	 * @return
	 */
	public String getString(String paramName){
		return params.get(paramName);
	}
	
	/**
	 * 设置URI表述的完整标识
	 * @param uri 参数为指定的字符串类型URI标识
	 */
	public void setUri(String uri){
		this.uri = uri;
		this.parse(uri);
	}
	
	/**
	 * 获得请求参数中某个参数的值，并返回为整型
	 * @param paramName 参数名
	 * @return 返回为整型
	 */
	public Integer getInteger(String paramName){
		String value = params.get(paramName);
		// Integer.decode reads "0x1F" as 31 and "010" as 8; non-numbers throw
		// NumberFormatException.
		if(value == null)
			return null;
		else
			return Integer.decode(value);
	}
	
	/**
	 * 获得请求参数中某个参数的值，并返回为布尔型
	 * @param paramName 参数名
	 * @return 返回为布尔型
	 */
	public Boolean getBoolean(String paramName){
		
		String value = params.get(paramName);
		// Missing names give false, not null; only "true" in any letter case gives true.
		if(value == null)
			return false;

		return Boolean.valueOf(value);
	}
	
	/**
	 * 增加请求资源标识上的参数
	 * @param name 参数名
	 * @param value 参数值
	 */
	public void addParam(String name, Object value){
		if(value == null) return;
		params.put(name, value.toString());
	}
	
	/**
	 * 转化为标识的URI
	 * @return string类型
	 */
	public String toURIString(){
		try{
			
			StringBuffer sb = new StringBuffer();
			// Pairs follow HashMap order, not insertion order; only values are URL-encoded, keys
			// are written raw.
			for(String key : params.keySet()){
				sb.append(key + "=" + (params.get(key) == null ? "" : URLEncoder.encode(params.get(key), "UTF-8" )) + "&");
			}
			
			String uri = sb.toString();
			
			//移除结尾的&
			if (uri.endsWith("&")) {
				uri = uri.substring(0, uri.length() - 1);
			}
			
			return uri;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
	}
}
