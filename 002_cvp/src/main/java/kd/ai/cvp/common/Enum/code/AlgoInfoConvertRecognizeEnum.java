/*
 * Turns error codes from custom-template recognition into localized user messages. getMessage does
 * a linear scan for the matching code and loads the text from resources.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义模板识别（/template/recognize）算法错误码对应的提示信息
 */
public enum AlgoInfoConvertRecognizeEnum {

	TEMPLATE_NOT_FOUND(20001, "识别失败，算法服务中不存在该模板，请重新发布模板后再试。", "AlgoInfoConvertRecognizeEnum_0"),
	FILE_UNREADABLE(20002, "识别失败，未能从文件中识别出文字，请上传清晰的图片或PDF文件。", "AlgoInfoConvertRecognizeEnum_1"),
	ANCHOR_NOT_MATCHED(20003, "识别失败，文件与模板的参考字段不匹配，请确认文件与模板是否一致。", "AlgoInfoConvertRecognizeEnum_2");

	private final int code;
	private final String message;
	private final String resKey;

	AlgoInfoConvertRecognizeEnum(int code, String message, String resKey) {
		this.code = code;
		this.message = message;
		this.resKey = resKey;
	}

	/** 错误码对应的用户提示，未登记的错误码返回null（调用方使用算法返回的描述） */
	public static String getMessage(int code) {
		for (AlgoInfoConvertRecognizeEnum e : values()) {
			if (e.code == code) {
				// The message is the default text for the key in the ai-cvp-common set, so a
				// missing translation still shows the Chinese message.
				return ResManager.loadKDString(e.message, e.resKey, "ai-cvp-common");
			}
		}
		// Unlisted codes such as 20004 or 0 return null. Callers must handle null and fall back to
		// the algorithm's own description.
		return null;
	}
}
