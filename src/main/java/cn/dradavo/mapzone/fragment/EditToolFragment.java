/*
 * Wires the undo, redo and close buttons to MainPageStateBiz, and hides undo or redo when
 * APPConfiguration turns them off.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * State 6, the edit tools page: undo and redo of the map's edits, each asked first and refused on
 * a locked layer, and done to go back to the home's default state.
 */
public class EditToolFragment extends BaseFragment {

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_tool_layout, container, false);
        view.findViewById(R.id.btn_undo_edit_tool_fragment).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_redo_edit_tool_fragment).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_close_edit_tool_fragment).setOnClickListener(clickListener);
        // Visibility comes from configuration at view creation; a hidden button cannot be clicked.
        view.findViewById(R.id.btn_undo_edit_tool_fragment).setVisibility(APPConfiguration.MainPager.isShowUnDoButton ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_redo_edit_tool_fragment).setVisibility(APPConfiguration.MainPager.isShowReDoButton ? View.VISIBLE : View.GONE);
        return view;
    }

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            MainPageStateBiz stateBiz = MainPageStateBiz.getInstance();
            int id = v.getId();
            // One listener serves all three buttons, told apart by view id.
            if (id == R.id.btn_undo_edit_tool_fragment) {
                stateBiz.confirmUndo();
            } else if (id == R.id.btn_redo_edit_tool_fragment) {
                stateBiz.confirmRedo();
            } else {
                // Any id other than undo or redo, which here means the close button, returns to
                // state 0.
                stateBiz.setState(0);
            }
        }
    };
}
