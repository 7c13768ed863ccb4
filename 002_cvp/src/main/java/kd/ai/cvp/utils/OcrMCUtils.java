/*
 * Resolves the algorithm service base address from system properties, preferring the new key over
 * the old one and throwing when neither is set.
 */
package kd.ai.cvp.utils;

import kd.ai.cvp.common.OcrCommon.MCParams;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * MC配置项读取：算法调度服务地址
 */
public class OcrMCUtils {

	private OcrMCUtils() {
	}

	/**
	 * 算法调度服务地址（如 http://localhost:8090），读取 cvp.ocr.service.host，未配置时读取旧配置项 algo.ocr.service.ip
	 */
	public static String getOcrServiceIp() {
		String host = System.getProperty(MCParams.KEY_OCR_SERVICE_IP);
		if (StringUtils.isEmpty(host)) {
			host = System.getProperty(MCParams.KEY_OCR_SERVICE_IP_OLD);
		}
		if (StringUtils.isEmpty(host)) {
			throw new KDBizException(ResManager.loadKDString("未配置算法服务地址，请检查MC配置项cvp.ocr.service.host。",
					"OcrMCUtils_0", "ai-cvp-common"));
		}
		// One trailing slash is dropped so callers can append paths that start with "/": "base/"
		// becomes "base", and "base//" keeps one slash.
		return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
	}
}
