/*
 * Scores two strings by Levenshtein distance divided by the longer length, through one shared
 * stateless instance.
 */
package kd.ai.cvp.utils;

/**
 * 字符串相似度：1 - 编辑距离 / 较长字符串长度，取值 0~1，完全相同为 1
 */
public class OcrStringSimilarityUitls {

	private static final OcrStringSimilarityUitls INSTANCE = new OcrStringSimilarityUitls();

	private OcrStringSimilarityUitls() {
	}

	public static OcrStringSimilarityUitls getInstance() {
		return INSTANCE;
	}

	public double similarity(String a, String b) {
		// Null on either side scores 0, while two empty strings score 1.
		if (a == null || b == null) {
			return 0;
		}
		int maxLen = Math.max(a.length(), b.length());
		if (maxLen == 0) {
			return 1.0;
		}
		// Example: "kitten" against "sitting" has distance 3 and longer length 7, so the score is
		// 1 - 3/7, about 0.571.
		return 1.0 - (double) editDistance(a, b) / maxLen;
	}

	private static int editDistance(String a, String b) {
		// Only two rows of the distance table are kept and swapped after each row, so memory grows
		// with b's length; after the last swap, prev holds the final row.
		int[] prev = new int[b.length() + 1];
		int[] curr = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			curr[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
			}
			int[] tmp = prev;
			prev = curr;
			curr = tmp;
		}
		return prev[b.length()];
	}
}
