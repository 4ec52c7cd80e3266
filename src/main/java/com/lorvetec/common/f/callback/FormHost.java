/*
 * Contract for the screen that holds a form: close it, show a message, refresh, read its form as a
 * FormTab, and replace it with a FormModel.
 */
package com.lorvetec.common.f.callback;

import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;

public interface FormHost {
    void close();

    void showMessage(String message);

    /**
     * 返回正在操作的表，宿主当前表单
     */
    FormTab getForm();

    void refresh();

    /**
     * 设置新的表对象
     */
    void setForm2(FormModel model);
}
