/*
 * Lists coordinate conversion parameter entries and lets the user pick one as the active entry,
 * stored by field name in AppSettings under defaultKey. Toggling an item stores or clears that
 * name and pushes a three-parameter ellipsoid transform between the entry's target and source
 * systems into CoordinateSystem, then refreshes the list so each checkbox reflects the stored
 * name. Clicking an item records selectedPosition and opens a popup menu. From that menu, an edit
 * is handed to the hosting CoordinateParameterActivity, or a delete is confirmed before it is
 * passed to that activity with paramType and selectedPosition.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.CoordinateParameterActivity;
import cn.dradavo.mapzone.bean.GPSCoordinateParameterBean;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.view.ActionPopupMenu;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.view.DialogHelper;
import app.geometry.crs.CoordinateSystem;
import geo.map.sdk.core.base.model.geometry.crs.TransformMethod;

import java.util.ArrayList;
import java.util.List;

public class GpsParamAdapter extends BaseBeanAdapter<GPSCoordinateParameterBean> {
    /**
     * AppSettings key whose value is the fieldName of the active entry; an empty value means no
     * entry is active.
     */
    private String defaultKey = "80参数";
    /** The list of CoordinateParameterActivity the items belong to (its deleteParam type). */
    private int paramType = 2;
    private CoordinateParameterActivity activity;
    private final AppSettings preferences;

    public GpsParamAdapter(Context context, List<GPSCoordinateParameterBean> items) {
        this(context, items, "80参数", 2);
    }

    /** The list of another datum pair: the setting that holds its active entry, and its type. */
    protected GpsParamAdapter(Context context, List<GPSCoordinateParameterBean> items, String defaultKey, int paramType) {
        super(context, items);
        this.defaultKey = defaultKey;
        this.paramType = paramType;
        // The hosting context must be a CoordinateParameterActivity, otherwise this cast throws
        // ClassCastException.
        this.activity = (CoordinateParameterActivity) context;
        this.enableItemToggle = true;
        preferences = AppSettings.getInstance();

    }

    /**
     * Three outcomes: with nothing stored, the item becomes active at once; tapping the active
     * item deactivates it; tapping another item asks first and replaces the active one only on
     * confirmation.
     */
    @Override
    protected void onToggleItem(View view, final int position) {
        final GPSCoordinateParameterBean bean = dataList.get(position);

        //如果选择的是当前使用的参数，就取消选中并清空之前的转换参数
        final String fieldName = bean.getFieldName();
        String param = preferences.getPreferenceString(defaultKey);

        // Both SRIDs are parsed before any setting changes, so a non-numeric SRID throws
        // NumberFormatException and leaves the stored selection untouched.
        int sourceSrid = Integer.parseInt(bean.getSourceSrid());
        int targetSrid = Integer.parseInt(bean.getTargetSrid());
        final double dx = bean.getDx();
        final double dy = bean.getDy();
        final double dz = bean.getDz();

        if (TextUtils.isEmpty(param)) {
            //如果之前并没有，则直接选中，并直接更新基准间的联系参数
            preferences.setString(defaultKey, fieldName);
            // The transform is registered from target to source, so the offsets are negated; e.g.
            // dx=15, dy=-120, dz=-80 become {-15, 120, 80}.
            CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(targetSrid),
                CoordinateSystem.fromSrid(sourceSrid),
                TransformMethod.EllipsoidTrans3, new double[]{-dx, -dy, -dz});

            // createItemView reads the setting on every bind, so this refresh is what moves the
            // checkmark.
            notifyDataSetChanged();

        } else {
            //如果之前有，则要询问用户
            if (fieldName.equals(param)) {
                //如果与原参数一样，则取消选择
                preferences.setString(defaultKey, "");

                // Zero offsets replace the previous shifts for this datum pair, so coordinates
                // pass through unshifted.
                CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(targetSrid),
                    CoordinateSystem.fromSrid(sourceSrid),
                    TransformMethod.EllipsoidTrans3, new double[]{0, 0, 0});

                notifyDataSetChanged();
            } else {
                // Shows the text after the first comma (up to the next comma) of both the stored
                // and the new field name; e.g. "x,WGS84-80A,y" shows "WGS84-80A".
                final String tips = "84-80 转换参数已存在,是否将参数从 " + param.split(",")[1] + " 替换为 "
                    + fieldName.split(",")[1] + "?";
                DialogHelper.getInstance().showCancelableMessage(
                    context, AppConfig.appName,
                    tips,
                    false,
                    new DialogHelper.SafeClickListener() {
                        @Override
                        public void onClickListener_try(View v, Dialog dialog) {
                            dialog.dismiss();
                            // Cancel leaves both the stored name and the transform as they were;
                            // the dialog is dismissed either way.
                            if (v.getId() == R.id.dialog_cancel) {
                                return;
                            }
                            preferences.setString(defaultKey, fieldName);

                            CoordinateSystem.setTransformParams(CoordinateSystem.fromSrid(targetSrid),
                                CoordinateSystem.fromSrid(sourceSrid),
                                TransformMethod.EllipsoidTrans3,
                                new double[]{-dx, -dy, -dz});
                            notifyDataSetChanged();

                        }
                    });

            }

        }
    }

    /**
     * Swaps the backing list without refreshing, so callers must call notifyDataSetChanged
     * afterwards.
     */
    public void setItems(ArrayList<GPSCoordinateParameterBean> dataList) {
        super.dataList = dataList;
    }

    /**
     * Uses the view-holder pattern: the child views are looked up once per inflated row and reused
     * through the view's tag.
     */
    @Override
    protected View createItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(
                R.layout.gps_param_mzlist_item, parent,
                false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.item_mlist_gps_name);
  
            holder.typeView = (TextView) convertView.findViewById(R.id.item_mlist_gps_type);
            holder.paramView = (TextView) convertView.findViewById(R.id.item_mlist_gps_param);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.gps_mlist_setting_project_show);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GPSCoordinateParameterBean bean = dataList.get(position);

        bindHolder(holder, bean);
        String param = preferences.getPreferenceString(defaultKey);
        // A row is checked only when the stored name equals its fieldName, so at most rows sharing
        // that name are checked and an empty setting unchecks all.
        if (!TextUtils.isEmpty(param)) {
            if (param.equals(bean.getFieldName())) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setChecked(false);
        }

        return convertView;
    }

    @Override
    protected void onClickItem(View view, int position) {
        // selectedPosition is read again later by the menu and by the delete confirmation, so it
        // must be set before showItemMenu.
        selectedPosition = position;
        final GPSCoordinateParameterBean bean = dataList
            .get(position);
        showItemMenu(view, bean);
    }

    class ViewHolder {
        TextView nameView;
        TextView typeView;
        TextView paramView;
        CheckBox checkBox;
    }

    /**
     * Type and dx/dy/dz text are shown only for publicable entries; other rows show just the name.
     */
    private void bindHolder(ViewHolder holder, final GPSCoordinateParameterBean bean) {
        String gpsSettingName = bean.getGpsSettingName();
        holder.nameView.setText(gpsSettingName);

        if (bean.isPublicable()) {
            holder.typeView.setText(bean.getType());
            holder.typeView.setVisibility(View.VISIBLE);
            final String paramText = "dx=" + bean.getDx()
                + " dy= " + bean.getDy()
                + " dz= " + bean.getDz();
            holder.paramView.setText(paramText);
            holder.paramView.setVisibility(View.VISIBLE);

        } else {

            holder.paramView.setVisibility(View.GONE);
            holder.typeView.setVisibility(View.GONE);
        }

    }

    /**
     * icons and names are built in parallel, so the clicked menu position indexes names directly;
     * the edit entry exists only for publicable items.
     */
    private void showItemMenu(View view, GPSCoordinateParameterBean bean) {
        final ArrayList<Integer> icons = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();

        AppSettings preferences = AppSettings.getInstance();
        // fieldName and the stored name are captured when the menu opens and are used when an
        // entry is chosen.
        final GPSCoordinateParameterBean gps = dataList.get(selectedPosition);
        final String fieldName = gps.getFieldName();
        final String param = preferences.getPreferenceString(defaultKey);
        if (gps.isPublicable()) {
            icons.add(R.drawable.ic_export_shape_normal);
            names.add("修改");
        }
        icons.add(R.drawable.ic_sketch_delete_pressed);
        names.add("删除");

        new ActionPopupMenu(
            context, view, icons, names, true,
            new ItemClickListener() {
                @Override
                public void onItemClick_try(AdapterView<?> parent, View view,
                              int position, long id) {
                    String s = names.get(position);
                    switch (s) {
                        case "删除":
                            confirmDelete(fieldName, param);
                            break;
                        case "修改":
                            // When the edited entry is the active one, the activity is also told
                            // to enable the transform before its edit dialog opens.
                            activity.setAllowDuplicate(true);
                            if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(fieldName)) {
                                if (fieldName.equals(param)) {
                                    activity.setTransformEnabled(true);
                                }
                            }

                            activity.showEditDialog(dataList.get(selectedPosition));
                            break;
                    }
                }

            });
    }


    /**
     * An empty fieldName does nothing, and the active entry cannot be deleted; any other entry is
     * deleted only after the user confirms.
     */
    private void confirmDelete(final String fieldName, final String param) {
        //被选中的参数是当前使用，不允许删除
        if (TextUtils.isEmpty(fieldName)) {
            return;
        }
        if (fieldName.equals(param)) {
            DialogHelper.getInstance().showMessage(context, "不允许删除当前正在使用项!");
            return;
        }

        DialogHelper.getInstance().showCancelableMessage(context, "删除提示", "确定要删除吗？", false,
            new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog dialog) {
                    dialog.dismiss();
                    if (v.getId() == R.id.dialog_cancel) {
                        return;
                    }
                    // Uses selectedPosition as it is when the user confirms, not the value passed
                    // in with fieldName.
                    activity.deleteParam(paramType, selectedPosition);

                }
            });
    }

}
