/*
 * Shows the definition of one check rule read from the launch intent: its table, check content,
 * inspection fields, SQL condition and SQL result, each in its own text view.
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.core.check.CheckRule;
import com.calvira.dradavo.base.MzTitleBarActivity;

public class CheckRuleInfoActivity extends MzTitleBarActivity {

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        this.setTitle("数据检查规则");
        this.setContentView(R.layout.activity_check_rule_info);
        Intent intent = this.getIntent();
        // The rule must be present under checkRule_info; each value is written to its view as
        // given, so an empty value shows an empty view.
        CheckRule checkRule = (CheckRule) intent.getSerializableExtra("checkRule_info");
        setViewText(R.id.tv_tablename_check_rule_info, checkRule.getTableName());
        setViewText(R.id.tv_check_content_check_rule_info, checkRule.getCheckContent());
        setViewText(R.id.tv_field_check_rule_info, checkRule.getInspectionFields());
        setViewText(R.id.tv_sql_condition_check_rule_info, checkRule.getSqlCondition());
        setViewText(R.id.tv_sql_result_check_rule_info, checkRule.getSqlResult());
    }

    private void setViewText(int viewId, String text) {
        TextView textView = (TextView)findViewById(viewId);
        textView.setText(text);
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }
}
