/*
 * Tracks which feature layer is the current edit target for the sketch tool, shows its name and
 * geometry icon in a clickable bar, and only accepts a layer that is unlocked, visible at the
 * current scale and in the map's coordinate system. A bar click opens a drop-down of feature
 * layers, and the picked item goes through selectLayerWithHint. On success, clearPoints saves the
 * layer name under a settings key, turns on editing for the layer, restarts the sketch tool on it
 * and calls updateView. findEditableLayer reads that saved name back when no layer is given. The
 * tool buttons are only toggled after setToolButtons has been called.
 */
package cn.dradavo.mapzone.wiget;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.mainpage.MainPageStateBiz;
import cn.dradavo.mapzone.project.PopupUtils;
import cn.dradavo.mapzone.view.LayerDropDownPopup;

import com.draderio.base.data.table.LayerFieldSet;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import geo.map.core.engine.api.model.event.SketchEvent;
import geo.mobile.map.sdk.core.data.geometry.GeometryType;
import app.geometry.crs.CoordinateSystem;
import app.map.layer.FeatureLayer;
import app.map.layer.MapLayer;
import gis.map.engine.core.api.geo.tool.base.Overlay;
import app.sketch.tool.SketchTool;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class EditLayerSelector {

  /**
   * Assigned at the start of selectLayerWithHint, before its checks run, so after a failed
   * selection it may hold the rejected layer or null.
   */
  protected FeatureLayer selectedLayer = null;
  private Activity activity;
  private LinearLayout layout;
  private ImageView typeIcon;
  private TextView nameText;
  /**
   * Text shown in the bar and passed to the popup as the current choice; it stays empty until
   * updateView first runs.
   */
  private String layerName = "";
  private MainPageStateBiz editManager;
  private SketchTool commandManager;
  private MapControl mapControl;
  private LayerDropDownPopup popup;
  /**
   * updateView looks up fixed label keys in this map, so those keys must be present once the map
   * is set.
   */
  private HashMap<String, ToolButton> toolButtons;

  /**
   * Needs a non-null selectedLayer; it is reached from selectLayerWithHint only after the lock,
   * scale and coordinate-system checks pass.
   */
  public void clearPoints() {
    commandManager.handleCommand("CommandClearPoints");
    // The key is "last" plus the settings XML file name, so a path ending in proj.xml gives
    // "lastproj.xml"; findEditableLayer reads the same key.
    AppSettings.initInstance(activity).setString(
        "last" + new File(AppSettings.getInstance().getXmlPath()).getName(),
        selectedLayer.getLayerName());// 记下上一次的编辑图层
    mapControl.clearEditState();
    mapControl.getGeoMap().clearSelection();
    activateLayer(selectedLayer);
    // The sketch tool is made the map's current overlay before startNewLayer, so the freehand
    // point command that follows works on the chosen layer.
    mapControl.setCurrentOverlay((Overlay) commandManager);
    commandManager.startNewLayer(selectedLayer);
    commandManager.handleCommand("CommandFreehandPoint");
    updateView();
  }

  public EditLayerSelector(Activity activity, MainPageStateBiz editManager) {
    super();
    this.activity = activity;
    this.editManager = editManager;
    this.mapControl = MapzoneApplication.getInstance().getMapControl();
    // The sketch tool comes from editManager, and every command in this class goes through it.
    this.commandManager = editManager.getCollectTool();
    bindViews(activity);

  }

  /**
   * 绑定视图中的控件
   *
   * @param activity
   */
  private void bindViews(Activity activity) {
    // findViewById returns null when the id is not in the activity's layout, and the next lines
    // would then fail.
    this.layout = (LinearLayout) activity.findViewById(R.id.editlayer_detail_layout);
    this.typeIcon = (ImageView) layout.findViewById(R.id.im_layer_type_select_layer_button);
    this.nameText = (TextView) layout.findViewById(R.id.tv_layer_name_select_layer_button);
    this.nameText.setText(layerName);
    layout.setOnClickListener(new SafeClickListener() {
      @Override
      public void onClick_try(View v) throws Exception {
        // Passes the current name so the popup can mark the layer now chosen.
        showLayerPopup(layout, layerName);
      }
    });
  }

  /**
   * 找到可以编辑的图层。<br>
   * 1，获得上一次编辑的图层，为要素图层时，该图层为可编辑图层<br>
   * 2，否则在要素图层中，找到当前比例尺可见且未被锁定的图层<br>
   *
   * @return 可编辑图层
   */
  public MapLayer findEditableLayer() {
    MapLayer resultLayer = null;
    // The saved layer is tried first; its lock and scale are not checked here, because
    // selectLayerWithHint does that afterwards.
    String layerName =
        AppSettings.initInstance(activity).getPreferenceString(
            "last" + new File(AppSettings.getInstance().getXmlPath()).getName());
    // 找到上一次的编辑图层时就使用上一次的编辑图层，否则继续往下查找
    if (!TextUtils.isEmpty(layerName)) {
      MapLayer geoLayer = mapControl.getGeoMap().getLayerByName(layerName);
      // A saved name is ignored when that layer no longer exists or is not a feature layer.
      if (geoLayer != null && geoLayer.isFeatureLayer()) {
        resultLayer = geoLayer;
      }
    }
    if (resultLayer == null) {
      List<MapLayer> mapLayers = mapControl.getGeoMap().getLayers();
      for (MapLayer geoLayer : mapLayers) {
        if (!geoLayer.isFeatureLayer()) {// 不是要素图层，就跳过
          continue;
        }
        // 可编辑的图层中，找到一个能编辑而且又可视的图层，不弹Toast提示框
        boolean isInScale = geoLayer.isInScale();
        // false keeps isLayerLocked from showing its own dialog while the search runs.
        boolean locked = isLayerLocked((FeatureLayer) geoLayer, false);
        if (isInScale && !locked) {
          resultLayer = geoLayer;
          break;
        }
      }
    }
    // With no layer found, the message is shown and null is returned, so selectLayerWithHint
    // returns false.
    if (resultLayer == null) {
      DialogHelper.showMessage(activity, "在当前的比例尺内没有获取到可编辑图层，请检查当前比例尺是否"
          + "在图层可见范围内或图层是否被锁定");
    }
    return resultLayer;
  }

  /**
   * 可编辑图层列表，即要素图层列表
   *
   * @return
   */
  public List<FeatureLayer> getLayers() {

    // The raw List cast returns the map's feature-layer list under the element type FeatureLayer.
    return (List) mapControl.getGeoMap().getFeatureLayers();
  }

  /**
   * 刷新视图
   */
  public void updateView() {
    if (this.layout != null) {
      // 更新选择的图层名称
      layerName = selectedLayer == null ? "请选择编辑图层" : selectedLayer.getLayerName();
      typeIcon.setImageResource(getLayerIcon(selectedLayer));
      nameText.setText(layerName);
    }
    if (toolButtons != null) {
      // The track button is turned off only for point and multipoint layers; it stays on for other
      // geometry types and when no layer is chosen.
      toolButtons.get("轨迹").setEnabled(!(selectedLayer != null && (selectedLayer.getGeometryType()
          == GeometryType.GeometryTypePoint || selectedLayer
          .getGeometryType() == GeometryType.GeometryTypeMultiPoint)));
      if (APPConfiguration.MainBottomEditingToolbar.isShowBufferArea) {
        // 按照当前选择图层的几何类型来启用缓冲区的相关按钮，只有面图层可用
        if (selectedLayer != null && (selectedLayer.getGeometryType()
            == GeometryType.GeometryTypeMultiPolygon
            || selectedLayer.getGeometryType() == GeometryType.GeometryTypePolygon)) {
          toolButtons.get("点缓冲").setEnabled(true);
          toolButtons.get("线缓冲").setEnabled(true);
        } else {
          toolButtons.get("点缓冲").setEnabled(false);
          toolButtons.get("线缓冲").setEnabled(false);
          MainPageStateBiz.getInstance().hideBufferFragment();
          MainPageStateBiz.getInstance().getCollectTool().updateButtons();
        }
      }
    }
    if (editManager != null) {
      editManager.setLayerName(layerName);
    }
  }

  /**
   * 激活开启图层编辑状态
   *
   * @param layer
   */
  private void activateLayer(MapLayer layer) {
    // Sets the name on the MainPageStateBiz singleton, which need not be the editManager given to
    // the constructor.
    MainPageStateBiz.getInstance().setLayerName(layer.getLayerName());
    // 设置当前图层能修改，能捕捉，能选择
    layer.setModifiable(true);
    layer.setSnapable(true);
    layer.setSelectable(true);
  }

  /**
   * 弹出图层选择窗口
   *
   * @param anchor 参照View
   * @param text   当前选择的文本
   */
  public void showLayerPopup(View anchor, final String text) {
    // The anonymous subclass overrides show so the list drops down below typeIcon, whatever anchor
    // is passed in.
    popup = new LayerDropDownPopup
    (activity, text, anchor, getLayers(), new ItemClickListener() {
      @Override
      public void onItemClick_try(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // An empty item text leaves layer null, and selectLayerWithHint then falls back to
        // findEditableLayer.
        String name = popup.getItemText(position);
        MapLayer layer = null;
        if (!TextUtils.isEmpty(name)) {
          layer = mapControl.getGeoMap().getLayerByName(name);
        }

        // compareCase 1 uses the "selected layer" wording in messages; the SketchEvent with code
        // 11 is posted only when the selection succeeds.
        if (selectLayerWithHint(layer, 1)) {// 选择的图层可用时，发送事件
          SketchEvent event = new SketchEvent(11);
          event.setEnabled(true);
          EventBus.getDefault().post(event);
        }
      }
    }) {
      @Override
      public void show() {
        this.setAnimationStyle(R.style.down_pop_show);
        this.showAsDropDown(typeIcon, 0, 0);
      }
    };
    // With zero items, any open dialog is closed and a message tells the user to make layers
    // visible.
    if (popup.showAndGetCount() == 0) {
      DialogHelper.dismissCurrent();
      DialogHelper.showMessage(activity, "没有可见图层，请到快捷栏设置");
    }
  }

  public void setToolButtons(HashMap<String, ToolButton> toolButtons) {
    this.toolButtons = toolButtons;
  }

  /**
   * 设置编辑比例尺内可编辑的图层为选中图层
   *
   * @return
   */
  public boolean selectDefaultLayer() {
    // Passing null makes selectLayerWithHint search with findEditableLayer.
    return selectLayer((MapLayer) null);
  }

  /**
   * 检查图层的可见性
   *
   * @param layer 要检查的图层
   * @return -1，坐标系不一致；0，图层可见；1，图层放大可见；2，图层放小可见；3，图层不可见
   */
  protected int checkLayerVisibility(MapLayer layer) {
    int visibility = -1;
    double currentScale = mapControl.getMapScale();
    double minScale = layer.getMinScale();
    double maxScale = layer.getMaxScale();
    boolean layerVisible = layer.isVisible();
    if (!layerVisible) {
      visibility = 3;
    } else {
      // Zero means no limit, and the range runs from maxScale up to minScale. With min 50000 and
      // max 1000, a current scale of 10000 gives 0, a scale of 100000 gives 1 (zoom in), and a
      // scale of 500 gives 2 (zoom out).
      if ((minScale == 0 && maxScale == 0) || (minScale == 0 && maxScale != 0
          && maxScale <= currentScale) || (minScale != 0 && maxScale == 0
          && minScale >= currentScale) || (minScale != 0 && maxScale != 0
          && minScale >= currentScale && maxScale <= currentScale)) {
        visibility = 0;
      } else if (maxScale > currentScale) {
        visibility = 2;
      } else if (minScale < currentScale) {
        visibility = 1;
      }

      // 检查图层坐标系，要求图层坐标系和地图坐标系一致，如果是webLayer的话默认跳过检查
      CoordinateSystem crs = layer.getCoordinateSystem();
      // The coordinate-system check runs after the scale check and can turn any result, even 0,
      // into -1; a null CRS or a web layer always passes.
      boolean flag = (crs == null || crs.equals(mapControl.getMapTransform().getCoordinateSystem())
          || layer.isWebLayer());
      if (!flag) {
        visibility = -1;
      }
    }
    return visibility;
  }

  /**
   * 选择图层
   *
   * @param layer 图层为空时，选择默认图层
   * @return true，选择图层成功；false，选择图层不成功，删除当前编辑图层的显示
   */
  public boolean selectLayer(MapLayer layer) {
    // compareCase 0 uses the "last edited layer" wording; on failure the layer name shown by
    // editManager is cleared.
    boolean result = selectLayerWithHint(layer, 0);
    if (!result) {
      editManager.setLayerName(null);
    }
    return result;
  }

  /**
   * 选择图层
   *
   * @param layer       要设置的图层，为空时选择默认图层
   * @param compareCase 提示文字的情况：0，提示上一编辑图层；非0，提示所选图层
   * @return true，选择图层成功；false，选择图层不成功
   */
  public boolean selectLayerWithHint(MapLayer layer, int compareCase) {
    // Any layer passed in must be a FeatureLayer, or this cast throws ClassCastException.
    selectedLayer = (FeatureLayer) (layer == null ? findEditableLayer() : layer);
    if (selectedLayer == null) {
      return false;
    }

    // 检查图层是否被锁定
    boolean locked = isLayerLocked(selectedLayer, false);
    if (locked) {
      DialogHelper.dismissCurrent();
      DialogHelper.showMessage(activity, (compareCase != 0 ? "所选"
          : "上一编辑") + "“" + selectedLayer.getLayerName() + "”图层被锁定，请重新选择");
      return false;
    }
    // 检查图层坐标系和图层可见性
    int visibility = checkLayerVisibility(selectedLayer);
    // Each failure branch closes the current dialog first, so only one message is on screen at a
    // time.
    if (visibility != -1) {
      if (visibility == 0) {
        // 图层可见性符合要求，图层可以编辑
        clearPoints();
        return true;
      } else if (visibility == 1) {
        DialogHelper.dismissCurrent();
        DialogHelper.showMessage(activity,
            "当前比例尺超出" + (compareCase != 0 ? "所选图层" : "上一编辑图层") + "“"
                + selectedLayer.getLayerName() + "”可见范围，请放大地图");
      } else if (visibility == 2) {
        DialogHelper.dismissCurrent();
        DialogHelper.showMessage(activity,
            "当前比例尺超出" + (compareCase != 0 ? "所选图层" : "上一编辑图层") + "“"
                + selectedLayer.getLayerName() + "”可见范围，请缩小地图");
      } else if (visibility == 3) {
        DialogHelper.dismissCurrent();
        DialogHelper.showMessage(activity,
            (compareCase != 0 ? "所选" : "上一编辑") + "图层“"
                + selectedLayer.getLayerName() + "”不可见，请到快捷栏设置为可见");
      }
    } else {
      DialogHelper.dismissCurrent();
      DialogHelper.showMessage(activity,
          (compareCase != 0 ? "所选" : "上一编辑") + "“" + selectedLayer
              .getLayerName() + "”图层坐标系不匹配");
    }
    return false;
  }

  /**
   * 获得图层对应的图标图片
   *
   * @param layer 图层
   * @return 图标图片资源
   */
  private int getLayerIcon(MapLayer layer) {
    // Resource 0 is returned when there is no layer.
    if (layer == null) {
      return 0;
    }
    return PopupUtils.getGeometryIcon(((FeatureLayer) layer).getGeometryType());
  }

  /**
   * 判断图层是否被锁定。<br>
   * 图层没有状态字段，或者状态字段的值为空或为"0"时，视为图层没有被锁定
   *
   * @param layer     要检查的图层
   * @param showToast true, 显示图层锁定的提示；false，不显示提示
   * @return true，图层被锁定
   */
  protected boolean isLayerLocked(FeatureLayer layer, boolean showToast) {
    // getDataTable() must not be null here. Every call in this class passes false for showToast.
    LayerFieldSet fieldSet = layer.getDataTable().getFieldSet();
    boolean locked =
        !(fieldSet == null || TextUtils.isEmpty(fieldSet.getLockStatus())
            || fieldSet.getLockStatus().equals("0"));
    if (locked && showToast) {
      DialogHelper.dismissCurrent();
      DialogHelper.showTitledMessage(activity, AppConfig.appName,
          "“" + layer.getLayerName() + "”图层被锁定，无法编辑");
    }
    return locked;
  }

  public void setLayerVisibility(int isVisible) {
    // Takes a View visibility constant such as View.GONE and applies it to the whole bar.
    this.layout.setVisibility(isVisible);
  }

}
