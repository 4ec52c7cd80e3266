/*
 * Shows locally stored business records in an expandable list, with one group per date key and one
 * child row per record. The data set holds the date keys in order, a map from each key to that
 * day's records, and a flat row list, and the adapter reads and edits all three. Each child row is
 * bound by a ChildViewHolder, which shows the record's fields, pictures and upload state and
 * handles its buttons. Its popup menu offers locating, deleting and navigating. Upload results
 * come back through TrackUploadService and reach the UI thread through the holder's Handler, which
 * posts toasts and redraws the list.
 */
package com.zallabex.zmnmodule.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;

import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DeviceUtils;
import com.calvira.dradavo.common.NetworkUtils;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.DataSet;
import com.zallabex.zmnmodule.bean.XhEventPicture;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.business.SplitConfig;
import com.zallabex.zmnmodule.eventmap.MapPageStore;
import com.zallabex.zmnmodule.db.DatabaseManager;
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
 * Groups are indexed by position in the data set's date list, and children by position in the
 * record list the map holds for that date. Every lookup therefore expects each date in the list to
 * have a map entry.
 */
public class TimelineAdapter extends BaseExpandableListAdapter {
    /**
     * Shared with the caller and changed in place by deleteEvent, so the caller sees deletions
     * too.
     */
    DataSet dataSet;

