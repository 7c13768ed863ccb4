package kd.bos.license.api;

/** Stand-in for the Kingdee Cosmic platform (kd.bos): the answer of a licence check. */
public class LicenseCheckResult {
	private final Boolean hasLicense;
	private final String msg;

	public LicenseCheckResult(Boolean hasLicense, String msg) {
		this.hasLicense = hasLicense;
		this.msg = msg;
	}

	public Boolean getHasLicense() {
		return hasLicense;
	}

	public String getMsg() {
		return msg;
	}
}
