// Stand-in for the call kit's (com.hyphenate.easecallkit) reasons a call ended.
package com.hyphenate.easecallkit.base;

public enum EaseCallEndReason {
    EaseCallEndReasonHangup, EaseCallEndReasonCancel, EaseCallEndReasonRefuse, EaseCallEndReasonNoResponse
}
