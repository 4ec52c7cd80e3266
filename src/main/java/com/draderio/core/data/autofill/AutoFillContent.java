package com.draderio.core.data.autofill;

import com.draderio.core.config.bean.FixedValueConfig;

/**
 * The fixed value the constant fill screen edits.
 */
public class AutoFillContent extends FixedValueConfig {
}
