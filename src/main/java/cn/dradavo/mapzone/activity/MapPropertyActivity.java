/*
 * Hosts a ProjectManagerFragment as the project-management screen and passes certain activity
 * results to the application helper for sync or upload. The title comes from a saved preference
 * or, failing that, from the main-menu configuration. The fragment is created and placed during
 * onInitialize, and reloadProjectList forwards to it, so reloadProjectList may only be called
 * after initialization.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.transfer.model.MissionInfo;
import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ConfigMenu;
import cn.dradavo.mapzone.fragment.ProjectManagerFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import java.util.List;

public class MapPropertyActivity extends MzTitleBarActivity {
    private ProjectManagerFragment fragment;

    /**
     * Scans every configured main-menu entry and keeps the title of the last one whose action is
     * 工程管理. If the list is null or nothing matches, 工程管理 itself is returned.
     */
    private String getMenuTitle() {
        List<ConfigMenu> list = APPConfiguration.MainMenu.list;
        String menuTitle = "工程管理";
        if (list != null) {
            for (ConfigMenu configMenu : list) {
                if (configMenu.action.equals("工程管理")) {
                    menuTitle = configMenu.title;
                }
            }
        }
        return menuTitle;
    }

    private void showFragment3(Fragment motherFragment) {
        // replace removes whatever fragment the container already held, so calling this again
        // leaves only the new fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_main_content_project_manager_activity, motherFragment);
        fragmentTransaction.commit();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        fragment = ProjectManagerFragment.newInstance();
        showFragment3(fragment);
    }

    public void reloadProjectList() {
        fragment.reloadProjectList();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_map_property);

        String tempTitle = AppSettings.getInstance().getPreferenceString("工程TITLE");
        reportMessage("工程管理界面初始化");

        // A non-empty saved 工程TITLE preference takes priority over the menu configuration.
        if (TextUtils.isEmpty(tempTitle)) {
            setTitle(getMenuTitle());
        } else {
            setTitle(tempTitle);
        }

        RunLogger.log("MapPropertyActivity，工程管理");

        initView();
    }

    @Override
    protected boolean isBackIntercepted() {
        // Back always finishes this screen and returns true, so the base class does nothing more.
        finish();

        return true;
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);
        // Request 291 with result 4657, the code the login screen sets on success, starts a sync.
        // Request 455 sends either a serialized MissionInfo (4863) or five scheme string extras
        // (4864). Every other code is ignored.
        switch (requestCode) {
            case 291: {
                if (4657 == resultCode) {
                    MapzoneApplication.getInstance().getHelper().startSync(this);
                }
                break;
            }
            case 455: {
                if (4863 == resultCode) {
                    MissionInfo mission = (MissionInfo) data.getSerializableExtra("KEY_MISSION");
                    MapzoneApplication.getInstance().getHelper().sendRequest(mission);
                } else if (4864 == resultCode) {
                    // 方案任务上报
                    String scheme_scope = data.getStringExtra("SCHEME_SCOPE");
                    String scheme_id = data.getStringExtra("SCHEME_ID");
                    String scheme_name = data.getStringExtra("SCHEME_NAME");
                    String scheme_scope_json = data.getStringExtra("SCHEME_SCOPE_JSON");
                    String scheme_project_name = data.getStringExtra("SCHEME_PROJECT_NAME");
                    MapzoneApplication.getInstance().getHelper().sendFormData(scheme_scope, scheme_id, scheme_name, scheme_scope_json, scheme_project_name);
                }
                break;
            }
        }
    }
}
