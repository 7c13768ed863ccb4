package kd.bos.lang;

/** Stand-in for the Kingdee Cosmic platform (kd.bos): the user interface languages. */
public enum Lang {
	zh_CN, zh_TW, en_US
}
