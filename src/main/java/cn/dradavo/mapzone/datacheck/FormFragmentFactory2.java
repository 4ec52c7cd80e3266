/*
 * Creates sidebar form fragments and map data fragments through one shared instance. Each create
 * method first asks the optional provider and falls back to the fragment class's own static
 * factory when the provider is null or returns null. isSurveyCloudTable separately checks whether
 * a layer is a survey-cloud table, which it can only be when offline mode is enabled.
 */
package cn.dradavo.mapzone.datacheck;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.fragment.DataFragment;
import cn.dradavo.mapzone.fragment.SidebarFormFragment;

public class FormFragmentFactory2 {
    private static FormFragmentFactory2 instance = new FormFragmentFactory2();

    public static FormFragmentFactory2 getInstance() {
        return instance;
    }

    /**
     * While null, every create method goes straight to its fallback factory.
     */
    private FormFragmentFactory provider;

    public SidebarFormFragment createFormFragment(String layerName, String tableName, String uuid, int type) {
        SidebarFormFragment fragment=provider!=null?provider.createTaggedFragment(layerName,tableName,uuid,type):null;
        if(fragment==null){
            fragment=SidebarFormFragment.newInstanceWithPrimaryName(layerName, tableName, uuid, type);
        }
        return fragment;
    }

    public SidebarFormFragment createSidebarFragment(String layerName, String tableName, int resId) {
        SidebarFormFragment fragment=provider!=null?provider.createFragment(layerName,tableName,resId):null;
        if(fragment==null){
            // The fallback ignores resId and always uses the sidebar form container, while the
            // provider receives the caller's resId.
            fragment=SidebarFormFragment.newInstance(layerName, tableName, R.id.fl_layout_sidebar_form);
        }
        return fragment;
    }

    /**
     * Upper-cases the name, so matching ignores case. When offline is enabled, a null layerName
     * throws NullPointerException at toUpperCase.
     */
    public static boolean isSurveyCloudTable(String layerName) {
        if (!AppConfig.enableOffline) {
            return false;
        }
        layerName = layerName.toUpperCase();
        switch (layerName) {
            case "SURVEYCLOUD_POINT_T":
                return true;
            case "SURVEYCLOUD_POLYLINE_T":
                return true;
            case "SURVEYCLOUD_POLYGON_T":
                return true;
        }
        return false;
    }

    public DataFragment createMapFragment(String layerName, String tableName, String uuid, int type) {
        DataFragment fragment=provider!=null?provider.createDataFragment(layerName,tableName,uuid,type):null;
        if(fragment==null){
            fragment=DataFragment.createDataFragment(layerName, tableName, uuid, type);
        }
        return fragment;
    }
}
