package com.zallabex.zmnmodule.activity;

import com.hyphenate.easecallkit.ui.EaseVideoCallActivity;

/** The screen of a call with several members, opened by the call kit for a conference call. */
public class MultipleVideoActivity extends EaseVideoCallActivity {
}
