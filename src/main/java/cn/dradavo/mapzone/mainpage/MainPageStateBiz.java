/*
 * Drives the home map screen through numbered modes and keeps one shared instance of that state.
 * setStateWithParam refuses some codes, checks the selection and layer rules for the gated states,
 * closes the panel of the state being left, and opens the tool or panel of the new one, mostly
 * inside a StartupTask. It then records the new state and tells every registered StateListener.
 * init must run with the activity first: it binds the map control, registers for EventBus edit
 * results and resets state to -1. Successful edits push the edited layer name so undo and redo can
 * refuse locked layers before the map's UndoRedoManager acts. Back presses, edit panels and the
 * bottom input and buffer fragments are also routed through the current state.
 */
package cn.dradavo.mapzone.mainpage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.ActivityPanel;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.activity.MainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.callback.ResettableListener;
import cn.dradavo.mapzone.callback.ToggleListener;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.tiles.model.DownloadTaskInfo;
import cn.dradavo.mapzone.fragment.BufferFragment;
import cn.dradavo.mapzone.fragment.InputFragment;
import cn.dradavo.mapzone.fragment.NavigationInputFragment;
import cn.dradavo.mapzone.offline.download.DownloadManager;
import cn.dradavo.mapzone.view.BufferPanel;
import cn.dradavo.mapzone.view.CopyPanel;
import cn.dradavo.mapzone.view.CreatePanel;
import cn.dradavo.mapzone.view.DeletePanel;
import cn.dradavo.mapzone.view.EditPanel;
import cn.dradavo.mapzone.view.MergePanel;
import cn.dradavo.mapzone.view.SegmentPanel;
import cn.dradavo.mapzone.view.TrackInfoWindow;
import cn.dradavo.mapzone.wiget.offline.OfflineConfig;
import cn.dradavo.mapzone.wiget.offline.ui.OfflineClearPanel;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.base.data.table.LayerFieldSet;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.view.DialogHelper;

import gis.map.engine.core.api.geo.event.EditResult;
import app.map.data.FeatureRecord;
import app.core.GeoMap;
import geo.map.sdk.core.base.model.map.GeoMapListener;
import app.geometry.GeoPoint;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import app.map.overlay.BufferOverlay;
import app.map.draw.MeasureTool;
import gis.map.engine.core.api.geo.tool.base.Overlay;
import app.sketch.tool.SketchTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One object holds the current mode, the panels opened for it, the collect and measure tools and
 * the layer-name undo/redo stacks; init rebinds it to a new activity and map control.
 */
public class MainPageStateBiz implements GeoMapListener {

    /**
     * Created lazily by getInstance and overwritten by init with the object init runs on.
     */
    private static MainPageStateBiz instance;

    /**
     * Named state codes; the other states used here (0, 2, 4–9, 12, 18, 33–35, 99) are passed as
     * bare numbers.
     */
    public static final int STATE_COPY = 36;
    public static final int STATE_CREATION = 37;
    public static final int STATE_CHANGE = 32;
    public static final int STATE_CUT = 31;
    public static final int STATE_BUFFER = 38;

    /**
     * The instance made here has no activity, map control or listener map until init runs, so
     * every call that touches them must come after init.
     */
    public static MainPageStateBiz getInstance() {
        if (instance == null) {
            instance = new MainPageStateBiz();
        }
        return instance;
    }

    private MainPageStateBiz() {
    }

    //region-1.1上下文变量
    private Context context;
    /**
     * Taken from the application in init, not from the activity.
     */
    private MapControl mapControl;
    private BaseMainActivity activity;
    //endregion

    private EditPanel editPanel;
    private OfflineClearPanel offlineClearPanel;
    private CopyPanel copyPanel;
    /**
     * Overlay made current for state 0; built lazily by getMapState and set to null by init, so
     * the next use builds it on the new activity and map.
     */
    private MeasureTool mapState;
    public List<ResettableListener> features = new ArrayList<>();
    private MergePanel mergePanel;
    private ActivityPanel activityPanel;
    private CreatePanel createPanel;
    private BufferPanel bufferPanel;
    private DeletePanel deletePanel;
    private OfflineConfig offlinePanel;

    /**
     * Made the current overlay when state 99 is entered, and only if it is not null.
     */
    private Overlay pendingLayer;

    /**
     * Replaced with an empty list by init; addSelected appends without checking for duplicates.
     */
    private ArrayList<ToggleListener> selectedFeatures;

    /**
     * -1 means no state yet; it matches no branch in dismissStatePanel or handleBackPressed.
     */
    private int state = -1;

    /**
     * Keyed by the listener's class name, so at most one listener per class is kept; a later
     * instance of the same class is ignored by registerListener.
     */
    private Map<String, StateListener> listeners;
    private SegmentPanel segmentPanel;
    private BufferFragment bufferFragment;
    private NavigationInputFragment bottomInputFragment;
    /**
     * Layer names, one pushed per successful edit by backupLayerName; undo moves the top name to
     * redoStack and redo moves it back, in step with the map's UndoRedoManager.
     */
    private Stack<String> undoStack;
    private Stack<String> redoStack;


