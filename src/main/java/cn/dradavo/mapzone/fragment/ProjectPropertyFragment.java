/*
 * Shows the properties of the opened map project (its name, storage folder, coordinate system,
 * layer list and child attribute tables) and a toolbox of actions that are turned on by
 * configuration. Toolbox clicks are dispatched by the item's display name. They open import,
 * export, dictionary and config screens, or run actions in place: building an incremental package,
 * backing up, uploading data or tracks, syncing, and updating data. The data update is a chain of
 * dialogs: login check, confirmation, an upload-first prompt when unsent records exist, a
 * direct-update warning, then a server permission check. When that check passes, the host activity
 * finishes with a result that carries mission or scheme details. The map path and project must be
 * set through newInstance or the setters before the view is created, since initProperties reads
 * both. The login listener passes state to the dialog shown after the permission check through the
 * fields loginResultCode and tokenErrorMessage.
 */
package cn.dradavo.mapzone.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.DictionaryManagerActivity;
import cn.dradavo.mapzone.activity.ExportDataConfigActivity;
import cn.dradavo.mapzone.activity.ExportShapeActivity;
import cn.dradavo.mapzone.activity.ImportShapeAcvity;
import cn.dradavo.mapzone.activity.ImportUpdateConfigAcvity;
import cn.dradavo.mapzone.activity.LayerSettingActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.adapter.LayerListAdapter;
import cn.dradavo.mapzone.adapter.TableListAdapter;
import cn.dradavo.mapzone.adapter.ToolBoxAdapter;
import cn.dradavo.mapzone.bean.ProgrammeFileBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.datacheck.LoginHelper;
import cn.dradavo.mapzone.project.BackupManager;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectDownloadHelper;
import cn.dradavo.mapzone.project.ProjectErrorHandler;
import cn.dradavo.mapzone.project.ProjectOpener2;
import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzone.wiget.DataSyncDialog;
import cn.dradavo.mapzone.wiget.ToolbarItem;
import cn.dradavo.mapzoneloginmodule.LoginCAS;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import app.map.data.CheckResult;
import app.core.GeoMap;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import app.transfer.DownloadDialog;
import app.transfer.model.MissionInfo;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.draderio.mapzone.data.provider.CursorCallback;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.data.provider.UniNativeDBCursor;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.precheck.Precheck;
import com.calvira.dradavo.precheck.PrecheckRegistry;
import com.calvira.dradavo.error.StartupTask;
import com.calvira.dradavo.mode.ModeHolder;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogBuilder;
import com.calvira.dradavo.view.DialogButtonListener;
import com.calvira.dradavo.view.DialogHelper;
import com.tornelor.IncrementalPackage;
import com.tornelor.utils.PackageBuilder;
import com.tornelor.utils.ReplicaHelper;
import com.mz_upgradeas.util.FileDeleter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工程属性Fragment
 */
public class ProjectPropertyFragment extends BaseFragment {

    /**
     * Full path of the .mzmap file. initProperties splits it on '/' and takes the last segment as
     * the map name and the one before it as the workspace folder name.
     */
    private String mapPath;
    /**
     * Read from the programme file beside the import directory and left null when that file is
     * absent. A null value also keeps the '数据更新' tool out of the toolbox.
     */
    private ProgrammeFileBean programmeFile;
    private String mapName;
    private ListView layerDragListView;
    private LinearLayout attrTableLayout;
    private ListView attrTableListView;
    /**
     * Set through newInstance or setProject for initProperties, then replaced by the application's
     * GeoMap in onActivityCreatedBody before the layer and table lists are filled.
     */
    private GeoMap project;
    private LayerListAdapter layerAdapter;
    private List<MapLayer> layers;
    /**
     * Assigned from the application in createView after initProperties has run. startDataUpdate
     * falls back to uploadProgramme when this is null, while uploadTrack calls it without a null
     * check.
     */
    public ProjectDownloadHelper downloadHelper;

    private BackupManager backupManager;
    /**
     * These three checkboxes are rebound each time showBackupDialog inflates its layout, so they
     * always refer to the most recently built backup dialog.
     */
    private android.widget.CheckBox rootPathCheckBox;
    private CheckBox sdPathCheckBox;
    private CheckBox otsPathCheckBox;
    /**
     * Filled by loginResultListener when automatic re-login fails, and returned by
     * checkDownloadPermission as its error text.
     */
    private String tokenErrorMessage = "";
    /**
     * Last result code reported by loginResultListener. Each permission check resets it to 1, so
     * only a re-login made during that check can trigger the login screen afterwards.
     */
    private int loginResultCode = 1;

