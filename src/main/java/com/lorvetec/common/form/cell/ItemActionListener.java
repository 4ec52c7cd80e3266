package com.lorvetec.common.form.cell;

import android.view.View;

/**
 * 条目的额外功能事件注册器
 *
 */
public interface ItemActionListener {

  /**
   * 条款按钮的动作反馈
   *
   * @param actionView 触发的控件
   * @param data       条目数据
   * @return 处理结果
   */
  boolean onItemAction(View actionView, OptionItem data);
}
