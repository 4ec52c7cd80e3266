/*
 * Declares factory methods that build sidebar form fragments and data fragments for a table
 * record, given by table name and primary key, into a container view.
 */
package cn.dradavo.mapzone.datacheck;

import cn.dradavo.mapzone.fragment.DataFragment;
import cn.dradavo.mapzone.fragment.SidebarFormFragment;

/**
 * 表单片段工厂接口
 */
public interface FormFragmentFactory {

    SidebarFormFragment createFragment(String tableName, String pkuid, int containerId);

    SidebarFormFragment createTaggedFragment(String tableName, String pkuid, String geometry, int containerId);

    DataFragment createDataFragment(String tableName, String pkuid, String geometry, int containerId);
}
