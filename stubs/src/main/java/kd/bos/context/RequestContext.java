/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the request context of the current thread. There is one tenant
 * "cvp", one account, one user (id 1) and the language zh_CN; each context has its own trace id. Threads inherit the
 * context of the thread that created them; {@link #set} installs one in a worker thread.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.tenant.TenantInfo;

public class RequestContext {
	private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");
	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
		@Override
		protected RequestContext initialValue() {
			return create();
		}
	};

	private String tenantId = "cvp";
	private String accountId = "1";
	private long currUserId = 1L;
	private String userName = "administrator";
	private long orgId = 100000L;
	private Lang lang = Lang.zh_CN;
	private String traceId;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext rc) {
		if (rc == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(rc);
		}
	}

	/** A fresh context for the single tenant and user, with a new trace id. */
	public static RequestContext create() {
		RequestContext rc = new RequestContext();
		rc.traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		return rc;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getTenantCode() {
		return tenantId;
	}

	public TenantInfo getTenantInfo() {
		return new TenantInfo(tenantId);
	}

	public String getAccountId() {
		return accountId;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public String getUserName() {
		return userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getGlobalSessionId() {
		return SESSION_ID;
	}
}
