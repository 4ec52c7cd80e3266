package cn.dradavo.mapzone.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * State 9: a bar over the busy map while the user pans and zooms it to a range; closing it gives
 * the map back and returns the home to its default state.
 */
public class ActivityPanel {
    private final BaseMainActivity activity;
    private PopupWindow popupWindow;

    public ActivityPanel(BaseMainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        View view = LayoutInflater.from(activity).inflate(R.layout.panel_activity_layout, null, false);
        view.findViewById(R.id.btn_close_activity_panel).setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                MainPageStateBiz.getInstance().setState(0);
            }
        });
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, activity.getOffsetUnit() * 8);
    }

    public void dismiss() {
        close(true);
    }

    /** The bar goes; with restoreMap the map is no longer busy and draws again. */
    public void close(boolean restoreMap) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (restoreMap) {
            activity.getMapControl().getGeoMap().setBusy(false);
            activity.getMapControl().getGeoMap().refresh();
        }
    }
}
