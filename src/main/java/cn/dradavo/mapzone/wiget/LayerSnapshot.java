/*
 * Holds a snapshot of one layer's display and edit flags (geometry type, name, title, tag,
 * visibility, selectability, scale state, editing state, id and remark) and can be passed between
 * Android components as a Parcelable. Only five fields go through the parcel. The lock state is
 * not stored; it is looked up by layer name when isLocked is called.
 */
package cn.dradavo.mapzone.wiget;

import android.os.Parcel;
import android.os.Parcelable;

import geo.mobile.map.sdk.core.data.geometry.GeometryType;

public class LayerSnapshot implements Parcelable {

  private GeometryType geometryType;
  private String layerName;
  private String title;
  private String tag;
  private boolean visible;// 可视
  private boolean selectable;// 可选择
  private boolean inScale;// 比例尺内
  private boolean nearScale;// 接近比例尺
  private boolean editing;
  private int layerId;
  private String remark;// 备注描述
  /**
   * Reads layerId, layerName, selectable, visible and remark in the same order writeToParcel
   * writes them; geometry type, title, tag, scale flags and editing come back at their defaults
   * (null or false).
   */
  public static final Parcelable.Creator<LayerSnapshot> CREATOR = new Parcelable.Creator<LayerSnapshot>() {
    @Override
    public LayerSnapshot createFromParcel(Parcel source) {
      LayerSnapshot packet = new LayerSnapshot();
      packet.layerId = source.readInt();
      packet.layerName = source.readString();
      // Booleans are stored as ints, so any non-zero value reads as true.
      packet.selectable = source.readInt() != 0;
      packet.visible = source.readInt() != 0;
      packet.remark = source.readString();
      return packet;
    }

    @Override
    public LayerSnapshot[] newArray(int size) {
      return new LayerSnapshot[size];
    }
  };

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public String getTitle() {
    return title;
  }

  public GeometryType getGeometryType() {
    return geometryType;
  }

  public String getLayerName() {
    return layerName;
  }

  public String getTag() {
    return tag;
  }

  public boolean isEditing() {
    return editing;
  }

  public boolean isInScale() {

    return inScale;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order must match createFromParcel exactly, or the fields are read into the wrong
    // members.
    dest.writeInt(this.layerId);
    dest.writeString(this.layerName);
    dest.writeInt(this.selectable ? 1 : 0);
    dest.writeInt(this.visible ? 1 : 0);
    dest.writeString(this.remark);
  }

  public boolean isNearScale() {
    return nearScale;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isSelectable() {
    return selectable;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setLayerName(String layerName) {
    this.layerName = layerName;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setInScale(boolean inScale) {
    this.inScale = inScale;
  }

  public void setEditing(boolean editing) {
    this.editing = editing;
  }

  public void setGeometryType(GeometryType geometryType) {
    this.geometryType = geometryType;
  }

  /** Its layer's table holds a lock state other than "0" (LayerStatusManager's rule, told to no one). */
  public boolean isLocked() {
    // Passes the stored layerName and null to LayerStatusManager, so the answer reflects that
    // manager's state when the call is made.
    return cn.dradavo.mapzone.layer.LayerStatusManager.getInstance().isStatusLocked(layerName, null);
  }
}