    private LayoutInflater inflater = null;
    Context context;
    /**
     * Always this instance. The holder's callbacks use it to call notifyDataSetChanged.
     */
    private TimelineAdapter adapter = null;

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so they shift when a record before them is deleted;
        // hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View view, ViewGroup parent) {
        // A row view is inflated once and then reused with its holder stored as the tag. bind
        // rewires every field and listener on each call, so a recycled row never keeps the
        // previous record's handlers.
        ChildViewHolder holder = null;
        if (view == null) {
            holder = new ChildViewHolder();
            view = inflater.inflate(R.layout.a_timeline_child_status_item,
                    null);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }
        // Inflating with a null parent drops the root's layout_* attributes, so width and height
        // are set here instead.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.bind(view, groupPosition, childPosition);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the date key at this group position in the map. A key with no map entry throws
        // NullPointerException.
        return dataSet.getMap().get(dataSet.getDateList().get(groupPosition)).size();
    }

    @Override
    public BusinessContentBean getChild(int groupPosition, int childPosition) {
        return dataSet.getMap().get(dataSet.getDateList().get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Returning false keeps the list from treating rows as selectable, so every interaction goes
     * through the listeners bind attaches to the row's own views.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public int getGroupCount() {
        return dataSet.getDateList().size();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and deleting a record moves the positions of the rows after it.
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View view, ViewGroup parent) {
        // No holder is stored on the view here. The title TextView is looked up on each call and
        // set to the date key's toString.
        GroupViewHolder holder = new GroupViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.a_time_line_group_status_item, null);
        }
        holder.statusName = (TextView) view.findViewById(R.id.one_status_name);
        holder.statusName.setText(dataSet.getDateList()
                .get(groupPosition).toString());
        return view;
    }

    @Override
    public ArrayList<BusinessContentBean> getGroup(int groupPosition) {
        return dataSet.getMap().get(dataSet.getDateList().get(groupPosition));
    }

    /**
     * The inflater comes from the context's system service. The same context is later used to
     * start activities, show dialogs and, when it is an Activity, post to the UI thread.
     */
    public TimelineAdapter(Context context, DataSet dataSet) {
        this.dataSet = dataSet;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.adapter = this;
    }

    private class GroupViewHolder {
        TextView statusName;
    }

    /**
     * Opens the configured main activity in business-navigation mode. The record, its business key
     * and its "group_child" position string travel as extras, and XHMainActivity is used when no
     * main activity is configured.
     */
    private void openBusinessNavigation(Context context, BusinessContentBean businessConten, String pos) {
        // Clears any intent the map page has stored, so it opens with the extras set below.
        MapPageStore.getInstance(context).saveIntent((Intent) null);
        Class<?> mainActivity = APPConfiguration.MainPager.getMainActivity();
        Intent intent;
        if (mainActivity != null)
            intent = new Intent(context, mainActivity);
        else {
            intent = new Intent(context, XHMainActivity.class);
        }
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when
        // context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS_NAVIGATION");
        intent.putExtra("BUSINESS_CONTENT", businessConten);
        intent.putExtra("BUSINESS_KEY1", businessConten.getBnusinessKey());
        intent.putExtra("EVENT_SELECT_POS", pos);
        context.startActivity(intent);
    }

    /**
     * Same launch as openBusinessNavigation except that PAGE_FOR_MAP is PAGE_FROM_BUSINESS, so the
     * map page shows the record instead of routing to it.
     */
    private void openBusinessDetail(Context context, BusinessContentBean businessContentBean, String pos) {
        MapPageStore.getInstance(context).saveIntent((Intent) null);
        Class mainActivity = APPConfiguration.MainPager.getMainActivity();
        Intent intent;
        if (mainActivity != null)
            intent = new Intent(context, mainActivity);
        else {
            intent = new Intent(context, XHMainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS");
        intent.putExtra("BUSINESS_CONTENT", businessContentBean);
        intent.putExtra("BUSINESS_KEY1", businessContentBean.getBnusinessKey());
        intent.putExtra("EVENT_SELECT_POS", pos);
        context.startActivity(intent);
    }

    /**
     * Compares only the first ten characters, the yyyy-MM-dd part, of the given date with today's
     * date formatted the same way. The date must have at least ten characters, or substring
     * throws.
     */
    private boolean isNotToday(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String today = sdf.format(new Date());
        boolean isNotToday = false;
        if (!date.substring(0, 10).equalsIgnoreCase(today.substring(0, 10))) {
            isNotToday = true;
        }
        return isNotToday;
    }

    private void syncBusiness(Context context, BusinessContentBean business) {
        // A record inserted on an earlier day opens in "query" mode and today's record opens in
        // "update" mode, so only same-day records can be edited.
        BusinessFormHelper.openForm(context, business, isNotToday(business.getInsertDate()) ? "query" : "update");
    }

    /**
     * Holds one child row's views and the record bound to it, and is the click listener for the
     * row's buttons and popup menu items. A recycled row gets a new record from each bind call, so
     * code that runs later must check which record is current.
     */
    private class ChildViewHolder implements View.OnClickListener {

        public ImageView moreButton;
        public TextView timeText;
        public LinearLayout businessLayout;
        public ImageView uploadButton;
        FunctionMenuPopup popupMenu;
        public GridView pictureGrid;
        public LinearLayout pictureLayout;
        int groupPosition;
        BusinessContentBean business;
        /**
         * A Handler made with no Looper argument uses the looper of the thread that creates the
         * holder, the thread that calls getChildView. Codes 1 to 3 report delete, upload and
         * modify failures with msg.obj shown as the error code, and codes 4 to 6 report successes.
         * Each case acts only when context is an Activity.
         */
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) { //删除数据失败
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showShortToast(context,
                                        "删除失败，服务器繁忙请稍后再试（errorCode:" + msg.obj + "）");
                            }
                        });
                    }
                } else if (msg.what == 2) {//上传数据失败
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showShortToast(context, "上传失败，服务器繁忙请稍后再试（errorCode:" + msg.obj + "）");
                                uploadButton.setImageResource(R.drawable.time_line_ico_not_upload);
                                uploadButton.setEnabled(true);
                            }
                        });
                    }
                } else if (msg.what == 3) {//修改数据失败
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showShortToast(context, "修改失败，服务器繁忙请稍后再试（errorCode:" + msg.obj + "）");
                                uploadButton.setImageResource(R.drawable.time_line_ico_not_upload);
                                uploadButton.setEnabled(true);
                            }
                        });
                    }
                } else if (msg.what == 4) {//上传数据成功
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadButton.setImageResource(R.drawable.time_line_ico_uploaded);
                                uploadButton.setEnabled(false);
                                DialogHelper.showShortToast(context, "上传成功");
                            }
                        });
                    }
                } else if (msg.what == 5) {//删除数据成功
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Removes the record locally once the server confirms a delete,
                                // then closes the popup that started it.
                                deleteEvent();
                                popupMenu.dismiss();
                                DialogHelper.showShortToast(context, "删除成功");
                            }
                        });
                    }
                } else if (msg.what == 6) {//修改数据成功
                    if (context != null && (context instanceof Activity)) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadButton.setImageResource(R.drawable.time_line_ico_uploaded);
                                uploadButton.setEnabled(false);
                                DialogHelper.showShortToast(context, "修改成功");
                            }
                        });
                    }
                }
            }
        };

        public TextView contentText;

        /**
         * Builds the row text from the business structure's history template. '@' splits the
         * template into lines and '$' splits each line into field keys. For each key the label
         * comes from the structure map, trying the lowercase key if the first lookup is empty. The
         * value comes from the record's JSON, preferring the uppercase key, with "无" when both are
         * missing.
         */
        private void showHistory() {
            BusinessStruct struct = BusinessCheckManager.getInstance().getBusinessStructs().get(
                    business.getBnusinessKey());
            String[] bSplit;
            // Any null along struct, its history view or the item makes this throw. The method
            // then returns, so the text and click handler below are not set.
            try {
                bSplit = struct.getHistoryview().getItem().split("\\@");
            } catch (NullPointerException ex) {
                return;
            }
            if (struct != null && struct.getHistoryview() != null
                    && struct.getHistoryview().getItem() != null) {
                bSplit = struct.getHistoryview().getItem().split("\\@");
                StringBuilder strb = new StringBuilder();
                // Example: a template "A$B@C" yields two lines. The first holds A and B and the
                // second holds C, and each field ends with ';' and each line with a newline.
                for (String b : bSplit) {
                    String[] bSp = b.split("\\$");
                    for (String bs : bSp) {
                        String value = struct.getStructMap().get(bs);
                        if (TextUtils.isEmpty(value)) {
                            bs = bs.toLowerCase();
                            value = struct.getStructMap().get(bs);
                        }
                        try {
                            JSONObject json = business.getbRowAndData();
                            // Looking up both key cases lets one template match JSON written with
                            // either uppercase or lowercase keys.
                            Object upperValue = json.opt(bs.toUpperCase());
                            Object rowValue = json.opt(bs.toLowerCase());
                            if (upperValue != null) {
                                rowValue = upperValue;
                            }
                            if (rowValue == null) {
                                rowValue = "无";
                            }
                            // A label with a '$' placeholder gets ":value" put in its place. Any
                            // other label is followed by ":value". A null label throws here, and
                            // the catch skips that one field.
                            if (value.contains("$")) {
                                strb.append(value.replace("$", ":" + rowValue));
                            } else {
                                strb.append(value)
                                        .append(":").append(String.valueOf(rowValue));
                            }
                            strb.append(";");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    strb.append("\n");
                }

                contentText.setText(strb.toString());
                businessLayout.setBackgroundResource(R.drawable.xh_item_layout_click);
                // The row becomes clickable only when a template exists. A click opens the
                // record's form in query or update mode.
                businessLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        syncBusiness(context, business);
                    }
                });
            }

        }

        /**
         * Treats only the NETWORK_NO state as offline, and tells the user before returning true.
         */
        private boolean isNetworkUnavailable() {
            if (NetworkUtils.getNetworkState().equals(NetworkUtils.NetworkState.NETWORK_NO)) {
                DialogHelper.showMessage(context, "当前网络不可用,请您稍后再试！");
                return true;
            }
            return false;
        }

        /**
         * Dispatches on the clicked view's id: the more button opens the popup, the upload button
         * starts an upload, and the three popup entries locate, delete or navigate.
         */
        public void onClick(View v) {
            if (v.getId() == R.id.time_line_item_more) {
                popupMenu.showFunctionMenu();
            } else if (v.getId() == R.id.time_line_item_upload) {
                if (isNetworkUnavailable()) {
                    return;
                }
                // The UPLOADINGDATA preference holds the uid of a record already being uploaded. A
                // second tap on that record shows a wait message and does nothing else.
                String isUploading = AppSettings.getInstance().getPreferenceString("UPLOADINGDATA");
                if (!TextUtils.isEmpty(isUploading) && isUploading.equalsIgnoreCase(
                        business.getBnusinessUid())) {
                    DialogHelper.showMessage(context, "正在上传，请等待。");
                    return;
                }
                // The button is disabled and shows the in-progress icon right away. The handler's
                // success or failure message later sets the final icon and state.
                uploadButton.setEnabled(false);
                uploadButton.setImageResource(R.drawable.time_line_ico_uploadeding);
                SplitConfig splitConfig = business.getBusinessStatus();
                // Status slot first at "-1" means a new record and sets operation "1", upload.
                // Otherwise slot third at "-1" means a changed record and sets operation "3",
                // modify. Either way the slot becomes "0", the in-progress value bind shows.
                if (splitConfig.getFirst().equals("-1")) {
                    business.getBusinessStatus().setFourth("1");
                    business.getBusinessStatus().setFirst("0");
                } else if (splitConfig.getThird().equals("-1")) {
                    business.getBusinessStatus().setFourth("3");
                    business.getBusinessStatus().setThird("0");
                }
                // The status is saved before the upload starts, so a reload during the upload
                // still shows the record as in progress.
                DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(business.getBnusinessUid(), this.business);
                // Captures the record being uploaded, so the callback can tell whether the holder
                // has since been rebound to another record.
                final BusinessContentBean uploading = this.business;
                TrackUploadService.getInstance().setStatusListener(new TrackUploadService.UploadStatusListener() {
                    @Override
                    public void onStatusChanged(String result, String detail) {
                        // Operation "1" or "3" set above decides which success or failure message
                        // onUploadResult posts. A row bound to another record since then is only
                        // redrawn, and bind shows each record's state.
                        if (business == uploading) {
                            onUploadResult(result, detail);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                TrackUploadService.getInstance().upload(this.business);
            } else if (v.getId() == R.id.time_line_item_location) {
                this.popupMenu.dismiss();
                // Coordinates of 0 or -1 on either axis count as missing. The same test guards
                // navigation below.
                if (business.getGpsX() != 0 && business.getGpsY() != 0 && business.getGpsX() != -1d && business.getGpsY() != -1d) {
                    // The "group_child" position string that bind stores on the more button,
                    // passed on as EVENT_SELECT_POS.
                    String str = (String) this.moreButton.getTag();
                    openBusinessDetail(context, business, str);
                } else {
                    DialogHelper.showMessage(context, "操作失败，坐标信息缺失");
                }
            } else if (v.getId() == R.id.time_line_item_layout_delete) {
                popupMenu.dismiss();
                // Asks for confirmation first, because deleting removes only local data and not
                // server data.
                DialogHelper.showCancelableMessage(context,
                        "删除提示",
                        "删除操作仅删除本地事件数据，不会删除服务端数据，确定要删除吗？",
                        false,
                        new DialogHelper.SafeClickListener() {

                            @Override
                            public void onClickListener_try(View view, Dialog dialog) throws Exception {
                                dialog.dismiss();
                                // The dialog is dismissed before the cancel check, so it closes on
                                // either button.
                                if (view.getId() == R.id.dialog_cancel)
                                    return;
                                deleteEvent();
                                DialogHelper.showShortToast(context, "删除成功！");
                            }
                        });
            } else if (v.getId() == R.id.time_line_item_layout_navigation) {
                popupMenu.dismiss();
                if (business.getGpsX() != 0 && business.getGpsY() != 0 && business.getGpsX() != -1d && business.getGpsY() != -1d) {
                    // Navigation needs location services turned on and a current position from the
                    // map control. A missing map control and a missing position both give the same
                    // retry message.
                    if (!DeviceUtils.isLocationEnabled(context)) {
                        DialogHelper.showMessage(context, "定位失败，请开启手机定位后重试");
                        return;
                    }
                    if (MapzoneApplication.getInstance().getMapControl() == null || MapzoneApplication.getInstance().getMapControl().getMyLocationGeoPoint() == null) {
                        DialogHelper.showMessage(context, "定位失败，请稍后再试");
                        return;
                    } else {
                        String pos = (String) this.moreButton.getTag();
                        openBusinessNavigation(context, business, pos);
                    }
                } else {
                    DialogHelper.showMessage(context, "操作失败，坐标信息缺失");
                }
            }
        }

        /**
         * Reads the record for this position from the data set and rebinds every view of the row
         * to it. It sets pictures, history text, insert time, upload icon and a new popup menu
         * whose entries call back into onClick.
         */
        public void bind(View view, int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.business = dataSet.getMap().get(dataSet.getDateList().get(groupPosition)).get(childPosition);
            moreButton = (ImageView) view.findViewById(R.id.time_line_item_more);
            timeText = (TextView) view.findViewById(R.id.time_line_item_time);
            businessLayout = (LinearLayout) view.findViewById(R.id.time_line_list_item_business_layout);
            uploadButton = (ImageView) view.findViewById(R.id.time_line_item_upload);
            pictureGrid = (GridView) view.findViewById(R.id.time_line_item_pic_gridview);
            pictureLayout = (LinearLayout) view.findViewById(R.id.layout_picture);
            contentText = (TextView) view.findViewById(R.id.time_line_list_item_business_layout_content);
            bindPictures(business);
            moreButton.setOnClickListener(this);
            uploadButton.setOnClickListener(this);
            showHistory();
            try {
                // The insert date is "date time" separated by a space. Only the time part is
                // shown, and a missing part or null date shows empty text.
                String[] times = business.getInsertDate().split(" ");
                timeText.setText(times[1]);
            } catch (Exception ex) {
                timeText.setText("");
            }
            // The icon follows the status slots. A "-1" in first or third means not uploaded and
            // the button is enabled, a "0" means in progress, and anything else means uploaded,
            // both disabled.
            SplitConfig btnv = business.getBusinessStatus();
            if (btnv.getFirst().equals("-1")
                    || btnv.getThird().equals("-1")) {
                uploadButton
                        .setImageResource(R.drawable.time_line_ico_not_upload);// 未上传
                uploadButton.setEnabled(true);
            } else if (btnv.getFirst().equals("0")
                    || btnv.getThird().equals("0")) {
                uploadButton.setImageResource(R.drawable.time_line_ico_uploadeding);// 上传中
                uploadButton.setEnabled(false);
            } else {
                uploadButton.setImageResource(R.drawable.time_line_ico_uploaded);// 上传完成
                uploadButton.setEnabled(false);
            }
            // A new popup is built on each bind, so its entries always act on the record currently
            // bound.
            popupMenu = new FunctionMenuPopup(context, moreButton);
            View view_c = popupMenu.getContentLayout();
            // Example: group 2, child 5 stores "2_5", which the location and navigation actions
            // pass to the map page.
            moreButton.setTag(groupPosition + "_" + childPosition);
            LinearLayout locationLayout = (LinearLayout) view_c.findViewById(R.id.time_line_item_location);
            LinearLayout deleteLayout = (LinearLayout) view_c.findViewById(R.id.time_line_item_layout_delete);
            LinearLayout navLayout = (LinearLayout) view_c.findViewById(R.id.time_line_item_layout_navigation);
            locationLayout.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            navLayout.setOnClickListener(this);
            // Records from earlier days cannot be deleted, matching the query-only form that
            // syncBusiness opens for them.
            if (isNotToday(business.getInsertDate())) {
                deleteLayout.setVisibility(View.GONE);
            } else {
                deleteLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Logs the record, deletes its database row by id, then removes it from the flat row list
         * and from its date's list. Exceptions are printed rather than thrown, so a failure
         * partway can leave the database and the lists out of step.
         */
        public void deleteEvent() {
            try {
                String bos = "事件删除：bnusinessUid："
                        + business.getBnusinessUid() + ",bnusinessJson："
                        + business.getBnusinessJson() + ",bnusinessKey:"
                        + business.getBnusinessKey() + ",gpsX："
                        + business.getGpsX() + ",gpsY："
                        + business.getGpsY();
                RunLogger.log(bos);
                // The id is passed as a bound parameter, turned into a string by concatenating it
                // with "".
                DatabaseManager.getInstance().getBusinessContentDao().deleteWhere(
                        "id = ?", new String[]{business.getId() + ""});
                dataSet.getRows().remove(business);
                List<BusinessContentBean> dataOfDate = dataSet.getMap().get(
                        dataSet.getDateList().get(groupPosition));
                dataOfDate.remove(business);
                // When a date's last record is removed, its map entry and date key are both
                // dropped. The map removal must come first, because it looks the key up by
                // groupPosition before the key leaves the list.
                if (dataOfDate.size() == 0) {
                    dataSet.getMap().remove(dataSet.getDateList().get(groupPosition));
                    dataSet.getDateList().remove(groupPosition);
                }
                // Redraws the list, so groups and rows take their new positions.
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the picture grid only when the record has at least one picture, and hides the
         * whole picture area otherwise.
         */
        private void bindPictures(BusinessContentBean businessItem) {
            List<XhEventPicture> pictures = businessItem.getPictures();
            if (pictures != null && !pictures.isEmpty()) {
                pictureLayout.setVisibility(View.VISIBLE);
                PictureGridAdapter gridAdapter;
                gridAdapter = new PictureGridAdapter(context, pictures, businessItem.getBnusinessUid(), false);
                pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The picture name is used as a file path. A deleted file gets a message
                        // saying the picture is no longer valid, and the viewer does not open.
                        String picureName = businessItem.getPictures().get(position).getXh_event_picture_name();
                        File file = new File(picureName);
                        if (!file.exists()) {
                            DialogHelper.showMessage(context, "图片已失效！");
                            return;
                        }
                        openPicture(position);
                    }
                });
                pictureGrid.setAdapter(gridAdapter);
            } else {
                pictureLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Builds one photo entry for every picture of the record, not just the tapped one. The
         * viewer opens at openIndex, so the user can page through the rest.
         */
        private void openPicture(int openIndex) {
            List<XhEventPicture> pictures = business.getPictures();

            if (pictures == null || pictures.isEmpty()) {
                return;
            }
            // A raw list, because the extras accept it as a Serializable.
            ArrayList photos = new ArrayList<>();
            for (XhEventPicture picture : pictures) {
                photos.add(PhotoFileLoader.createPhotoFromFile(new File(picture.getXh_event_picture_name())));
            }

            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("adjunct_list", photos);
            intent.putExtra("show_index", openIndex);
            context.startActivity(intent);
        }

        /**
         * Maps a TrackUploadService result to a handler message code. Result "1" is success and
         * anything else is failure, and operation slot fourth picks the success or failure kind.
         * Each message is posted with a 500 ms delay, and the list is then redrawn on the UI
         * thread.
         */
        public void onUploadResult(String result, String detail) {
            if ("1".equals(result)) {
                SplitConfig btnv = business.getBusinessStatus();

                // Success: fourth "3" posts code 6 (modified), "2" posts code 5 (deleted, which
                // also removes the record locally), and "1" posts code 4 (uploaded). Any other
                // value posts nothing.
                switch (btnv.getFourth()) {
                    case "3":
                        // 修改成功
                        Message msgUpdateSuccess = Message.obtain();
                        msgUpdateSuccess.what = 6;
                        handler.sendMessageDelayed(msgUpdateSuccess, 500);
                        break;
                    case "2":
                        // 删除成功
                        Message msgQuerySuccess = Message.obtain();
                        msgQuerySuccess.what = 5;
                        handler.sendMessageDelayed(msgQuerySuccess, 500);

                        break;
                    case "1":
                        // 上传成功
                        Message msgUploadSuccess = Message.obtain();
                        msgUploadSuccess.what = 4;
                        handler.sendMessageDelayed(msgUploadSuccess, 500);
                        break;
                    default:
                        break;
                }
            } else {
                SplitConfig btnv = business.getBusinessStatus();
                switch (btnv.getFourth()) {
                    // With no break here, fourth "2" posts code 1 and then falls through to also
                    // post code 2. Both use the result string as the error code.
                    case "2":
                        // 删除失败，继续发送上传失败消息
                        Message msg = Message.obtain();
                        msg.what = 1;
                        // The raw result string is what the failure toast shows as the error code.
                        msg.obj = result;
                        handler.sendMessageDelayed(msg, 500);
                    case "1":
                        // 上传失败
                        Message uploadFailedMsg = Message.obtain();
                        uploadFailedMsg.what = 2;
                        uploadFailedMsg.obj = result;
                        handler.sendMessageDelayed(uploadFailedMsg, 500);
                        break;
                    case "3":
                        // 修改失败
                        Message msga = Message.obtain();
                        msga.what = 3;
                        msga.obj = result;
                        handler.sendMessageDelayed(msga, 500);
                        break;
                    default:
                        break;
                }
            }

            // Redraws the list whether or not a message was posted, but only when the context is
            // an Activity.
            if (context != null && (context instanceof Activity)) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TimelineAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
