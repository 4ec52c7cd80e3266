/*
 * Test screen that sets the title, inflates a layout holding a container, and places a newly
 * created DynamicFormFragment in that container. Because it uses replace, any fragment already in
 * the container is removed.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvetec.common.R;
import com.lorvetec.common.fragment.DynamicFormFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;

public class Test2FormActivity extends MzTitleBarActivity {
    /**
     * 动态表单界面
     */
    private DynamicFormFragment formFragment;

    private void showFormFragment() {
        formFragment = DynamicFormFragment.newInstance("0", "ZY_POINT_T", "", false);
        FragmentManager fm = getSupportFragmentManager();
        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // transaction may then be lost when the activity is restored.
        FragmentTransaction transaction = fm.beginTransaction();
        // 将表单界面放入容器
        transaction.replace(R.id.fl_fragment_dynamic_form_activity, formFragment);
        // 提交事务
        transaction.commitAllowingStateLoss();
    }


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setTitle("动态表单");
        setContentView(R.layout.activity_dynamic_form_test);

        showFormFragment();
    }
}
