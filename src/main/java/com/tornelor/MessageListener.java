/*
 * Callback for a sync or incremental-package task: completion with a file path, errors with a
 * code, and progress messages.
 */
package com.tornelor;

/**
 * 数据同步、增量包任务的完成、错误与进度消息回调
 */
public interface MessageListener {
    void onComplete(String filePath, Object obj);

    void onError(int code, String request, Object obj);

    void onMessage(String message, Object obj);
}
