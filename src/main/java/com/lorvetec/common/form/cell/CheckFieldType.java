/*
 * Parses the short codes "HA" and "MU", in any letter case, into habitat (2) and product (1)
 * values, with null, empty or other text giving -1; construction passes type 1 to FieldType.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

/**
 * 校验型字段
 *
 */
public class CheckFieldType extends FieldType {
  private static final int FT_PRODUCT = 1;
  private static final int FT_HABITAT = 2;

  public CheckFieldType(String key, int productType, int habitatType) {
    super(key, 1);
  }

  /**
   * 字符转换
   *
   * @param value 类型文本
   * @return 类型值，无法识别时为 -1
   */
  public static int parseType2(String value) {
    if (TextUtils.isEmpty(value)) {
      return -1;
    }
    switch (value.toUpperCase()) {
      case "HA":
        return FT_HABITAT;
      case "MU":
        return FT_PRODUCT;
      default:
        return -1;
    }
  }
}
