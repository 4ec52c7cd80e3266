/*
 * Builds and drives the bottom toolbar used while sketching point, line or polygon features on the
 * map. Button taps become command strings sent to the SketchTool, and SketchEvents arriving on the
 * event bus become button enabled states. createView runs initSketchState, setupToolbar and
 * checkUnfinishedSketch in that order: it registers for events, records the edit state and
 * query-button visibility, builds buttons keyed by their label text, and offers to resume points
 * saved in the layer's temp directory. setSketchController and setClearMode must be called before
 * the view is created, because clicks and events dereference the controller and the 清除/放弃 label is
 * fixed when the toolbar is built. Several methods create, read and delete a per-layer temp
 * directory named workspace + "/" + layer name + 临时.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TextIconButtonBean;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.project.MediaUtils;
import cn.dradavo.mapzone.wiget.ToolButton;

import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogBuilder;
import com.calvira.dradavo.view.DialogButtonListener;
import com.calvira.dradavo.view.DialogHelper;

import app.sketch.tool.SketchErrorType;
import app.sketch.tool.SketchTool;
import geo.map.core.engine.api.model.event.SketchEvent;
import geo.map.core.engine.api.model.event.SketchEvent.SketchEventData;
import app.geometry.GeoPoint;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayer;
import geo.map.core.engine.api.model.result.SketchResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord.AdjunctRecordBuilder;
import main.java.com.mz_map_adjunct.photo.CameraUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 进入采编状态时的工具条，用于点线面的采编等操作
 */
public class CreateToolFragment extends BaseFragment {


    /**
     * Returns the live map held in the field, so callers can enable or disable toolbar buttons by
     * their label text; only setupToolbar fills it.
     */
    public HashMap<String, ToolButton> getButtons() {
        return buttons;
    }

    /**
     * Keyed by button label, the same text buttonClickListener uses for dispatch. Keys exist only
     * for buttons actually added, which is why 拍照 and 输入 are guarded with containsKey and 清除 is
     * guarded by clearMode everywhere it is looked up.
     */
    private HashMap<String, ToolButton> buttons = new HashMap<>();
    /**
     * Set through setSketchController; every button command goes through it, and only tryClear
     * checks it for null.
     */
    private SketchTool sketchController;
    /**
     * Assigned in initSketchState from the application; deleteEmptyTempDirs and the resume path of
     * checkUnfinishedSketch use this field, while other methods fetch the map control again.
     */
    private MapControl mapControl;

    /**
     * Turns editType into the verb used in error messages; states 2 and 33 are compared as
     * literals, the others through MainPageStateBiz constants, and any other state yields an empty
     * string, so a showSketchError message then begins directly with 失败.
     */
    public String getEditTypeName() {
        String strEdit = "";
        switch (editType) {
            case 2:
                strEdit = "新建";
                break;
            case MainPageStateBiz.STATE_CUT:
                strEdit = "修边";
                break;
            case MainPageStateBiz.STATE_CHANGE:
                strEdit = "分割";
                break;
            case 33:
                strEdit = "合并";
                break;
            default:
                break;

        }
        return strEdit;
    }

    /**
     * Captured once in initSketchState and never refreshed, so later setState(0) calls after
     * finishing or clearing do not change how handleSketchEvent and showSketchError branch.
     */
    private int editType;

    /**
     * Returns true only when the sketch could be cleared at once; when points exist it shows a
     * confirmation and returns false, leaving the clearing to the dialog.
     */
    public boolean requestGiveUp() {

        return tryClear(true);
    }

    /**
     * With requestGiveUp false it clears without asking. For example, with three collected points
     * and requestGiveUp true, the dialog opens, nothing is cleared yet and false is returned; with
     * no points it clears, resets the state and returns true. A null controller counts as already
     * cleared.
     */
    public boolean tryClear(boolean requestGiveUp) {
        if (sketchController == null) {
            return true;
        }
        // 已有采集点时先确认是否放弃
        if (requestGiveUp && sketchController.hasPoints()) {

            showGiveUpConfirm();

            return false;
        }

        // 清空
        sketchController.handleCommand("CommandClearPoints");

        // Resets the main page state to 0, the same value the dialog confirm path and the
        // successful-sketch event use.
        MainPageStateBiz.getInstance().setState(0);

        return true;
    }