    /**
     * Called after the state field has changed, with the old and new codes; refreshGeoMap also
     * calls it with 11 as the new code without changing the state.
     */
    public interface StateListener {
        void onStateChanged(int oldState, int newState);
    }

    /**
     * interceptAction consults only the first entry of this list.
     */
    private List<Interceptor> interceptors = new ArrayList<>();

    /**
     * Layer currently being edited: set by checkStateRequirements, updateEditStatus and
     * setLayerName, and read by getGeoType, backupLayerName and checkLayerEditing.
     */
    private String layerName;

    /**
     * Closes any current dialog before showing msg through DialogHelper.showMessage.
     */
    private void showToast(String msg) {
        DialogHelper.dismissCurrent();
        DialogHelper.showMessage(context, msg);
    }

    /**
     * If DownloadManager has no task with this id, no panel opens, though setStateWithParam still
     * records state 12.
     */
    private void clearOfflineMap(long taskID) {
        DownloadTaskInfo taskInfo = DownloadManager.getInstance().getTaskInfo(taskID);
        if (taskInfo != null) {
            offlineClearPanel = new OfflineClearPanel(context, mapControl, taskInfo);
            offlineClearPanel.show();
            RunLogger.log("MainPageStateBiz，执行clearOfflineMap ");
        }
    }

    public interface Interceptor {
        boolean intercept(Object param);
    }

    /**
     * Releases the panel but keeps the reference, so dismissStatePanel for state 7 can still close
     * it.
     */
    public void refreshOffline() {
        if (offlinePanel != null) {
            offlinePanel.release();
        }
    }

