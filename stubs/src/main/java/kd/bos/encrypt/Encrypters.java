/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): encoding of stored secrets. encode gives a prefixed Base64 form
 * of the UTF-8 text; decode reverses it, and returns text without the prefix unchanged (it was never encoded).
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
	private static final String PREFIX = "{cvpenc}";

	private Encrypters() {
	}

	public static String encode(String text) {
		return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return text;
		}
		return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}
