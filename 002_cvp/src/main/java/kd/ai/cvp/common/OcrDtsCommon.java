/*
 * Groups the DTS sync configuration constants for the recognition-plan object. Both classes have
 * private constructors, so only their static fields are used.
 */
package kd.ai.cvp.common;

/**
 * 识别方案业务对象的DTS（全文检索数据同步，区域 cvpsearch）配置常量
 */
public class OcrDtsCommon {
	private OcrDtsCommon() {
	}

	public static class DtsKey {
		private DtsKey() {
		}

		/** 新建的同步配置默认启用 */
		public static final boolean DEFAULT_ENABLE = true;
	}
}
