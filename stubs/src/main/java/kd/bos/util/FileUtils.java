/** Stand-in for the Kingdee Cosmic platform (kd.bos): file helpers; checkFileUrl refuses paths that climb out with "..". */
package kd.bos.util;

import kd.bos.exception.KDBizException;

public final class FileUtils {
	private FileUtils() {
	}

	public static String checkFileUrl(String url) {
		if (url != null && url.replace('\\', '/').matches("(^|.*/)\\.\\.(/.*|$)")) {
			throw new KDBizException("非法的文件路径：" + url);
		}
		return url;
	}
}