    /**
     * Checks the map's UndoRedoManager first, showing a message when there is nothing to redo, and
     * only then asks for confirmation.
     */
    public void confirmRedo() {
        if (!canRedo()) {
            return;
        }
        DialogHelper.dismissCurrent();
        DialogHelper.showCancelableMessage(activity, AppConfig.appName, "是否确定进行重做？",
                false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View clickView, Dialog dialog) {
                        dialog.dismiss();
                        // The window alpha is reset to 1 whichever button was pressed, before the
                        // cancel check.
                        restoreWindowAlpha();
                        if (clickView.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        doRedo();
                    }
                });
    }

    /**
     * Mirrors confirmRedo: a manager check first, then a confirmation dialog, then doUndo on
     * confirm.
     */
    public void confirmUndo() {
        if (!canUndo()) {
            return;
        }
        DialogHelper.dismissCurrent();
        DialogHelper.showCancelableMessage(activity, AppConfig.appName, "是否确定进行撤销？",
                false, new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View clickView, Dialog dialog) {
                        dialog.dismiss();
                        restoreWindowAlpha();
                        if (clickView.getId() == R.id.dialog_cancel) {
                            return;
                        }
                        doUndo();
                    }
                });
    }

    /**
     * With a selection it opens a DeletePanel on it and returns true; with none it shows a prompt
     * and returns false. State 34 relies on this result.
     */
    public boolean deleteSelected() {
        if (mapControl.getGeoMap().hasSelection()) {
            deletePanel = new DeletePanel(activity, mapControl.getGeoMap().getSelection());
            deletePanel.show();
        } else {
            DialogHelper.dismissCurrent();
            DialogHelper.showMessage(activity, "请选择要删除的项");
            return false;
        }
        return true;
    }

    /**
     * SOFT_INPUT_ADJUST_RESIZE resizes the window when the keyboard opens, so the bottom input
     * stays visible. The fragment is kept so hideBottomInput can remove it.
     */
    public void showBottomInput() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        bottomInputFragment = new NavigationInputFragment();
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.main_bottom_navigation_input, bottomInputFragment);
        t.commit();
    }

    /**
     * The id comes from the state 7 parameter, so callers entering state 7 must pass a String.
     */
    private void startOfflineDownload(String id) {
        offlinePanel = new OfflineConfig(activity, mapControl, id);
        offlinePanel.show();
    }

    /**
     * Receives the state being left. States 7, 9 and 12 drop their panel reference so the next
     * entry builds a new panel. 35, copy, creation and buffer keep theirs until the next show
     * replaces it. 2, 5, 6, 31 and 32 only call restoreHomeBars. -1 matches no branch, so the first
     * transition closes nothing.
     */
    private void dismissStatePanel(int state) {

        if ((state == 5) || (state == 6)) {
            activity.restoreHomeBars();
        } else if (state == 4) {
            if (editPanel != null && EditPanel.isOpened) {
                editPanel.close();
            }
        } else if (state == 9) {
            if (activityPanel != null) {
                activityPanel.dismiss();
                activityPanel = null;
            }
        } else if (state == 7) {
            if (offlinePanel != null) {
                offlinePanel.close();
                offlinePanel = null;
            }
        }

        else if (state == 12) {
            if (offlineClearPanel != null) {
                offlineClearPanel.close();
                offlineClearPanel = null;
            }
        }

        else if (state == 35) {
            if (segmentPanel != null) {
                segmentPanel.dismiss();
            }

        }

        else if (state == STATE_COPY) {
            if (copyPanel != null) {
                copyPanel.dismiss();
            }

        }

        else if (state == 2 || state == STATE_CUT || state == STATE_CHANGE) {
            activity.restoreHomeBars();
        }

        else if (state == STATE_CREATION) {
            if (createPanel != null) {
                createPanel.dismiss();
            }

        } else if (state == STATE_BUFFER) {
            if (bufferPanel != null) {
                bufferPanel.dismiss();
            }

        }
    }

    /**
     * Callers reach this only after UndoRedoManager.canUndo, and undoStack must hold an entry
     * because Stack.peek throws on an empty stack. A null or empty name, or a locked layer
     * (message shown), returns false and moves nothing. Otherwise the top name moves to redoStack:
     * undoStack [A, B] with B on top becomes [A] and redoStack [B].
     */
    private boolean undo() {
        String preLayerName = undoStack.peek();
        if (TextUtils.isEmpty(preLayerName)) {
            return false;
        }

        if (checkLayerLocked(preLayerName, true)) {
            return false;
        }
        redoStack.push(undoStack.pop());
        return true;
    }

    /**
     * Mirror of undo: on success the top of redoStack returns to undoStack, so redoStack [B] with
     * undoStack [A] gives [A, B].
     */
    private boolean redo() {
        String nextLayerName = redoStack.peek();
        if (TextUtils.isEmpty(nextLayerName)) {
            return false;
        }
        if (checkLayerLocked(nextLayerName, true)) {
            return false;
        }

        undoStack.push(redoStack.pop());

        return true;
    }


    /**
     * Throws if nothing is selected; states 31 and 32 reach it only after checkSelection has
     * required exactly one selected feature.
     */
    private FeatureRecord getFirstFeature() {
        return mapControl.getGeoMap().getSelection().get(0);
    }

    private ArrayList<FeatureRecord> getGeoList() {
        return (ArrayList) mapControl.getGeoMap().getSelection();
    }

    /**
     * A layer counts as locked when its table's field set has a non-empty lock state other than
     * "0": "1" is locked, while "0", an empty value or a missing config is not. The message uses
     * the layer's name from the application's map.
     */
    private boolean checkLayerLocked(String layerName, boolean showMessage) {
        TableInfo config = ConfigManager.getInstance().getTableInfo(layerName);
        LayerFieldSet info = config == null ? null : config.getFieldSet();
        if (info != null && (!TextUtils.isEmpty(info.getLockState())) && (!info.getLockState().equals("0"))) {
            if (showMessage) {
                String title = MapzoneApplication.getInstance().getGeoMap().findLayer(layerName).getName();
                DialogHelper.dismissCurrent();
                DialogHelper.showTitledMessage(activity, AppConfig.appName, "“" + title + "”图层被锁定，无法编辑");
            }
            return true;
        }
        return false;
    }

    /**
     * The distance ("distancespace", default 3) and time ("timespace", default 0.1) thresholds are
     * read only when the tool is first created. The field is never reset, so later setting changes
     * do not reach an existing tool.
     */
    public SketchTool getCollectTool() {
        if (collectTool == null) {
            collectTool = new SketchTool("SketchTool", "图形采集");
            AppSettings appSettings = AppSettings.initInstance(context);
            collectTool.setDistanceThreshold(appSettings.getFloat("distancespace", 3));
            collectTool.setTimeThreshold(appSettings.getFloat("timespace", (float) 0.1));
        }
        return collectTool;
    }

    private SketchTool collectTool;


    /**
     * EventBus calls this on the main thread once init has registered the object; results with any
     * code other than 3 are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final EditResult result) {
        if (result.code == 3) {
            new StartupTask(activity) {
                @Override
                public void run_try(Context context) throws Exception {
                    setActionInfo("采编完成");
                    handleEditResult(result);
                }
            };

        }
    }

    /**
     * A successful edit pushes layerName on the undo stack. The merge failures show their reason
     * and redraw the map. Whatever the result type, an open merge panel is dismissed and dropped
     * afterwards.
     */
    private void handleEditResult(EditResult result) {
        switch (result.getResultType()) {
            case EditSuccessfull:
                backupLayerName();
                onUpdate();
                break;
            case EditDataInvalid:
                DialogHelper.dismissCurrent();
                DialogHelper.showMessage(context, "合并失败！\n失败原因:所选要素不相连");
                mapControl.getGeoMap().refresh();
                break;
            case EditBeyondBoundary:
                DialogHelper.dismissCurrent();
                DialogHelper.showMessage(context, "合并失败！\n失败原因:合并后图形超出边界");
                mapControl.getGeoMap().refresh();
                break;
            case EditTOPOLOGYTOOTLError:
                DialogHelper.dismissCurrent();
                DialogHelper.showMessage(context, "合并失败！\n失败原因:跨图层拓扑后，没有需要合并的图形");
                mapControl.getGeoMap().refresh();
                break;
            case EditBusinessError:
                mapControl.getGeoMap().refresh();
                break;
            default:
                break;
        }
        if (mergePanel != null) {
            mergePanel.dismiss();
            mergePanel = null;
        }
    }

    /**
     * After init has set mapState to null, the next call builds a new MeasureTool on the current
     * activity and map control.
     */
    public MeasureTool getMapState() {
        if (mapState == null) {
            mapState = new MeasureTool(activity, mapControl);
        }
        return mapState;
    }

    public int getState() {
        return state;
    }

    public boolean isCollecting() {
        return collectTool != null && collectTool.hasPoints();
    }

    /**
     * Returns true when the back press is consumed. States 5, 6 and 18 go back to 0, and 18 also
     * shows the zoom buttons again. States 4, 9, 12 and 33 only close their panel and keep the
     * current state. State 7 is always consumed. States 8, 35, 36, 37 and 38 close their panel but
     * return false, and only 8 changes state, to 0.
     */
    public boolean handleBackPressed() {
        boolean handled = true;
        if (state == 12) {
            if (offlineClearPanel != null) {
                offlineClearPanel.handleBack();
            }
        } else if (state == 18) {
            setState(0);
            MainActivity.zoomOutButton.setVisibility(View.VISIBLE);
            MainActivity.zoomInButton.setVisibility(View.VISIBLE);
        } else if (state == 33) {
            if (mergePanel != null) {
                mergePanel.dismiss();
                mergePanel = null;
            }
        } else if (state == 4) {
            closeEditPanel();
        } else if (state == 5) {
            goToMainState();
        } else if (state == 6) {
            setState(0);
        } else if (state == 7) {
            // releaseOfflinePanel always returns true, so back is consumed here even when the
            // panel stays open.
            return releaseOfflinePanel();
        } else if (state == 9) {
            activityPanel.close(true);
            activityPanel = null;
        } else {
            // 其余状态只关闭面板，不消费返回键
            handled = false;
            if (state == 8) {
                setState(0);
            } else if (state == 35) {
                if (segmentPanel != null) {
                    segmentPanel.dismiss();
                }
            } else if (state == STATE_COPY) {
                if (copyPanel != null) {
                    copyPanel.dismiss();
                }
            } else if (state == STATE_CREATION) {
                if (createPanel != null) {
                    createPanel.dismiss();
                }
            } else if (state == STATE_BUFFER) {
                if (bufferPanel != null) {
                    bufferPanel.dismiss();
                }
            }
        }
        return handled;
    }

    /**
     * The reference is dropped only when the panel's own handleBack returns true; otherwise the
     * panel is kept for the next back press.
     */
    private boolean releaseOfflinePanel() {
        if (offlinePanel != null && offlinePanel.handleBack()) {
            offlinePanel = null;
        }
        return true;
    }

    private void goToMainState() {
        setState(0);
    }

    public boolean setState(int state) {
        return setStateWithParam(state, null);
    }

    /**
     * Order matters: refused codes, then the same-state shortcut, then the gate checks. After
     * those come the delete shortcut, closing the old state's panel, opening the new one, and
     * finally recording the state and notifying listeners. Any refusal returns false before the
     * old panel is touched, so the current state stays intact.
     */
    public boolean setStateWithParam(int state, final Object param) {
        // 状态 19、20、21 不进入状态切换
        if (state == 19 || state == 20 || state == 21) {
            return false;
        }


        RunLogger.log("MainPageStateBiz，执行setState状态 " + state);

        // Re-requesting the current state returns true without rebuilding its panel or notifying
        // listeners.
        if (this.state == state) {
            return true;
        }

        if (!checkStateAllowed(state, activity)) {
            return false;
        }

        // 要素删除在关闭旧面板之前检查选中要素
        if (state == 34 && !mapControl.getGeoMap().hasSelection()) {
            // There is no selection here, so deleteSelected shows its prompt and returns false,
            // and the state and listeners are left untouched.
            return deleteSelected();
        }

        int oldState = this.state;

        // The previous state's panel is closed before the new state's panel or tool is created.
        dismissStatePanel(oldState);

        switch (state) {
            //默认状态
            case 0:
                mapControl.setCurrentOverlay((Overlay) getMapState());
                break;
            case 2:
                // updateEditStatus only clears out-of-step undo/redo names for state 2, and
                // refreshGeoMap then clears any selection, notifying listeners with 11.
                updateEditStatus(state);
                refreshGeoMap();
                break;
            case 4:
            case 5:
            case 6:
                break;
            //下载
            case 7:
                // The parameter is cast to String for the download id, so callers entering state 7
                // must pass one.
                new StartupTask(activity) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("影像下载");
                        mapControl.getGeoMap().setBusy(true);
                        mapControl.getGeoMap().refresh();
                        startOfflineDownload((String) param);
                    }
                };
                break;
            case 8:
                new StartupTask(context) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("");
                        showInputFragment();
                    }
                };
                break;
            case 9:
                new StartupTask(context) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("地图配准");
                        mapControl.getGeoMap().setBusy(true);
                        mapControl.getGeoMap().refresh();
                        showActivityPanel();
                    }
                };
                break;
            //清除缓存
            case 12:
                new StartupTask(activity) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("影像清除");
                        mapControl.getGeoMap().setBusy(true);
                        mapControl.getGeoMap().refresh();
                        // The parameter is cast to Long and unboxed, so state 12 needs a non-null
                        // Long task id.
                        clearOfflineMap((Long) param);
                    }
                };
                break;
            //矢量编辑
            case STATE_CUT:
            case STATE_CHANGE:
                // checkSelection has already ensured exactly one feature is selected for these two
                // states.
                updateEditStatus(state);
                break;
            //要素合并
            case 33:
                // The merge panel is built from the current selection, which
                // checkStateRequirements has required to hold at least two features from one
                // unlocked layer.
                showMergePanel();
                break;
            //要素删除
            case 34:
                // An empty selection was already refused before dismissStatePanel ran, so the old
                // state's panel stays open in that case.
                if (!deleteSelected()) {
                    return false;
                }
                break;
            //拆分
            case 35:
                new StartupTask(context) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("选择要素分割");
                        showSegmentPanel();
                    }
                };
                break;
            //要素拷贝
            case STATE_COPY:
                new StartupTask(context) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("复制到");
                        showCopyPanel();
                    }
                };
                break;
            case STATE_CREATION: {
                new StartupTask(context) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("选择创建要素");
                        showCreatePanel();
                    }
                };
                break;
            }

            case STATE_BUFFER: {
                new StartupTask(context) {
                    @Override
                    public void run_try(Context context) throws Exception {
                        setActionInfo("生成缓冲区");
                        openBufferArea();
                    }
                };
                break;
            }
            case 99:
                if (pendingLayer != null) {
                    mapControl.setCurrentOverlay(pendingLayer);
                    refreshGeoMap();
                }
                break;
            default:
                break;
        }
        // The state is recorded only after the switch, so listeners receive the previous code as
        // oldState.
        this.state = state;
        notifyListeners(oldState, state);
        return true;
    }

    /**
     * Only states 2, 8, 31, 32 and 33 are gated; every other state is allowed here.
     */
    private boolean checkStateAllowed(int state, Activity activity) {

        // 只有状态 2、8、31、32、33 需要检查选中要素和图层
        if (state != 2 && state != 8 &&
                state != STATE_CUT &&
                state != STATE_CHANGE &&
                state != 33) {
            return true;
        }

        // The selection count is checked before the project and layer conditions, and each failing
        // check shows its own message.
        if (!checkSelection(state, activity)) {
            return false;
        }

        if (!checkStateRequirements(state, activity)) {
            return false;
        }
        return true;
    }

    /**
     * Must run before any other use. Each call makes fresh listener and selection collections and
     * the measure tool anew on this home's map, so listeners and a measurement left on earlier are
     * dropped. The undo/redo stacks survive because initStacks creates them only when missing.
     */
    public void init(BaseMainActivity activity) {
        // getInstance then returns this object even if another instance was created before.
        instance = this;

        this.activity = activity;
        // Registration lets onEventMainThread receive EditResult events posted on the default bus.
        EventBus.getDefault().register(this);
        this.context = activity;
        this.mapControl = MapzoneApplication.getInstance().getMapControl();
        this.listeners = new HashMap<>();
        this.selectedFeatures = new ArrayList<>();
        // A new home (and its new map) starts with no state, so its first setState sets its tool.
        this.state = -1;
        this.mapState = null;

        initStacks();

    }

    public BaseMainActivity getActivity() {
        return activity;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * In state 0 the layer of the first identify result is used; in other states, the layer named
     * by layerName. The result is 2 for polyline or multi-polyline, 3 for polygon or
     * multi-polygon, and 1 for anything else or when no layer is found.
     */
    public int getGeoType() {
        FeatureLayer layer = null;
        if (state == 0) {
            List list = mapControl.getGeoMap().getIdentifyResults();
            if (list != null && !list.isEmpty()) {
                layer = (FeatureLayer) ((FeatureRecord) list.get(0)).getLayer();
            }
        } else {
            layer = (FeatureLayer) mapControl.getGeoMap().findLayer(layerName);
        }
        int type = 1;
        if (layer == null) {
            return 1;
        }
        switch (layer.getGeometryType()) {
            case GeometryTypePolyline:
            case GeometryTypeMultiPolyline:
                type = 2;
                break;
            case GeometryTypePolygon:
            case GeometryTypeMultiPolygon:
                type = 3;
                break;
            default:
                break;
        }
        return type;
    }

    public List<ResettableListener> getFeatures() {
        return this.features;
    }


    public ArrayList<ToggleListener> getSelectedFeatures() {
        return this.selectedFeatures;
    }

    @Override
    public void onDrawStart() {
    }

    @Override
    public void onUpdate() {
        if (state == 4) {

        }
    }

    /**
     * 更新编辑状态
     */
    private void updateEditStatus(final int state) {

        new StartupTask(activity) {
            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("更新采编状态");

                if (state == MainPageStateBiz.STATE_CUT) {
                    mapControl.setCurrentOverlay((Overlay) getCollectTool());
                    FeatureRecord feature = getFirstFeature();

                    getCollectTool().startTrimEdge(feature);
                    layerName = feature.getLayer().getName();
                } else if (state == MainPageStateBiz.STATE_CHANGE) {

                    mapControl.setCurrentOverlay((Overlay) getCollectTool());

                    FeatureRecord feature = getFirstFeature();
                    getCollectTool().startSplit(feature.getRecord());
                    layerName = feature.getLayer().getName();

                }
                clearInvalidStacks();
            }
        };
    }

    //region -11.undoredo-撤回重做

    private void clearInvalidStacks() {
        if (!mapControl.getUndoRedoManager().canUndo()) {
            if (undoStack != null) {
                undoStack.clear();
            }
        }
        if (!mapControl.getUndoRedoManager().canRedo()) {
            if (redoStack != null) {
                redoStack.clear();
            }
        }
    }

    /**
     * Creates the stacks only when missing, so a repeated init keeps existing undo/redo names.
     */
    private void initStacks() {
        if (undoStack == null) {
            undoStack = new Stack();
        }
        if (redoStack == null) {
            redoStack = new Stack();
        }
    }


    private boolean canUndo() {
        if (!mapControl.getUndoRedoManager().canUndo()) {
            showToast("没有要撤销的数据");
            return false;
        }
        return true;
    }

    private boolean canRedo() {
        if (!mapControl.getUndoRedoManager().canRedo()) {
            showToast("没有要重做的数据");
            return false;
        }
        return true;
    }

    /**
     * The manager is checked again because the stack can change while the dialog is open. The map
     * undoes only when undo() moved the layer name, so a locked layer leaves both the names and
     * the map's history unchanged.
     */
    private void doUndo() {
        if (mapControl.getUndoRedoManager().canUndo()) {
            if (undo()) {
                mapControl.getUndoRedoManager().undo();
            }
        } else {
            showToast("没有要撤销的数据");
        }
    }

    /**
     * Writes the window attributes back only when alpha differs from 1.
     */
    private void restoreWindowAlpha() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.alpha != 1.0f) {
            lp.alpha = 1.0f;
            window.setAttributes(lp);
        }
    }

    /**
     * Like doUndo but silent: when nothing can be redone, no message is shown.
     */
    private void doRedo() {
        if (mapControl.getUndoRedoManager().canRedo()) {
            if (redo()) {
                mapControl.getUndoRedoManager().redo();
            }
        }
    }

    /**
     * Compares layer names against the first feature: layers A, A, B return false, while an empty
     * or missing selection also returns false.
     */
    private boolean allSameLayer() {
        List<FeatureRecord> list = getGeoList();
        if (list == null || list.size() <= 0) {
            return false;
        }
        String layerName = list.get(0).getLayer().getName();
        for (FeatureRecord record : list) {
            if (!record.getLayer().getName().equals(layerName)) {
                return false;
            }
        }
        return true;
    }

    //endregion

    //region listener-监听

    public void addSelected(ToggleListener feature) {
        selectedFeatures.add(feature);
    }

    @Override
    public void onFinish() {

    }

    /**
     * The first listener of a class is kept, and later instances of the same class are ignored.
     * Any exception, such as a call before init has created the map, is printed and swallowed.
     */
    public void registerListener(StateListener listener) {
        try {
            String eventName = listener.getClass().getName();
            if (!listeners.containsKey(eventName)) {
                listeners.put(eventName, listener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /** Removes the listener only while it is the one registered under its class. */
    public void unregisterListener(StateListener listener) {
        listeners.remove(listener.getClass().getName(), listener);
    }

    /**
     * HashMap order is unspecified, and a listener must not register or unregister from inside
     * onStateChanged, since iterating a HashMap fails fast on changes.
     */
    public void notifyListeners(int oldState, int newState) {
        for (String key : listeners.keySet()) {
            listeners.get(key).onStateChanged(oldState, newState);
        }
    }

    /**
     * Only the first interceptor's answer is returned; with no interceptors the action goes
     * through with true.
     */
    public boolean interceptAction(Object action) {
        for (Interceptor interceptor : interceptors) {
            return interceptor.intercept(action);
        }
        return true;
    }
    //endregion

    /**
     * 显示输入框
     */
    private void showInputFragment() {
        // The fragment goes into the same container as the bottom input but is not kept in a
        // field, and hideBottomInput removes only bottomInputFragment.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputFragment fragment = new InputFragment();
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();

        t.replace(R.id.main_bottom_navigation_input, fragment);
        t.commit();
    }

    private void showActivityPanel() {
        activityPanel = new ActivityPanel(activity);
        activityPanel.show();
    }

    /**
     * Segment, copy and create panels are all built on the activity's decor view, and each call
     * replaces the stored reference with a new panel.
     */
    private void showSegmentPanel() {
        View contentView = getActivity().getWindow().getDecorView();
        segmentPanel = new SegmentPanel(context, contentView);
        segmentPanel.show();
    }

    private void showCopyPanel() {
        View contentView = getActivity().getWindow().getDecorView();
        copyPanel = new CopyPanel(context, contentView);
        copyPanel.show();
    }

    private void showCreatePanel() {
        View contentView = getActivity().getWindow().getDecorView();
        createPanel = new CreatePanel(context, contentView);
        createPanel.show();
    }


    /**
     * The bottom tool page of this activity closes before the panel is built.
     */
    private void openBufferArea() {
        View contentView = activity.getWindow().getDecorView();
        BaseMainActivity.pageController.hide(activity);
        bufferPanel = new BufferPanel(context, contentView);
        bufferPanel.show();
    }


    private void showMergePanel() {
        View contentView = activity.getWindow().getDecorView();
        mergePanel = new MergePanel(context, contentView, getGeoList());
        mergePanel.show();
    }


    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state; without a stored fragment the transaction is never committed.
     */
    public void hideBottomInput() {
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        if (bottomInputFragment != null) {
            t.remove(bottomInputFragment);
            t.commitAllowingStateLoss();
        }
    }


    /**
     * With none selected, states 31, 32 and 33 are refused. With one selected, only 33 is refused,
     * because merging needs two. With two or more, 31 and 32 are refused; for example, two
     * features and state 31 give the trim-edge message. States 2 and 8 pass with any count.
     */
    private boolean checkSelection(int stateToCheck, Activity parent) {
        List<FeatureRecord> list = getGeoList();
        int size = list.size();
        if (size == 0) {
            if ((stateToCheck == STATE_CUT) || (stateToCheck == STATE_CHANGE)
                    || stateToCheck == 33) {
                showMessage(parent, "请选择图形后再进行操作！");
                return false;
            }
        } else if (list.size() == 1) {
            if (stateToCheck == 33) {
                showMessage(parent, "最少选择两个才可以进行合并操作！");
                return false;
            }
        } else {
            if ((stateToCheck == STATE_CUT) || (stateToCheck == STATE_CHANGE)) {
                String msg = "只能选择一个图形进行";
                if (stateToCheck == STATE_CUT) {
                    msg += "修边";
                } else {
                    msg += "分割";
                }
                msg += "操作";
                showMessage(parent, msg);
                return false;
            }

        }
        return true;
    }


    /**
     * States 2 and 8 need an open project and at least one editable layer. States 31, 32 and 33 need an
     * editable layer and an unlocked layer for the first selected feature, and they record that
     * layer in layerName. 33 also needs every selected feature on that same layer.
     */
    private boolean checkStateRequirements(int stateToCheck, Activity parent) {
        if (stateToCheck == 0) {
            return true;
        }

        if (stateToCheck == 2 || stateToCheck == 8) {
            if (!ConfigManager.getInstance().isProjectOpened()) {
                DialogHelper.dismissCurrent();
                DialogHelper.showMessage(parent, "没有可编辑的图层，请先打开工程数据");
                return false;
            }
            //没有可编辑的图层
            if (mapControl.getEditLayerNames().size() == 0) {
                DialogHelper.dismissCurrent();
                DialogHelper.showMessage(parent, "没有可编辑的图层，请检查图层设置");
                return false;
            }
            return true;
        }

        if ((stateToCheck == 33) || (stateToCheck == STATE_CUT)
                || stateToCheck == STATE_CHANGE) {

            if (mapControl.getEditLayerNames().size() == 0) {
                DialogHelper.dismissCurrent();
                DialogHelper.showMessage(parent, "没有可编辑的图层，请检查图层设置");
                return false;
            }

            // The selection is non-empty here because checkSelection refused the empty case for
            // these states.
            FeatureLayer layer = (FeatureLayer) getGeoList().get(0).getLayer();
            if (isLayerLocked(layer)) {
                DialogHelper.dismissCurrent();
                DialogHelper.showTitledMessage(context, AppConfig.appName, "“" + layer.getName() + "”图层被锁定，无法编辑");
                return false;
            }
            // layerName is updated before the same-layer check, so a refused merge still leaves
            // layerName set to the first feature's layer.
            layerName = layer.getName();
        }

        if (stateToCheck == 33) {
            if (!allSameLayer()) {
                DialogHelper.dismissCurrent();
                DialogHelper.showShortToast(context,
                        "所选要素不在同一图层，请重新选择");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true, after showing a message, when the state is 2, 31 or 32 and the given layer is
     * the one being edited. layerName must be non-null because equals is called on it.
     */
    public boolean checkLayerEditing(String layerName, Context context) {

        boolean isEditing =
                (state == 2
                        || state == MainPageStateBiz.STATE_CHANGE
                        || state == MainPageStateBiz.STATE_CUT) && layerName.equals(this.layerName);

        if (isEditing) {
            DialogHelper.dismissCurrent();
            DialogHelper.showTitledMessage(context, AppConfig.appName, "“" + layerName + "”图层正在编辑中，请关闭编辑状态，再进行设置");
        }

        return isEditing;
    }

    /**
     * Same lock rule as checkLayerLocked (non-empty and not "0"), read from the layer's own table
     * and without a message.
     */
    public boolean isLayerLocked(FeatureLayer layer) {
        LayerFieldSet info = layer.getTable().getFieldSet();
        return info != null && (!TextUtils.isEmpty(info.getLockState())) && (!info.getLockState().equals("0"));
    }

    private void showMessage(Activity parent, String msg) {
        DialogHelper.dismissCurrent();
        DialogHelper.showTitledMessage(parent, AppConfig.appName, msg);
    }

    /**
     * A null or empty layerName is pushed as well, and undo then refuses when it reaches that
     * entry.
     */
    public void backupLayerName() {
        undoStack.push(layerName);
    }

    private void closeEditPanel() {
        editPanel.dismiss();
    }

    /**
     * A null point is ignored; otherwise an existing panel is moved to the new point and shown
     * rather than rebuilt.
     */
    public void showEditPanel(GeoPoint point) {
        if (point == null) {
            return;
        }
        if (editPanel == null) {
            editPanel = new EditPanel(context, point);
        } else {
            editPanel.updatePoint(point);
        }
        editPanel.show();
    }

    /**
     * Acts only while an edit panel exists. setState(0) runs first, so dismissStatePanel closes
     * the open panel of a state-4 edit before it is hidden and dropped.
     */
    public void showErrorAndClose(String message) {
        RunLogger.log("message = " + message);
        if (editPanel != null) {
            MainPageStateBiz.getInstance().setState(0);
            TrackInfoWindow.getInstance().setNavigationVisible(false);
            editPanel.hide();
            editPanel = null;
            DialogHelper.dismissCurrent();
            DialogHelper.showMessage(context, message);
        }
    }

    /**
     * Listeners get 11 as the new state before the selection is cleared, while the state field
     * keeps its value; without a selection nothing happens.
     */
    public void refreshGeoMap() {
        GeoMap geoMap = mapControl.getGeoMap();
        if (geoMap.hasSelection()) {
            notifyListeners(state, 11);
            geoMap.clearSelection();
            geoMap.refresh();
        }
    }

    /**
     * A missing fragment is created for the mode. With the same mode already added, the call
     * returns early and leaves the tool untouched. With the same mode not added, the fragment is
     * reused and its buffer layer is re-added if the map has no BufferOverlay. A different mode
     * gets a new fragment. In the last three cases the collect tool's mode and buttons are
     * updated.
     */
    public void showBufferFragment(int mode) {
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        if (bufferFragment == null) {
            bufferFragment = new BufferFragment();
            bufferFragment.setBufferType(mode);
        } else {
            if (bufferFragment.getBufferType() == mode) {
                if (bufferFragment.isAdded()) {
                    return;
                }

                BufferOverlay bufferOverlay = null;
                List<MapLayer> overlays = mapControl.getGeoMap().getLayers();
                for (MapLayer overlay : overlays) {
                    if (overlay instanceof BufferOverlay) {
                        bufferOverlay = (BufferOverlay) overlay;
                    }
                }
                if (bufferOverlay == null) {
                    mapControl.getGeoMap().addLayer(bufferFragment.getBufferLayer());
                }

            } else {
                if (bufferFragment.getBufferType() != mode) {
                    bufferFragment = new BufferFragment();
                    bufferFragment.setBufferType(mode);
                }
            }

        }
        t.replace(R.id.main_bottom_uni_bufferarea_tool_fragment, bufferFragment);
        t.commit();
        getCollectTool().setMode(mode);
        getCollectTool().updateButtons();
    }

    /**
     * Only an added fragment is removed; the collect tool's mode is then set to -1 and the buffer
     * layer is taken off the map.
     */
    public void hideBufferFragment() {
        Fragment fragment = bufferFragment;
        if (fragment != null && fragment.isAdded()) {
            FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
            t.remove(bufferFragment);
            t.commit();
            getCollectTool().setMode(-1);
            mapControl.removeOverlay(bufferFragment.getBufferLayer());
        }
    }

}
