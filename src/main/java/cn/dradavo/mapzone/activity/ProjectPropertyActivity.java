/*
 * Shows the current project's properties by placing a ProjectPropertyFragment, built from the
 * project xml path in AppSettings and the application's map, into the content frame. onInitialize
 * sets the layout before initView because the fragment replaces a container inside that layout.
 * The title comes from a stored preference and falls back to the main menu configuration.
 */
package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ConfigMenu;
import cn.dradavo.mapzone.fragment.ProjectPropertyFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;

import java.util.List;

public class ProjectPropertyActivity extends MzTitleBarActivity {
    /**
     * 从菜单配置加载顶部文本
     */
    private String getMenuTitle() {
        // Scans every menu entry, so if several have this action the last one's title wins; with
        // no list or no match the default title stays.
        List<ConfigMenu> menus = APPConfiguration.MainMenu.list;
        String title = "工程属性";
        if (menus != null) {
            for (ConfigMenu menu : menus) {
                if (menu.action.equals("工程属性")) {
                    title = menu.title;
                }
            }
        }
        return title;
    }

    /**
     * 展示fragment
     */
    private void showFragment4(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so repeated calls leave only the
        // newest one.
        fragmentTransaction.replace(R.id.fl_main_content_project_manager_activity, fragment);
        fragmentTransaction.commit();
    }

    /**
     * 创建工程属性fragment
     *
     * @param xmlPath 工程xml路径
     * @return fragment
     */
    private Fragment createFragment(String xmlPath) {
        return ProjectPropertyFragment.newInstance(xmlPath, MapzoneApplication.getInstance().getGeoMap());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {

        showFragment4(this.createFragment(AppSettings.getInstance().getXmlPath()));
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        RunLogger.log("ProjectPropertyActivity，执行工程属性");
        reportMessage("执行工程属性");
        setContentView(R.layout.activity_map_property);
        String titileText = AppSettings.getInstance().getPreferenceString("图层属性TITLE");
        // An empty or missing preference falls back to the menu configuration title.
        if (TextUtils.isEmpty(titileText)) {
            titileText = getMenuTitle();
        }
        setTitle(titileText);
        this.initView();
    }

    @Override
    protected boolean isBackIntercepted() {
        // Returning false leaves the back key to the base class handling.
        return false;
    }

}
