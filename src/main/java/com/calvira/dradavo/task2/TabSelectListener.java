package com.calvira.dradavo.task2;

import com.google.android.material.tabs.TabLayout;

/**
 * Tab selection listener of the group dialogs; the dialog handles each of the three events.
 */
public abstract class TabSelectListener implements TabLayout.OnTabSelectedListener {
}
