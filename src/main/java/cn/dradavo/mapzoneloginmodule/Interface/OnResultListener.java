package cn.dradavo.mapzoneloginmodule.Interface;

/**
 * 注册、验证码等操作的结果回调
 */
public interface OnResultListener {
    void onSuccess(String msg);

    void onFailed(String msg);
}
