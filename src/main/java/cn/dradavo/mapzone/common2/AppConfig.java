/*
 * Holds app-wide static settings read elsewhere in the app. Two lookup tables map map-layer names
 * to drawable icons: one is keyed by Chinese display names, the other by layer identifiers. It
 * also has feature flags, the app name, and a registry of activity classes keyed by string. The
 * registry is filled once in the static initializer when the class loads. The feature flags are
 * plain mutable statics; for example, enableOffline is read by
 * FormFragmentFactory2.isSurveyCloudTable.
 */
package cn.dradavo.mapzone.common2;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class AppConfig {
    public static double scaleValue;
    public static double resolutionValue;


    /**
     * Maps layer display names to icon resources, and many names share one drawable, such as every
     * dated imagery version. A name not in the map gives null from get. The double-brace form
     * creates an anonymous HashMap subclass filled in its instance initializer.
     */
    public static final Map<String, Integer> chineseLayerIcons = new HashMap<String, Integer>() {{
        put("天地图标注", R.drawable.mapquests);
        put("公共等高线（MAPBOX）", R.drawable.mapboxoutdoor);
        put("街道（OSM）", R.drawable.osmstreet);
        put("谷歌卫星", R.drawable.googlesatellite);
        put("谷歌街道", R.drawable.google_street_map);
        put("天地图影像", R.drawable.ic_google_imager);
        put("2010版影像", R.drawable.ic_google_imager);
        put("2013版影像", R.drawable.ic_google_imager);
        put("2016版影像", R.drawable.ic_google_imager);
        put("2017版影像", R.drawable.ic_google_imager);
        put("2018版影像", R.drawable.ic_google_imager);
        put("2019版影像", R.drawable.ic_google_imager);
        put("2020版影像", R.drawable.ic_google_imager);
        put("即时影像", R.drawable.ic_google_imager);
        put("林地小班2018", R.drawable.map_ldxb_n);
        put("林地小班2010", R.drawable.map_ldxb_n);
        put("林地小班2017", R.drawable.map_ldxb_n);
        put("林地小班2019", R.drawable.map_ldxb_n);
        put("林地小班2020", R.drawable.map_ldxb_n);
        put("亚米影像", R.drawable.ic_google_imager);
    }};

    //图层标识对应的图标
    public static final Map<String, Integer> layerIcons = new HashMap<String, Integer>() {{
        put("TIANDITU_SAT_WGS1984_LABEL", R.drawable.mapquests);
        put("MAPBOX_OUTDOORS_MCT", R.drawable.mapboxoutdoor);
        put("OSM_OPENSTREETMAP_MCT", R.drawable.osmstreet);
        put("GOOGLE_SAT_MCT", R.drawable.googlesatellite);
        put("GOOGLE_STREET_MCT", R.drawable.google_street_map);
        put("TIANDITU_SAT_WGS1984", R.drawable.ic_google_imager);
        put("GUOJIAJU_JISHI", R.drawable.ic_google_imager);
        put("GUOJIAJU_19", R.drawable.ic_google_imager);
        put("GUOJIAJU_18", R.drawable.ic_google_imager);
        put("GUOJIAJU_17", R.drawable.ic_google_imager);
        put("GUOJIAJU_16", R.drawable.ic_google_imager);
        put("GUOJIAJU_13", R.drawable.ic_google_imager);
        put("GUOJIAJU_10", R.drawable.ic_google_imager);
        put("LDGX2019_P", R.drawable.map_ldxb_n);
        put("LDGX2_P", R.drawable.map_ldxb_n);
        put("LDGX2017_P", R.drawable.map_ldxb_n);
        put("LDGX2016_P", R.drawable.map_ldxb_n);
        put("LDGX_P", R.drawable.map_ldxb_n);
        put("YAMI", R.drawable.ic_google_imager);
    }};



    public static boolean useCustomFont = false;
    public static boolean enableLogging = false;
    /**
     * When false, isSurveyCloudTable in FormFragmentFactory2 returns false for every layer name.
     */
    public static boolean enableOffline = false;

    public static String appName = "MAPZONE移动GIS";

    /**
     * Filled in the static block below with "START_MAINACTIVITY" mapped to MainActivity.class. It
     * is raw-typed and mutable, so any caller can add or replace entries.
     */
    public static Map<String, Class> activityClasses = new HashMap<>();

    static {
        new HashMap<>();
        String[] fontNames = {"微软雅黑", "宋体", "微软简隶书"};
        String[] fontFiles = {"wryh.ttf", "st.ttf", "wrjls.ttf"};

        //此处添加activity
        activityClasses.put("START_MAINACTIVITY", MainActivity.class);

        String layerPath = "/" + appName + "/";
    }


}
