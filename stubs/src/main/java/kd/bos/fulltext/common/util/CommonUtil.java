/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): full-text search helpers. A region's index names start with
 * "&lt;tenant&gt;_&lt;account&gt;_&lt;region&gt;" in lower case (for tenant cvp, account 1: "cvp_1_cvpsearch").
 */
package kd.bos.fulltext.common.util;

import java.util.Locale;

import kd.bos.context.RequestContext;

public final class CommonUtil {
	private CommonUtil() {
	}

	public static String getIndexNamePrefix(String region) {
		RequestContext rc = RequestContext.get();
		return (rc.getTenantId() + "_" + rc.getAccountId() + "_" + region).toLowerCase(Locale.ROOT);
	}
}
