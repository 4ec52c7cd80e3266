/*
 * Adapts a DataSet to an expandable list in which each group is a date string from getDateList and
 * its children are the BusinessContentBean list stored under that date in getMap.
 * TimelineItemHolder binds each child row: it shows the time, pictures, a history summary and the
 * upload-status icon, and it handles every click in the row and in its popup menu. Delete removes
 * the record from the database and from the shared DataSet, then redraws. Locate and navigate open
 * XHMainActivity with the record. Commit saves an "uploading" status and hands the bean to
 * TrackUploadService, whose result comes back through onUploadResult.
 */
package com.zallabex.zmnmodule.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DeviceUtils;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.bean.XhEventPicture;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.business.SplitConfig;
import com.zallabex.zmnmodule.eventmap.MapPageStore;
import com.zallabex.zmnmodule.utils.weight.TrackUploadService;
import com.zallabex.zmnmodule.utils.weight.BusinessFormHelper;
import com.zallabex.zmnmodule.utils.weight.FunctionMenuPopup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;

import org.json.JSONObject;

/**
 * Group and child positions always go through getDateList first, so the date list and map must
 * stay in step.
 */
public class TimelineAdapter2 extends BaseExpandableListAdapter {
    Context context;
    private LayoutInflater inflater = null;
    /**
     * Refers to this adapter and is used by the inner holder and its callbacks to call
     * notifyDataSetChanged.
     */
    private TimelineAdapter2 selfAdapter;
    DataSet dataSet;

    /**
     * The context is cast to Activity when upload results arrive, so it must be an Activity.
     */
    public TimelineAdapter2(Context context, DataSet dataSet) {
        this.dataSet = dataSet;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.selfAdapter = this;
    }

