/*
 * Shows a RecyclerView list of disposal event records. Each row is built from a
 * BusinessContentBean: its JSON supplies the reporter, response status and upload time, and its
 * business key selects a BusinessStruct from BusinessCheckManager, which drives both the summary
 * line and the edit form. Callers fill the list with addData, or empty it with clearData followed
 * by reset. At bind time the row's position is stored as a tag on its location view, and every
 * click in the holder reads that tag to pick its bean. A click opens the map, a read-only form, or
 * in-app navigation, each through an explicit Intent.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.util.FormJsonParser;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.DeviceUtils;
import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.AdminEventDisposalDetailActivity;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.eventmap.MapPageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 描述：日常事件处置适配器
 */
public class AdminDisposalEventAdapter extends RecyclerView.Adapter<AdminDisposalEventAdapter.AdminDisposalViewHolder> {
    /**
     * Backing list owned by the adapter; addData appends to it, so successive batches accumulate
     * until clearData empties it.
     */
    private List<BusinessContentBean> beans = new ArrayList<>();
    /**
     * Used both to inflate rows and to start every activity and dialog from the click handlers.
     */
    private Context context;

    public AdminDisposalEventAdapter(Context context) {
        this.context = context;
    }

    /**
     * Empties the list only and sends no change notice, so it must be paired with reset or with
     * addData, which notifies.
     */
    public void clearData() {
        beans.clear();
    }

