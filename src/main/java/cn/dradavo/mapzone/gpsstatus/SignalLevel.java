/*
 * Wraps an int signal level in StateInfo's inherited value field.
 */
package cn.dradavo.mapzone.gpsstatus;

import gnss.sdk.core.device.status.data.model.StateInfo;

/**
 * 信号等级
 */
public class SignalLevel extends StateInfo {
    public SignalLevel(int level){
        value = level;
    }
}
