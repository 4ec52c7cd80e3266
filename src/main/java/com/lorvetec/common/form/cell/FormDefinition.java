/*
 * Holds one form's metadata, its tabs, per-field option lists, field groups and sections, and
 * writes the metadata and tabs out as JSON. Tabs added through addPage get this object as their
 * data source and the current read-only flag, and setReadOnly pushes later changes to all of them.
 * Name lookups go to the option map, to the upper-case field map or, for widgets, through the tabs
 * in order.
 */
package com.lorvetec.common.form.cell;

import android.text.TextUtils;

import com.lorvetec.common.form.config.extra.ExtraConfig;
import com.lorvetec.common.form.section.FormSection;
import com.lorvetec.common.f.validation.DictResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @apiNote 表单数据模型
 */
public class FormDefinition implements FormDataSource {
  // 总版本号
  private int version;
  // 表单名称
  private String formName;
  // 表单标识
  private String formId;
  // 是否使用摄像头
  private boolean takePhoto;
  // 保存类型
  public static final int ST_REAL = 0;
  public static final int ST_SUBMIT = 1;
  private int saveType;
  // yn_infor 配置
  private String ynInfo;
  /**
   * 表单类型
   */
  public static final int FT_SINGLE = 1;
  public static final int FT_MULTI = 2;
  private int formType;

  /**
   * 扩展配置
   */
  private ExtraConfig extraConfig;

  // 编辑模式
  private int mode;

  // 是否只读
  private boolean readOnly = false;

  public boolean isReadOnly() {
    return readOnly;
  }

  // 页签信息
  private List<FormTab> pages;

  /**
   * Options are keyed by the exact name, while fieldsByName needs upper-case keys because getField
   * upper-cases the name before looking it up.
   */
  private HashMap<String, List<String>> optionsMap;
  private HashMap<String, FieldGroup> fieldsByName;
  private DictResolver adjunctModel;
  // 分组信息
  private List<FormSection> sections;

  public void setAdjunctModel(DictResolver adjunctModel) {
    this.adjunctModel = adjunctModel;
  }

  @Override
  public DictResolver getAdjunctModel() {
    return adjunctModel;
  }

  @Override
  public FieldGroup getField(String fieldName) {
    // Null becomes the empty key so toUpperCase cannot throw.
    if (fieldName == null) {
      fieldName = "";
    }
    return fieldsByName.get(fieldName.toUpperCase());
  }

  public void setYnInfo(String ynInfo) {
    this.ynInfo = ynInfo;
  }

  public ExtraConfig getExtraConfig() {
    return extraConfig;
  }

  /**
   * No tabs give an empty array; one tab contributes its own toJsonArray result directly, while
   * several give one JSON object per tab, e.g. three tabs give a three-element array.
   */
  private JSONArray buildViewsArray() {
    JSONArray views = new JSONArray();
    if (pages == null || pages.size() <= 0) {
      return views;
    }
    if (pages.size() == 1) {
      views = pages.get(0).toJsonArray();
    } else {
      for (FormTab page : pages) {
        JSONObject jPage = page.toJson();
        views.put(jPage);
      }
    }
    return views;
  }

  private String getFormTypeName() {
    // Any formType other than FT_SINGLE is written as multi_page, and any saveType other than
    // ST_REAL as submit_save.
    return formType == FT_SINGLE ? "single_page" : "multi_page";
  }

  private String getSaveTypeName() {
    return saveType == ST_REAL ? "real_time_save" : "submit_save";
  }

