/*
 * Holds the identity of a data class (ID, name, user and geometry type) and reads its fields and
 * dictionary from an optional form definition. Fields are the widget list of the form's first
 * page, and the add methods append to the list returned for that page. The constructor leaves
 * detailsForm null, and in that case every form-based getter returns null and every add is
 * ignored.
 */
package com.lorvetec.common.model;

import android.text.TextUtils;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.f.validation.DictResolver;

import java.util.List;

public class DataClassModel {
    /**
     * 用户ID
     */
    private String userId;

    /**
     * 数据分类ID
     */
    private String dataClassesId;

    /**
     * 数据分类名称
     */
    private String dataClassesName;

    /**
     * 图形类型
     */
    private String geomType;

    /**
     * 配置表单
     */
    protected FormDefinition detailsForm;


    public DataClassModel(String dataClassesId, String dataClassesName, String userId, String geomType) {
        this.userId = userId;
        this.dataClassesId = dataClassesId;
        this.dataClassesName = dataClassesName;
        this.geomType = geomType;
    }

    /**
     * 数据分类添加字段
     *
     * @param field
     */
    public void addField(FormCell field) {
        // When there is no form or no first page, the field is dropped without any error.
        List<FormCell> fields = getFields();

        if (fields != null) {
            fields.add(field);
        }
    }

    /**
     * 数据分类添加字段集合
     *
     * @param newFields
     */
    public void addFields(List<FormCell> newFields) {
        // As with addField, nothing is added when the form or its first page is absent.
        List<FormCell> fields = getFields();

        if (fields != null) {
            fields.addAll(newFields);
        }
    }

    /**
     * 获取数据分类ID
     *
     * @return
     */
    public String getDataClassesId() {
        return dataClassesId;
    }

    /**
     * 获取数据分类名称
     *
     * @return
     */
    public String getDataClassesName() {
        return dataClassesName;
    }

    /**
     * 获取配置表单
     *
     * @return
     */
    public FormDefinition getDetailsForm() {
        return detailsForm;
    }

    /**
     * 获取数据字典
     *
     * @return
     */
    public DictResolver getDictionaryModel() {
        return detailsForm == null ? null : detailsForm.getAdjunctModel();
    }

    /**
     * 获取数据分类字段
     *
     * @return
     */
    public List<FormCell> getFields() {
        if (detailsForm == null)
            return null;

        // Only page 0 is used, so widgets on later pages are neither returned nor extended.
        FormTab page = detailsForm.getPage(0);
        return page != null ? page.getWidgets() : null;
    }

    /**
     * 获取数据分类图形类型
     *
     * @return
     */
    public String getGeomType() {
        return geomType;
    }

    /**
     * 获取数据分类用户ID
     *
     * @return
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 设置图形类型
     *
     * @param geomType
     */
    public void setGeomType(String geomType) {
        this.geomType = geomType;
    }

    @Override
    public String toString() {
        dataClassesName = getDataClassesName();
        // The ID is used when the name is empty. For example, a null name with ID "12" prints
        // "12".
        return TextUtils.isEmpty(dataClassesName) ? getDataClassesId() : dataClassesName;
    }
}
