/*
 * Rounds doubles for display and back to double: formatNumber yields a string with at most
 * maxRound decimals, and roundToDouble parses that string again, e.g. 3.14159 with 2 gives 3.14.
 */
package com.calvira.dradavo.common;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberUtils {

	/**
	 * 用于对浮点型数据进行格式化，用于去除小数部分没有的位数(如8.10000中的两个0)
	 *
	 * @param aDouble  被格式化的浮点型
	 * @param maxRound 要保留的小数位数
	 * @return
	 */
	public static String formatNumber(double aDouble, int maxRound) {
		String resultString;
		// Zero or negative maxRound rounds half up to a whole number through Math.round, so 2.5
		// gives "3" and -2.5 gives "-2".
		if (maxRound <= 0)
			resultString = Long.toString(Math.round(aDouble));
		else {
			DecimalFormat df = new DecimalFormat();
			df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
			// DecimalFormat rounds half-even by default, so 0.125 with 2 gives "0.12".
			df.setMaximumFractionDigits(maxRound);
			df.setGroupingUsed(false); // 不使用分组

			resultString = df.format(aDouble);
			resultString = resultString.replaceAll(",", ""); // 去除可能出现的分组符
		}

		return resultString;
	}

	public static double roundToDouble(double aDouble, int maxRound) {
		double result = 0.0D;
		String resultString = formatNumber(aDouble, maxRound);
		if (!TextUtils.isEmpty(resultString)) {
			try {
				result = Double.parseDouble(resultString);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return result;
	}
}
