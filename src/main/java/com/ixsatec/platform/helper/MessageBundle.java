package com.ixsatec.platform.helper;

import com.ixsatec.platform.runtime.conf.SystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * 服务端的国际化消息，资源文件为 i18n/messages_&lt;语言&gt;[_&lt;地区&gt;].properties（UTF-8）<br>
 * locale为"zh-CN"、"en"、"zh-TW"这样的字符串（i18next的cookie），为空时用系统的locale；
 * 没有对应资源文件的语言用zh-CN，资源文件里没有的key先到zh-CN里找，都没有返回key本身
 */
public class MessageBundle {

	public static final String BASE_NAME = "i18n.messages";
	public static final Locale DEFAULT_LOCALE = Locale.SIMPLIFIED_CHINESE;

	private static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {
		@Override
		public List<String> getFormats(String baseName) {
			return Collections.singletonList("java.properties");
		}

		@Override
		public Locale getFallbackLocale(String baseName, Locale locale) {
			return DEFAULT_LOCALE.equals(locale) ? null : DEFAULT_LOCALE;
		}

		// 按UTF-8读，Java 8的PropertyResourceBundle默认是ISO-8859-1
		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
				throws IOException {
			InputStream is = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties"));
			if (is == null) {
				return null;
			}
			try {
				return new PropertyResourceBundle(new InputStreamReader(is, StandardCharsets.UTF_8));
			} finally {
				is.close();
			}
		}
	};

	public static String getMessage(String key, String locale) {
		String message = lookup(key, toLocale(locale));
		return message == null ? key : message;
	}

	public static String formatMessage(String key, String locale, Object... args) {
		Locale l = toLocale(locale);
		String pattern = lookup(key, l);
		return pattern == null ? key : new MessageFormat(pattern, l).format(args);
	}

	/**
	 * 附加在其他消息后面的提示语（如超出容量时的提示），查找规则同getMessage；locale为null时用系统的locale
	 */
	public static String getMessageTip(String key, String locale) {
		return getMessage(key, locale);
	}

	private static String lookup(String key, Locale locale) {
		if (key == null) {
			return null;
		}
		String message = find(key, locale);
		if (message == null && !DEFAULT_LOCALE.equals(locale)) {
			message = find(key, DEFAULT_LOCALE);
		}
		return message;
	}

	private static String find(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(BASE_NAME, locale, MessageBundle.class.getClassLoader(), CONTROL).getString(key);
		} catch (MissingResourceException ex) {
			return null;
		}
	}

	/**
	 * "zh-CN"、"zh_CN"、"en" => Locale，为空时用系统的locale
	 */
	static Locale toLocale(String locale) {
		if (locale == null || locale.trim().length() == 0) {
			try {
				locale = SystemConfig.getLocale();
			} catch (Exception ex) {
				locale = null;
			}
			if (locale == null || locale.trim().length() == 0) {
				return DEFAULT_LOCALE;
			}
		}
		Locale l = Locale.forLanguageTag(locale.trim().replace('_', '-'));
		return l.getLanguage().length() == 0 ? DEFAULT_LOCALE : l;
	}
}