  public JSONObject toJson() {
    JSONObject jsonForm = new JSONObject();
    try {
      jsonForm.put("version", version);
      jsonForm.put("form_name", formName);
      jsonForm.put("form_id", formId);
      jsonForm.put("take_photo", takePhoto);
      // form_type is written only for forms other than single-page, and yn_infor only when set.
      if (formType != FT_SINGLE) {
        jsonForm.put("form_type", getFormTypeName());
      }
      jsonForm.put("save_type", getSaveTypeName());
      if (!TextUtils.isEmpty(ynInfo)) {
        jsonForm.put("yn_infor", ynInfo);
      }
      // 页签配置信息
      JSONArray jsonPages = buildViewsArray();
      jsonForm.put("views", jsonPages);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonForm;
  }

  public FormDefinition(int version, String formId, String formName, int ft, int st) {
    this.version = version;
    this.formName = formName;
    this.formId = formId;
    this.formType = ft;
    // 默认不启用
    takePhoto = false;
    // 保存类型
    saveType = st;
    // Only pages, optionsMap and fieldsByName are created here; sections, adjunctModel and
    // extraConfig stay null until their setters run.
    pages = new ArrayList<>();
    optionsMap = new HashMap<>();
    fieldsByName = new HashMap<>();
    new ArrayList<>();

  }

  public FormDefinition(String id, String caption) {
    // Defaults to version 4, FT_SINGLE and ST_REAL.
    this(4, id, caption, 1, 0);
  }

  /**
   * 设置分组
   *
   * @param sections 分组列表
   */
  public void setSections(List<FormSection> sections) {
    this.sections = sections;
  }

  public void setFieldsByName(HashMap<String, FieldGroup> fieldsByName) {
    this.fieldsByName = fieldsByName;
  }

  @Override
  public List<FormSection> getSections() {
    return sections;
  }

  @Override
  public FormDefinition clone() {
    // Tabs are cloned and re-attached through addPage, so they point at the copy and take its
    // readOnly flag, which is false. The adjunct model is shared. Options, fields, sections, ynInfo,
    // extraConfig and takePhoto start fresh.
    FormDefinition copy = new FormDefinition(version, formId, formName, formType, saveType);
    // 修改模式
    copy.setMode(mode);
    // 复制页面
    for (FormTab page : pages) {
      copy.addPage(page.clone());
    }
    // 复制采集信息
    copy.setAdjunctModel(adjunctModel);
    return copy;
  }

  public String getFormName() {
    return formName;
  }

  @Override
  public String getFormId() {
    return formId;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public FormTab getPage(int index) {
    // An index past the end gives null, while a negative index still throws from List.get.
    if (index >= pages.size()) {
      return null;
    }
    return pages.get(index);
  }

  public void setTakePhoto(boolean takePhoto) {
    this.takePhoto = takePhoto;
  }

  /**
   * 根据名字获取选项
   *
   * @param questionNum 名称
   * @return 选项列表，不存在时为 null
   */
  @Override
  public List<String> getOptions(String questionNum) {
    return optionsMap.containsKey(questionNum) ? optionsMap.get(questionNum) : null;
  }

  /**
   * 根据名字查找控件
   *
   * @param name 名称
   * @return 找到的控件，未找到时为 null
   */
  @Override
  public FormCell findElement(String name) {
    if (TextUtils.isEmpty(name) || pages == null) {
      return null;
    }
    FormCell widget = null;
    // Tabs are searched in list order and the first match wins.
    for (FormTab page : pages) {
      if ((widget = page.findWidget(name)) != null) {
        break;
      }
    }
    return widget;
  }

  public void addPage(FormTab page) {
    // A null tab is ignored; a tab gets this form as its data source before it is added, and
    // receives the current readOnly value through setEditable.
    if (page != null) {
      // 需要设置数据源
      page.setDataSource(this);
      // 同步状态
      page.setEditable(readOnly);
      pages.add(page);
    }
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    // 控件状态同步
    if (null != pages) {
      // Only tabs already added are updated here; tabs added later get the flag in addPage.
      for (FormTab page : pages) {
        page.setEditable(readOnly);
      }
    }
  }

  public List<FormTab> getPages() {
    return pages;
  }

  public int getVersion() {
    return version;
  }

  /**
   * 当前是否多页
   *
   * @return 多页标记
   */
  public boolean isMultiPage() {
    // For a formType other than FT_SINGLE or FT_MULTI, isMultiPage and isSinglePage both return
    // false.
    return formType == FT_MULTI;
  }

  public boolean isSinglePage() {
    return formType == FT_SINGLE;
  }

  public boolean isSubmitSave() {
    return saveType == ST_SUBMIT;
  }

  public boolean isTakePhoto() {
    return takePhoto;
  }

  public void setOptionsMap(HashMap<String, List<String>> optionsMap) {
    // Replaces the map reference, so getOptions reads from the given map from now on.
    this.optionsMap = optionsMap;
  }

  public void setExtraConfig(ExtraConfig extraConfig) {
    this.extraConfig = extraConfig;
  }
}
