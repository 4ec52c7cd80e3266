/*
 * Keeps field values in a HashMap under upper-cased names, so reads and writes ignore letter case.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

import com.lorvetec.common.f.validation.CodeListCallback;

import java.util.HashMap;

/**
 * @apiNote 以Map形式处理数据
 */
public class MapFormModel implements FormModel {

  private HashMap<String, String> values;

  public MapFormModel() {
    values = new HashMap<>();
  }

  @Override
  public String getValue(String name) {
    if (name == null) {
      return "";
    }
    return values.containsKey(name.toUpperCase()) ? values.get(name.toUpperCase()) : "";
  }

  @Override
  public boolean setValue(String name, String v) {
    if (name == null) {
      return false;
    }
    // Returns true only when a non-empty value was replaced, e.g. setting "a" to "1" first returns
    // false, then setting "A" to "2" returns true.
    String last = values.put(name.toUpperCase(), v);
    // 发生过替换
    return !TextUtils.isEmpty(last);
  }

  @Override
  public CodeListCallback getAdjunctModel() {
    return null;
  }

  @Override
  public boolean save() {
    return false;
  }
}
