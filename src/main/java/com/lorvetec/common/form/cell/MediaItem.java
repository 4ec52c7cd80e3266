/*
 * Describes one media file: how it is loaded, its file type, paths, play time, frame data and
 * update status, plus a thumbnail bitmap. toJson and toString write the same seven fields, with
 * null strings written as empty strings, and fromJson reads them back.
 */
package com.lorvetec.common.form.cell;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @apiNote 媒体数据项
 */
public class MediaItem implements Serializable {
  // 加载类型
  private int loadType;
  // 文件类型
  private int fileType;
  // 源路径
  private String sourcePath;
  // 播放时长
  private long playTime;
  // 媒体帧信息
  private String mediaFrame;
  // 原始路径
  private String originalPath;
  //条目缩略图
  private Bitmap thumbnail;
  //更新状态
  private int updateStatus;


  public Bitmap getThumbnail() {
    return thumbnail;
  }


  public void setLoadType(int loadType) {
    this.loadType = loadType;
  }

  public void setSourcePath(String sourcePath) {
    this.sourcePath = sourcePath;
  }

  public String getSourcePath() {
    return sourcePath;
  }

  public JSONObject toJson() {
    // The thumbnail is not written, so it does not survive a toJson and fromJson round trip.
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("loadType", loadType);
    data.put("fileType", fileType);
    data.put("sourcePath", sourcePath == null ? "" : sourcePath);
    data.put("playTime", playTime);
    data.put("mediaFrame", mediaFrame == null ? "" : mediaFrame);
    data.put("originalPath", originalPath == null ? "" : originalPath);
    data.put("updateStatus", updateStatus);
    return new JSONObject(data);
  }

  @Override
  public String toString() {
    // Builds the same map as toJson and returns it as JSON text.
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("loadType", loadType);
    data.put("fileType", fileType);
    data.put("sourcePath", sourcePath == null ? "" : sourcePath);
    data.put("playTime", playTime);
    data.put("mediaFrame", mediaFrame == null ? "" : mediaFrame);
    data.put("originalPath", originalPath == null ? "" : originalPath);
    data.put("updateStatus", updateStatus);
    JSONObject json = new JSONObject(data);
    return json.toString();
  }

  public void setFileType(int fileType) {
    this.fileType = fileType;
  }

  public int getFileType() {
    return fileType;
  }

  public String getOriginalPath() {
    return originalPath;
  }

  public void setPlayTime(long playTime) {
    this.playTime = playTime;
  }

  public void setOriginalPath(String originalPath) {
    this.originalPath = originalPath;
  }

  public void setUpdateStatus(int updateStatus) {
    this.updateStatus = updateStatus;
  }

  public void setMediaFrame(String mediaFrame) {
    this.mediaFrame = mediaFrame;
  }

  public static MediaItem fromJson(JSONObject json) throws Exception {
    // All seven keys must be present with a fitting type, or a JSONObject getter throws and no
    // item is returned; a null path comes back as the empty string, e.g. originalPath null is
    // written and read as "".
    MediaItem item = new MediaItem();
    item.setLoadType(json.getInt("loadType"));
    item.setFileType(json.getInt("fileType"));
    item.setSourcePath(json.getString("sourcePath"));
    item.setPlayTime(json.getLong("playTime"));
    item.setMediaFrame(json.getString("mediaFrame"));
    item.setOriginalPath(json.getString("originalPath"));
    item.setUpdateStatus(json.getInt("updateStatus"));
    return item;
  }
}
