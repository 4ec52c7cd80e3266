/*
 * Shows the name of one administrative division as a label and, in portrait, lets a tap on the
 * label reopen the division list. The division must be passed to setDivision before the view is
 * created, because createView reads the screen orientation once, builds the name through
 * refreshName, and only then binds the label in initView. The form of the name follows
 * ModeSettings: mode 1 joins ancestors by level with full-width commas, and any other mode joins
 * up to three names with ASCII commas. Detaching the fragment clears
 * OfflineMapState.divisionLocated.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.offline.OfflineMapState;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.setting.ModeSettings;

/**
 * 显示当前政区
 */
public class DivisionFlagFragment extends BaseFragment {
    private TextView nameView;
    /**
     * Starts empty, so the label shows an empty string when no division was set.
     */
    private String divisionName = "";
    private DivisionNode division;
    private Configuration configuration;
    /**
     * Captured once in createView; initView branches on it and it is not updated afterwards.
     */
    private int orientation;
    private LinearLayout container;
    private View rootView;

    /**
     * Leaves divisionName unchanged when no division is set. Must run before initView, which
     * copies the name into the label.
     */
    private void refreshName() {
        if (division != null) {
            if (ModeSettings.getInstance().getMode() == 1) {
                divisionName = buildFullName();
            } else {
                divisionName = buildShortName();
            }
        }
    }

    //竖屏时点击区域显示政区列表页
    private void initView(View view) {
        nameView = view.findViewById(R.id.administrative_division_tv);
        nameView.setText(divisionName);
        // Only portrait gets the list icon, the tap target and the compact sizing; in landscape
        // the label does not respond to taps.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.findViewById(R.id.ll_administrative_division_Iv).setVisibility(View.VISIBLE);
            container = view.findViewById(R.id.administrative_division_ll);
            container.setOnClickListener(new SafeClickListener() {
                @Override
                public void onClick_try(View v) throws Exception {
                    // Mode 1 makes the list fragment reuse the cached tree and scroll position
                    // instead of reloading the root node. In portrait this label sits in the same
                    // popup container, so replacing that container's content swaps the label for
                    // the list.
                    PoliticalDivisionFragment fragment = new PoliticalDivisionFragment();
                    fragment.setMode(1);
                    getActivity().findViewById(R.id.ll_show_popup_window_download_offline).setVisibility(View.VISIBLE);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fl_show_popup_window_download_offline, fragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            });

            // Compact layout fixes the row at 40dp high and the icon at 50dp by 40dp, scaled by
            // display density. At density 2.0 that is 80px, and 100px by 80px. parent1 is the same
            // view as container.
            if (OfflineMapState.compactLayout) {
                View parent1 = view.findViewById(R.id.administrative_division_ll);
                View parent2 = view.findViewById(R.id.ll_administrative_division_Iv);

                // 设置子组件的布局参数
                LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (40 * getActivity().getResources().getDisplayMetrics().density));

                LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
                        (int) (50 * getActivity().getResources().getDisplayMetrics().density),
                        (int) (40 * getActivity().getResources().getDisplayMetrics().density));
                parent1.setLayoutParams(p1);
                parent2.setLayoutParams(p2);
            }
        }
    }

    // 按层级拼接上级政区名称
    private String buildFullName() {
        // Walks up a fixed number of parents chosen by level: level 4 gives parent and self, level
        // 5 adds the grandparent, and level 6 adds the great-grandparent. For a level-5 node X
        // under Y under Z the result is "Z，Y，X". Any other level returns the empty string, and
        // every ancestor the level needs must be non-null.
        String qs, sn, sn2, sn3;
        String fullName = "";
        if (division.getLevel() == 5) {
            qs = division.getName();
            sn = division.getParent().getName();
            sn2 = division.getParent().getParent().getName();
            fullName = sn2 + "，" + sn + "，" + qs;
        } else if (division.getLevel() == 6) {
            qs = division.getName();
            sn = division.getParent().getName();
            sn2 = division.getParent().getParent().getName();
            sn3 = division.getParent().getParent().getParent().getName();
            fullName = sn3 + "，" + sn2 + "，" + sn + "，" + qs;
        } else if (division.getLevel() == 4) {
            qs = division.getName();
            sn = division.getParent().getName();
            fullName = sn + "，" + qs;
        }
        return fullName;
    }

    public void setDivision(DivisionNode division) {
        this.division = division;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_political_flag, null);
        configuration = getActivity().getResources().getConfiguration();
        orientation = configuration.orientation;
        refreshName();
        initView(rootView);
        return rootView;
    }

    @Override
    public void onDetachBody() throws Exception {
        super.onDetachBody();
        // Reset so that a later locate that fails, and so leaves this flag untouched, does not
        // show a label on the strength of an earlier success.
        OfflineMapState.divisionLocated = false;
    }

    /**
     * Prepends at most two ancestors and stops at the root: for C under non-root B under A the
     * result is "A,B,C", and a root node gives just its own name. Uses ASCII commas, unlike
     * buildFullName. Needs a non-null division; refreshName only calls it after that check.
     */
    public String buildShortName() {
        String qs, sn, sn2;
        TreeNode current = division;
        qs = current.getName();
        String fullName = qs;
        if (!current.isRoot()) {
            TreeNode snZone = (DivisionNode) current.getParent();
            sn = snZone.getName();
            fullName = sn + "," + fullName;
            if (!snZone.isRoot()) {
                sn2 = ((DivisionNode) snZone.getParent()).getName();
                fullName = sn2 + "," + fullName;
            }
        }
        return fullName;
    }
}
