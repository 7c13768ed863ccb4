/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the licence service. This installation holds no licence: no
 * perform group is licensed, the product version is not "1.0", the tenant is not a public-cloud one, there is no
 * product id, no licence period and a total of 0. Nothing passes a licence check.
 */
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

public final class LicenseServiceHelper {
	private LicenseServiceHelper() {
	}

	public static LicenseCheckResult checkPerformGroup(String groupNumber) {
		return new LicenseCheckResult(Boolean.FALSE);
	}

	public static String getProductVersion() {
		return "0.0";
	}

	public static String getPubTenantType() {
		return "false";
	}

	public static int getTotalNumber(Long groupId) {
		return 0;
	}

	public static Map<String, String> getProductInfo() {
		return Collections.emptyMap();
	}

	public static Map<String, Date> getGroupTimeRange(Long groupId) {
		return Collections.emptyMap();
	}
}
