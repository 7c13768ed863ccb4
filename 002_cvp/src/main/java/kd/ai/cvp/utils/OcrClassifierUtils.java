/*
 * Saves OCR classification files in one of two ways. One is an entry in the platform temp-file
 * cache, whose URL gets the current session's CSRF ticket appended. The other is a permanent image
 * in the image file service, stored under a tenant- and account-specific bill-image path named
 * "cvp_cls_info". Both read the current RequestContext, so a request context must be present on
 * the calling thread.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;

public class OcrClassifierUtils {

	private static Log LOGGER = LogFactory.getLog(OcrClassifierUtils.class);

	// 转换图片的dpi
	private static final int covert_images_dpi = 300;

	// 临时文件有效期
	private static final int timeout = 24 * 60 * 60;

	private static String saveTmpFile(String fileName, byte[] fileByte) {
		TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The timeout passed is 24*60*60 = 86400.
		String fullUrl = tfc.saveAsFullUrl(fileName, fileByte, timeout);

		// 临时文件链接缺少kd_cs_ticket时，追加当前会话的CSRF票据
		if (StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
			String sessionId = RequestContext.get().getGlobalSessionId();
			String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
			StringBuilder builder = new StringBuilder(fullUrl);
			// Joins with '&', so the URL is assumed to have a query string, for example "...?id=x"
			// becomes "...?id=x&kd_cs_ticket=<token>".
			builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
			fullUrl = builder.toString();
		}
		return fullUrl;
	}


	private static String savePermanentFile(String fileName, byte[] fileByte) {
		// The path includes tenant and account ids, which keeps each account's images apart.
		String path = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(), "cvp_cls_info", fileName);
		FileService imageFileService = FileServiceFactory.getImageFileService();
		FileItem item = new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
		String uploadPath = imageFileService.upload(item);
		return uploadPath;
	}
}
