/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the URLs of the platform. The domain context URL is
 * "http://&lt;cvp.files.host&gt;:&lt;port&gt;/ierp", served by the in-process {@link FileHttpServer}; an image's full
 * URL is "&lt;domain&gt;/fs/&lt;stored path&gt;", which both that server and the file services read back.
 */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlService {
	private UrlService() {
	}

	public static String getDomainContextUrl() {
		return FileHttpServer.baseUrl() + "/ierp";
	}

	/** The http URL of a stored image path; URLs (http, data:, file:) are returned unchanged. */
	public static String getImageFullUrl(String path) {
		if (path == null || path.trim().isEmpty() || path.matches("^(https?|data|file):.*")) {
			return path;
		}
		StringBuilder url = new StringBuilder(getDomainContextUrl()).append("/fs");
		for (String part : path.replace('\\', '/').split("/")) {
			if (!part.isEmpty()) {
				url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
			}
		}
		return url.toString();
	}
}
