/*
 * parseType maps "CALCAREA" and "AUTORETRIEVE", in any letter case, to 1 and 2, e.g. "calcArea"
 * gives 1; null, empty or unknown text gives -1.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

/**
 * @apiNote 字段类型定义
 */
public class FieldType {
  // 计算面积
  private static final int FT_AREA = 1;
  // 自动检索
  private static final int FT_RETRIEVE = 2;

  public static int parseType(String value) {
    if (TextUtils.isEmpty(value)) {
      return -1;
    }
    switch (value.toUpperCase()) {
      case "CALCAREA":
        return FT_AREA;
      case "AUTORETRIEVE":
        return FT_RETRIEVE;
      default:
        return -1;
    }
  }

  public FieldType(String bind, int type) {
  }
}
