package com.calvira.dradavo.base;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.calvira.dradavo.error.CrashReporter;

/**
 * Settings page base: onCreate is wrapped in a try block like BaseFragment's, and subclasses
 * build their preferences in onCreateBody.
 */
public abstract class MzPreferenceFragment extends PreferenceFragment {
    private CrashReporter.ErrorRecord errorReport;

    @Override
    @Deprecated
    public final void onCreate(Bundle savedInstanceState) {
        this.errorReport = new CrashReporter.ErrorRecord();
        try {
            super.onCreate(savedInstanceState);
            this.onCreateBody(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            this.errorReport.setException(e);
            CrashReporter.report(this.errorReport, this.getActivity());
        }
    }

    public void onCreateBody(Bundle savedInstanceState) {
    }
}
