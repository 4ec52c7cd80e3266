/*
 * Shows the stored overlay-analysis history as a list and lets the user reopen, delete or clear
 * entries. The history is one settings string under a key from AnalyzeTemplateStore. Entries are
 * separated by '#', and each has the form "table*conditionFields;statFields;zhibiao". createView
 * runs reloadHistory before initListView, because the adapter and both delete paths read
 * historyItems and historyKey. Tapping a row parses it into a TemplateAnalyzeBean and swaps
 * AnalyzeFragment into the content frame. Deleting one entry or clearing all rewrites the stored
 * string, reloads it and refreshes the adapter.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.project.AnalyzeTemplateStore;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;

/**
 * 历史分析条件列表
 *
 */
public class AnalyzeHistoryFragment extends BaseFragment {

    /**
     * Settings key for the history string, set by reloadHistory; the delete and clear-all handlers
     * write under it, so it must be loaded before either can run.
     */
    private String historyKey;

    /**
     * Entries from splitting the stored string on '#', or null when that string is empty. List
     * positions index this array directly, so it must match what the adapter last reported.
     */
    private String[] historyItems;

    private ArrayList<String> defaultFields = new ArrayList<String>();


    /**
     * Context for row inflation and message dialogs; supplied by the one-argument constructor, or
     * filled from getActivity in createView when the no-argument constructor was used.
     */
    private Activity activity;

    private View rootView;
    private HistoryAdapter historyAdapter;

    public AnalyzeHistoryFragment(Activity activiy) {

        this.activity = activiy;
        MapzoneApplication.getInstance().addToStack(this);

    }

    public AnalyzeHistoryFragment() {

        MapzoneApplication.getInstance().addToStack(this);

    }


