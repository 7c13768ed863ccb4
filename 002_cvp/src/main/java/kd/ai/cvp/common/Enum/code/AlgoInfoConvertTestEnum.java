/*
 * Turns error codes from custom-template testing into localized user messages. getMessage matches
 * the code against each constant and loads the resource text for it.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义模板测试（/template/test）算法错误码对应的提示信息
 */
public enum AlgoInfoConvertTestEnum {

	FILE_UNREADABLE(20002, "测试失败，未能从测试文件中识别出文字，请上传清晰的图片或PDF文件。", "AlgoInfoConvertTestEnum_0"),
	ANCHOR_NOT_MATCHED(20003, "测试失败，测试文件与模板的参考字段不匹配，请确认文件与模板是否一致。", "AlgoInfoConvertTestEnum_1"),
	TEMPLATE_DATA_INVALID(20004, "测试失败，模板未框选识别字段或参考字段，请完成标注后再试。", "AlgoInfoConvertTestEnum_2");

	private final int code;
	private final String message;
	private final String resKey;

	AlgoInfoConvertTestEnum(int code, String message, String resKey) {
		this.code = code;
		this.message = message;
		this.resKey = resKey;
	}

	/** 错误码对应的用户提示，未登记的错误码返回null（调用方使用算法返回的描述） */
	public static String getMessage(int code) {
		for (AlgoInfoConvertTestEnum e : values()) {
			if (e.code == code) {
				// The resource key and the ai-cvp-common project pick the translation, and the
				// message acts as the default text.
				return ResManager.loadKDString(e.message, e.resKey, "ai-cvp-common");
			}
		}
		// Code 20001 is not listed for testing, so it returns null here, as any unregistered code
		// does.
		return null;
	}
}
