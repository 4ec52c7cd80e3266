/*
 * Shows upload check errors for the table names passed in the intent extra "check_tables". The
 * list is read once in onInitialize, a ShowUploadErrorFragment is placed in the layout, and every
 * resume hands the list to the fragment's showErrors.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.ShowUploadErrorFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;

import java.util.ArrayList;

public class ShowUploadErrorDataActivity extends MzTitleBarActivity {
    private ArrayList<String> checkTables;
    private ShowUploadErrorFragment showUploadErrorFragment;

    private void refreshErrorData() {
        showUploadErrorFragment.showErrors(checkTables);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // getStringArrayListExtra gives null when the extra is absent, and that value is passed on
        // to the fragment unchanged.
        checkTables = getIntent().getStringArrayListExtra("check_tables");
        setTitle("\u6570\u636e\u9519\u8bef\u5217\u8868");
        reportMessage("\u6570\u636e\u9519\u8bef\u5217\u8868");

        setContentView(R.layout.activity_show_upload_error_data);
        showUploadErrorFragment = new ShowUploadErrorFragment();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fl_content_fragment_show_upload_error_activity, showUploadErrorFragment);
        // commitAllowingStateLoss commits even after the activity state has been saved, at the
        // cost that the transaction may not survive a state restore.
        t.commitAllowingStateLoss();
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Runs on every resume, after onInitialize has created the fragment, so the errors are
        // shown again whenever the screen returns to the front.
        refreshErrorData();
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
