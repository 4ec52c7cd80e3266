/*
 * Template editing screen. onInitialize sets the title, adds a text menu item wired to the delete
 * listener, inflates the layout and looks up the title and content inputs. initDisplayHelper is
 * overridden so that the base class display handling never runs for this screen.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorvetec.common.R;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * 文本模板编辑
 */
public class TextTemplateActivity extends MzTitleBarActivity {
    /**
     * 删除事件
     */
    private SafeClickListener deleteClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {

        }
    };

    private void findInputViews() {
        EditText etTitle = findViewById(R.id.et_title);
        EditText etContent = findViewById(R.id.ev_content);

    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setTitle("新建模板");
        addTextMenuItem("删除", deleteClickListener);
        setContentView(R.layout.activity_text_template);
        // findInputViews looks up views by id, so it must run after the layout has been set.
        findInputViews();
    }

    @Override
    public void initDisplayHelper() {
        // 不执行基类的处理
    }
}
