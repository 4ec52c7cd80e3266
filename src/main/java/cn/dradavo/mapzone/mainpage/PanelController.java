/*
 * Tracks one PanelFragment and its view for an activity. refreshIfShown refreshes only while a
 * panel is set. A refresh keeps the panel when its data is empty; otherwise it builds a
 * replacement through createPanel and getData, or removes the current panel when createPanel gives
 * null. As written in this class, createPanel returns null, so a refresh with data removes the
 * panel.
 */
package cn.dradavo.mapzone.mainpage;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.draderio.base.panel.PanelFragment;
import com.draderio.base.util.AppFlags;
import com.calvira.dradavo.task2.SafeClickListener;

public class PanelController {

    private FragmentActivity activity;

    /**
     * 当前显示的面板与其视图
     */
    private PanelFragment panel;
    private View panelView;

    public PanelController(FragmentActivity activity) {
        new SafeClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                v.getId();
            }
        };
        this.activity = activity;
        // Initializes AppFlags on every construction of a controller.
        AppFlags.init();
    }

    public boolean refreshIfShown() {
        if (panel != null) {
            refreshPanel();
            return true;
        }
        return false;
    }
    private void hidePanel() {
        // Guarded by panelView rather than panel, so nothing is removed while panelView is null,
        // even if panel is set.
        if (panelView != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(panel);
            transaction.commitAllowingStateLoss();
            panelView.setVisibility(View.GONE);
            panel = null;
        }
    }

    //刷新面板
    private void refreshPanel() {
        // An empty-data panel is kept unchanged rather than rebuilt or removed.
        if (panel.isDataEmpty()) {
            return;
        }

        PanelFragment newPanel = createPanel();
        if (newPanel != null) {
            newPanel.setData(getData());
            onPanelReady(newPanel);
        } else {
            // 删除当前面板
            hidePanel();
        }
    }

    //面板加载准备完成
    private void onPanelReady(PanelFragment newPanel) {}

    //获取数据
    public Object getData(){
        return null;
    }

    //创建面板
    public PanelFragment createPanel(){return null;}
}
