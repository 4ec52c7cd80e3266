/*
 * Supplies the screens a rule check uses to show errors by implementing CheckErrorHandler. Mode 0
 * maps to CheckRuleShowErrorActivity and any other mode maps to ShowErrorFormActivity, while both
 * display callbacks return false.
 */
package cn.dradavo.mapzone.callback;

import android.app.Activity;

import cn.dradavo.mapzone.activity.CheckRuleShowErrorActivity;
import cn.dradavo.mapzone.common.ShowErrorFormActivity;
import com.draderio.core.check.CheckErrorHandler;
import com.draderio.core.check.CheckRule;

import java.util.List;

/**
 * Activity类提供者
 */
public class ActivityClassProvider implements CheckErrorHandler {
    /**
     * Set once by the constructor and returned only for mode 0.
     */
    private Class<?> activityClass = null;
    public ActivityClassProvider(){
        activityClass = CheckRuleShowErrorActivity.class;
    }

    @Override
    public Class<?> getErrorActivity() {
        return getErrorActivity(0);
    }

    @Override
    public Class<?> getErrorActivity(int mode) {
        // Example: the no-argument overload and mode 0 give CheckRuleShowErrorActivity, while mode
        // 1 or -1 gives ShowErrorFormActivity.
        if(mode == 0)
            return activityClass;
        return ShowErrorFormActivity.class;
    }

    @Override
    public boolean showErrorList(Activity currentActivity, CheckRule rule, String sampleID, List<String> ids) {
        return false;
    }

    @Override
    public boolean showError(CheckRule ruleInfo, String errorText, String sampleID) {
        return false;
    }
}
