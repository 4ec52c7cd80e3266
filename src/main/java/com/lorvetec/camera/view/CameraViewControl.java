/*
 * Operations the camera screen exposes so its UI can be driven: the focus marker, the zoom
 * display, showing a taken photo or recorded video, the recording clock and the numeric view
 * state. MzCameraView implements it. There, setFocusColor treats 1 as "clear" and any other code
 * as a colour, and setState handles states 0 to 3.
 */
package com.lorvetec.camera.view;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;

public interface CameraViewControl {

    /**
     * 更新对焦颜色
     *
     * @param focusState 焦点状态
     */
    void setFocusColor(int focusState);

    /**
     * 变焦
     */
    void updateZoomRatio(float ratio, int progress, int maxProgress);

    /**
     * 点击指定位置调整焦点
     */
    void focusAt(float x, float y);

    /**
     * 显示刚拍摄好的照片
     */
    void showPicture(Bitmap bitmap);

    /**
     * 播放刚录制的视频
     */
    void showFilePath(String filePath);

    /**
     * 开始取景，关闭预览
     */
    void startPreview();

    /**
     * 开始录制视频，更新界面
     */
    void startRecording();

    /**
     * 结束录制视频，更新界面
     */
    void stopRecording();

    /**
     * 判断是否录制太短
     */
    boolean isRecordingTooShort();

    /**
     * 获取View的尺寸
     */
    Point getSurfaceViewSize();

    /**
     * 设置最大变焦倍数
     */
    void setMaxZoomRatio(float maxZoomRatio);

    /**
     * 设置视图状态
     */
    void setState(int state);

    /**
     * Implemented in MzCameraView by fitting the preview SurfaceView to the given camera preview
     * size.
     */
    void setSurfaceViewSize(Camera.Size previewSize);

}
