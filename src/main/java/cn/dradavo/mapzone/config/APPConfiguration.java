/*
 * A process-wide set of UI switches: nested static holder classes expose public flags, lists,
 * listeners and option objects that callers assign and that screens read to decide which buttons,
 * menus and settings to show. Nearly every member is a plain mutable static field with no locking,
 * so a value written anywhere is seen by every later reader for the life of the process. The only
 * real logic is in DetailSettings, which picks the Activity that shows a table's details, and in
 * CheckRule, which copies its show type into CheckSettings.
 */
package cn.dradavo.mapzone.config;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;

import cn.dradavo.mapzone.activity.DetailsActivity;
import cn.dradavo.mapzone.activity.DynamicFormActivity;
import cn.dradavo.mapzone.common.CommonFormActivity;
import cn.dradavo.mapzone.datacheck.FormFragmentFactory2;
import cn.dradavo.mapzone.wiget.PreferenceItem;

import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.f.provider.FormDelegate;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.draderio.core.settings.CheckSettings;
import com.calvira.dradavo.common.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * APP界面元素配置
 */
public class APPConfiguration {

    /**
     * 主界面
     */
    public static class MainPager {

        /**
         * 主界面要加载的Activity
         */
        public static Class mainActivity = null;
        /**
         * The reference is final, but the list itself is mutable and shared, so any caller can add
         * or remove entries and every reader sees the change.
         */
        public static final ArrayList<String> menuList = new ArrayList<>();
        /**
         * 编辑撤销按钮是否显示
         */
        public static boolean isShowUnDoButton = false;
        /**
         * 编辑反撤销按钮是否显示
         */
        public static boolean isShowReDoButton = false;
        /**
         * 编辑新增按钮是否显示
         */
        public static boolean isShowCreateButton;
        /**
         * 编辑删除按钮是否显示
         */
        public static boolean isShowDeleteButton;
        /**
         * 是否显示查询按钮
         */
        public static boolean isShowQuery = true;
        /**
         * 是否显示环境变量按钮
         */
        public static boolean isShowEnvironmentVariable = false;
        /**
         * 是否显示统计按钮
         */
        public static boolean isShowStatisticsButton = false;
        /**
         * 統計按鈕的點擊事件
         */
        public static View.OnClickListener statisticsButtonListener = null;

        /**
         * 是否显示区选择
         */
        public static boolean isShowSelectActionRegion = false;
        /**
         * 是否显示框选
         */
        public static boolean isShowSelectActionAdd = false;
        /**
         * 是否显示取消选择
         */
        public static boolean isShowSelectActionClear = false;
        /**
         * 是否显示定位到选择范围按钮
         */
        public static boolean isShowRegionLocation = false;

        /**
         * 是否显示模糊搜索按钮
         */
        public static boolean isShowFuzzySearchButton = false;

        /**
         * 是否进行登录验证
         */
        public static boolean isLoginVerification = false;

        /**
         * 是否显示轨迹记录按钮
         */
        public static boolean isShowTrackButton = false;

        /**
         * Returns the field as stored, so it yields null until a class has been assigned; unlike
         * DetailSettings.getDefaultActivity there is no fallback class.
         */
        public static Class getMainActivity() {
            return mainActivity;
        }

        /**
         * The field is also public, so this setter and a direct assignment have the same effect.
         */
        public static void setMainActivity(Class mainActivity) {
            MainPager.mainActivity = mainActivity;
        }
    }

    /**
     * 详情界面
     */
    public static class DetailSettings {
        /**
         * Private and null by default; both getActivityClass and getDefaultActivity treat null as
         * "use DetailsActivity".
         */
        private static Class defaultActivity;
        public static DetailsMenuOptions detailsMenuOptions;
        /**
         * Read only for survey-cloud tables in getActivityClass; when it is null those tables open
         * DynamicFormActivity.
         */
        public static Class dynamicFormActivity;
        public static boolean isShowCamera;
        public static boolean isShowChildInTitle;
        public static boolean isShowDataCheck;
        public static boolean isShowDetailAutoFillFields;
        public static boolean isShowDetailTreeMeasuring;
        public static boolean isShowEventEditor;
        public static boolean isShowGetAreaLength;
        public static boolean isShowGetCoordinate;
        public static boolean isShowPhotos;
        /**
         * 表名(小写)对应的详情界面
         */
        private static Map<String, Class> settingsMap = new HashMap<>();

