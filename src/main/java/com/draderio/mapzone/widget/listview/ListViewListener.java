package com.draderio.mapzone.widget.listview;

import com.draderio.core.action.ActionListener;
import com.draderio.mapzone.uniform.view.UniformView;

/**
 * 列表控件的监听接口
 */
public interface ListViewListener extends UniformView, ActionListener {
}
