/*
 * Splits a license term into yearly periods counted from its begin date and finds the period that
 * contains a given moment, with the last period cut off at the expiry date.
 */
package kd.ai.cvp.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 许可订阅期日期工具
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * 当前所在的年度订阅期：从许可开始日起每满一年为一期，最后一期截止于许可到期日
	 *
	 * @param beginDate  许可开始日期
	 * @param expireDate 许可到期日期
	 * @return beginDate：本期开始日期，expireDate：本期到期日期
	 */
	public static Map<String, Date> getCurrentSubScriptionDate(Date beginDate, Date expireDate) {
		return getSubScriptionDate(beginDate, expireDate, new Date());
	}

	/**
	 * Takes now as a parameter so the period logic can be run against any moment; the public
	 * method passes the current time.
	 */
	static Map<String, Date> getSubScriptionDate(Date beginDate, Date expireDate, Date now) {
		int years = 0;
		// 下一期已开始（且未到许可到期日）时顺延一年
		while (!plusYears(beginDate, years + 1).after(now) && plusYears(beginDate, years + 1).before(expireDate)) {
			years++;
		}
		Date periodEnd = plusYears(beginDate, years + 1);
		Map<String, Date> period = new HashMap<>(2);
		period.put("beginDate", plusYears(beginDate, years));
		period.put("expireDate", periodEnd.after(expireDate) ? expireDate : periodEnd);
		return period;
	}

	private static Date plusYears(Date date, int years) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.YEAR, years);
		return calendar.getTime();
	}
}