        /**
         * Resolves the detail screen in a fixed order. Survey-cloud tables come first and skip
         * every later rule. Next comes an explicit override registered by updateSettings. Then the
         * shared form screen is used when the orientation is portrait and a form exists. Last
         * comes the default class. tableName is dereferenced by toLowerCase, so a null name fails
         * once the survey-cloud check passes it through.
         */
        public static Class getActivityClass(String tableName) {
            if (FormFragmentFactory2.isSurveyCloudTable(tableName)) {
                Class dynamicFormActivity = DetailSettings.dynamicFormActivity;
                return dynamicFormActivity == null ? DynamicFormActivity.class : dynamicFormActivity;
            }
            // The key is lower-cased here just as it is in updateSettings, so the match ignores
            // case: an entry registered as "Zd_Table" is found for "ZD_TABLE". A hit returns at
            // once, so an override beats the orientation and form checks.
            Class activityClass = settingsMap.get(tableName.toLowerCase());
            if (activityClass != null) {
                return activityClass;
            }
            // Falls back to portrait when the setting was never stored, so by default the
            // common-form branch below is possible.
            int screenOrientation = AppSettings.getInstance().getInt("AppScreenOrientation", Configuration.ORIENTATION_PORTRAIT);
            // The delegate lookup uses the name as given by the caller, while getFormId receives
            // it upper-cased.
            FormDelegate formDelegate = FormProviderRegistry.getInstance().getDelegate(tableName);
            if (formDelegate != null) {
                // A non-empty mapped id replaces tableName, but only the form lookup below uses
                // it; the override map was already checked with the caller's name. For example, if
                // the delegate maps "ZD" to "FORM_A", the code checks for a form named "FORM_A".
                String mappedTableName = formDelegate.getFormId(tableName.toUpperCase());
                // An empty or null id from the delegate leaves the caller's name in place, so the
                // form lookup still runs with it.
                if (!TextUtils.isEmpty(mappedTableName)) {
                    tableName = mappedTableName;
                }
            }
            // 屏幕方向设置为1且存在对应表单时使用通用表单界面
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT && AppBootstrap.getInstance().getForm(tableName) != null) {
                // In any orientation other than portrait this branch is skipped even when a form
                // exists, and the code falls through to the default class.
                activityClass = CommonFormActivity.class;
            }
            // activityClass can only be null here when there was no override and no common form
            // applied. The chain then matches getDefaultActivity: the configured default first,
            // then DetailsActivity.
            if (activityClass == null) {
                activityClass = defaultActivity;
                if (activityClass == null) {
                    activityClass = DetailsActivity.class;
                }
            }
            return activityClass;
        }

        /**
         * The fallback is returned without being stored, so the private field stays null until
         * setDefaultActivity is called.
         */
        public static Class getDefaultActivity() {
            Class defaultActivity = DetailSettings.defaultActivity;
            return defaultActivity == null ? DetailsActivity.class : defaultActivity;
        }

        public static void setDefaultActivity(Class defaultActivity) {
            DetailSettings.defaultActivity = defaultActivity;
        }

