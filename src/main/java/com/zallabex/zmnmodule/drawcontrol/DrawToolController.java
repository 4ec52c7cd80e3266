package com.zallabex.zmnmodule.drawcontrol;

import android.content.Intent;
import android.view.View;

import app.sketch.tool.SketchTool;
import cn.dradavo.mapzone.activity.ImportShapeAcvity;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.ServiceUtils;
import cn.dradavo.mapzone.wiget.ToolButton;
import com.calvira.dradavo.task2.SafeClickListener;
import com.zallabex.zmnmodule.activity.XHMainActivity;

/**
 * The drawing toolbar of the patrol map page: each button, known by its label, sends its command
 * to the page's own sketch tool and stays selected until another one is chosen or the sketch is
 * finished.
 */
public class DrawToolController {
    private final XHMainActivity activity;
    private final SketchTool sketchTool;
    private ToolButton selectedButton;

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            if (selectedButton == v) {
                return;
            }
            ToolButton button = (ToolButton) v;
            switch (button.getText()) {
                case "点缓冲":
                    MainPageStateBiz.getInstance().showBufferFragment(0);
                    return;
                case "线缓冲":
                    MainPageStateBiz.getInstance().showBufferFragment(1);
                    return;
                case "手绘":
                    sketchTool.handleCommand("CommandFreehandPoint");
                    break;
                case "轨迹":
                    // The GNSS stream needs the location service running.
                    if (!ServiceUtils.checkService(activity)) {
                        return;
                    }
                    sketchTool.handleCommand("CommandGPSStreamPoint");
                    break;
                case "文件":
                    activity.startActivity(new Intent(activity, ImportShapeAcvity.class));
                    break;
                case "中心\n落点":
                    // Points are placed with the panel's centre-point button.
                    break;
                default:
                    return;
            }
            button.setSelected(true);
            deselectButton();
            selectedButton = button;
        }
    };

    public DrawToolController(XHMainActivity activity, SketchTool sketchTool) {
        this.activity = activity;
        this.sketchTool = sketchTool;
    }

    public SafeClickListener getClickListener() {
        return clickListener;
    }

    /** Releases the selected button, once the sketch is finished. */
    public void deselectButton() {
        if (selectedButton != null) {
            selectedButton.setSelected(false);
            selectedButton = null;
        }
    }
}
