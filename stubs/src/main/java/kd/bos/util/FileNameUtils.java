/** Stand-in for the Kingdee Cosmic platform (kd.bos): the paths under which files are stored in the file services. */
package kd.bos.util;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

public final class FileNameUtils {
	private FileNameUtils() {
	}

	public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object pkId, String fileName) {
		return String.join("/", "", tenantId, accountId, month(), appId, formId, String.valueOf(pkId), "attachments", clean(fileName));
	}

	public static String getBillImageFileName(String tenantId, String accountId, String formId, String fileName) {
		return String.join("/", "", tenantId, accountId, month(), formId, "images", clean(fileName));
	}

	private static String month() {
		return YearMonth.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
	}

	private static String clean(String fileName) {
		String name = fileName == null ? "" : fileName.replace('\\', '/');
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
