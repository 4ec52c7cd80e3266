/*
 * Shows a QueryFragment in its own layout and keeps an active flag that decides whether the
 * activity removes itself from the application's stack when it is destroyed. The flag starts true
 * and is set true again on each resume. onSafeDestroy calls removeFromStack only if
 * setActive(false) was called after the last resume.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.fragment.query.QueryFragment;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;

/**
 * Title-bar activity that hosts a QueryFragment.
 */
public class QueryNewActivity extends MzTitleBarActivity {

    private boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    private QueryFragment queryFragment;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);

        setTitle("\u67e5\u8be2");
        reportMessage("\u6267\u884c\u6761\u4ef6\u67e5\u8be2");
        setContentView(R.layout.activity_new_query);
        // A failure while creating or committing the fragment is printed, and the screen still
        // opens without the fragment.
        try {
            queryFragment = new QueryFragment(this);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.query_fragment, queryFragment);
            t.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        RunLogger.log("QueryActivity\uff0c\u6267\u884c\u6761\u4ef6\u67e5\u8be2");
    }

    @Override
    protected void onSafeResume() throws Exception {
        super.onSafeResume();
        // Because this resets the flag, a setActive(false) made before a later resume has no
        // effect at destroy time.
        active = true;
    }

    @Override
    protected void onSafeDestroy() throws Exception {
        super.onSafeDestroy();
        if (!active) {
            MapzoneApplication.getInstance().removeFromStack((Object) this);
        }
    }
}
