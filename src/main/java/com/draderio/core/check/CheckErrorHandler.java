package com.draderio.core.check;

import android.app.Activity;

import java.util.List;

/**
 * The application's hand in showing check results: which screen shows a failing record, and a
 * chance to show a rule's errors its own way.
 */
public interface CheckErrorHandler {

    Class<?> getErrorActivity();

    /**
     * @param mode the screen's error display mode
     */
    Class<?> getErrorActivity(int mode);

    /**
     * @return true when the errors were shown here
     */
    boolean showErrorList(Activity currentActivity, CheckRule rule, String sampleID, List<String> ids);

    boolean showError(CheckRule ruleInfo, String errorText, String sampleID);
}
