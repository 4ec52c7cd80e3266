package cn.dradavo.mapzone.common;

import cn.dradavo.mapzone.common.form.TabItem;

import com.lorvetec.common.f.provider.FormDelegate;

import java.util.List;

/**
 * 表单字段来源
 * <p>@note 此接口的实现类，需要建立在{@link FormDelegate}的实现之上
 */
public interface FormFieldSource extends FormDelegate {

    /*
     * 获取表单关联字段信息集合
     * */
    List<TabItem> getFormFields(String tableName);

}
