/** Stand-in for the Kingdee Cosmic platform (kd.bos): the session manager; the CSRF ticket is derived from the session id. */
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SessionManager {
	private SessionManager() {
	}

	public static String getCSRFTokenValue(String sessionId) {
		return UUID.nameUUIDFromBytes(("csrf:" + sessionId).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}
}
