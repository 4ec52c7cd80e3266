/*
 * String field values read and written by name, plus save; JsonFormModel and MapFormModel
 * implement it.
 */
package com.lorvetec.common.form.cell;

import com.lorvetec.common.f.validation.CodeListCallback;

/**
 * @apiNote 表单接口、皮肤和数据分离，模型
 */
public interface FormModel {

  String getValue(String fieldName);

  boolean setValue(String fieldName, String v);

  boolean save();

  CodeListCallback getAdjunctModel();


}
