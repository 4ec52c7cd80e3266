package com.draderio.mapzone.widget.listview;

/**
 * 浮动面板监听器。
 */
public interface PannelListener {
}
