/*
 * Shows a record form for a failed data check. It reads a CheckRule from the intent, turns its
 * inspection fields into lower-cased names passed to the form fragment as error fields, and shows
 * the rule's error text above the form. setupForm only creates the fragment, so this screen builds
 * no title-bar menu buttons.
 */
package cn.dradavo.mapzone.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.core.check.CheckRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 报错界面，重写CommonFormActivity的几个方法即可
 */

public class ShowErrorFormActivity extends CommonFormActivity {

    /**
     * Null when the intent has no CheckRule extra; then there are no error fields and no message.
     */
    private CheckRule checkRule;
    /**
     * Lower-cased and trimmed, filled before setupForm runs.
     */
    private List<String> errorFields;   //检查错误的字段名
    private TextView errorMessageView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_form_show_error_layout;
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // The base call runs first so the table name, primary key and form delegate are set.
        super.readIntentExtras(intent);
        Bundle bundle = getIntent().getExtras();
        Serializable checkRuleObj = bundle.getSerializable("checkRule");
        Serializable checkRuleListObj = bundle.getSerializable("checkRuleList");
        if (checkRuleObj != null && checkRuleObj instanceof CheckRule) {
            this.checkRule = (CheckRule) checkRuleObj;
            // Resolves the rule's check fields before parseErrorFields reads its inspection
            // fields.
            this.checkRule.resolveCheckFields();
        }

        if (checkRuleListObj != null && checkRuleListObj instanceof ArrayList) {
            ArrayList checkRules = (ArrayList) checkRuleListObj;
        }
        this.errorFields = parseErrorFields();
    }

    @Override
    protected void setupForm(Context context) {
        // Goes straight to fragment creation, skipping initForm, so only the highlighted form is
        // shown.
        super.createFormFragment(this.errorFields);
        // This view exists only in this class's own layout.
        errorMessageView = (TextView) findViewById(R.id.tv_show_error_message_form_activity);

        if (checkRule != null) {
            errorMessageView.setText(checkRule.getErrorDescription());
        }
    }

    private List<String> parseErrorFields() {
        List<String> errorFields = new ArrayList<>();
        if (this.checkRule != null) {
            String fieldNames = this.checkRule.getInspectionFields();
            if (!TextUtils.isEmpty(fieldNames)) {
                // "AREA, Type" becomes ["area", "type"]. An empty or null field list gives an
                // empty list.
                String[] fieldNameArray = fieldNames.split(",");
                if (fieldNameArray != null && fieldNameArray.length > 0) {
                    for (String fieldName : fieldNameArray) {
                        errorFields.add(fieldName.trim().toLowerCase());
                    }
                }
            }
        }
        return errorFields;
    }
}
