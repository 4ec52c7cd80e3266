/*
 * Lists the map projects found under the app's data directory, opens one on tap, and supports
 * batch selection and deletion. It also offers a popup menu to create, import or download a
 * project. Startup builds the views, fills the list once and registers a receiver, and each
 * openProject broadcast rebuilds the path list and a fresh adapter. A long press puts the adapter
 * into select mode and shows the button bar, and both the bar's cancel item and the back key take
 * it out again. The receiver registered in onInitialize is unregistered in onSafeDestroy, so the
 * two must stay paired.
 */
package cn.dradavo.mapzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ProjectListAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import cn.dradavo.mapzone.wiget.ButtonBar;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class MapManageActivity extends MzTitleBarActivity {
    private ListView listView;
    private ProjectListAdapter projectAdapter;
    private List<MapProjectBean> projectBeans = new ArrayList<>();
    /**
     * Directory paths passed to FileUtils.findProjects; refreshProjectList appends to this list
     * rather than replacing it.
     */
    private List<String> projectNames = new ArrayList<>();
    private ButtonBar buttonBar;
    /**
     * Broadcast action that triggers a reload. The receiver is registered for it in registerProjectReceiver.
     */
    public static String openProjectAction = "openProject";


    private BroadcastReceiver projectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing first keeps the path list at one entry; without it each broadcast would
            // append the data directory again and pass it to findProjects more than once.
            projectNames.clear();
            refreshProjectList();
        }
    };

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_showlist_main);
        setTitle("工程");
        reportMessage("工程界面初始化");

        RunLogger.log("MapManageActivity，工程");

        initView();
        refreshProjectList();
        // The overflow icon opens the create/import/download popup, anchored to the clicked icon
        // view.
        addIconMenuItem(R.drawable.icon_more_bg, new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                showMorePop(v);
            }
        });

        registerProjectReceiver();
    }

    private void registerProjectReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(openProjectAction);
        registerReceiver(projectReceiver, intentFilter);
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
        unregisterReceiver(projectReceiver);
    }

    @Override
    protected boolean isBackIntercepted() {
        // Back always returns true, so the base class never handles it here. In select mode a
        // press only leaves select mode and hides the bar. Otherwise it removes application stack
        // entry 0 and finishes.
        if (buttonBar != null && buttonBar.isShown()) {
            projectAdapter.setSelectMode(0);
            buttonBar.setVisibility(View.GONE);
        } else {
            MapzoneApplication
                    .getInstance()
                    .removeStackAt(0);
            finish();
        }
        return true;
    }

    private void initView() {
        listView = findViewById(R.id.aty_showlistd_main_lv);
        buttonBar = findViewById(R.id.list_delete_bar);
        // A long press starts selecting rows for the bar's batch delete; a tap then selects a row.
        listView.setOnItemClickListener((parent, view, position, id) -> projectAdapter.openProject(view, position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            projectAdapter.setSelectMode(1);
            buttonBar.setVisibility(View.VISIBLE);
            // Returning true consumes the long press, so the same touch is not also treated as a
            // tap that opens a project.
            return true;
        });
        // Four bar items; onBarClick acts on menuID 0 to 3 and does nothing for any other ID.
        ArrayList<ButtonBar.ButtonBarItem> contententity = new ArrayList<>();
        contententity.add(new ButtonBar.ButtonBarItem(1, "全选", getString(R.string.qingchuxuanze)));
        contententity.add(new ButtonBar.ButtonBarItem(1, "反选", getString(R.string.mz_fanxuan)));
        contententity.add(new ButtonBar.ButtonBarItem(1, "删除", getString(R.string.mz_shanchu)));
        contententity.add(new ButtonBar.ButtonBarItem(1, "取消", getString(R.string.mz_cancel)));
        buttonBar.setWeightSum(6);
        buttonBar.setContent(contententity);
        buttonBar.setOnBarClickListener(new ButtonBar.OnBarClickListener() {
            @Override
            public void onBarClick(View paramView, int menuID) {
                switch (menuID) {
                    case 0:
                        // 全选
                        projectAdapter.selectAll();
                        break;
                    case 1:
                        // 反选
                        projectAdapter.invertSelection();
                        break;
                    case 2:
                        // 删除
                        projectAdapter.deleteSelected();
                        break;
                    case 3:
                        // 取消
                        projectAdapter.setSelectMode(0);
                        buttonBar.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onBarClose() {

            }
        });
    }

    /**
     * Each call builds a new adapter over a new result list instead of updating the old one, so
     * any state on the previous adapter, such as its select mode, does not carry over.
     */
    private void refreshProjectList() {
        // The data directory is read from AppSettings on every refresh, so a changed setting is
        // picked up on the next broadcast.
        projectNames.add(AppSettings.getInstance().getDataDir());

        projectBeans = FileUtils.findProjects(projectNames);
        projectAdapter = new ProjectListAdapter(this, projectBeans);
        listView.setAdapter(projectAdapter);
    }

    private void startCreateMapActivity() {
        Intent intent = new Intent(this, CreateMapActivity.class);
        startActivity(intent);
    }

    private void showMorePop(View view) {
        ArrayList<Integer> images = new ArrayList<>();
        images.add(R.drawable.ic_shortcut_createlayer_pressed);
        images.add(R.drawable.ic_import_zdb_normal);
        images.add(R.drawable.ic_download_normal);

        ArrayList<String> titles = new ArrayList<>();
        titles.add("新 建");
        titles.add("导入zdb");
        titles.add("下 载");

        // images and titles are matched by index and must keep the same length and order. The
        // handler dispatches on the title text, so renaming a title also requires changing its
        // case label.
        new ActionPopupMenu(this, view, images, titles, false, new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                //  主页菜单点击事件监听
                switch (titles.get(position)) {
                    case "新 建":
                        // 新建
                        setActionInfo("新建");
                        startCreateMapActivity();
                        break;
                    case "导入zdb":
                        // 导入zdb
                        setActionInfo("导入zdb");
                        Intent intent = new Intent(MapManageActivity.this, OpenZdbActivity.class);
                        startActivity(intent);
                        break;
                    case "下 载":
                        setActionInfo("下载");
                        // Download needs the optional settings helper; when the application has
                        // none, only a "feature not yet available" toast is shown.
                        if (MapzoneApplication
                                .getInstance()
                                .getSettingsHelper() != null)
                            MapzoneApplication
                                    .getInstance()
                                    .getSettingsHelper()
                                    .showDownload(MapManageActivity.this);
                        else
                            Toast
                                    .makeText(MapManageActivity.this, "功能暂未开放", Toast.LENGTH_LONG)
                                    .show();
                        break;
                }

            }
        });
    }

}
