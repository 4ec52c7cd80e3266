package com.lorvetec.common.formview.view;

import android.content.Context;

import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.model.FieldSource;
import com.lorvetec.common.f.validation.ResultCallback;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.List;

/**
 * Supplies state and actions to DynamicSplitBarCellView. The two visibility flags are read once,
 * when the listener is set. loadFieldSources answers through a callback, while loadDynamicFields
 * returns synchronously.
 */
public interface DynamicCellListener {

    /**
     * @description 动态启用/禁用动态创建字段入口
     *
     * @return true - 启用, false - 禁用
     */
    boolean isAddFieldVisible();

    /**
     * @description 动态启用/禁用导入模板入口
     *
     * @return true - 启用, false - 禁用
     */
    boolean isImportVisible();

    /**
     * @description 动态启用/禁用动态字段编辑功能
     *
     * @return true - 启用, false - 禁用
     */
    boolean isFieldEditable();

    /**
     * @description 当点击动态字段栏 - 增加字段按钮时触发
     */
    void onAddFieldClick(Context context);

    /**
     * @description 当点击动态字段栏 - 导入模板按钮时触发
     */
    void onImportTemplateClick(Context context);

    /**
     * @description 获取数据源，结果通过回调返回
     */
    void loadFieldSources(Context context, ResultCallback<List<FieldSource>> callback);

    /**
     * @description 提交字段
     *
     * @param context 上下文
     * @param source 默认字段内容
     * @param action 行为动作
     * @param callback 处理结果回调接口
     */
    boolean submitField(Context context, String source, int action, TaskCallback callback);

    /**
     * @description 基于该接口实现字段是否存在或者是否有效的检查
     *
     * @param fieldName 字段名
     * @return 字段是否有效, 若有效则返回 true
     */
    boolean isNameValid(Context context, String fieldName);

    /**
     * @description 加载动态字段配置
     *
     * @param context 上下文
     */
    List<DataClassModel> loadDynamicFields(Context context);

}