    /**
     * Builds the list, its item and clear handlers and the title. It must run after reloadHistory,
     * because the adapter's first count comes from historyItems.
     */
    private void initListView() {

        ListView list_history = (ListView) rootView.findViewById(R.id.analyze_history_fragment_lv);
        View btnClear = rootView.findViewById(R.id.analyze_history_fragment_clear);

        historyAdapter = new HistoryAdapter();
        list_history.setAdapter(historyAdapter);

        list_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter counts exactly historyItems.length rows, so the clicked position is
                // a valid index here.
                String historyItem = historyItems[position];
                TemplateAnalyzeBean bean = AnalyzeTemplateStore.getInstance().parseBean(historyItem);

                // An entry without a target table cannot drive AnalyzeFragment, so the user gets a
                // message instead of a new screen.
                if (!TextUtils.isEmpty(bean.getTargetTable())) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    AnalyzeFragment function = new AnalyzeFragment(activity, bean);
                    transaction.replace(R.id.analyze_fragment_content_fl, function);
                    // commitAllowingStateLoss still commits if the activity state was already
                    // saved; in that case the swap may not survive a restore.
                    transaction.commitAllowingStateLoss();
                } else {
                    DialogHelper.showMessage(activity, "当前历史分析条件有问题，没有分析表的名称");
                }

            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmClearAll();
            }
        });

        TitleBarHelper.titleBar.setTitle(1, "历史分析条件");
    }

    /**
     * Asks before wiping the whole history. The dialog is dismissed for either button, and only a
     * non-cancel button clears anything.
     */
    private void confirmClearAll() {
        DialogHelper.getInstance().showCancelableMessage(getContext(), "删除提醒",
                "确定要删除叠加分析所有的历史分析条件？", false, new DialogHelper.SafeClickListener() {

                    @Override
                    public void onClickListener_try(View v1, Dialog dialog) {
                        dialog.dismiss();
                        if (v1.getId() == R.id.dialog_cancel) {
                            return;
                        }

                        // An empty stored string makes reloadHistory set historyItems to null, so
                        // getCount drops to 0.
                        AppSettings.getInstance().setString(
                                historyKey, "");

                        reloadHistory();
                        // The adapter reads historyItems on every call, so notifying after the
                        // reload is enough to redraw the list.
                        historyAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Re-reads the key and the stored string and rebuilds historyItems. Every change to the stored
     * history calls it before notifying the adapter.
     */
    private void reloadHistory() {

        historyKey = AnalyzeTemplateStore.getInstance().getHistoryKey();

        defaultFields.clear();
        defaultFields.add("pk_uid");
        defaultFields.add("mzarea");
        defaultFields.add("mzlength");
        defaultFields.add("geometry");
        defaultFields.add("mzguid");
        defaultFields.add("extblob");

        String history = AppSettings.getInstance().getPreference(
                historyKey, "");

        if (!TextUtils.isEmpty(history)) {
            // For example, "A*x;y;1#B*u;v;2" gives two entries, "A*x;y;1" and "B*u;v;2".
            historyItems = history.split("#");
        }else{
            historyItems = null;
        }
    }

    @Override
    public void onResumeBody() {
        MapzoneApplication.getInstance().activateFragment(this);

    }

    /**
     * Shared delete handler for the row icons. Each icon's tag holds its row position, which
     * getView sets.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.statistics_history_lvitem_iv) {

                    // The tag is the Integer boxed in getView, so the cast unboxes it to the row
                    // index.
                    final int position = (int) v.getTag();

                    DialogHelper.getInstance().showCancelableMessage(getContext(), "删除提醒",
                            "确定要删除当前的历史分析条件？", false, new DialogHelper.SafeClickListener() {

                                @Override
                                public void onClickListener_try(View v1, Dialog dialog) {
                                    dialog.dismiss();
                                    if (v1.getId() == R.id.dialog_cancel) {
                                        return;
                                    }

                                    // Rejoins every entry except the chosen one. For example,
                                    // items [a, b, c] with position 1 give "a#c". Deleting the
                                    // only entry leaves "", which reloads as an empty list.
                                    String historyString = "";
                                    for (int i = 0; i < historyItems.length; i++) {
                                        if (i == position) {
                                            continue;
                                        }
                                        String histirory = historyItems[i];
                                        if (TextUtils.isEmpty(historyString)) {
                                            historyString = histirory;
                                        }else{
                                            historyString += "#" + histirory;
                                        }

                                    }

                                    AppSettings.getInstance().setString(
                                            historyKey, historyString);

                                    reloadHistory();
                                    historyAdapter.notifyDataSetChanged();
                                }
                            });
            }
        }
    };

    class ViewHolder {
        TextView titleView;
        LinearLayout iconLayout;
        TextView contentView;
    }

    class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            // A null array, meaning no stored history, shows as an empty list.
            return historyItems == null? 0 : historyItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are never looked up through the adapter; the click handler reads historyItems
            // by position, so getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View v = view;
            // Recycled rows keep their ViewHolder in the tag, so the child lookups run only when a
            // row is first inflated.
            if (v == null) {
                v = View.inflate(activity, R.layout.liebiao_statistics_history_item, null);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) v.findViewById(R.id.statistics_history_item_title_tv);
                viewHolder.iconLayout = (LinearLayout) v.findViewById(R.id.statistics_history_lvitem_iv);
                viewHolder.contentView = (TextView) v.findViewById(R.id.statistics_history_item_content_tv);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            if (historyItems.length > 0) {

                String historyItem = historyItems[position];

                viewHolder.titleView.setText("");
                viewHolder.contentView.setText("");
                // The position tag and delete listener are set before the early returns, so rows
                // left blank can still be deleted.
                viewHolder.iconLayout.setTag(Integer.valueOf(position));
                viewHolder.iconLayout.setOnClickListener(deleteListener);

                // For an empty entry, or one whose table is not configured, the row is returned
                // with its text cleared.
                if (TextUtils.isEmpty(historyItem)) {
                    return v;
                }else{
                    // The '*' is escaped because split takes a regex. For example, "T*a,b;c;X"
                    // gives table "T", condition fields [a, b], stat fields [c] and zhibiao "X".
                    String[] sourceItems = historyItem.split("\\*");
                    String targetTable = sourceItems[0];
                    // If the table is not in the configuration, its display name and fields cannot
                    // be resolved, so the row stays blank.
                    if(ConfigManager.getInstance().getTableInfo(targetTable) == null){
                        return v;
                    }

                    String conditionPart = sourceItems[1];
                    String[] conditionItems = conditionPart.split(";");
                    String conditionFieldPart = conditionItems[0];
                    String[] conditionFields = conditionFieldPart.split(",");
                    String statFieldPart = conditionItems[1];
                    String[] statFields = statFieldPart.split(",");

                    String zhibiao = conditionItems[2];

                    String tableTitle = ConfigManager.getInstance().getTableInfo(targetTable).getDisplayName();

                    viewHolder.titleView.setText(tableTitle);

                    TableInfo targetTableInfo = ConfigManager.getInstance().getTableInfo(targetTable);
                    String history = "";
                    //分析条件
                    history += "分析条件：";
                    // Field names that the table does not define are skipped instead of shown.
                    for(int i=0; i<conditionFields.length; i++){
                        String conditionField = conditionFields[i];
                        FieldInfo fieldInfo = targetTableInfo.getField(conditionField);
                        if(fieldInfo != null) {
                            String fieldDsplayName = fieldInfo.displayName;
                            if(i==0){
                                history += fieldDsplayName;
                            }else{
                                history += "，" + fieldDsplayName;
                            }
                        }
                    }

                    //分析字段
                    history += "\n\n分析字段：";
                    for(int i=0; i<statFields.length; i++){
                        String stateField = statFields[i];
                        FieldInfo fieldInfo = targetTableInfo.getField(stateField);
                        if(fieldInfo != null) {
                            String fieldDsplayName = fieldInfo.displayName;

                            if(i==0){
                                history += fieldDsplayName;
                            }else{
                                history += "，" + fieldDsplayName;
                            }
                        }
                    }

                    //分析结果显示小计
                    history += "\n\n分析结果显示小计：";
                    // zhibiao is appended as stored, without lookup.
                    history += zhibiao;

                    viewHolder.contentView.setText(history);
                }

                //传递 listindex
                viewHolder.iconLayout.setTag(Integer.valueOf(position));
                viewHolder.iconLayout.setOnClickListener(deleteListener);

            }

            return v;
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

        // The view is inflated with attachToRoot false, because the fragment framework attaches
        // the returned view itself.
        rootView = inflater.inflate(R.layout.liebiao_analyze_history_fg, container, false);

        // The no-argument constructor leaves activity null, so the hosting activity is used
        // instead.
        if (activity == null) {
            activity = getActivity();
        }

        reloadHistory();
        initListView();

        return rootView;
    }

}
