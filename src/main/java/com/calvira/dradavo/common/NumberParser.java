/*
 * Converts strings to int, long, float and double without throwing, falling back to zero or a
 * caller-given default, and formats doubles with a dot decimal point and no grouping.
 */
package com.calvira.dradavo.common;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberParser {

	/**
	 * 解析整型
	 *
	 * @param value
	 * @return
	 */
	public static int parseInt(String value) {
		return parseIntOrZero(value);
	}

	/**
	 * 将String类型转化为Double，如果转化失败，统一返回默认值0.0
	 */
	public static double parseDouble(String value) {
		return parseDoubleOr(value, 0.0);
	}

	/**
	 * 将String类型转化为float，如果转化失败，统一返回默认值0.0
	 */
	public static float parseFloat(String value) {
		return parseFloatOr(value, 0f);
	}

	public static int parseIntOrZero(String value) {
		return parseIntOr(value, 0);
	}

	/**
	 * 将String类型转化为Long，如果转化失败，统一返回默认值0
	 */
	public static long parseLong(String value) {
		long result = 0;
		// Same pattern as parseIntOr but with a fixed fallback of 0; a value beyond the long
		// range, such as "9223372036854775808", also falls back to 0.
		if (!TextUtils.isEmpty(value)) {
			value = value.trim();
			try {
				result = Long.parseLong(value);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	/**
	 * @param value
	 * @param defValue 转化失败的默认值
	 */
	public static int parseIntOr(String value, int defValue) {
		int result = defValue;
		// Null or empty input returns the default without parsing; otherwise surrounding spaces
		// are trimmed, so " 42 " gives 42, while "4.2" or "abc" throws inside, is printed and
		// leaves the default.
		if (!TextUtils.isEmpty(value)) {
			value = value.trim();
			try {

				result = Integer.parseInt(value);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @param value
	 * @param defValue 转化失败的默认值
	 */
	public static double parseDoubleOr(String value, double defValue) {
		double result = defValue;
		if (!TextUtils.isEmpty(value)) {
			value = value.trim();
			try {

				result = Double.parseDouble(value);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * @param value
	 * @param defValue 转化失败的默认值
	 */
	public static float parseFloatOr(String value, float defValue) {
		float result = defValue;
		if (!TextUtils.isEmpty(value)) {
			value = value.trim();
			try {

				result = Float.parseFloat(value);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return result;

	}

	/**
	 * 格式化输出，最多保留decimal位小数（为0时使用默认位数）
	 *
	 * @param value
	 * @return
	 */
	public static String formatDouble(double value, int decimal) {

		DecimalFormat df = new DecimalFormat();
		// US symbols keep the decimal separator a dot whatever the device locale, e.g. 1234.5
		// becomes "1234.5" rather than "1234,5".
		df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		// A decimal of 0 keeps DecimalFormat's default maximum fraction digits; otherwise 8.10000
		// with 2 gives "8.1", since trailing zeros are dropped.
		if (decimal != 0) {
			df.setMaximumFractionDigits(decimal);
		}
		df.setGroupingUsed(false); // 不使用分组

		String resultString = df.format(value);
		resultString = resultString.replaceAll(",", ""); // 去除可能出现的分组符

		return resultString;

	}
}
