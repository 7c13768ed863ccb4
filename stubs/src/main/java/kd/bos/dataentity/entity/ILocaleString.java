/** Stand-in for the Kingdee Cosmic platform (kd.bos): a multilanguage text, one value per language key (zh_CN ...). */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
	String getLocaleValue();

	String getLocaleValue_zh_CN();

	void setLocaleValue_zh_CN(String value);

	String getLocaleValue_zh_TW();

	void setLocaleValue_zh_TW(String value);
}
