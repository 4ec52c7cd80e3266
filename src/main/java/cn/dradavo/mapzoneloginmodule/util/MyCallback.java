package cn.dradavo.mapzoneloginmodule.util;

/**
 * OkHttpUtils 的请求回调，在主线程回调
 */
public abstract class MyCallback {

    public abstract void onResultFailed();

    public abstract void onResultSuccess(String content);
}
