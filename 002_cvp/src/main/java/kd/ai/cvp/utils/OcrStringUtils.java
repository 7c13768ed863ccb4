/*
 * Normalizes recognized text for comparison by NFKC folding, lowercasing and dropping everything
 * except letters and digits.
 */
package kd.ai.cvp.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * 识别文本纠错比对前的字符串归一
 */
public class OcrStringUtils {

	private OcrStringUtils() {
	}

	/**
	 * 全角转半角、英文转小写，并去掉空白与标点，只保留文字和数字（如“（北京）ＡＢＣ 公司”与“北京abc公司”归一后相同）
	 */
	public static String strConversion(String str) {
		// Null becomes an empty string, so callers can compare without checking for null.
		if (str == null) {
			return "";
		}
		String normalized = Normalizer.normalize(str, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
		return normalized.replaceAll("[^\\p{L}\\p{N}]", "");
	}
}
