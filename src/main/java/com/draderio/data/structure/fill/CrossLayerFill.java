package com.draderio.data.structure.fill;

import com.draderio.core.config.bean.CrossLayerConfig;

/**
 * The cross-layer fill the cross-layer screen edits.
 */
public class CrossLayerFill extends CrossLayerConfig {
}
