/*
 * Keeps field values in one JSONObject parsed from text, read and written by exact name.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

import com.lorvetec.common.f.validation.CodeListCallback;
import com.lorvetec.common.util.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormModel implements FormModel {
  private JSONObject json;
  private CodeListCallback adjunctModel;

  public JsonFormModel() {
    this("");
  }

  public JSONObject getJson() {
    return json;
  }

  @Override
  public CodeListCallback getAdjunctModel() {
    return adjunctModel;
  }

  @Override
  public String getValue(String fieldName) {
    // Returns "" for an empty name, a missing key or a getString failure, so a missing field looks
    // the same as an empty one.
    if (!TextUtils.isEmpty(fieldName) && json.has(fieldName)) {
      try {
        return json.getString(fieldName);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  @Override
  public boolean setValue(String fieldName, String v) {
    // An empty name is refused with false; otherwise the result is true unless put throws.
    if (TextUtils.isEmpty(fieldName)) {
      return false;
    }
    boolean back = false;
    try {
      json.put(fieldName, v);
      back = true;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return back;
  }

  public JsonFormModel(String value) {
    // Null, empty or unparsable text gives an empty object; parsed text goes through
    // DensityUtils.normalizeJson and its result is kept.
    if (TextUtils.isEmpty(value)) {
      json = new JSONObject();
    } else {
      try {
        json = new JSONObject(value);
        json = DensityUtils.normalizeJson(json);
      } catch (JSONException e) {
        e.printStackTrace();
        json = new JSONObject();
      }
    }
  }

  @Override
  public boolean save() {
    // Nothing is persisted; save always returns false.
    return false;
  }
}
