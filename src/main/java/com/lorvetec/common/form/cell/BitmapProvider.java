package com.lorvetec.common.form.cell;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.calvira.dradavo.task2.TaskCallback;

/**
 * Thumbnails are delivered through the TaskCallback, not returned directly.
 */
public interface BitmapProvider {

  /**
   * 获取缩略图
   *
   * @param wh       尺寸
   * @param callback 结果回调
   */
  void loadThumbnail(Point wh, TaskCallback<Bitmap> callback);

  /**
   * 获取来源标识
   *
   * @return 标识
   */
  String getSourceKey();

}
