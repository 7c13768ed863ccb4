/** Stand-in for the Kingdee Cosmic platform (kd.bos): the description of a tenant. */
package kd.bos.tenant;

public class TenantInfo {
	private final String name;

	public TenantInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
