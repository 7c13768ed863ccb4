/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the multi-language resource manager. There is one language, so a
 * text is returned as given; with arguments, "{0}", "{1}"... are filled in.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
	private ResManager() {
	}

	public static String loadKDString(String text, String key, String module, Object... args) {
		if (text == null || args == null || args.length == 0 || !text.contains("{0")) {
			return text;
		}
		return MessageFormat.format(text.replace("'", "''"), args);
	}
}
