/*
 * Shows a CreateTemplateFragment and adds a "保存" menu item that asks the fragment to save. Its
 * callback shows a toast and closes the activity when the code is 0; otherwise it shows the
 * returned message in a dialog.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.lorvetec.common.R;
import com.lorvetec.common.fragment.CreateTemplateFragment;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.task2.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

public class CreateTemplateActivity extends MzTitleBarActivity {
    private CreateTemplateFragment templateFragment;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setTitle("新建模板");
        setContentView(R.layout.activity_create_template);
        addTextMenuItem("保存", new SafeClickListener() {

            @Override
            public void onClick_try(View v) throws Exception {
                // templateFragment is assigned by showTemplateFragment during onInitialize, so it
                // is set before any menu click can arrive.
                templateFragment.save(new TaskCallback<String>() {
                    @Override
                    protected void process(int code, String message, String data)
                        throws Exception {
                        // Only code 0 counts as success; any other code keeps the activity open
                        // and shows the message.
                        if (code == 0) {
                            Toast.makeText(CreateTemplateActivity.this.getBaseContext(), "模板创建成功。",
                                Toast.LENGTH_SHORT).show();
                            CreateTemplateActivity.this.finish();
                        } else {
                            DialogHelper
                                .showMessage(CreateTemplateActivity.this,
                                    message);
                        }
                    }
                });
            }
        });
        showTemplateFragment();
    }

    private void showTemplateFragment() {
        templateFragment = new CreateTemplateFragment();
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        tran.replace(R.id.fl_fragment_create_template_activity, templateFragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost of the transaction possibly being lost if the activity is restored.
        tran.commitAllowingStateLoss();
    }

    public void initTitleMenu() {

    }
}
