/*
 * Exercises three unrelated rules, one test method each, with no state shared between them. The
 * preset test feeds each enum's keys through PresetTemplateUtils.getOneData by way of labelled and
 * compares the label map it gets back. The period test calls DateUtils.getSubScriptionDate with
 * fixed days. The multiplier test looks up LicenseCountServiceNameEnum by service name.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.perset.BRNlpEnum;
import kd.ai.cvp.common.Enum.perset.BankCardEnum;
import kd.ai.cvp.common.Enum.perset.CODEnum;
import kd.ai.cvp.common.Enum.perset.COREnum;
import kd.ai.cvp.common.Enum.perset.DLFEnum;
import kd.ai.cvp.common.Enum.perset.DelveryEnum;
import kd.ai.cvp.common.Enum.perset.DiplomaEnum;
import kd.ai.cvp.common.Enum.perset.GSEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PassportEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.OcrPersetAlgoResponseVO;
import kd.ai.cvp.entity.distinguish.AlgoData;

/** Rules of issue 4 that jobs rest on: preset key-to-label lookup, subscription period, licence multiplier. */
class RulesTest {

	/**
	 * Starts from an empty response and casts its data to AlgoData, so a conversion that stored
	 * another data type would fail here with ClassCastException rather than at an assertion.
	 */
	private static Map<String, Object> labelled(Class<? extends PersetEnum> clazz, JSONObject algoData) throws Exception {
		OcrPersetAlgoResponseVO vo = PresetTemplateUtils.getOneData(new OcrPersetAlgoResponseVO(), clazz, algoData);
		return ((AlgoData) vo.getData()).getOcrResult().getRecognitionArea();
	}

	@Test
	void presetKeysBecomeLabelsUnknownKeysDropOut() throws Exception {
		// Every listed enum gets the same check, and the enum's simple name is the assertion
		// message, so a failure names the enum.
		for (Class<? extends PersetEnum> clazz : List.of(BRNlpEnum.class, BankCardEnum.class, CODEnum.class, COREnum.class,
				DLFEnum.class, DelveryEnum.class, DiplomaEnum.class, GSEnum.class, GeneralTablePresetEnum.class, IDCBEnum.class,
				IDCFEnum.class, PassportEnum.class)) {
			JSONObject data = new JSONObject();
			Map<String, Object> expected = new HashMap<>();
			// Each value is derived from its key (key k gives "v-k" under that constant's label),
			// so a wrong mapping shows which key landed under which label.
			for (PersetEnum e : clazz.getEnumConstants()) {
				data.put(e.getKey(), "v-" + e.getKey());
				expected.put(e.getValue(), "v-" + e.getKey());
			}
			// A key that no constant defines must not appear in the result, because the expected
			// map holds labels only.
			data.put("noSuchKey", "x");
			assertEquals(expected, labelled(clazz, data), clazz.getSimpleName());
		}
		// nothing known: every label shown, empty
		JSONObject unknown = new JSONObject();
		unknown.put("noSuchKey", "x");
		Map<String, Object> empty = new HashMap<>();
		// Each IDCFEnum label is expected with a null value, so the result must still contain
		// every label as a key even when none of the keys matched.
		for (IDCFEnum e : IDCFEnum.values()) {
			empty.put(e.getValue(), null);
		}
		assertEquals(empty, labelled(IDCFEnum.class, unknown));
	}

	/**
	 * Parses yyyy-MM-dd at local midnight; Date equality compares milliseconds, so the returned
	 * dates must be at local midnight too.
	 */
	private static Date day(String isoDate) {
		return java.sql.Date.valueOf(isoDate);
	}

	@Test
	void subscriptionPeriodIsTheCurrentLicenceYearCappedAtExpiry() {
		Date begin = day("2022-03-10");
		Date expire = day("2025-09-01");
		// With begin 2022-03-10, the day 2022-05-01 falls in the first licence year, so the period
		// runs from begin to the first anniversary, 2023-03-10.
		Map<String, Date> first = DateUtils.getSubScriptionDate(begin, expire, day("2022-05-01"));
		assertEquals(List.of(begin, day("2023-03-10")), List.of(first.get("beginDate"), first.get("expireDate")));
		// A day on an anniversary opens a new year: 2024-03-10 gives 2024-03-10 to 2025-03-10.
		Map<String, Date> onAnniversary = DateUtils.getSubScriptionDate(begin, expire, day("2024-03-10"));
		assertEquals(List.of(day("2024-03-10"), day("2025-03-10")), List.of(onAnniversary.get("beginDate"), onAnniversary.get("expireDate")));
		// In the last, partial year, 2025-03-10 plus one year would pass the expiry of 2025-09-01,
		// so the end is the expiry itself.
		Map<String, Date> last = DateUtils.getSubScriptionDate(begin, expire, day("2025-06-01"));
		assertEquals(List.of(day("2025-03-10"), expire), List.of(last.get("beginDate"), last.get("expireDate")));
	}

	@Test
	void licenceMultiplierByServiceName() {
		assertEquals(1, LicenseCountServiceNameEnum.getLicenseCountTimesByName(LicenseCountServiceNameEnum.OCR.getName()));
		assertEquals(1, LicenseCountServiceNameEnum.getLicenseCountTimesByName(LicenseCountServiceNameEnum.TDA_SERVICE_FOR_PDF.getName()));
		// Among the names checked here, only the TIE PDF service counts twice.
		assertEquals(2, LicenseCountServiceNameEnum.getLicenseCountTimesByName(LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName()));
		// A name that no constant carries falls back to a multiplier of 1 rather than failing.
		assertEquals(1, LicenseCountServiceNameEnum.getLicenseCountTimesByName("unknown"));
	}
}