    /**
     * Confirming deletes the current layer's temp directory before clearing points and resetting
     * the state; cancelling only closes the dialog.
     */
    private void showGiveUpConfirm() {
        DialogHelper.getInstance().showCancelableMessage(this.getActivity(), AppConfig.appName, "是否放弃本次编辑？", false,
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View clickView, Dialog dialog) {
                        dialog.dismiss();
                        // 点击取消时不处理
                        if (clickView.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        // 删除当前图层的临时目录
                        deleteCurrentTempDir();
                        sketchController.handleCommand("CommandClearPoints");
                        MainPageStateBiz.getInstance().setState(0);

                    }
                });

    }

    /**
     * Chooses whether the last toolbar slot reads 清除 or 放弃. It is read when the toolbar is built,
     * and other code looks up buttons.get("清除") only when it is true, so it has to be set before
     * createView and kept unchanged afterwards.
     */
    private boolean clearMode = false;

    public void setClearMode(boolean clearMode) {
        this.clearMode = clearMode;
    }

    /**
     * The switch on event.type runs inside StartupTask.run_try; only types 0, 1, 2, 4, 8 and 11
     * are handled, and every other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SketchEvent event) {
        new StartupTask(getActivity()) {
            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("申明接收Skecth事件");
                switch (event.type) {

                    // Type 0 disables finish and type 1 enables it; no other button changes for
                    // these two types.
                    case 0:
                        buttons.get("完成").setEnabled(false);

                        break;

                    case 1:
                        buttons.get("完成").setEnabled(true);

                        break;
                    // Type 4 is logged as a failed sketch and passed to showSketchError, which may
                    // show no dialog for some error types.
                    case 4:
                        RunLogger.log("执行采编操作结束，采编失败");
                        showSketchError(event.getErrorType());
                        break;
                    // Type 2 is logged as a successful sketch: it locks finish and rollback (and
                    // 清除 in clear mode), resets the state to 0, then runs handleSketchEvent, which
                    // still branches on the editType captured earlier.
                    case 2:
                        // 处理菜单
                        buttons.get("完成").setEnabled(false);
                        buttons.get("回退").setEnabled(false);
                        if (clearMode) {
                            buttons.get("清除").setEnabled(false);
                        }

                        RunLogger.log("执行采编操作结束，采编成功");
                        MainPageStateBiz.getInstance().setState(0);

                        // 处理事件
                        handleSketchEvent(event);

                        break;

                    // Type 11 enables or disables the point-input buttons according to the event
                    // flag, then reruns checkUnfinishedSketch for the current layer, which can
                    // show the resume prompt again.
                    case 11:
                        buttons.get("中心").setEnabled(event.getFlag());
                        buttons.get("GNSS").setEnabled(event.getFlag());
                        if (buttons.containsKey("输入")) {
                            buttons.get("输入").setEnabled(event.getFlag());
                        }
                        checkUnfinishedSketch();
                        break;

                    // Type 8 with the flag set locks rollback, reverse, photo and clear; with the
                    // flag cleared it unlocks rollback and reverse, and unlocks photo only when
                    // editType is neither STATE_CHANGE nor STATE_CUT, matching the rule in
                    // setupToolbar.
                    case 8:
                        if (event.getFlag()) {
                            buttons.get("回退").setEnabled(false);
                            buttons.get("反向").setEnabled(false);
                            if (buttons.containsKey("拍照")) {
                                buttons.get("拍照").setEnabled(false);
                            }
                            if (clearMode) {
                                buttons.get("清除").setEnabled(false);
                            }

                        } else {
                            buttons.get("回退").setEnabled(true);
                            buttons.get("反向").setEnabled(true);
                            if (MainPageStateBiz.STATE_CHANGE != editType && MainPageStateBiz.STATE_CUT != editType) {
                                if (buttons.containsKey("拍照")) {
                                    buttons.get("拍照").setEnabled(true);
                                }
                            } else {
                                if (buttons.containsKey("拍照")) {
                                    buttons.get("拍照").setEnabled(false);
                                }
                            }
                            if (clearMode) {
                                buttons.get("清除").setEnabled(true);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }

        };

    }
    /**
     * Optional hook that sees every click first; returning true from it skips the built-in
     * handling.
     */
    private OnToolClickListener toolClickListener;

    /**
     * Query-button visibility read in initSketchState; it is compared with 0, the value of
     * View.VISIBLE, both when hiding and when restoring.
     */
    private int savedMode;

    @Override
    public void onStartBody() throws Exception {
        super.onStartBody();
        // Pairs with the register call in initSketchState, so SketchEvents stop reaching
        // onEventMainThread from here on.
        EventBus.getDefault().unregister(this);
        MainPageStateBiz.getInstance().hideBottomInput();
        MainPageStateBiz.getInstance().hideBufferFragment();
        // Uses the mapControl field set in initSketchState; non-empty temp directories are kept so
        // checkUnfinishedSketch can offer to resume them.
        deleteEmptyTempDirs();
        MainActivity activity = getMainActivity();
        // This mirrors initSketchState, which hides the point-query button only when
        // getQueryButtonVisibility returned 0. The button is restored under the same condition.
        if (savedMode == 0) {
            activity.setQueryButtonVisibility(View.VISIBLE);
        }
        // 需要时恢复识别
        if (needsIdentify) {
            // Identify mode is restored only if it was active when the toolbar was created, as
            // recorded in needsIdentify.
            activity.initIdentify(null);
        }
    }

    /**
     * Snapshot of isIdentifyMode taken in initSketchState and read back in onStartBody.
     */
    private boolean needsIdentify;

    /**
     * 初始化sketch状态-当前编辑状态、数据等
     */
    private void initSketchState() {
        // Subscribing here is what routes SketchEvents to onEventMainThread; it must happen before
        // events are posted for the buttons to track the sketch.
        EventBus.getDefault().register(this);

        // 获取地图控件
        mapControl = MapzoneApplication.getInstance().getMapControl();

        // 获取当前编辑状态
        editType = MainPageStateBiz.getInstance().getState();

        MainActivity activity = getMainActivity();

        // The visibility is stored so that onStartBody can restore the button under the same
        // condition.
        savedMode = activity.getQueryButtonVisibility();

        if (savedMode == 0) {
            activity.setQueryButtonVisibility(View.INVISIBLE);
        }

        needsIdentify = activity.isIdentifyMode();
    }

    // 设置工具条
    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    private void setupToolbar(FrameLayout finalLayout) {
        // Labels are added in display order: 输入 is left out in state 7, 拍照 appears only when the
        // configuration flag is on, and the give-up slot takes its label from clearMode.
        Context context = finalLayout.getContext();
        ArrayList<TextIconButtonBean> arrayList = new ArrayList<>();

        arrayList.add(new TextIconButtonBean("GNSS", R.drawable.ic_sketch_gnss_point));
        arrayList.add(new TextIconButtonBean("中心", R.drawable.ic_sketch_center));
        // Read from MainPageStateBiz rather than from editType; in createView both come from the
        // same getter.
        int viewType = MainPageStateBiz.getInstance().getState();
        if (viewType != 7) {
            arrayList.add(new TextIconButtonBean("输入", R.drawable.navigation_input));
        }
        arrayList.add(new TextIconButtonBean("回退", R.drawable.ic_sketch_roolback));
        if (APPConfiguration.MainBottomEditingToolbar.isShowPhotoInCreate)
            arrayList.add(new TextIconButtonBean("拍照", R.drawable.ic_picture_pressed));

        arrayList.add(new TextIconButtonBean("完成", R.drawable.ic_sketch_finish));
        arrayList.add(new TextIconButtonBean(clearMode ? "清除" : "放弃", R.drawable.ic_sketch_giveup));
        arrayList.add(new TextIconButtonBean("反向", R.drawable.ic_sketch_reverse));

        LinearLayout linearLayout;
        HorizontalScrollView horizontalScrollView;

        // 动态计算总宽度
        int orientation = getActivity().getResources().getConfiguration().orientation;

        DisplayMetrics dm = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In portrait the pixel width is divided by density to get a dp-like width, for example
        // 1080 px at density 3.0 gives 360; in landscape the landscape_clearmap_width dimension is
        // used as returned by getDimension.
        float density = dm.density;

        int width = dm.widthPixels;// 屏幕宽（像素）

        int full_width;
        // 竖屏
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            full_width = (int) (width / density);
        } else {// 横屏
            full_width = (int) getActivity().getResources().getDimension(R.dimen.landscape_clearmap_width);
        }
        // 判断是否需要显示箭头
        if (full_width >= arrayList.size() * 50) {
            // 不需要显示箭头
            linearLayout = finalLayout.findViewById(R.id.ll_select_tools_bar);
            // Each button is allowed 50 units of width: eight buttons need 400, so a width of 360
            // falls short and the scrolling row with an arrow is used instead of this fixed row.
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            // 需要显示箭头
            horizontalScrollView = finalLayout.findViewById(R.id.hs_select_tools_bar);
            // Declared final so the touch listener below can toggle it.
            final ImageView arrowView = finalLayout.findViewById(R.id.iv_arrow);
            horizontalScrollView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
            linearLayout = finalLayout.findViewById(R.id.ll_select_tools_bar2);
            // While dragging, the arrow is hidden once the content's right edge is within 2 px of
            // the visible edge; for example, with content 600 wide, view 360 wide and scrollX 240,
            // 602 is at least 600, so the arrow hides. Returning false lets the scroll view still
            // handle the touch.
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // 滑到最右侧时隐藏箭头
                        if (((HorizontalScrollView) view).getChildAt(0).getMeasuredWidth() <= view.getScrollX() + view.getWidth() + 2) {
                            arrowView.setVisibility(View.GONE);
                        } else {
                            arrowView.setVisibility(View.VISIBLE);
                        }
                    }
                    return false;
                }
            });
        }

        for (TextIconButtonBean bean : arrayList) {
            // All buttons share one click listener, and each gets width 0 with weight 1, so the
            // row is split evenly among them.
            ToolButton button = new ToolButton(context, null);
            button.setTextAndIcon(bean.text, bean.imageId);
            button.setOnClickListener(buttonClickListener);

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam.weight = 1;

            // Labels in the list are distinct, so each put adds a new key rather than replacing an
            // earlier button.
            buttons.put(bean.text, button);
            linearLayout.addView(button, layoutParam);
        }
        // No points exist yet, so rollback, clear, finish, reverse and photo start disabled; type
        // 1 and type 8 events enable them later.
        buttons.get("回退").setEnabled(false);
        if (clearMode) {
            buttons.get("清除").setEnabled(false);
        }
        buttons.get("完成").setEnabled(false);
        buttons.get("反向").setEnabled(false);
        if (buttons.containsKey("拍照")) {
            buttons.get("拍照").setEnabled(false);
        }

        // Point input through GNSS, screen centre or typed input is enabled only when a layer name
        // is set; type 11 events toggle these buttons later.
        boolean hasLayer = !TextUtils.isEmpty(MainPageStateBiz.getInstance().getLayerName());

        buttons.get("中心").setEnabled(hasLayer);
        buttons.get("GNSS").setEnabled(hasLayer);
        if (viewType != 7) {
            buttons.get("输入").setEnabled(hasLayer);
        }
        // 修边、分割时不开放拍照
        if (viewType == MainPageStateBiz.STATE_CHANGE || viewType == MainPageStateBiz.STATE_CUT) {
            // Photo stays disabled during STATE_CHANGE and STATE_CUT, the same rule the type 8
            // handler applies.
            if (buttons.containsKey("拍照")) {
                buttons.get("拍照").setEnabled(false);
            }
        }

    }

    /**
     * Tries the fragment's activity first and then its context; null is returned when neither is a
     * MainActivity.
     */
    private MainActivity getMainActivity() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null && fragmentActivity instanceof MainActivity) {
            return (MainActivity) fragmentActivity;
        }

        Context context = getContext();

        if (context != null && context instanceof MainActivity) {
            return (MainActivity) context;
        }

        return null;
    }

    /**
     * When GNSS is unavailable, a message is shown and no command is sent to the sketch tool.
     */
    private void onGnssClick(View view) {// GNSS按钮点击事件

        if (!sketchController.isGnssAvailable()) {

            DialogHelper.getInstance().showMessage(view.getContext(), "没有GNSS信号，请检查是否打开GNSS!");
            return;
        }
        sketchController.handleCommand("CommandGPSPoint");

    }

    /**
     * For each feature layer it builds the temp path from the table's layer name and deletes the
     * directory only if it exists and lists no entries. Any exception ends the scan for the
     * remaining layers and is only printed.
     */
    private void deleteEmptyTempDirs() {
        try {
            String workspaceDir = AppSettings.getInstance().getWorkspaceDir();

            List featureLayers = mapControl.getGeoMap().getFeatureLayers();
            for (int i = 0; i < featureLayers.size(); i++) {
                FeatureLayer featureLayer = (FeatureLayer) featureLayers.get(i);

                String layerName = featureLayer.getTable().getLayerName();
                String tempDirPath = workspaceDir + "/" + layerName + "临时";
                File dir = new File(tempDirPath);
                if (!dir.exists()) {
                    continue;
                }
                File[] files = dir.listFiles();
                if (files.length == 0) {
                    dir.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the current layer name to its table's layer name, then passes the matching temp
     * path to FileUtils2.deleteDirectory. It runs after finishing, after a confirmed give-up and
     * when the user declines to resume.
     */
    private void deleteCurrentTempDir() {
        // 删除当前图层的临时目录
        try {
            String layerName = MainPageStateBiz.getInstance().getLayerName();
            String tableName = MapzoneApplication.getInstance().getMapControl().getGeoMap().getLayer(layerName).getTable().getLayerName();
            String tempDirPath = AppSettings.getInstance().getWorkspaceDir() + "/" + tableName + "临时";
            File dir = new File(tempDirPath);
            if (dir.exists()) {
                FileUtils2.deleteDirectory(tempDirPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true consumes the click, so the toolbar's own handling for that button is skipped.
     */
    public interface OnToolClickListener {
        public boolean onClick(View view);
    }

    public void setToolClickListener(OnToolClickListener toolClickListener) {
        this.toolClickListener = toolClickListener;
    }

    /**
     * For editType 2 with the autointodetail setting on, it opens the detail screen for the first
     * new record; otherwise it links adjuncts using the event payload. backupLayerName runs in
     * both cases.
     */
    private void handleSketchEvent(SketchEvent event) {
        FragmentActivity activity = getActivity();

        boolean isAutoIntoDetail = AppSettings.initInstance(activity).getBoolean("autointodetail");
        if (editType == 2) {
            if (isAutoIntoDetail) {

                // 新建要素，且设置了自动进入详情
                CheckErrorRecord checkErrorRecord = (CheckErrorRecord) mapControl.getGeoMap().getNewRecords().get(0);
                String tableName = checkErrorRecord.getTableName();
                Intent intent = new Intent(activity, APPConfiguration.DetailSettings.getActivityClass(tableName));
                Bundle bundle = new Bundle();
                bundle.putString("tableName", tableName);
                bundle.putString("PRIMARY_KEY", checkErrorRecord.getPrimaryKey());
                intent.putExtras(bundle);

                // Started from the hosting activity with request code 117, so the result goes to
                // that activity's onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(intent, 117);
            }

        } else {
            // 处理附件跟record的关联
            SketchEventData sketchEventData = event.getData();
            if (sketchEventData != null) {
                handlePayload(sketchEventData);
            }

        }
        MainPageStateBiz.getInstance().backupLayerName();
    }


    private void handlePayload(SketchEventData sketchEventData) {
        String[] primaryKeyBuffer = (String[]) sketchEventData.getValue();
        // The payload must hold at least three entries with a non-empty first one, which is used
        // as the primary key; the second names its table. Anything shorter or blank is ignored,
        // and no adjunct records are updated.
        if (primaryKeyBuffer.length < 3 || TextUtils.isEmpty(primaryKeyBuffer[0])) {
            return;
        }
        String primaryKey = primaryKeyBuffer[0];

        // 更新附件记录的关联
        AdjunctManager manager = AdjunctManager.getInstance();
        AdjunctRecordBuilder recordBuilder = new AdjunctRecordBuilder();
        recordBuilder.setPrimaryKey(primaryKey).setName(primaryKeyBuffer[1]);
        // The update is built only from the key and from entry 1 as the name; the length check
        // requires a third entry, but this method does not read it.
        manager.update(recordBuilder.build());
    }

    /**
     * Dispatches on the button's label text, so renaming a label in setupToolbar means changing
     * the matching comparison here and the buttons map lookups.
     */
    private SafeClickListener buttonClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) throws Exception {

            // 外部监听器优先处理点击
            if (null != toolClickListener) {
                // When the external listener returns false or is absent, the built-in handling
                // below runs.
                if (toolClickListener.onClick(view)) {
                    return;
                }
            }

            ToolButton button = (ToolButton) view;
            final String text = button.getText();

            if (text.equals("GNSS")) {
                onGnssClick(view);
            } else if (text.equals("中心")) {
                sketchController.handleCommand("CommandScreenCenterPoint");
            } else if (text.equals("反向")) {
                sketchController.handleCommand("CommandReverseSketch");
            } else if (text.equals("回退")) {
                sketchController.handleCommand("CommandSketchRollback");
            } else if (text.equals("完成")) {

                // The finish command is sent only when points exist; the rest of this branch runs
                // even when there are none.
                if (sketchController.hasPoints()) {

                    sketchController.handleCommand("CommandSketchFinish");

                }

                try {
                    // 还原之前的显示窗口
                    MainPageStateBiz.getInstance().hideBottomInput();
                    // When exactly one sketch result exists, pending photos are saved against its
                    // record; zero or several results skip photo saving, and the temp directory is
                    // deleted either way.
                    List<SketchResult> list = MapzoneApplication.getInstance().getMapControl().getGeoMap().getSketchResults();
                    if (list.size() == 1) {
                        // 单条
                        CameraUtil.getInstance().setContext(getContext());
                        CameraUtil.getInstance().savePendingPhotos(list.get(0).getRecord());
                    }

                    // 删除当前图层的临时目录
                    deleteCurrentTempDir();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (text.equals("放弃")) {
                requestGiveUp();
                // 还原之前的显示窗口
                MainPageStateBiz.getInstance().hideBottomInput();
                // 删除当前图层的临时目录
                deleteCurrentTempDir();
            } else if (text.equals("清除")) {
                clearSketch();
            } else if (text.equals("输入")) {
                MainPageStateBiz.getInstance().showBottomInput();
            } else if (text.equals("拍照")) {
                // The photo is requested from the hosting activity with request code
                // AdjunctConstants.TAKE_PHOTO, so the result arrives there.
                MediaUtils.takePhoto(getActivity(), AdjunctConstants.TAKE_PHOTO);
            }
        }
    };

    // 清空内存的点，恢复采编按钮的状态
    public void clearSketch() {

        // 清空
        sketchController.handleCommand("CommandClearPoints");
        // 回退
        buttons.get("回退").setEnabled(false);
        // 完成
        buttons.get("完成").setEnabled(false);
        // 反向
        buttons.get("反向").setEnabled(false);
        // Unlike tryClear, clearSketch neither resets the main page state nor asks for
        // confirmation, and it leaves the point-input buttons as they are.
        if (buttons.containsKey("拍照")) {
            buttons.get("拍照").setEnabled(false);
        }
        if (clearMode) {
            buttons.get("清除").setEnabled(false);
        }
    }

    /**
     * Must be set before any click or event handling, since those paths call the controller
     * without a null check.
     */
    public void setSketchController(SketchTool sketchController) {
        this.sketchController = sketchController;
    }

    /**
     * Runs from createView and again on every type 11 event; it looks up the current layer by the
     * name held in MainPageStateBiz.
     */
    public void checkUnfinishedSketch() {
        try {
            String layerName = MainPageStateBiz.getInstance().getLayerName();
            FeatureLayer featureLayer = MapzoneApplication.getInstance().getMapControl().getGeoMap().getLayer(layerName);
            String tableName = featureLayer.getTable().getLayerName();
            // Point and multipoint layers return here, so no temp directory is checked or created
            // for them.
            if (featureLayer.getGeometryType().equals(GeometryType.GeometryTypePoint) || featureLayer.getGeometryType().equals(GeometryType.GeometryTypeMultiPoint)) {
                return;
            }
            // 判断当前图层有没有未完成的创建
            String tempDirPath = AppSettings.getInstance().getWorkspaceDir() + "/" + tableName + "临时";
            File dir = new File(tempDirPath);

            // An existing directory with entries triggers the resume prompt, an existing empty one
            // returns quietly, and a missing one is created in the else branch.
            if (dir.exists()) {
                // 文件夹已存在
                File[] files = dir.listFiles();
                if (files.length == 0) return;// 空文件夹无需提示

                // 提示用户是否继续未完成的创建
                DialogBuilder builder = new DialogBuilder(getActivity(), AppConfig.appName, 0);
                builder.setMessage_3("当前图层有未完成的创建步骤，是否继续未完成的创建\n如果选择放弃，未完成创建的过程数据以及附件将会被删除并且无法找回。");
                builder.setCancelable(true);
                builder.setCancelText("放弃");
                builder.setConfirmText("继续创建");
                // The dialog is created first so that the same instance can be handed to
                // DialogButtonListener before it is shown.
                final AlertDialog dialog = builder.create();
                builder.setButtonListener(new DialogButtonListener(new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View clickView, Dialog dialog) {
                        if (clickView.getId() != R.id.dialog_cancel) {
                            dialog.dismiss();
                            // 从点文件中恢复已采集的点
                            File pointFile = new File(tempDirPath + "/点.txt");
                            if (pointFile.exists()) {
                                try {
                                    BufferedReader reader = new BufferedReader(new FileReader(pointFile));
                                    String str = null;
                                    List<GeoPoint> points = new ArrayList<GeoPoint>();
                                    String srid = "";
                                    while ((str = reader.readLine()) != null) {
                                        if (str.contains("srid")) {
                                            srid = str.substring(5, str.length()).trim();
                                        } else if (str.contains(",") && !TextUtils.isEmpty(srid)) {
                                            String[] xyArray = str.split(",");
                                            if (xyArray.length == 2) {
                                                String x = xyArray[0].trim();
                                                String y = xyArray[1].trim();
                                                GeoPoint point = new GeoPoint(CoordinateSystem.fromSrid(Integer.parseInt(srid)), Double.parseDouble(x), Double.parseDouble(y));
                                                points.add(point);
                                            }
                                        }
                                    }
                                    if (points.size() > 0) {
                                        // 不是空文件
                                        MainPageStateBiz.getInstance().getCollectTool().addPoints(points);
                                        GeoPoint lastPoint = points.get(points.size() - 1);
                                        mapControl.getGeoMap().moveTo(lastPoint);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Declining deletes the whole temp directory, so the next check finds
                            // it missing and creates it again, this time without a prompt.
                            dialog.dismiss();
                            deleteCurrentTempDir();
                        }
                    }
                }, dialog, true));
                dialog.show();
            } else {
                // 文件夹不存在-创建一个
                try {
                    // The result of mkdirs is not checked; a thrown exception is printed and the
                    // method returns normally.
                    dir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SketchBusinessCheckError and unlisted error types leave errMsg null, so no dialog appears;
     * only the boundary case is logged. For example, editType STATE_CUT with SketchBeyondBoundary
     * gives "修边失败!\n失败原因:修边后，图形超出边界".
     */
    private void showSketchError(SketchErrorType errorType) {
        FragmentActivity context = getActivity();

        String errMsg = null;
        String typeStr = getEditTypeName();

        switch (errorType) {
            case SketchBusinessCheckError:
                break;
            case SketchBeyondBoundary:
                // 超出工作空间边界
                if (editType == 2) {
                    // 如果是新建图形
                    errMsg = "创建失败！\n" + "失败原因:新建图形超出边界";
                } else {
                    errMsg = typeStr + "失败!\n" + "失败原因:" + typeStr + "后，图形超出边界";
                }
                RunLogger.log(errMsg);
                break;
            case SketchTOPOLOGYError:
                // 跨层拓扑
                errMsg = typeStr + "失败!\n" + "失败原因:" + "修边的图形被跨图层拓扑的图形完全覆盖";
                break;
            case SketchLineInvalid:
                // 创建或修边无效
                if (editType == 2) {
                    // 如果是新建图形
                    errMsg = "创建失败！\n" + "失败原因:新建图形与已有图形完全重叠";
                } else {
                    errMsg = typeStr + "失败!\n" + "失败原因:" + typeStr + "线自相交或没有与编辑要素形成闭合";
                }
                break;
            default:
                break;
        }

        // 显示错误信息
        if (!TextUtils.isEmpty(errMsg)) {
            DialogHelper.getInstance().showMessage(context, errMsg);
        }
    }

    /**
     * initSketchState must run first: it registers for events and sets mapControl, which the
     * resume path of checkUnfinishedSketch uses. The buttons map must be filled before any
     * SketchEvent arrives, because the handlers look buttons up by label without null checks.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout finalLayout = (FrameLayout) inflater.inflate(R.layout.fragment_create_tools, container, false);
        RunLogger.log("CreateToolFragment，执行创建图层");
        initSketchState();

        setupToolbar(finalLayout);

        checkUnfinishedSketch();

        return finalLayout;
    }
}