        /**
         * Keys are lower-cased, so names that differ only in case overwrite one another. Storing a
         * null class makes the later lookup see null and fall through to the form and default
         * rules, because a HashMap accepts null values.
         */
        public static void updateSettings(String tableName, Class activityClass) {
            settingsMap.put(tableName.toLowerCase(), activityClass);
        }
    }

    /**
     * 主界面-更多
     */
    public static class MoreSettings {
        /**
         * 额外常规选项
         */
        public static List<PreferenceItem> extraPreferences = new ArrayList<>();
        /**
         * 额外工具箱选项
         */
        public static ExtraOptions toolBoxExtraOptions;
        /**
         * 是否显示拍照按钮
         */
        public static boolean isShowPhotoGraph = false;
        /**
         * Each of these "More" entries defaults to false, so it stays hidden until a caller sets
         * it; isShowPhoto is a separate field from isShowPhotoGraph above.
         */
        public static boolean isShowPhoto = false;
        public static boolean isShowCompass = false;
        public static boolean isShowTrackRecord = false;

        public static boolean isShowNavigation = false;

        public static boolean isShowMeasurement = false;

        public static boolean isShowGNSS = false;

        public static boolean isShowGNSSParam = false;

        public static boolean isShowQRCode = false;

        public static boolean isShowLocation = false;

        public static boolean isShowOfflineMap = false;

        public static boolean isShowMapCache = false;

        public static boolean isShowRollingShutter = false;

        public static boolean isShowTreeMeasuring = false;

        public static boolean isShowSetting = false;

        public static boolean isShowAbout = false;

        public static boolean isShowUpdate = false;

        public static boolean isShowAuthorization = false;

        /**
         * Kept apart from projectFunction.isVerifyAuthorization; nothing here links the two
         * values.
         */
        public static boolean isShowMoreVerifyAuthorization = false;

        /**
         * 更多工具箱--是否显示"登录"选项
         */
        public static boolean isShowLogin;
        /**
         * 是否显示"工具箱"选项
         */
        public static boolean isShowToolView;
        /**
         * 是否显示"常规"选项
         */
        public static boolean isShowMoreSettings;
    }

    /**
     * 设置--常规选项设置
     */
    public static class Settings {
        /**
         * Every flag in this group starts as true, so the settings screen shows these entries
         * unless a caller turns them off.
         */
        public static boolean isShowPanelExitLogin = true;
        public static boolean isShowCheckUpdate = true;
        public static boolean isShowLoginUrl = true;
        public static boolean isShowPhotoWaterMark = true;
        public static boolean isShowAutoBackupSetting = true;
        public static boolean isShowMapCenterSetting = true;
        public static boolean isShowPhotoWallSetting = true;
        public static boolean isShowSketchSetting = true;
        public static boolean isShowScreenRotateSetting = true;
        public static boolean isShowStartLocationByNetworkSetting = true;

        public static boolean isShowPanelTextSizeSetting = true;

        /**
         * 是否显示草图绘制
         */
        public static boolean isShowSketchGnssSetting = true;
        /**
         * 是否显示草图其他设置
         */
        public static boolean isShowSketchOtherSetting = true;
        public static boolean isShowWebTileSetting = true;
        public static boolean isShowOfflineWebTileSetting = true;
        public static boolean isShowOfflineWebTileStorageDirectorySetting = true;
        /**
         * 是否显示GNSS配置
         */
        public static boolean isShowGnssSetting = true;
        /**
         * 是否显示识别服务配置
         */
        public static boolean isShowIdentifySetting = true;
        /**
         * 是否显示gps图标设置
         */
        public static boolean isShowGnssIconSetting = true;
        /**
         * 是否显示gps图标设置-蓝牙连接后图标颜色
         */
        public static boolean isShowGnssIconColorSetting = true;
    }

    /**
     * 默认隐藏的
     */
    public static class AdvanceSettings {
        /**
         * Fields here without an initializer take Java's default of false, so the whole group is
         * hidden until enabled, as the class comment states.
         */
        public static boolean isShowIdentitySetting;
        public static boolean isShowMultipleChoiceField;
        public static boolean isShowBriefInfoSetting;

        /**
         * 查询条件设置
         */
        public static boolean isShowQueryConditionField;
        /**
         * 查询结果设置
         */
        public static boolean isShowQueryResultField;
        /**
         * 是否显示自动编号赋值字段
         */
        public static boolean isShowAutoFillFields = false;
        /**
         * 是否显示面积自动赋值字段
         */
        public static boolean isShowAreaAutoFillField = false;
        /**
         * 是否显示邻接地命名
         */
        public static boolean isShowAdjucntNaming = false;
        /**
         * 是否显示长度自动赋值字段
         */
        public static boolean isShowLengthAutoFillField = false;
        /**
         * 是否显示坐标自动赋值字段
         */
        public static boolean isShowCoorAutoFillField = false;
        /**
         * 数据锁配置
         */
        public static boolean isShowDataLockSetting;
        /**
         * 禁止自相交
         */
        public static boolean isShowDisableSelfIntersect;
        /**
         * 禁止超出
         */
        public static boolean isShowDisableBeyongBound;
        /**
         * 拓扑编辑配置
         */
        public static boolean isShowDisableTopologySetting;
    }

    /**
     * Holds one flag for the project-function menu; it defaults to false.
     */
    public static class projectFunction {
        /**
         * 更多-项目功能-校验授权
         */
        public static boolean isVerifyAuthorization = false;

    }

    /**
     * 授权
     */
    public static class Authorization {
        /**是否允许使用试用授权*/
        public static boolean isAllowUsedTryOutAuthorization;
    }

    /**
     * 主界面菜单
     */
    public static class MainMenu {

        /**
         * Has no initializer, so it is null until assigned, and readers have to allow for a
         * missing menu list.
         */
        public static List<ConfigMenu> list;
    }

    /**
     * 主界面更多-》授权界面的按钮
     */
    public static class MainMoreSetting {

        /**
         * Null until assigned; a reader that wires this listener to a view gets no click action
         * while it is null.
         */
        public static View.OnClickListener authorizationListener;
    }

    /**
     * 缓冲区分析选项
     */
    public static class BufferArea {
        /**
         * All buffer options default to true, but the toolbar entry that opens buffer analysis,
         * MainBottomEditingToolbar.isShowBufferArea, defaults to false.
         */
        public static boolean isBufferALL = true;
        public static boolean isBufferRound = true;
        public static boolean isBufferSquare = true;
        public static boolean isBufferSize = true;
        public static boolean isBufferArea = true;
        public static boolean isBufferLeft = true;
        public static boolean isBufferRight = true;
    }

    /**
     * 底部编辑工具栏
     */
    public static class MainBottomEditingToolbar {
        /**
         * Most toolbar entries default to true; only the delete and buffer-analysis entries at the
         * end start hidden.
         */
        public static boolean isShowNavigation = true;

        public static boolean isShowProperty = true;

        public static boolean isShowCopyGeometry = true;

        public static boolean isShowCreateBySelect = true;

        public static boolean isShowOverlayAnalysis = true;

        public static boolean isShowMoreTools = true;

        public static boolean isShowMerge = true;

        public static boolean isShowSegmentation = true;

        public static boolean isShowCopyValue = true;

        public static boolean isShowPasteValue = true;

        public static boolean isShowNodeList = true;

        public static boolean isShowPhoto = true;

        public static boolean isShowDeburring = true;

        public static boolean isShowSelectSplit = true;

        public static boolean isShowPhotoInCreate = true;

        /**默认隐藏删除图层*/
        public static boolean isShowDelete = false;

        /**默认隐藏缓冲区分析*/
        public static boolean isShowBufferArea = false;
    }

    /**
     * 项目属性
     */
    public static class ProjectProperties {

        /**
         * Defaults are mixed: isShowUpData and isShowDataSynch start true, isShowDuCahDataUpLoad
         * is explicitly false, and the rest are false through Java's default.
         */
        public static boolean isShowUpData = true;
        public static boolean isShowDataBackUp;
        public static boolean isShowDataUpdate;
        public static boolean isShowDataUpLoad;
        public static boolean isShowTrackUpLoad;
        public static boolean isShowDataExport;
        public static boolean isShowDataSubmit;
        public static boolean isShowDuCahDataUpLoad = false;
        public static boolean isShowDictionaryManage;
        public static boolean isShowDataSynch = true;
        public static boolean isShowCreateIncrement;
        public static boolean isShowExportShape;
        public static boolean isShowImportShape;
        public static boolean isCanEditWhenImportNewLayer;
        /**
         * This is a separate field from MoreSettings.toolBoxExtraOptions and
         * ProjectManagement.toolBoxExtraOptions; each is null until assigned.
         */
        public static ExtraOptions toolBoxExtraOptions;
        /**
         * A mutable shared list that starts empty; its contents can be changed by any caller.
         */
        public static ArrayList<String> operate = new ArrayList<>();
    }

    /**
     * 图层更多
     */
    public static class LayerSettings {

        /**
         * All layer "more" flags have no initializer and so start false.
         */
        public static boolean isShowMoreGroupStatisticsButton;

        public static boolean isShowSymbolSetting;
        public static boolean isShowFieldSetting;
        public static boolean isShowLabelSetting;
        public static boolean isShowAdvanceSetting;

    }

    /**
     * 图层属性字段
     */
    public static class LayerField {
        /**
         * Starts false, so the create-field menu stays hidden until a caller enables it.
         */
        public static boolean isShowCreateFieldMenu;
    }

    /**
     * 检查规则
     */
    public static class CheckRule {
        /**显示所有规则*/
        public static final int SHOW_TYPE_ALL_CHECKRULE = 0;
        /**显示不通过的检查规则*/
        public static final int SHOW_TYPE_UNPASS_CHECKRULE = 1;
        /**
         * Written only through setShowType; the code keeps no getter for it, so readers use
         * CheckSettings.showType.
         */
        private static int showType;

        /**
         * Writes both this class and CheckSettings so the two copies always hold the same value.
         * No range check is made: any int is stored as-is, not just the two constants above.
         */
        public static void setShowType(int showType) {
            CheckRule.showType = showType;
            CheckSettings.showType = showType;
        }


    }

    /**
     * 地图配置
     */
    public static class ProjectConfig {
        /**
         * 是否允许导入更加新(版本号)的数据模板
         */
        public static boolean isAllowLoadLocalDataConfigUpgrade = false;
        /**
         * Defaults to false like the local-upgrade flag above it; nothing here ties the two
         * together.
         */
        public static boolean isAllowAutoDownloadDataConfigUpgrade = false;
        /**默认自动备份ZDB*/
        public static boolean defaultUseAutoBackupZdb = true;
        /**通过点查询地块*/
        public static String interfaceForQueryPoint = "";
        /**点查询地块信息*/
        public static String interfaceForQueryGetDataDetails = "";
    }

    /**
     * Sketch tool entries default to true except isShowCenterPoint, which takes Java's default of
     * false.
     */
    public static class SketchTool {
        /**是否开启导入文件*/
        public static boolean isShowFile = true;
        /**是否开启开启草图noe点*/
        public static boolean isShowFreeHandPoint = true;
        /**是否开启草图轨迹跟随*/
        public static boolean isShowGnssStreamPoint = true;
        /**是否开启草图中心点*/
        public static boolean isShowCenterPoint;

    }

    /**
     * Drone 展示
     */
    public static class Mzdrone {
        /**是否打开Drone*/
        public static boolean isOpenDrone;
    }

    /**
     * 底部图层工具栏
     */
    public static class ShortCutLayer {
        /**是否显示新增图层按钮*/
        public static boolean isShowCreateButton;
        /**bottomMenus底部按钮选项*/
        public static ArrayList<String> bottomMenus = new ArrayList<>();
        /**
         * Null until assigned; it is kept separate from the other ExtraOptions fields in this
         * configuration.
         */
        public static ExtraOptions shortcutLayerExtraOptions;
        /**是否显示地图检查按钮*/
        public static boolean isShowMapCheckButton = true;
        /**距离预测开关*/
        public static boolean isOpenDistanceRangeControlGNSSAutoFix = true;
    /*图层名称可编辑的*/
        public static boolean layerTitleIsVisible = true;
//    图层是否隐藏
        public static boolean layerIsVisible = true;
//    图层是否可选择
        public static boolean layerIsSelected = true;
//    是否可编辑
        public static boolean layerIsEdit = true;
//    二三维切换按钮
        public static boolean layerIsDimension = true;
    }

    /**
     * Project-management switches; isShowDownload and isShowCreate are explicitly false, and
     * listName and toolBoxExtraOptions stay null until assigned.
     */
    public static class ProjectManagement {

        public static boolean isShowDownload = false;
        public static boolean isShowCreate = false;
        /**
         * 显示项目分析
         */
        public static boolean isAnalyData;
        /**
         * 是否显示duCah数据加载
         */
        public static boolean isShowDuCahDataLoad = false;
        /**
         * 图层列表名称
         */
        public static String listName;
        /**
         * 地块项目额外的选项
         */
        public static ExtraOptions toolBoxExtraOptions;
    }

}
