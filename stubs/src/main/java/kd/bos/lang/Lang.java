/** Stand-in for the Kingdee Cosmic platform (kd.bos): the user interface languages. */
package kd.bos.lang;

public enum Lang {
	/**
	 * Only zh_CN exists in this stub. The platform's Lang also lists other interface languages,
	 * such as en_US.
	 */
	zh_CN
}
