package com.draderio.core.config.bean;

import java.io.Serializable;

/**
 * How a field is filled in by itself: a fixed value, a preset or a value taken from another layer.
 */
public interface FillConfig extends Serializable {
}
