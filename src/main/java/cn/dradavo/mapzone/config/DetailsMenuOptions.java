package cn.dradavo.mapzone.config;

import android.content.Context;
import android.view.View;

import cn.dradavo.mapzone.bean.DetailsMenusBean;

import java.util.List;

/**
 * The extra menu entries of the record screens (APPConfiguration.DetailSettings.detailsMenuOptions)
 * and what a tap on one of them does.
 */
public interface DetailsMenuOptions {
    List<DetailsMenusBean> getDetailsMenusBeanList();

    void doMenusOption(Context context, String menuName, View view, int position);
}