    @Override
    public BusinessContentBean getChild(int groupPosition, int childPosition) {
        // Looks up the child in three steps: group index to date key, date key to list, then child
        // index. An index out of range throws.
        return dataSet.getMap().get(dataSet.getDateList().get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds returns false, so ids change whenever rows are
        // removed.
        return childPosition;
    }

    /**
     * 根据列表项以及绑定的数据生成视图并显示
     *
     * @param convertView   列表项视图
     * @param parent        承载列表项视图的父view
     * @return 列表项视图，也就是每行的显示布局
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        TimelineItemHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new TimelineItemHolder();
            // The layout is inflated with a null parent, so its root layout_* attributes are
            // dropped; explicit params are set below.
            convertView = inflater.inflate(R.layout.a_timeline_child_status_item_me, null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TimelineItemHolder) convertView.getTag();
        }
        convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The holder is reused along with convertView, and bind looks up every view and sets every
        // listener again for the new child.
        viewHolder.bind(convertView, groupPosition, childPosition);
        return convertView;
    }

    /**
     * 获取某分组的子元素数目
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if the map has no list for that date.
        return dataSet.getMap().get(dataSet.getDateList().get(groupPosition)).size();
    }

    @Override
    public ArrayList<BusinessContentBean> getGroup(int groupPosition) {
        // Returns the live list from the map, not a copy.
        return dataSet.getMap().get(dataSet.getDateList().get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return dataSet.getDateList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 根据组视图以及分组数据生成组视图并显示
     */
    @Override

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group views keep no holder in the tag; the title view is looked up on every call and
        // shows the date string itself.
        GroupViewHolder viewHolder = new GroupViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.a_time_line_group_status_cd_item, null);
        }
        viewHolder.groupTitle = (TextView) convertView.findViewById(R.id.one_status_name);
        viewHolder.groupTitle.setText(dataSet.getDateList().get(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable as list items; all interaction goes through the click listeners
        // that bind sets.
        return false;
    }

    /**
     * One holder object listens to both the inline buttons and the popup entries, and onClick
     * tells them apart by view id.
     */
    private class TimelineItemHolder implements View.OnClickListener {
        BusinessContentBean bean;
        public TextView timeText;
        public ImageView moreButton;
        public GridView pictureGrid;
        public LinearLayout contentLayout;
        public LinearLayout pictureLayout;
        public TextView contentText;
        private RelativeLayout locationLayout;
        private RelativeLayout commitLayout;
        private RelativeLayout deleteLayout;
        private ImageView commitIcon;
        FunctionMenuPopup popupMenu;
        /**
         * Holds the group index, not the child index; deleteRecord uses it to find the date list.
         */
        int position;

        public void bind(View convertView, int groupPosition,
                         int childPosition) {
            // With group 2 and child 5, moreButton's tag becomes "2_5", which is passed on as
            // EVENT_SELECT_POS.
            position = groupPosition;
            bean = dataSet.getMap().get(dataSet.getDateList().get(groupPosition)).get(childPosition);
            moreButton = (ImageView) convertView.findViewById(R.id.time_line_item_more);
            timeText = (TextView) convertView.findViewById(R.id.time_line_item_time);
            contentLayout = (LinearLayout) convertView.findViewById(R.id.time_line_list_item_business_layout);
            pictureGrid = (GridView) convertView.findViewById(R.id.time_line_item_pic_gridview);
            pictureLayout = (LinearLayout) convertView.findViewById(R.id.layout_picture);
            contentText = (TextView) convertView.findViewById(R.id.time_line_list_item_business_layout_content);
            commitIcon = (ImageView) convertView.findViewById(R.id.iv_commit);
            commitLayout = (RelativeLayout) convertView.findViewById(R.id.rl_commit);
            deleteLayout = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
            locationLayout = (RelativeLayout) convertView.findViewById(R.id.rl_start_location);
            RelativeLayout navigationLayout = (RelativeLayout) convertView.findViewById(R.id.rl_start_navigation);

            bindPictures(bean);

            moreButton.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            commitLayout.setOnClickListener(this);
            locationLayout.setOnClickListener(this);
            navigationLayout.setOnClickListener(this);
            loadHistoryText();

            try {
                // Takes the part after the first space as the time. A value with no space gives a
                // one-element array, so text[1] throws and the time is cleared; a null date is
                // cleared the same way.
                String[] text = bean.getInsertDate().split(" ");
                timeText.setText(text[1]);
            } catch (Exception e) {
                timeText.setText("");
            }

            // 服务器处理失败或未上传
            SplitConfig businessStatus = bean.getBusinessStatus();
            // "-1" is tested before "0", so first "-1" with third "0" shows not-uploaded. Only the
            // not-uploaded state leaves the icon enabled, and onClick uses that enabled flag as
            // its commit gate.
            if (businessStatus.getFirst().equals("-1") || businessStatus.getThird().equals("-1")) {
                commitIcon.setImageResource(R.drawable.time_line_ico_not_upload);
                commitIcon.setEnabled(true);

            } else if (businessStatus.getFirst().equals("0") || businessStatus.getThird().equals("0")) {
                commitIcon.setImageResource(R.drawable.time_line_ico_uploadeding);
                commitIcon.setEnabled(false);
            }
            // 服务器已经处理完成
            else {
                commitIcon.setImageResource(R.drawable.ic_commit_data);
                commitIcon.setEnabled(false);
            }

            // A new popup is built on every bind, and its entries use this holder as their
            // listener.
            popupMenu = new FunctionMenuPopup(context, moreButton);
            View menuLayout = popupMenu.getContentLayout();
            moreButton.setTag(position + "_" + childPosition);

            LinearLayout relocationLayout = (LinearLayout) menuLayout.findViewById(R.id.time_line_item_location);
            // This local variable shadows the deleteLayout field, so the visibility toggle below
            // applies only to the popup's delete entry.
            LinearLayout deleteLayout = (LinearLayout) menuLayout.findViewById(R.id.time_line_item_layout_delete);
            LinearLayout navigation = (LinearLayout) menuLayout.findViewById(R.id.time_line_item_layout_navigation);
            relocationLayout.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            navigation.setOnClickListener(this);

            if (isNotToday(bean.getInsertDate())) {
                deleteLayout.setVisibility(View.GONE);
            } else {
                deleteLayout.setVisibility(View.VISIBLE);
            }
        }

        private void loadHistoryText() {
            // The history item is a template in which "@" separates rows and "$" separates column
            // names. Each column name is mapped through structMap to a label, and the value comes
            // from the bean's JSON.
            BusinessStruct businessStruct = BusinessCheckManager.getInstance().getBusinessStructs().get(bean.getBnusinessKey());
            // A missing struct, history view or item throws NullPointerException here. The method
            // then clears contentText and its click handler and returns.
            try {
                @SuppressWarnings("unused")
                String[] testStrings = businessStruct.getHistoryview().getItem().split("\\@");
            } catch (NullPointerException e) {
                // 没有历史视图配置时不显示内容
                contentText.setText("");
                contentLayout.setOnClickListener(null);
                contentLayout.setClickable(false);
                return;
            }
            // After the probe above succeeds these checks always pass; the summary is built only
            // when a template exists.
            if (businessStruct != null && businessStruct.getHistoryview() != null && businessStruct.getHistoryview().getItem() != null) {
                String text = businessStruct.getHistoryview().getItem();
                String[] rows = text.split("\\@");
                StringBuilder contentBuilder = new StringBuilder();
                for (String row : rows) {
                    String[] rowCols = row.split("\\$");
                    for (String col : rowCols) {
                        String key = col;
                        String keyValue = businessStruct.getStructMap().get(key);
                        // Tries the column name exactly as written, then in lower case.
                        if (TextUtils.isEmpty(keyValue)) {
                            key = col.toLowerCase();// 大写匹配不上后，在匹配小写
                            keyValue = businessStruct.getStructMap().get(key);
                        }
                        try {
                            JSONObject jo = bean.getbRowAndData();

                            // Both upper- and lower-case JSON keys are tried, with upper case
                            // winning, so the case of the template name does not matter for the
                            // value.
                            Object upperValue = jo.opt(key.toUpperCase());
                            Object rowValue = jo.opt(key.toLowerCase());
                            if (upperValue != null) {
                                rowValue = upperValue;
                            }
                            if (rowValue == null) {
                                // A missing value is shown as that placeholder text rather than
                                // "null".
                                rowValue = "无";
                            }

                            // If no label is found in either case, keyValue is null and this
                            // throws, so the catch skips the column without adding its ";".
                            // Example: template "NAME$AGE", labels NAME to "Name" and AGE to
                            // "Age", and JSON {"name":"x"} gives "Name:x;Age:无;" followed by a
                            // newline.
                            if (keyValue.contains("$")) {
                                contentBuilder.append(keyValue
                                        .replace("$", ":" + rowValue));
                            } else {
                                contentBuilder.append(keyValue).append(":")
                                        .append(String.valueOf(rowValue));
                            }
                            contentBuilder.append(";");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    contentBuilder.append("\n");
                }
                String out = contentBuilder.toString();
                // That label prefix is removed everywhere, so only its value stays in the text.
                if (out.contains("事件描述:")) {
                    out = out.replace("事件描述:", "");
                }
                contentText.setText(out);
                // Only rows with a summary become clickable, and a click opens the form through
                // sendBusinessQuery.
                contentLayout.setBackgroundResource(R.drawable.xh_item_layout_click);
                contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimelineItemHolder.this.getOuterAdapter().sendBusinessQuery(
                                TimelineItemHolder.this.getOuterAdapter().context, bean);
                    }
                });
            }
        }

        /**
         * 检查网络状态
         *
         * @return 若网络状态不可用，return true
         */
        private boolean checkNetwork() {
            // 如果网络不可以直接弹出提示框，并且不执行任何事件
            if (NetworkUtils.getNetworkState().equals(NetworkUtils.NetworkState.NETWORK_NO)) {
                // Returns true when there is no network, the opposite of what the name suggests,
                // so callers return early on true.
                DialogHelper.showDefaultTitleMessage(context, "当前网络不可用,请您稍后再试！");
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            int i = v.getId();
            // The inline delete button and the popup delete entry share this path. The record is
            // removed only when the dialog's confirm button is pressed.
            if (i == R.id.rl_delete || i == R.id.time_line_item_layout_delete) {// 删除按钮
                popupMenu.dismiss();
                DialogHelper.showCancelableMessage(context, "删除提示", "确定要删除本地缓存的这条采集数据吗？", false,
                        new DialogHelper.SafeClickListener() {
                            @Override
                            public void onClickListener_try(View v, Dialog dialog) throws Exception {
                                dialog.dismiss();
                                if (v.getId() == R.id.dialog_cancel) {
                                    return;
                                }
                                deleteRecord();
                                DialogHelper.showLongToast(context, "删除成功！");
                            }
                        });

            } else if (i == R.id.rl_start_location || i == R.id.time_line_item_location) {// 定位
                popupMenu.dismiss();
                // A coordinate of 0 or -1 on either axis is treated as missing. Example: gpsX
                // 120.5 with gpsY 0 is refused.
                if (bean.getGpsX() == 0 || bean.getGpsY() == 0 || bean.getGpsX() == -1 || bean.getGpsY() == -1) {
                    DialogHelper.showDefaultTitleMessage(context, "点坐标信息不完整，该操作不可执行！");
                    return;
                }
                String tag = (String) moreButton.getTag();
                startBusinessPage(context, bean, tag);

            } else if (i == R.id.rl_commit) {// 提交

                // 如果网络不可以直接弹出提示框，并且不执行任何事件
                if (checkNetwork()) return;

                // 如果该数据正在上传，等待
                String uploadingDataId = AppSettings.getInstance().getPreferenceString("UPLOADINGDATA");
                // The "UPLOADINGDATA" preference holds the uid currently uploading; a matching uid
                // stops a second commit of the same record.
                if (!TextUtils.isEmpty(uploadingDataId)) {
                    if (uploadingDataId.equalsIgnoreCase(bean.getBnusinessUid())) {
                        DialogHelper.showDefaultTitleMessage(context, "正在上传，请等待。");
                        return;
                    }
                }
                if (!commitIcon.isEnabled()) {
                    return;
                }

                // 提交
                commitIcon.setEnabled(false);
                commitIcon.setImageResource(R.drawable.time_line_ico_uploadeding);
                SplitConfig businessStatus = bean.getBusinessStatus();
                // The fourth field records which operation is running. onUploadResult reads it as
                // "1" add, "2" delete and "3" modify. Setting "0" marks the record as uploading,
                // so a rebind shows the uploading icon.
                if (businessStatus.getFirst().equals("-1")) {
                    bean.getBusinessStatus().setFourth("1");
                    bean.getBusinessStatus().setFirst("0");// 改变状态为正在上传
                } else if (businessStatus.getThird().equals("-1")) {
                    bean.getBusinessStatus().setFourth("3");
                    bean.getBusinessStatus().setThird("0");// 改变状态为正在上传
                }
                // Saves the uploading status under the record's uid before the upload starts.
                DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(bean.getBnusinessUid(),
                        bean);
                // The listener is set before uploadInBackground. Results go to this holder's
                // onUploadResult while it still shows the record; otherwise the rows are redrawn.
                final BusinessContentBean uploading = bean;
                TrackUploadService.getInstance().setStatusListener(new TrackUploadService.UploadStatusListener() {
                    @Override
                    public void onStatusChanged(final String first, final String msg) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bean == uploading) {
                                    onUploadResult(first, msg);
                                } else {
                                    selfAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
                TrackUploadService.getInstance().uploadInBackground(bean);

            } else if (i == R.id.rl_start_navigation || i == R.id.time_line_item_layout_navigation) {// 导航
                popupMenu.dismiss();
                // Same coordinate rule as locate. Navigation also needs location services on and a
                // known current position from the map control.
                if (bean.getGpsX() == 0 || bean.getGpsY() == 0 || bean.getGpsX() == -1 || bean.getGpsY() == -1) {
                    DialogHelper.showDefaultTitleMessage(context, "点坐标信息不完整，该操作不可执行！");
                    return;
                }
                if (!DeviceUtils.isLocationEnabled(context)) {
                    DialogHelper.showLongToast(context, "GNSS没有打开，请开启GNSS");
                } else if (MapzoneApplication.getInstance().getMapControl() != null && MapzoneApplication.getInstance().getMapControl().getMyLocationGeoPoint() != null) {
                    String tag = (String) moreButton.getTag();
                    startNavigationPage(context, bean, tag);
                } else {
                    DialogHelper.showLongToast(context, "无法定位当前位置");
                }

            } else if (i == R.id.time_line_item_more) {
                // The more button only opens the popup; its entries come back into this method
                // through their own ids.
                popupMenu.showFunctionMenu();
            }

        }

        /**
         * The picture grid is shown only for a non-empty list. Tapping a picture checks that its
         * file still exists before opening the viewer at that index.
         */
        private void bindPictures(final BusinessContentBean bean) {
            List<XhEventPicture> pList = bean.getPictures();
            if (pList != null && !pList.isEmpty()) {
                pictureLayout.setVisibility(View.VISIBLE);
                PictureGridAdapter adapter = new PictureGridAdapter(context, pList, bean.getBnusinessUid(), false);
                pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String path = bean.getPictures().get(position).getXh_event_picture_name();
                        if (!new File(path).exists()) {
                            DialogHelper.showDefaultTitleMessage(context, "图片已失效！");
                            return;
                        }
                        playVideo(position);
                    }
                });
                pictureGrid.setAdapter(adapter);
            } else {
                pictureLayout.setVisibility(View.GONE);
            }
        }

        private void playVideo(int position) {
            List<XhEventPicture> list = bean.getPictures();
            if (list != null && !list.isEmpty()) {
                // Converts every picture path, not just the tapped one, so the viewer can page
                // through all of them and starts at show_index.
                ArrayList photos = new ArrayList<>();
                for (XhEventPicture l : list) {
                    photos.add(PhotoFileLoader.createPhotoFromFile(new File(l.getXh_event_picture_name())));
                }
                Intent intent = new Intent(context, VideoPlayActivity.class);
                intent.putExtra("adjunct_list", photos);
                intent.putExtra("show_index", position);
                context.startActivity(intent);
            }
        }

        public void deleteRecord() {

            // Removes the database row by id first, then the bean from the DataSet's row list and
            // from its date group.
            DatabaseManager.getInstance().getBusinessContentDao().deleteWhere("id = ?", new String[]{"" + bean.getId()});
            dataSet.getRows().remove(bean);
            List<BusinessContentBean> integer = dataSet.getMap().get(dataSet.getDateList().get(position));
            integer.remove(bean);
            // When the group becomes empty, the date key is removed from the map before the date
            // is removed from the list, because the map lookup needs dateList.get(position).
            // position is an int, so remove(int) removes by index. Example: emptying group 1
            // shifts every later group down by one.
            if (integer.size() == 0) {
                dataSet.getMap().remove(dataSet.getDateList().get(position));
                dataSet.getDateList().remove(position);
            }
            selfAdapter.notifyDataSetChanged();

        }


        /**
         * Runs on the UI thread when called from the commit listener; first "1" means the server
         * call succeeded.
         */
        public void onUploadResult(String first, String msg) {
            if ("1".equals(first)) {// 上传成功
                int flag;
                // On success, fourth "1" gives 0 (added), "2" gives 1 (deleted) and "3" gives 2
                // (modified); any other value does nothing.
                switch (bean.getBusinessStatus().getFourth()) {
                    case "1":
                        flag = 0;
                        break;
                    case "2":
                        flag = 1;
                        break;
                    case "3":
                        flag = 2;
                        break;
                    default:
                        flag = -1;
                        break;
                }
                switch (flag) {
                    case 0:
                        // 新增成功
                        commitIcon.setImageResource(R.drawable.ic_commit_data);
                        commitIcon.setEnabled(false);
                        DialogHelper.showLongToast(context, "上传成功！");
                        break;
                    case 1:
                        // 删除成功 把整个item删除
                        deleteRecord();
                        popupMenu.dismiss();
                        DialogHelper.showLongToast(context, "删除成功！");
                        break;
                    case 2:
                        // 修改成功
                        commitIcon.setImageResource(R.drawable.ic_commit_data);
                        commitIcon.setEnabled(false);
                        DialogHelper.showLongToast(context, "修改成功！");
                        break;
                    default:
                        break;
                }
            } else {// 上传失败
                int flag;
                // The failure branch maps differently: "2" gives 0 (delete failed), "1" gives 1
                // (upload failed) and "3" gives 2 (modify failed). Case numbers therefore do not
                // mean the same thing in the two switches.
                switch (bean.getBusinessStatus().getFourth()) {
                    case "1":
                        flag = 1;
                        break;
                    case "2":
                        flag = 0;
                        break;
                    case "3":
                        flag = 2;
                        break;
                    default:
                        flag = -1;
                        break;
                }
                switch (flag) {
                    case 0:
                        showToastOnUi(context, "删除失败，" + msg);
                        break;
                    case 1:
                        showToastOnUi(context, "上传失败，" + msg);
                        // Upload and modify failures re-enable the commit icon so the user can try
                        // again.
                        commitIcon.setImageResource(R.drawable.time_line_ico_not_upload);
                        commitIcon.setEnabled(true);
                        break;
                    case 2:
                        showToastOnUi(context, "修改失败，" + msg);
                        commitIcon.setImageResource(R.drawable.time_line_ico_not_upload);
                        commitIcon.setEnabled(true);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Gives anonymous listeners inside the holder a way to reach the outer adapter and its
         * private methods.
         */
        final TimelineAdapter2 getOuterAdapter() {
            return TimelineAdapter2.this;
        }

    }

    /**
     * The context must be an Activity, or the cast throws. The dialog is posted to the UI thread
     * so it is safe to call from any thread.
     */
    private void showToastOnUi(final Context context, final String msg) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread so the dialog is shown on the UI thread even if
                // called from the upload callback.
                DialogHelper.showDefaultTitleMessage(context, msg);
            }
        });
    }

    private void startBusinessPage(final Context context, BusinessContentBean businessContent, String pos) {

        // Clears any intent stored in MapPageStore before the map page is opened for this record.
        MapPageStore.getInstance(context).saveIntent(null);

        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, XHMainActivity.class);
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS");
        intent.putExtra("BUSINESS_CONTENT", businessContent);
        intent.putExtra("BUSINESS_KEY1", businessContent.getBnusinessKey());
        intent.putExtra("EVENT_SELECT_POS", pos);
        context.startActivity(intent);
    }

    private void startNavigationPage(final Context context, BusinessContentBean businessContent, String pos) {

        MapPageStore.getInstance(context).saveIntent(null);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, XHMainActivity.class);
        // Differs from startBusinessPage only in this PAGE_FOR_MAP value, which asks the map page
        // for navigation instead of locating.
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS_NAVIGATION");
        intent.putExtra("BUSINESS_CONTENT", businessContent);
        intent.putExtra("BUSINESS_KEY1", businessContent.getBnusinessKey());
        intent.putExtra("EVENT_SELECT_POS", pos);
        context.startActivity(intent);
    }

    /**
     * 判断所选日期是不是今天
     *
     * @param date ，格式：yyyy-MM-dd HH:mm:ss
     * @return 若不是，return true
     */
    private boolean isNotToday(String date) {
        // Formats the current time with the same pattern and compares only the first 10
        // characters, the date part. A null date or one shorter than 10 characters throws.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String nowDate = sdf.format(now);
        return !(date.substring(0, 10).equalsIgnoreCase(nowDate.substring(0, 10)));
    }

    private void sendBusinessQuery(final Context context, BusinessContentBean it) {
        String action;
        // Records from today open the form in "update" mode; older records open read-only in
        // "query" mode.
        if (isNotToday(it.getInsertDate())) {// 判断当前采集的时间是否为今日
            action = "query";
        } else {
            action = "update";
        }
        BusinessFormHelper.openForm(context, it, action);
    }

    /**
     * Holds only the group title, looked up again on each getGroupView call.
     */
    private class GroupViewHolder {
        TextView groupTitle;
    }

}