    /**
     * Redraws the list after clearData, so that no emptied row stays shown.
     */
    public void reset() {
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, then redraws the whole list; an empty list just triggers a
     * refresh.
     */
    public void addData(List<BusinessContentBean> beanList) {
        beans.addAll(beanList);
        notifyDataSetChanged();
    }

    @Override
    public AdminDisposalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_admin_disposal_cd_event, parent, false);
        return new AdminDisposalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdminDisposalViewHolder holder, int position) {
        BusinessContentBean contentBean = beans.get(position);
        // Rows without JSON keep whatever reporter, status icon and time the recycled holder last
        // showed, since those views are only set inside the non-empty branch.
        String jsonStr = contentBean.getBnusinessJson();
        {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonObject = JSON.parseObject(jsonStr);

                // Concatenating with "" turns a missing user_name into the text "null" instead of
                // throwing.
                holder.reporterText.setText(jsonObject.getString("user_name") + "");
                // statusLabel returns an HTML-colored label, and only its text is tested here.
                // Example: "1" gives a label containing 立案 and "2" one containing 忽略, and both
                // pick the register icon. "0", any other code or a missing field gives 待处置 and the
                // ignore icon.
                String status = statusLabel(jsonObject.getString("respond_status"));
                if (status.contains("立案") || status.contains("忽略")) {
                    holder.statusImage.setImageResource(R.drawable.ic_response_register);
                } else {
                    holder.statusImage.setImageResource(R.drawable.ic_response_ignore);
                }
                holder.updateTimeText.setText(jsonObject.getString("upload_time") + "");
            }
        }
        // The summary view is hidden when no history fields are configured or found, so those rows
        // collapse instead of showing a blank line.
        String customContent = buildHistoryText(contentBean);
        holder.contentText.setText(customContent);
        if (TextUtils.isEmpty(customContent)) {
            holder.contentText.setVisibility(View.GONE);
        } else {
            holder.contentText.setVisibility(View.VISIBLE);
        }
        // Recorded for onClick, which reads the position from this tag for all three click
        // targets.
        holder.locationLayout.setTag(position);
    }

    /**
     * 键转化为大写字段
     */
    private String convertKeysToUpper(String jsonStr) {
        // Returns an empty string for null or empty input, and openForm then passes that on as the
        // form data.
        if (TextUtils.isEmpty(jsonStr)) {
            return "";
        }
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        JSONObject resultObj = new JSONObject();
        // Copies each top-level value under its upper-cased key, e.g. {"user_name":"x"} becomes
        // {"USER_NAME":"x"}. Nested objects keep their own keys, and keys that differ only in case
        // collapse to one entry, the last one copied.
        Iterator<String> keys = jsonObject.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            //****** 转大写
            resultObj.put(key.toUpperCase(), value);
        }
        return resultObj.toJSONString();
    }

    /**
     * 打开导航页——需要导航到某个位置的话，使用这种方式来定位到地图、导航。
     */
    private void openNavigation(Context context, BusinessContentBean businessContentBean, String pos) {
        // The stored map intent is cleared before XHMainActivity is started, so that activity
        // opens with an empty store.
        MapPageStore.getInstance(context).saveIntent(null);
        Intent intent = new Intent();
        // NEW_TASK lets startActivity work when the stored Context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, XHMainActivity.class);//XHMainActivity
        // This mode value is what separates the call from openMap, which sends PAGE_FROM_BUSINESS
        // with the same bean, key and position extras plus the saved search history.
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS_NAVIGATION");
        intent.putExtra("BUSINESS_CONTENT", businessContentBean);
        intent.putExtra("BUSINESS_KEY1", businessContentBean.getBnusinessKey());
        // The position travels as a String, not an int.
        intent.putExtra("EVENT_SELECT_POS", pos);
        context.startActivity(intent);
    }

    /**
     * 状态标定
     */
    private String statusLabel(String respondStatus) {
        //0  待处置
        //1  立案
        //2  忽略
        if ("1".equalsIgnoreCase(respondStatus)) {
            return "<font color='#409eff'>立案</font>";
        } else if ("2".equalsIgnoreCase(respondStatus)) {
            return "<font color='#999999'>忽略</font>";

        }
        // Every code other than "1" or "2", null included, falls through to the pending label; the
        // comparison ignores case.
        return "<font color='#ff1c1c'>待处置</font>";
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    /**
     * Each holder registers itself as the click listener for its root layout, location view and
     * navigation view, and dispatches on the clicked view's id.
     */
    class AdminDisposalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private LinearLayout itemLayout; //item根布局，点击后，执行打开输入页面
        private TextView reporterText; //上报人
        private ImageView statusImage; //状态图片
        private TextView contentText; //自定义内容
        private TextView updateTimeText; //更新时间显示
        private RelativeLayout locationLayout;// 定位到地图
        private RelativeLayout navigationLayout;// 导航


        public AdminDisposalViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_admin_disposal_event_ll);

            //表头，上报人、状态等清单列表
            reporterText = itemView.findViewById(R.id.tv_report_person_admin_disposal_event);
            statusImage = itemView.findViewById(R.id.iv_state);
            contentText = itemView.findViewById(R.id.tv_custom_content_item_admin_disposal_event);
            updateTimeText = itemView.findViewById(R.id.tv_update_time_admin_disposal_event);
            locationLayout = itemView.findViewById(R.id.rl_start_location);
            locationLayout.setOnClickListener(this);
            navigationLayout = itemView.findViewById(R.id.rl_start_navigation);
            navigationLayout.setOnClickListener(this);
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The position comes from the tag set in onBindViewHolder, so it is the index this
            // holder had at its most recent bind.
            int position = (Integer) locationLayout.getTag();
            BusinessContentBean businessContentBean = beans.get(position);
            if (id == R.id.rl_start_location) { //列表——定位到地图
                openMap(context, businessContentBean, position + "");
            } else if (id == R.id.item_admin_disposal_event_ll) { //打开输入表单
                String mBusinessKey = businessContentBean.getBnusinessKey();
                BusinessStruct structSelect;
                BusinessCheckManager yourManager = BusinessCheckManager.getInstance();
                HashMap<String, BusinessStruct> mstruct = yourManager.getBusinessStructs();
                // Forms are looked up by the bean's business key in the manager's shared struct
                // map. A key with no struct ends in a message dialog rather than an exception.
                structSelect = mstruct.get(mBusinessKey);
                if (structSelect == null) {
                    DialogHelper.showDefaultTitleMessage(context, "表单不存在！");
                    return;
                }
                openForm(structSelect, businessContentBean);
            } else if (id == R.id.rl_start_navigation) { //打开内部的导航，去目的地
                // Either coordinate at 0 or -1 counts as missing, the same test openMap uses.
                if (businessContentBean.getGpsX() == 0 || businessContentBean.getGpsY() == 0 || businessContentBean.getGpsX() == -1 || businessContentBean.getGpsY() == -1) {
                    DialogHelper.showDefaultTitleMessage(context, "点坐标信息不完整，该操作不可执行！");
                    return;
                }
                // Checks run in order: coordinates first, then the device location setting, then
                // whether the map control exists and has a current location point.
                if (!DeviceUtils.isLocationEnabled(context)) {
                    DialogHelper.showLongToast(context, "GNSS没有打开，请开启GNSS");
                    return;
                }
                if (MapzoneApplication.getInstance().getMapControl() == null ||
                        MapzoneApplication.getInstance().getMapControl().getMyLocationGeoPoint() == null) {
                    DialogHelper.showLongToast(context, "无法定位当前位置");
                    return;
                }
                openNavigation(context, businessContentBean, position + "");
            }
        }
    }

    /**
     * Builds the row summary from the struct's history view item, a list of field names split into
     * groups by "@" and within each group by "$". Example: item "NAME$TIME@ADDR" yields NAME, TIME
     * and ADDR in that order. Each field's value from the bean's row data is appended with no
     * separator, or 无 when absent.
     */
    private String buildHistoryText(BusinessContentBean bean) {
        BusinessStruct struct = BusinessCheckManager.getInstance().getBusinessStructs().get(bean.getBnusinessKey());
        String historyItem = null;
        // A missing struct, history view or item surfaces here as a NullPointerException, and the
        // summary is then empty.
        try {
            historyItem = struct.getHistoryview().getItem();
            String[] itemArr = historyItem.split("\\@");
        } catch (NullPointerException e) {
            return "";
        }
        String mHistoryShowDescription = "";
        if (struct != null && struct.getHistoryview() != null && struct.getHistoryview().getItem() != null) {
            String[] histotrys = struct.getHistoryview().getItem().split("\\@");
            StringBuilder stringBuilder = new StringBuilder();
            for (String s : histotrys) {
                String[] rows = s.split("\\$");
                for (String ss : rows) {
                    if (!TextUtils.isEmpty(ss)) {
                        String focusWord = ss;
                        // The display name is looked up as written first, then lower-cased.
                        HashMap<String, String> hashMap = struct.getStructMap();
                        String showName = hashMap.get(focusWord);
                        if (TextUtils.isEmpty(showName)) {  // 找不到时按小写键再查
                            showName = hashMap.get(focusWord.toLowerCase());
                        }
                        try {
                            // Row data is read by the lower-cased field name, whatever case the
                            // history item uses.
                            Object sValue = bean.getbRowAndData().opt(focusWord.toLowerCase());
                            if (sValue == null) {
                                sValue = "无";
                            }
                            // A field with no display name under either spelling throws here; the
                            // catch below logs it, and that field's value is left out of the
                            // summary.
                            if (showName.contains("$")) {
                                stringBuilder.append(sValue + "");
                            } else {
                                stringBuilder.append(sValue + "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mHistoryShowDescription = stringBuilder.toString();
        }
        return mHistoryShowDescription;
    }

    /**
     * 启动表单编辑/展示
     */
    private void openForm(BusinessStruct struct, BusinessContentBean content) {
        // The form comes from the struct's editview JSON. An empty string, or one FormJsonParser
        // cannot turn into a definition, ends in the same "form missing" dialog.
        String json = struct.getEditview(); // editview表单json内容
        if (TextUtils.isEmpty(json)) {
            DialogHelper.showDefaultTitleMessage(context, struct.getName() + "表单不存在！");
            return;
        }
        // 解析形成表单结构
        FormDefinition formDefinition = FormJsonParser.parseForm(json);
        if (formDefinition == null) {
            DialogHelper.showDefaultTitleMessage(context, struct.getName() + "表单不存在！");
            return;
        }
        String formId = formDefinition.getFormId();
        // The definition itself is not put in the intent. It is forced read-only and registered
        // with AppBootstrap, and only its formId is passed.
        formDefinition.setReadOnly(true);
        AppBootstrap.getInstance().registerForm(formDefinition);
        //============================================================页面间数据传递开始===============================================
        Intent intent = new Intent(context, AdminEventDisposalDetailActivity.class);
        intent.putExtra("BUSINESS_CONTENT", content);
        intent.putExtra("formId", formId);//id
        intent.putExtra("jsonDataIsReadOnly", true);

        // Record data is sent with upper-cased keys via convertKeysToUpper; an empty business JSON
        // is sent as an empty string.
        String jsonStr = content.getBnusinessJson();
        jsonStr = convertKeysToUpper(jsonStr);
        intent.putExtra("jsonData", jsonStr);
        context.startActivity(intent);
    }

    private void openMap(Context context, BusinessContentBean businessContentBean, String pos) {
        // 没有经纬度，不跳转
        if (businessContentBean.getGpsX() == 0 || businessContentBean.getGpsY()==0 || businessContentBean.getGpsX() == -1 || businessContentBean.getGpsY() == -1) {
            DialogHelper.showDefaultTitleMessage(context, "点坐标信息不完整，该操作不可执行！");
            return;
        }
        // Unlike openNavigation, this path leaves MapPageStore untouched and also forwards the
        // saved searchhistory preference.
        Intent intent = new Intent(context, XHMainActivity.class);//XHMainActivity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 跳转到地图
        intent.putExtra("PAGE_FOR_MAP", "PAGE_FROM_BUSINESS");
        intent.putExtra("BUSINESS_CONTENT", businessContentBean);
        intent.putExtra("searchhistory", AppSettings.getInstance().getPreferenceString("searchhistory"));
        intent.putExtra("BUSINESS_KEY1", businessContentBean.getBnusinessKey());
        intent.putExtra("EVENT_SELECT_POS", pos);
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever rows are inserted before it.
        return position;
    }
}
