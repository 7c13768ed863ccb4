/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): a multilanguage text. The value of the current language
 * ({@code RequestContext.getLang()}) falls back to zh_CN, then to any value.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	static String currentLang() {
		RequestContext rc = RequestContext.get();
		return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
	}

	@Override
	public String getLocaleValue() {
		String v = get(currentLang());
		if (v == null) {
			v = get("zh_CN");
		}
		return v != null ? v : values().stream().filter(s -> s != null).findFirst().orElse(null);
	}

	public void setLocaleValue(String value) {
		put(currentLang(), value);
	}

	@Override
	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	@Override
	public void setLocaleValue_zh_CN(String value) {
		put("zh_CN", value);
	}

	@Override
	public String getLocaleValue_zh_TW() {
		return get("zh_TW");
	}

	@Override
	public void setLocaleValue_zh_TW(String value) {
		put("zh_TW", value);
	}

	@Override
	public String toString() {
		String v = getLocaleValue();
		return v == null ? "" : v;
	}
}
