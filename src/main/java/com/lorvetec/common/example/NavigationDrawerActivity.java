/*
 * Hosts a navigation drawer. The layout and drawer are looked up at initialization, doClick opens
 * the drawer from the left, and Back closes an open start drawer before falling through to normal
 * back handling.
 */
package com.lorvetec.common.example;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lorvetec.common.R;
import com.calvira.dradavo.base.MzTitleBarActivity;

/**
 * 导航菜单样例
 *
 */
public class NavigationDrawerActivity extends MzTitleBarActivity {

    private DrawerLayout drawerLayout;

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);

        setContentView(R.layout.activity_navigation_drawer);          // 主布局
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

    }

    public void doClick(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);      // 显示抽屉菜单
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
