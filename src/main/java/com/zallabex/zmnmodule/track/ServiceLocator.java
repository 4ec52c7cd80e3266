/*
 * Lazily creates one shared holder for the handler and the three API objects. HttpRequest and
 * TeamLocationRefresher read the handler and the requestor from here.
 */
package com.zallabex.zmnmodule.track;

import android.os.Handler;

/**
 * 请求服务提供类
 * 
 */
public class ServiceLocator {

    private static ServiceLocator instance;

    private Handler handler; // 处理器
    private UserApi requestor; // 请求接口
    private EventSyncApi cache; // 事件同步接口
    private TrackUploader2 storage; // 轨迹上传接口

    // 初始化请求工具类
    private ServiceLocator() {
            // new Handler() binds to the Looper of the thread that first calls getInstance, so
            // that thread must have one; every posted runnable runs there.
            handler = new Handler();
            requestor = new UserApi();
            cache = new EventSyncApi();
            storage = new TrackUploader2();
    }

    // 单例初始化获取服务
    public static ServiceLocator getInstance() {
        if (instance == null) {
            synchronized (ServiceLocator.class) {
                if (instance == null) {
                    instance = new ServiceLocator();
                }
            }
        }
        return instance;
    }

    // 获取事件同步接口
    public EventSyncApi getCache() {
        return cache;
    }

    // 获取处理器
    public Handler getHandler() {
        return handler;
    }

    // 获取轨迹上传接口
    public TrackUploader2 getStorage() {
        return storage;
    }

    // 获取请求接口
    public UserApi getRequestor() {
        return requestor;
    }

}
