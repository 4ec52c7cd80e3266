package com.draderio.core.config.bean;

/**
 * A field filled in with a preset value.
 */
public class PresetValueConfig implements FillConfig {
}
