/*
 * Read access to a form: its id, name, dictionary resolver and save mode, option lists and field
 * or widget lookup by name, and its sections; FormDefinition implements it.
 */
package com.lorvetec.common.form.cell;

import com.lorvetec.common.form.section.FormSection;
import com.lorvetec.common.f.validation.DictResolver;

import java.util.List;

/**
 * @apiNote 表单模型数据源
 */
public interface FormDataSource {
  String getFormId();

  String getFormName();

  DictResolver getAdjunctModel();

  boolean isSubmitSave();

  List<String> getOptions(String field);

  FormCell findElement(String fieldName);

  /**
   * 根据名字获取模型、获取控件扩展信息
   */
  FieldGroup getField(String fieldName);

  /**
   * 分组以对应 name/value标签
   *
   * @return 分组列表
   */
  List<FormSection> getSections();
}
