package com.zallabex.zmnmodule.drawcontrol;

import com.zallabex.zmnmodule.bean.ItemBean;

/**
 * Hears the department picked in DepartmentPopupWindow: its row and its item.
 */
public interface ItemSelectListener {
    void onItemSelected(int position, ItemBean item);
}