    /**
     * Row-click handler for the backup dialog. A click on the SD row or on the extra-location row
     * flips the matching checkbox, so the whole row works as the toggle. Clicks with other ids do
     * nothing, and the root-path checkbox is not toggled here.
     */
    private SafeClickListener safeClickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {
            int id = v.getId();
            if (id == R.id.back_up_sd) {
                sdPathCheckBox.setChecked(!sdPathCheckBox.isChecked());

            } else if (id == R.id.back_up_utg) {

                otsPathCheckBox.setChecked(!otsPathCheckBox.isChecked());

            }
        }

    };

    /**
     * Binds the project's layers to the layer list view. A null layer list is replaced by an empty
     * one so the adapter always receives a list. Needs layerDragListView, which initProperties
     * assigns.
     */
    private void initLayerList() {
        layers = project.getLayers();
        if (layers == null) {
            layers = new ArrayList<MapLayer>();
        }
        layerAdapter = new LayerListAdapter(getActivity(), layers);
        layerDragListView.setAdapter(layerAdapter);
    }

    /**
     * Child tables collected by collectFeatureLayers, in discovery order. The list is never
     * cleared, so repeated calls keep earlier entries, and a contains check before each add stops
     * duplicates.
     */
    private ArrayList<TableInfo> featureLayers = new ArrayList<TableInfo>();

    /**
     * Fills the attribute-table section with the descendant tables of every layer. Clicking a row
     * opens LayerSettingActivity for that table's name.
     */
    private void initAttributeTables() {

        List<MapLayer> layers = project.getLayers();
        if (layers == null) {
            layers = new ArrayList<MapLayer>();
        }
        int size = layers.size();
        for (int i = 0; i < size; i++) {
            MapLayer layer = layers.get(i);
            // Every layer is cast to FeatureLayer, so a layer of any other type throws
            // ClassCastException here.
            FeatureLayer featureLayer = (FeatureLayer) layer;
            TableInfo tableInfo = featureLayer.getTable();
            // Only the tables below each layer's own table are collected; the layer's table itself
            // is not added.
            collectFeatureLayers(tableInfo);
        }


        // With no child tables the whole attribute-table section is hidden and no adapter or click
        // listener is attached.
        if (featureLayers.isEmpty() || featureLayers.size() == 0) {
            attrTableLayout.setVisibility(View.GONE);
            return;
        }
        attrTableLayout.setVisibility(View.VISIBLE);

        TableListAdapter adapter = new TableListAdapter(getContext());

        adapter.setData(featureLayers);
        attrTableListView.setAdapter(adapter);

        attrTableListView.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {

                // The click position indexes featureLayers directly, which matches the list handed
                // to the adapter.
                TableInfo tableInfo = featureLayers.get(position);
                Intent intent = new Intent(getActivity(), LayerSettingActivity.class);
                intent.putExtra("FeatureLayerName", tableInfo.getTableName());
                getActivity().startActivity(intent);
            }

        });

    }

    /**
     * Treats a null LoginSet.userLogin as logged out instead of dereferencing it.
     */
    private boolean isUserLoggedIn() {
        return LoginSet.userLogin != null && LoginSet.userLogin.isLogin();
    }

    /**
     * 检查是否有未上传的数据
     */
    private boolean hasUnuploadedData() {
        // A one-element array lets both the anonymous task body and UnsentRecordCallback write the
        // flag that this method returns.
        boolean[] hasUnuploaded = new boolean[1];
        hasUnuploaded[0] = false;
        new StartupTask(getActivity()) {
            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("检测上传状态");

                DataProvider dataProvider = ConfigManager.getInstance().getDataProvider();
                List<String> tableNames = new ArrayList<>();

                // 取所有表名
                dataProvider.query(new CursorCallback() {
                    @Override
                    public void onCursor(Cursor c) {

                    }

                    @Override
                    public void onRecordCursor(UniNativeDBCursor cursor) {
                        if (cursor.isEmpty()) {
                            return;
                        }
                        while (cursor.moveToNext()) {

                            // Column 0 holds the table name column selected from the replica
                            // metadata table in the query below.
                            String tableName = cursor.getString(0);
                            tableNames.add(tableName);
                        }

                    }
                }, "select " + ReplicaHelper.TABLE_NAME_COLUMN + " from " + ReplicaHelper.META_TABLE_NAME);

                // One callback instance is shared by all tables. It only ever sets the flag to
                // true, so any single table with unsent rows decides the result.
                UnsentRecordCallback unsentCallback = new UnsentRecordCallback(hasUnuploaded);
                for (int i = 0; i < tableNames.size(); i++) {
                    // Each listed table is expected to have a companion table with the '_m' suffix
                    // that has a RecordState column. Rows whose RecordState is '0' count as not
                    // yet uploaded. For a table named parcel, the query reads parcel_m.
                    dataProvider.query(unsentCallback,
                            "select count(*) from " + tableNames.get(i) + "_m " + " where RecordState='0'");
                    // Stops at the first table that has unsent rows; the remaining tables are not
                    // queried.
                    if (hasUnuploaded[0]) {
                        break;
                    }
                }
            }
        };
        // Returns whatever the task body has written into the shared array element.
        return hasUnuploaded[0];
    }

    @SuppressLint("StaticFieldLeak")
    private void generateIncrement() {
        new LoadingTask(getContext(), "生成增量中...") {

            // Set when the precheck handles the action itself. handleResult then shows nothing.
            boolean skipped;

            @Override
            protected boolean handleResult(Context context, Object result) {
                if (skipped)
                    return false;

                // A null result, which a skipped run returns, produces no dialog.
                if (result != null && result instanceof Integer) {
                    showResult((Integer) result);
                }
                return false;
            }


            @Override
            protected Object computeResult() {
                skipped = false;

                // If the registered precheck's check returns true, it has taken over the action,
                // so neither generation nor complete runs.
                Precheck precheck = PrecheckRegistry.getInstance().getPrecheck("生成增量");
                if (precheck != null)
                    if (precheck.check(ProjectPropertyFragment.this.getContext(), "生成增量", null)) {
                        skipped = true;
                        return null;
                    }

                IncrementalPackage helper = new IncrementalPackage(AppSettings.getInstance().getBaseDir());
                String openedDataPath = ConfigManager.getInstance().getCurrentDataPath();
                // -10 is this method's own code for a missing data path; showResult shows it as
                // '获取工程路径失败。'.
                if (TextUtils.isEmpty(openedDataPath)) {
                    return -10;
                }

                // The selected tables are a ';'-separated string, so 'a;b' becomes {"a","b"}. An
                // empty string leaves modelIDs null, and null is passed to the generator as it is.
                String members = ConfigManager.getInstance().getProjectConfig().getSelectedTables();
                String[] modelIDs = null;
                if (!TextUtils.isEmpty(members))
                    modelIDs = members.split(";");
                int result = helper.generateIncremental(openedDataPath, modelIDs, ServerConfig.incrementPackagePattern);

                // complete is reached only after generation has run, so the early -10 return skips
                // it.
                if (precheck != null)
                    precheck.complete(ProjectPropertyFragment.this.getContext(), "生成增量", null);

                return result;
            }

            // 0 is success; -1 to -4 and -6 use the replica helper's messages; -10 uses the path
            // message. Any other code, such as -5, leaves the message empty, but the dialog is
            // still shown.
            private void showResult(int result) {
                String errorMessage = "";
                if (result == 0) {
                    errorMessage = "增量生成成功!";
                } else if (result == -1) {
                    errorMessage = ReplicaHelper.ERROR_MESSAGE_1;
                } else if (result == -2) {
                    errorMessage = ReplicaHelper.ERROR_MESSAGE_2;
                } else if (result == -3) {
                    errorMessage = ReplicaHelper.ERROR_MESSAGE_3;
                } else if (result == -4) {
                    errorMessage = ReplicaHelper.ERROR_MESSAGE_4;
                } else if (result == -6) {
                    errorMessage = ReplicaHelper.ERROR_MESSAGE_6;
                } else if (result == -10) {
                    errorMessage = "获取工程路径失败。";

                }
                DialogHelper.getInstance().showTitledMessage(ProjectPropertyFragment.this.getContext(),
                        AppConfig.appName, errorMessage);
            }

        }.execute();
    }

    /**
     * Extra confirmation on the update-only path when unsent data exists, warning that local data
     * will be cleared. Only the confirm button opens DataSyncDialog, in the form with false as its
     * second argument that the update-only paths use.
     */
    private void showUpdateConfirm() {
        DialogBuilder alertDialog = new DialogBuilder(getActivity(),
                AppConfig.appName, 0);

        String text = "仅更新数据将会从服务器上下载最新数据和结构到本地，本地原有数据将会被清除。\n是否要更新数据？";
        alertDialog.setMessage_3(text);
        alertDialog.setCancelable(true);
        alertDialog.setCancelButtonText("取消");
        alertDialog.setConfirmButtonText("确认");
        // The dialog is created before the listener is attached because DialogButtonListener is
        // given this dialog instance.
        AlertDialog dialog = alertDialog.create();
        
        alertDialog.setButtonListener(
                new DialogButtonListener(new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        // 点击确认或取消按钮
                        if (v.getId() == R.id.dialog_sure) {
                            // 下载更新数据
                            DataSyncDialog dsd = new DataSyncDialog(getActivity(), false);
                            dsd.show();
                        }
                    }

                }, dialog, true));
        dialog.show();
    }

    /**
     * Offers the sync choices. LoginSet.userLogin is dereferenced without the null check that
     * isUserLoggedIn does, so it must already be set when this runs.
     */
    private void showSyncDialog() {
        if (!LoginSet.userLogin.isLogin()) {
            LoginHelper.startLogin(getActivity());
            return;
        }
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_syschorized_data, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        TextView tvTitle = view.findViewById(R.id.dialog_title_tv);
        TextView tvMessage = view.findViewById(R.id.dialog_message_tv);

        Button btnCancel = view.findViewById(R.id.dialog_cancel);
        Button btnMiddle = view.findViewById(R.id.dialog_middle);
        Button btnSure = view.findViewById(R.id.dialog_sure);
        tvTitle.setText("草原监测评价");
        String message = "";
        // The unsent-data check decides the layout. With unsent records, the middle button (full
        // sync) appears and the sure button leads to the extra warning. Without them, the middle
        // button is invisible but still takes its space, and the sure button starts the update at
        // once.
        boolean hasUnuploaded = hasUnuploadedData();
        if (hasUnuploaded) {
            btnMiddle.setVisibility(View.VISIBLE);
            btnSure.setText("仅更新数据");
            message = "检测到当前工程有未上传的数据\n同步数据\n    1、将本地修改数据上传到服务器。\n    2、下载服务器上最新数据和结构。\n仅更新数据\n    1、仅下载最新数据本地数据将会被覆盖";
        } else {
            btnMiddle.setVisibility(View.INVISIBLE);
            btnSure.setText("仅更新数据");
            message = "仅更新数据将会从服务器上下载最新数据和结构到本地，本地原有数据将会被清除。\n是否要更新数据？";
        }
        tvMessage.setText(message);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Full sync, which the dialog text describes as uploading local changes and then
                // downloading the latest data and structure.
                DataSyncDialog dsd = new DataSyncDialog(getActivity());
                dsd.show();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // hasUnuploaded is the value captured when the dialog was built; it is not checked
                // again at click time.
                if (hasUnuploaded)
                    showUpdateConfirm();
                else {
                    // 下载更新数据
                    DataSyncDialog dsd = new DataSyncDialog(getActivity(), false);
                    dsd.show();
                }
            }
        });

        // Touches outside the dialog don't close it, so only one of the three buttons can end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 检测是否可以更新
     */
    private void confirmDataUpdate() {

        if (!isUserLoggedIn()) {
            LoginHelper.startLogin(getActivity());
            return;
        }

        // programmeFile is read without a null check; the '数据更新' tool that leads here is added
        // only when programmeFile was loaded.
        String type = programmeFile.getDownLoadType();
        String message = "";
        if ("选择任务下载".equals(type)) {
            message = "注意！数据更新会关闭当前工程并且在更新过程中无法打开" + "\n\n确认更新工程\n工程名称："
                    + mapName + "\n任务名称：" + programmeFile.getMissionName();
        } else {
            message = "注意！数据更新会关闭当前工程并且在更新过程中无法打开" + "\n\n确认更新工程\n工程名称："
                    + mapName + "\n方案名称：" + programmeFile.getSchemeName() + "\n方案范围："
                    + programmeFile.getScopeMessage();
        }

        DialogHelper.getInstance().showCancelableMessage(getActivity(),
                AppConfig.appName, message, false,
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialog_cancel)
                            return;
                        dialog.dismiss();
                        if (hasUnuploadedData()) {
                            DialogBuilder alertDialog = new DialogBuilder(getActivity(),
                                    AppConfig.appName, 0);
                            String name = "检测到当前工程有未上传的数据，是否先上传数据" + "\n如果选择直接更新，未上传的数据将会被删除";
                            alertDialog.setMessage_3(name);
                            alertDialog.setCancelable(true);
                            // In this prompt the cancel button is labelled '直接更新', so cancel means
                            // update without uploading (confirmDirectUpdate) and confirm means
                            // upload first (uploadData).
                            alertDialog.setCancelButtonText("直接更新");
                            alertDialog.setConfirmButtonText("上传数据");
                            AlertDialog uploadPrompt = alertDialog.create();
                            alertDialog.setButtonListener(new DialogButtonListener(new DialogHelper.SafeClickListener() {
                                @Override
                                public void onClickListener_try(View v, Dialog dialog) {
                                    dialog.dismiss();
                                    // 点击确认或取消按钮
                                    if (v.getId() == R.id.dialog_cancel) {
                                        confirmDirectUpdate();
                                    } else {
                                        uploadData();
                                    }
                                }
                            }, uploadPrompt, true));
                            uploadPrompt.show();
                        } else {
                            confirmDirectUpdate();
                        }
                    }
                });
    }

    /**
     * Last warning that unsent data will be deleted. Confirming hands over to
     * checkDownloadPermission; cancelling ends the chain.
     */
    private void confirmDirectUpdate() {
        DialogBuilder alertDialog = new DialogBuilder(getActivity(),
                AppConfig.appName, 0);
        String name = "是否确认直接更新，直接更新后未上传的数据将会被删除";
        alertDialog.setMessage_3(name);
        alertDialog.setCancelable(true);
        alertDialog.setCancelButtonText("取消");
        alertDialog.setConfirmButtonText("确认");
        AlertDialog confirmDialog = alertDialog.create();
        
        alertDialog.setButtonListener(new DialogButtonListener(new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog) {
                dialog.dismiss();
                // 点击取消按钮
                if (v.getId() == R.id.dialog_cancel) {
                    return;
                } else {
                    checkDownloadPermission();
                }
            }
        }, confirmDialog, true));
        confirmDialog.show();
    }

    /**
     * Picks one of three transfer paths for the current data. If the application's settings helper
     * exists, it syncs the folder that contains the data file. Otherwise, downloadHelper starts a
     * download for the data file path, or, when downloadHelper is null, the application helper
     * uploads the programme with programmeFile. For a data path /x/ws/p.db, the first path syncs
     * /x/ws and the others get /x/ws/p.db.
     */
    private void startDataUpdate() {
        if (MapzoneApplication.getInstance().getSettingsHelper() != null) {
            MapzoneApplication.getInstance().getSettingsHelper()
                    .syncToDirectory(new File(ConfigManager.getInstance().getCurrentDataPath()).getParent(),
                            getActivity());
        } else {
            if (downloadHelper != null)
                downloadHelper.startDownload(new File(ConfigManager.getInstance().getCurrentDataPath()).getAbsolutePath(),
                        getActivity());
            else
                MapzoneApplication.getInstance().getHelper()
                        .uploadProgramme(
                                new File(ConfigManager.getInstance().getCurrentDataPath()).getAbsolutePath(),
                                getActivity(), programmeFile);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void uploadData() {

        if (!isUserLoggedIn()) {
            LoginHelper.startLogin(getActivity());
            return;
        }

        new StartupTask(getActivity()) {

            @Override
            public void run_try(Context context) throws Exception {
                setActionInfo("数据上传");
                Precheck precheck = PrecheckRegistry.getInstance().getPrecheck("数据上传");

                if (precheck != null)
                    new LoadingTask(ProjectPropertyFragment.this.getActivity(), "执行数据上传前的业务……") {

                        boolean skipped = false;

                        @Override
                        protected boolean handleResult(Context context, Object result) {
                            if (!skipped)
                                startDataUpdate();

                            return false;
                        }


                        @Override
                        protected Object computeResult() {
                            skipped = false;
                            // A check that returns true means the precheck took over, so
                            // handleResult skips startDataUpdate.
                            if (precheck.check(ProjectPropertyFragment.this.getActivity(), "数据上传", null)) {
                                skipped = true;
                            }


                            return null;
                        }

                    }.execute();
                else
                    startDataUpdate();
            }

        };
    }
    /**
     * 上传轨迹
     */
    private void uploadTrack() {
        if (!LoginSet.userLogin.isLogin()) {
            LoginHelper.startLogin(getActivity());
            return;
        }
        new LoadingTask(getContext(), R.string.get_configfile, false,
                new TaskCallback() {

                    @Override
                    public Object compute() {

                        return downloadHelper.fetchConfig();

                    }

                    @Override
                    public boolean onResult(Context context, Object result) {
                        String msg = (String) result;
                        // track.zip under the data dir and workspace dir is deleted after the
                        // call, whatever the reply was.
                        FileDeleter.deleteRecursive(
                                new File(AppSettings.getInstance().getDataDir()
                                        + "/"
                                        + AppSettings.getInstance().getWorkspaceDir()
                                        + "/track.zip").getAbsolutePath());

                        // An exact '操作成功' reply is reworded as track-upload success; any other
                        // text is shown as it came back.
                        if (msg.equals("操作成功"))
                            msg = "轨迹上传成功";
                        DialogHelper.showSimpleMessage(context, "提示", msg);
                        return false;
                    }

                    @Override
                    public void onDismissed(Context context) {

                    }

                }).execute();
    }

    /**
     * Needs an open workspace; otherwise it shows '没有打开数据' and returns. Fills the backup layout
     * with the phone and card folders and the last backup time, and hides the rows of locations
     * that don't exist. On confirm, it runs the checked backups in a LoadingTask.
     */
    private void showBackupDialog() {
        if (TextUtils.isEmpty(AppSettings.getInstance().getWorkspaceDir())) {
            DialogHelper.showTitledMessage(getActivity(), AppConfig.appName, "没有打开数据");
            return;
        }
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View dialog = factory.inflate(R.layout.back_up_alertdialog, null);
        TextView phoneDir = (TextView) dialog.findViewById(R.id.tv_storage_location_phone_memory);
        TextView sdDir = (TextView) dialog.findViewById(R.id.tv_storage_location_memory_card);

        phoneDir.setText(backupManager.getPhoneDir().getPath());
        if (backupManager.getSdDir() != null) {
            sdDir.setText(backupManager.getSdDir().getPath());
        } else {
            // With no card folder, the card row is labelled as missing and disabled; the check
            // further down hides it as well.
            sdDir.setText("没有发现内存卡");
            dialog.findViewById(R.id.back_up_sd).setEnabled(false);
        }


        dialog.findViewById(R.id.back_up_sd).setOnClickListener(safeClickListener);
        dialog.findViewById(R.id.back_up_utg).setOnClickListener(safeClickListener);

        // The checkbox fields are rebound to this new layout so that safeClickListener and the
        // confirm check act on the dialog being shown.
        rootPathCheckBox = (android.widget.CheckBox) dialog.findViewById(R.id.back_up_rootpath);
        sdPathCheckBox = (CheckBox) dialog.findViewById(R.id.back_up_sdpath);
        otsPathCheckBox = (CheckBox) dialog.findViewById(R.id.back_up_utgpath);


        TextView last_back_up_time = (TextView) dialog.findViewById(R.id.last_back_up_time);
        long lastBackupTime = backupManager.getLastBackupTime();
        // A stored time of 0 means no backup has been recorded, so the line is hidden.
        if (lastBackupTime == 0) {
            last_back_up_time.setVisibility(View.GONE);

        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = null;
            try {
                // The stored time is a number in yyyyMMddHHmmss digit form. It is parsed from its
                // text form and reformatted for display.
                date = sdf.parse(lastBackupTime + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            last_back_up_time.setText("上次备份时间:" + displayFormat.format(date));
        }


        // The card row and its message area are hidden when the card folder is null or doesn't
        // exist on disk; the extra-location row gets the same treatment below.
        if (backupManager.getSdDir() == null || !backupManager.getSdDir().exists()) {
            dialog.findViewById(R.id.back_up_sd).setVisibility(View.GONE);
            dialog.findViewById(R.id.back_up_sd_message_ll).setVisibility(View.GONE);
        }
        if (backupManager.getUtgDir() == null || !backupManager.getUtgDir().exists()) {
            dialog.findViewById(R.id.back_up_utg).setVisibility(View.GONE);
        }
        DialogHelper.showViewDialogWithTitle(getActivity(), dialog, "数据备份", new DialogHelper.SafeClickListener() {
            @Override
            public void onClickListener_try(View v, Dialog dialog_backup) {

                // At least one location must be checked; otherwise a long toast asks for one and
                // the dialog stays open.
                if (!rootPathCheckBox.isChecked() && !sdPathCheckBox.isChecked() && !otsPathCheckBox.isChecked()) {
                    Toast.makeText(v.getContext(), "请选择一个备份位置", Toast.LENGTH_LONG).show();
                } else {
                    LoadingTask loadingTask = new LoadingTask(getActivity(),
                            R.string.loading, false, new TaskCallback() {

                        @Override
                        public Object compute() {
                            // 完整性检查入口
                            CheckBox rootPathCheckBox = (CheckBox) dialog.findViewById(R.id.back_up_rootpath);
                            CheckBox sdPathCheckBox = (CheckBox) dialog.findViewById(R.id.back_up_sdpath);
                            CheckBox otsPathCheckBox = (CheckBox) dialog.findViewById(R.id.back_up_utgpath);

                            // Findings from every backup call collect in this one list. Checkbox
                            // states are read from the dialog view inside the task instead of from
                            // the fields.
                            List<CheckResult> checkResults = new ArrayList<CheckResult>();

                            try {
                                // Backups run in a fixed order: root, card, extra location. If
                                // root and extra are checked and the root backup returns non-zero,
                                // the extra backup never runs and the findings collected so far
                                // are returned.
                                if (rootPathCheckBox.isChecked()) {
                                    int i = backupManager.backup("BACKUP_TO_ROOTPATH",
                                            checkResults);
                                    if (i != 0) {
                                        return checkResults;
                                    }
                                }
                                if (sdPathCheckBox.isChecked()) {
                                    int i = backupManager.backup("BACKUP_TO_SDPATH",
                                            checkResults);
                                    if (i != 0) {
                                        return checkResults;
                                    }
                                }
                                if (otsPathCheckBox.isChecked()) {
                                    int i = backupManager.backup("BACKUP_TO_OTSPATH",
                                            checkResults);
                                    if (i != 0) {
                                        return checkResults;
                                    }
                                }


                            } catch (IOException e) {
                                e.printStackTrace();
                                // An IOException turns the result into a message string, which
                                // onResult shows directly.
                                return "备份失败：" + e.getMessage();
                            }

                            return checkResults;
                        }

                        @Override
                        public void onDismissed(Context context) {

                        }

                        @Override
                        public boolean onResult(Context context, Object result) {
                            if (result instanceof String) {
                                DialogHelper.showTitledMessage(context, AppConfig.appName, (String) result);
                                return false;
                            }
                            // Any result that is not a String is the CheckResult list built in
                            // compute.
                            List<CheckResult> results = (List<CheckResult>) result;
                            // An empty list means every selected backup finished without findings,
                            // so success is shown.
                            if (results == null || results.isEmpty() || results.size() == 0) {
                                DialogHelper.showTitledMessage(context, AppConfig.appName, "备份成功");
                                return false;
                            } else if (results.size() == 1) {
                                String projectName = AppSettings.getInstance().
                                        getCurrentProject();
                                CheckResult cResult = results.get(0);
                                String errorMessage = cResult.getMessage();
                                int code = cResult.getLevel();
                                // A single result with level 400 or -400 shows its message under
                                // the current project name, and the app shuts down when that
                                // dialog's button is pressed.
                                if (Math.abs(code) == 400) {
                                    DialogHelper.showCancelableMessage(context,
                                            projectName, errorMessage, true,
                                            new DialogHelper.SafeClickListener() {
                                                @Override
                                                public void onClickListener_try(View v, Dialog dialog) {
                                                    dialog.dismiss();
                                                    MapzoneApplication.getInstance().shutdownApp();
                                                }
                                            });
                                    return false;
                                }
                            } else {
                                // Two or more results are handed to ProjectErrorHandler to
                                // display.
                                ProjectErrorHandler.showCheckResults(context, results);
                            }
                            return false;
                        }

                    });
                    // The selection dialog is dismissed before the background task starts.
                    dialog_backup.dismiss();
                    loadingTask.execute();
                }
            }
        });
    }

    @Override
    public void onActivityCreatedBody(Bundle savedInstanceState) {
        super.onActivityCreatedBody(savedInstanceState);
        project = MapzoneApplication.getInstance().getGeoMap();
        initLayerList();
        initAttributeTables();
    }

    /**
     * Asks the server whether the current user may download the mission, then either finishes the
     * host activity with the update request or shows the error. compute returns null when the
     * download is allowed and an error String otherwise. A token-expired reply triggers one
     * re-login and one retry.
     */
    protected void checkDownloadPermission() {
        LoadingTask checkPermission = new LoadingTask(getActivity(), "正在检查下载权限", new TaskCallback() {
            @Override
            public Object compute() {
                // Reset so that a result code left over from an earlier check can't trigger the
                // login screen in onResult.
                loginResultCode = 1;
                // Connect, read and write timeouts are each 3600 seconds.
                OkHttpClient client = new OkHttpClient.Builder().
                        connectTimeout(3600, TimeUnit.SECONDS).readTimeout(3600, TimeUnit.SECONDS).writeTimeout(3600, TimeUnit.SECONDS).build();

                String url = "http://" + ServerConfig.getServerHost() + "/" + ServerConfig.contextPath + "/" + "v1/" + "mission_info.do";

                FormBody body = new FormBody.Builder().add("token", LoginSet.userLogin.getLoginInfo().getToken())
                        .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID()).
                                add("mission_id", programmeFile.getMissionID()).build();
                Request request = new Request.Builder().url(url).post(body).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response == null || response.code() != 200) {

                        return "检查下载权限失败 code：" + response.code() + " 地址：" + url;

                    }

                    // The body is a JSON object whose 'code' string is '100' on success.
                    JSONObject obj = new JSONObject(response.body().string());
                    String code = obj.getString("code");
                    if (!"100".equals(code)) {
                        if (code.equals("106")) {//token过期，先重新登录
                            LoginInfo info = LoginSet.userLogin.getLoginInfo();
                            // Re-login runs on this thread with the stored user and password.
                            // loginResultListener records the result code and, on failure, the
                            // message that is returned on the next line.
                            boolean flag = LoginSet.userLogin.getPublicKeyNotOpenThread(info.getUser(), info.getPwd(), loginResultListener);
                            if (!flag)
                                return tokenErrorMessage;

                            // The form is rebuilt because the token changed after re-login; the
                            // retry is made only once.
                            FormBody retryBody = new FormBody.Builder().add("token", LoginSet.userLogin.getLoginInfo().getToken())
                                    .add("user_id", LoginSet.userLogin.getLoginInfo().getUserID()).
                                            add("mission_id", programmeFile.getMissionID()).build();
                            Request retryRequest = new Request.Builder().url(url).post(retryBody).build();
                            Response retryResponse = client.newCall(retryRequest).execute();
                            if (retryResponse.code() != 200) {
                                return "获取方案详情失败 code=" + retryResponse.code();
                            }
                            obj = new JSONObject(retryResponse.body().string());
                            String retryCode = obj.getString("code");
                            if (!"100".equals(retryCode)) {
                                String message = obj.getString("message");
                                return "服务器：获取任务详情失败：code：" + retryCode + " 地址：" + url + " message：" + message;
                            }

                        } else {
                            String message = obj.getString("message");
                            return "服务器：获取任务详情失败：code：" + code + " 地址：" + url + " message：" + message;
                        }
                    }

                    // On success the 'data' object is read. A missing enableDownload counts as 1
                    // (allowed), and 0 refuses the update.
                    JSONObject data = obj.getJSONObject("data");
                    int enableDownload = data.has("enableDownload") ? data.getInt("enableDownload") : 1;
                    if (enableDownload == 0) {
                        return "当前用户不允许更新数据";
                    }
                } catch (IOException e) {
                    return "检查下载权限失败 ：" + e.toString() + " 地址：" + url;
                } catch (JSONException e) {

                    e.printStackTrace();
                    return "解析任务详情json信息失败 ：" + e.toString() + " 地址：" + url;
                }
                // null tells onResult that the download is permitted.
                return null;
            }

            @Override
            public boolean onResult(Context context, Object result) {
                if (result == null) {
                    String type = programmeFile.getDownLoadType();

                    // Mission downloads send a MissionInfo built from programmeFile back to the
                    // calling activity with result code 4488. Scheme downloads send the scope, id,
                    // name, scope JSON and project name with result code 4489.
                    if ("选择任务下载".equals(type)) {
                        // The update is refused while the shared download dialog is still showing.
                        if (DownloadDialog.getInstance().isShowing()) {
                            DialogHelper.getInstance().showTitledMessage(context, AppConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再进行数据更新");
                            return false;

                        }

                        MissionInfo missionInfo = new MissionInfo(programmeFile.getCreateTime(),
                                programmeFile.getCreateUserID(), programmeFile.isEnableDownload(), programmeFile.isEnableUpload(),
                                programmeFile.getMissionID(), programmeFile.getMissionName(), programmeFile.getProjectCount(),
                                programmeFile.getSchemeID());

                        // The current import directory is saved under the replica import key, and
                        // the map control is prepared for switching before the activity finishes.
                        AppSettings.getInstance().setString(ReplicaHelper.IMPORT_DIR_KEY, AppSettings.getInstance().getImportDir());

                        ProjectOpener2.prepareSwitch(context, MapzoneApplication.getInstance().getMapControl());
                        Intent intent = new Intent();
                        intent.putExtra("RESULT_KEY_MISSION", missionInfo);
                        getActivity().setResult(4488, intent);
                        MapzoneApplication.getInstance().setLastActivityClass(getActivity().getClass());
                        getActivity().finish();
                    } else {
                        if (DownloadDialog.getInstance().isShowing()) {
                            DialogHelper.getInstance().showTitledMessage(context, AppConfig.appName, "已经有正在下载的数据，请等待数据下载完成后再进行数据更新");
                            return false;

                        }
                        AppSettings.getInstance().setString(ReplicaHelper.IMPORT_DIR_KEY, AppSettings.getInstance().getImportDir());

                        ProjectOpener2.prepareSwitch(context, MapzoneApplication.getInstance().getMapControl());
                        Intent intent = new Intent();
                        intent.putExtra("SCHEME_SCOPE", programmeFile.getScopeMessage());
                        intent.putExtra("SCHEME_ID", programmeFile.getSchemeID());
                        intent.putExtra("SCHEME_NAME", programmeFile.getSchemeName());
                        intent.putExtra("SCHEME_SCOPE_JSON", programmeFile.getScopeJson());

                        intent.putExtra("SCHEME_PROJECT_NAME", programmeFile.getProjcetName());
                        getActivity().setResult(4489, intent);
                        MapzoneApplication.getInstance().setLastActivityClass(getActivity().getClass());
                        getActivity().finish();
                    }

                    return false;
                }
                // Any non-null result is an error message, shown in a cancelable dialog.
                String errormsg = (String) result;
                DialogHelper.getInstance().showCancelableMessage(ProjectPropertyFragment.this.getActivity(), AppConfig.appName, errormsg, true,
                        new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) {
                                dialog.dismiss();
                                // The login screen opens only when the re-login failed on user
                                // name or password and login verification is enabled.
                                if (loginResultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                                    if (APPConfiguration.MainPager.isLoginVerification) {
                                        LoginHelper.getInstance().startLoginActivity(ProjectPropertyFragment.this.getActivity(), false);
                                    }
                                }

                            }
                        });


                return false;
            }

            @Override
            public void onDismissed(Context context) {

            }

        });
        checkPermission.execute();
    }

    /**
     * Receives re-login results from checkDownloadPermission. LOGIN_ERROR and
     * LOGIN_ERROR_USER_PASSWORD both set tokenErrorMessage. The latter also clears the stored
     * encrypted login info and the in-memory login info.
     */
    private LoginResultListener loginResultListener = new LoginResultListener() {

        @Override
        public void onLoginResult(int resultCode, String message) {
            loginResultCode = resultCode;
            if (resultCode == LoginCAS.LOGIN_ERROR) {

                tokenErrorMessage = "token失效，自动登录失败：" + message;

            }
            if (resultCode == LoginCAS.LOGIN_ERROR_USER_PASSWORD) {
                AppSettings.getInstance().setString(LoginSet.userLogin.LOGININFO_ENCRYPT_JSON, "");
                LoginSet.userLogin.setLoginInfo(null);
                tokenErrorMessage = "token失效，自动登录失败：" + message;
            }

        }
    };


    /**
     * Reads the programme file, builds the toolbox, and fills in the property texts and the list
     * views. It also creates the BackupManager from the phone storage root and the first matching
     * secondary storage path.
     */
    private void initProperties(ViewGroup parent) {
        // The programme file is looked up in the parent of the import directory: import dir
        // /d/ws/import gives /d/ws/ joined with PROGRAMME_FILE_NAME.
        File file = new File(new File(AppSettings.getInstance().getImportDir()).getParent() + "/"
                + ReplicaHelper.PROGRAMME_FILE_NAME);
        if (file.exists()) {
            programmeFile = FileUtils.readProgrammeFile(file);
        }

        // The toolbox is built after programmeFile is read, because buildToolItems adds '数据更新'
        // only when programmeFile is non-null.
        initToolBox(parent);

        TextView mapNameValue = (TextView) parent.findViewById(R.id.map_property_mapname);
        TextView mapStorageLocationValue = (TextView) parent.findViewById(R.id.tmap_property_mapstoragelocation);
        TextView coordinatesystemValue = (TextView) parent.findViewById(R.id.tmap_property_coordinatesystem);
        // For mapPath /d/ws/farm.mzmap, keys ends with "ws","farm.mzmap", so workSpaceName is "ws"
        // and mapName is "farm".
        String[] keys = mapPath.split("/");
        String workSpaceName = keys[keys.length - 2];
        mapName = keys[keys.length - 1].replace(".mzmap", "");

        // No separator is added between the data dir and the workspace name.
        String path = AppSettings.getInstance().getDataDir() + workSpaceName;
        mapNameValue.setText(mapName);
        mapStorageLocationValue.setText(path);
        String coordinateSystemName = project.getCoordinateSystem().getName();
        coordinatesystemValue.setText(coordinateSystemName);

        layerDragListView = ((ListView) parent.findViewById(R.id.ditushuxing_layer_drag_listview));
        attrTableLayout = ((LinearLayout) parent.findViewById(R.id.shuxing_tables_layout));

        attrTableListView = ((ListView) parent.findViewById(R.id.shuxing_tables_listview));

        String phoneDir = FileUtils.getStorageRootPath(getActivity(), true);
        String sdDir = "";
        // sdDir takes the first storage path that is not the primary external storage and whose
        // lowercase form doesn't contain "sd". It stays "" when no path qualifies.
        for (String storagePath : FileUtils.getStoragePaths(getActivity())) {
            if (!storagePath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                    && !storagePath.toLowerCase().contains("sd")) {
                sdDir = storagePath;
                break;
            }
        }

        backupManager = new BackupManager(phoneDir, sdDir, getActivity());
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and fills it through initProperties, which needs mapPath and project
        // to be set already.
        ViewGroup ll = (ViewGroup) inflater.inflate(R.layout.fragment_current_project, container, false);
        RunLogger.log("CurrentProjectFragment，执行工程属性");
        initProperties(ll);

        downloadHelper = MapzoneApplication.getInstance().getAppSettings();
        return ll;
    }

    public void setMapPath(String mapPath) {
        this.mapPath = mapPath;
    }

    public void setProject(GeoMap project) {
        this.project = project;
    }

    /**
     * sourceTabTag is stored as the map path and mapControl as the project.
     */
    public static ProjectPropertyFragment newInstance(String sourceTabTag, GeoMap mapControl) {
        ProjectPropertyFragment fragment = new ProjectPropertyFragment();
        fragment.setMapPath(sourceTabTag);
        fragment.setProject(mapControl);
        return fragment;
    }

    /**
     * Each built-in tool is added only when its APPConfiguration flag is set, and the order here
     * is the display order. '数据更新' also needs mode 3 and a loaded programmeFile. Items from the
     * configured extra options are appended last.
     */
    private ArrayList<ToolbarItem> buildToolItems() {
        ArrayList<ToolbarItem> items = new ArrayList<>();

        if (APPConfiguration.ProjectProperties.isShowImportShape) {
            items.add(new ToolbarItem(R.drawable.ic_import_data_normal, "导入Shape"));
        }
        if (APPConfiguration.ProjectProperties.isShowExportShape) {
            items.add(new ToolbarItem(R.drawable.ic_export_shape_normal, "导出Shape"));
        }
        if (APPConfiguration.ProjectProperties.isShowCreateIncrement) {
            items.add(new ToolbarItem(R.drawable.ic_increment_normal, "生成增量"));
        }
        if (APPConfiguration.ProjectProperties.isShowDictionaryManage) {
            items.add(new ToolbarItem(R.drawable.ic_dictionary_manager_normal, "字典管理"));
        }
        if (APPConfiguration.ProjectProperties.isShowDataBackUp) {
            items.add(new ToolbarItem(R.drawable.ic_batch_export, "数据备份"));
        }
        if (APPConfiguration.ProjectProperties.isShowDataUpdate) {
            items.add(new ToolbarItem(R.drawable.ic_import_data_normal, "数据配置更新"));
        }
        if (APPConfiguration.ProjectProperties.isShowDataExport) {
            items.add(new ToolbarItem(R.drawable.ic_export_shape_normal, "数据配置导出"));
        }
        if (APPConfiguration.ProjectProperties.isShowDataUpLoad) {
            items.add(new ToolbarItem(R.drawable.ic_data_upload_normal, "数据上传"));
        }
        if (APPConfiguration.ProjectProperties.isShowTrackUpLoad) {
            items.add(new ToolbarItem(R.drawable.ic_data_upload_normal, "轨迹上传"));
        }
        if (APPConfiguration.ProjectProperties.isShowDataSubmit) {
            items.add(new ToolbarItem(R.drawable.ic_datasubmit_normal, "数据提交"));
        }
        if (ModeHolder.getInstance().getMode() == 3 && programmeFile != null) {
            if (APPConfiguration.ProjectProperties.isShowUpData) {
                items.add(new ToolbarItem(R.drawable.ic_download_normal, "数据更新"));
            }
        }
        if (APPConfiguration.ProjectProperties.isShowDataSynch) {
            items.add(new ToolbarItem(R.drawable.ic_datasubmit_normal, "数据同步"));
        }


        ExtraOptions toolBoxExtraOptions = APPConfiguration.ProjectProperties.toolBoxExtraOptions;
        if (toolBoxExtraOptions != null) {
            for (ToolbarItem item : toolBoxExtraOptions.getExtraOptions()) {
                items.add(item);
            }
        }


        return items;
    }

    private void initToolBox(ViewGroup parent) {
        GridView gridView = (GridView) parent.findViewById(R.id.gv_tool_box_project_property_activity);

        ArrayList<ToolbarItem> tools = buildToolItems();
        // With no tools, the section label, the grid and the separators around it are all hidden.
        if (tools.isEmpty()) {
            parent.findViewById(R.id.operate_tv).setVisibility(View.GONE);
            parent.findViewById(R.id.operate_hls).setVisibility(View.GONE);
            parent.findViewById(R.id.gv_tool_box_project_property_activity).setVisibility(View.GONE);
            parent.findViewById(R.id.operate_hsl).setVisibility(View.GONE);
            return;
        }

        ToolBoxAdapter toolBoxAdapter = new ToolBoxAdapter(getActivity(), tools);
        gridView.setAdapter(toolBoxAdapter);
        gridView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch is by the item's display name, so the names here must match those in
                // buildToolItems exactly. Unknown names go to the configured extra options.
                ToolbarItem item = (ToolbarItem) parent.getAdapter().getItem(position);
                String name = item.getName();
                switch (name) {
                    case "数据备份":
                        showBackupDialog();
                        break;
                    case "导入Shape":
                        Intent importData = new Intent(getActivity(), ImportShapeAcvity.class);
                        startActivity(importData);
                        break;
                    case "导出Shape":
                    // '导 出 Shape', written with spaces, is handled as the same action.
                    case "导 出 Shape": {
                        // Export needs opened data; otherwise a toast explains why and nothing
                        // starts.
                        if (TextUtils.isEmpty(ConfigManager.getInstance().getOpenedDataPath())) {
                            Toast.makeText(getContext(), "只有打开的数据才能导出Shape", Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent exportData = new Intent(getContext(), ExportShapeActivity.class);
                        startActivity(exportData);
                        break;
                    }
                    // 生成增量
                    case "生成增量":
                        generateIncrement();
                        break;
                    case "数据配置更新": {
                        Intent importUpdateConfig = new Intent(getActivity(), ImportUpdateConfigAcvity.class);
                        startActivity(importUpdateConfig);
                        break;
                    }
                    case "数据配置导出": {
                        Intent exportDataConfig = new Intent(getActivity(), ExportDataConfigActivity.class);
                        startActivity(exportDataConfig);
                        break;
                    }
                    // 数据上传
                    case "数据上传":
                        uploadData();
                        break;
                    case "轨迹上传":
                        uploadTrack();
                        break;
                    case "字典管理": {
                        Intent dictionaryManage = new Intent(getActivity(), DictionaryManagerActivity.class);
                        startActivity(dictionaryManage);
                        break;
                    }
                    case "数据提交":
                        // Builds a package from the current data file in a LoadingTask. An empty
                        // path counts as failure and shows the builder's failure message;
                        // otherwise the package path is shown.
                        LoadingTask loadingTask = new LoadingTask(getContext(), "生成增量包中", new TaskCallback() {
                            @Override
                            public Object compute() {
                                String packagePath = PackageBuilder
                                        .generatePackage(new File(ConfigManager.getInstance().getCurrentDataPath()).getAbsolutePath());

                                return packagePath;
                            }

                            @Override
                            public void onDismissed(Context context) {

                            }

                            @Override
                            public boolean onResult(Context context, Object result) {
                                String packagePath = (String) result;
                                if (TextUtils.isEmpty(packagePath)) {
                                    DialogHelper.getInstance().showSimpleMessage(getContext(), getResources().getString(R.string.app_name),
                                            PackageBuilder.FAILED_MESSAGE);
                                } else {
                                    DialogHelper.getInstance().showSimpleMessage(getContext(), getResources().getString(R.string.app_name), "增量包生成完成：" + packagePath);
                                }
                                return false;
                            }
                        });
                        loadingTask.execute();
                        break;

                    case "数据更新":
                        confirmDataUpdate();
                        break;
                    case "数据同步":
                        showSyncDialog();
                        break;
                    default:
                        ExtraOptions toolBoxExtraOptions = APPConfiguration.ProjectProperties.toolBoxExtraOptions;
                        if (toolBoxExtraOptions != null) {
                            toolBoxExtraOptions.doOption(getActivity(), name, view);
                        }
                        break;
                }
            }
        });
    }

    /**
     * 递归收集子表
     */
    private void collectFeatureLayers(TableInfo tableInfo) {
        ArrayList<TableInfo> list = ConfigManager.getInstance().getChildTables(tableInfo.getTableName());
        if (list.size() > 0) {
            for (TableInfo info : list) {
                if (info != null) {
                    if (!featureLayers.contains(info))
                        featureLayers.add(info);
                    ArrayList<TableInfo> arrayList = ConfigManager.getInstance().getChildTables(info.getTableName());

                    if (arrayList.size() > 0) {
                        collectFeatureLayers(info);
                    }
                }
            }
        }
    }

}
