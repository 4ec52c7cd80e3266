/*
 * Handles taps on draw-mode tool buttons, choosing the action from each button's label text. The
 * freehand and track labels send a command string to the collect tool taken from MainPageStateBiz
 * at construction. The file label opens ImportShapeAcvity, the two buffer labels open the buffer
 * fragment with 0 or 1, and the centre-point label only moves the highlight. Every label except
 * the buffer ones marks the tapped button selected, clears the previous button and stores the new
 * one in selectedView.
 */
package cn.dradavo.mapzone.callback;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.sketch.tool.SketchTool;
import cn.dradavo.mapzone.activity.ImportShapeAcvity;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.wiget.ToolButton;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

/**
 * 绘制模式选择
 */
public class DrawModeSelector {
    private final SketchTool drawTool;
    /**
     * Last button that took a mode; it is null until the first such tap, and buffer taps never
     * change it.
     */
    private ToolButton selectedView;

    public SafeClickListener getClickListener() {
        return clickListener;
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v)throws Exception {
            // Tapping the button that is already selected does nothing, so its command is not sent
            // twice.
            if (selectedView == v) {
                return;
            }
            ToolButton o = (ToolButton) v;
            String text = o.getText();
            if (text.equals("手绘")) {
                o.setSelected(true);
                drawTool.handleCommand("CommandFreehandPoint");
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = o;
            } else if (text.equals("轨迹")) {
                // Track mode needs GNSS and a passing service check; if either fails, the current
                // selection and highlight stay as they were.
                if (!drawTool.isGnssAvailable()) {
                    DialogHelper.getInstance();
                    DialogHelper.showMessage(v.getContext(),"没有GNSS信号，请检查是否打开GNSS!");

                    return;
                }
                if(!ServiceUtils.checkService((Activity)v.getContext())) {
                    return;
                }
                o.setSelected(true);
                drawTool.handleCommand("CommandGPSStreamPoint");
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = o;
            } else if (text.equals("文件")) {
                o.setSelected(true);
                Activity activity = MainPageStateBiz.getInstance().getActivity();
                Intent intent = new Intent(activity, ImportShapeAcvity.class);
                activity.startActivity(intent);
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = o;
            } else if (text.equals("点缓冲")) {
                MainPageStateBiz.getInstance().showBufferFragment(0);
            } else if (text.equals("线缓冲")) {
                MainPageStateBiz.getInstance().showBufferFragment(1);
            } else if (text.equals("中心\n落点")) {
                o.setSelected(true);

                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedView = o;
            }
        }
    };


    public DrawModeSelector(){
        // The collect tool is read once here and reused for every tap.
        drawTool = MainPageStateBiz.getInstance().getCollectTool();
    }

}
