/*
 * Turns algorithm error codes from template publishing into localized messages. getMessage scans
 * the constants in order and returns the first one whose code matches.
 */
package kd.ai.cvp.common.Enum.code;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义模板发布（/template/create、/template/synchronize）算法错误码对应的提示信息
 */
public enum AlgoInfoConvertCompleteEnum {

	TEMPLATE_NOT_FOUND(20001, "发布失败，算法服务中不存在该模板，请重新发布。", "AlgoInfoConvertCompleteEnum_0"),
	FILE_UNREADABLE(20002, "发布失败，未能从模板样本图片中识别出文字，请更换清晰的样本图片。", "AlgoInfoConvertCompleteEnum_1"),
	TEMPLATE_DATA_INVALID(20004, "发布失败，模板未框选识别字段或参考字段，请完成标注后再发布。", "AlgoInfoConvertCompleteEnum_2");

	private final int code;
	private final String message;
	private final String resKey;

	AlgoInfoConvertCompleteEnum(int code, String message, String resKey) {
		this.code = code;
		this.message = message;
		this.resKey = resKey;
	}

	/** 错误码对应的用户提示，未登记的错误码返回null（调用方使用算法返回的描述） */
	public static String getMessage(int code) {
		for (AlgoInfoConvertCompleteEnum e : values()) {
			if (e.code == code) {
				// loadKDString looks up the resource key in the ai-cvp-common resource set and
				// uses the Chinese message as its default text.
				return ResManager.loadKDString(e.message, e.resKey, "ai-cvp-common");
			}
		}
		// Any unlisted code gets null, for example 20003, which is not registered here. The caller
		// then has to supply its own text.
		return null;
	}
}
