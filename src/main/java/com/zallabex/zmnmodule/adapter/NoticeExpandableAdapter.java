/*
 * Groups every notice returned by the config DAO's queryAll by the date part of its message time
 * and serves them to an expandable list, with one group per date and one child per notice. The
 * constructor loads the data once into two fields that every position-based method reads. dates
 * fixes the group order and notesByDate maps each date to its notices. Child rows keep a holder in
 * the view tag that rebinds on each call and shows the content and the time of day. Group rows
 * show the date string.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NoticeExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater = null;
    /**
     * Group order: index equals groupPosition, and each date appears once, in the order it is
     * first seen in the query result.
     */
    private List<String> dates = new ArrayList<>();
    /**
     * Keyed by the same strings as dates, so every entry in dates has a non-empty list here.
     */
    private LinkedHashMap<String,List<XhNotice>> notesByDate = new LinkedHashMap<>();

    public NoticeExpandableAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both collections are filled only here, so the adapter reflects the database as it was at
        // construction.
        loadNotices();
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NoticeChildHolder holder;
        // A newly inflated row gets a fresh holder stored as its tag, and a recycled row reuses
        // the holder already attached.
        if (convertView == null) {
            holder = new NoticeChildHolder();
            convertView = inflater.inflate(R.layout.a_notice_child_status_item, null);
            convertView.setTag(holder);
        } else {
            holder = (NoticeChildHolder) convertView.getTag();
        }
        // Layout params are reset on every call, whether the row is new or recycled.
        convertView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.bind(convertView, groupPosition, childPosition);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Never null for a valid position, because loadNotices adds a date to dates and to the map
        // together.
        return notesByDate.get(dates.get(groupPosition)).size();
    }

    @Override
    public List<XhNotice> getGroup(int groupPosition) {
        return notesByDate.get(dates.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return dates.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The holder is created on every call and not stored; it only carries the TextView for
        // this call.
        NoticeGroupHolder holder = new NoticeGroupHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.a_time_line_group_status_cd_item, null);
        }
        holder.groupName = (TextView) convertView
                .findViewById(R.id.one_status_name);
        holder.groupName.setText(dates.get(groupPosition));

        return convertView;
    }

    private void loadNotices() {
        // A null result leaves both collections empty, so getGroupCount returns 0 and the list
        // shows nothing.
        List<XhNotice> notices = DatabaseManager.getInstance().getConfigDao().queryAll();
        if (notices == null)
            return;
        for (XhNotice notice : notices) {
            // The date is the text before the first space, for example "A B" gives "A"; a time
            // with no space uses the whole string as the date.
            String date = notice.getMsg_time().split(" ")[0];
            // contains is a linear scan of dates, so loading costs grow with the number of
            // distinct dates.
            if (!dates.contains(date))
                dates.add(date);
            // The first notice for a date creates its list; later ones append, keeping query order
            // within each group.
            if (notesByDate.get(date) == null) {
                List<XhNotice> xhNoticeList = new ArrayList<>();
                xhNoticeList.add(notice);
                notesByDate.put(date, xhNoticeList);
            } else {
                notesByDate.get(date).add(notice);
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

    private class NoticeGroupHolder {
        TextView groupName;
    }

    private class NoticeChildHolder {

        public TextView contentText;

        public TextView timeText;

        XhNotice notice;

        public void bind(View convertView, int groupPosition, int childPosition) {

            // Looks the notice up the same way getChild does, so it rebinds from the current
            // position on every call.
            notice = notesByDate.get(dates.get(groupPosition)).get(childPosition);
            TextView title = (TextView) convertView.findViewById(R.id.tv_notice_title);
            timeText = (TextView) convertView.findViewById(R.id.tv_notice_title_time);
            contentText = (TextView) convertView.findViewById(R.id.tv_notice_content);

            String time = notice.getMsg_time();
            // For exactly two space-separated parts, only the second part is shown, so "A B" shows
            // "B". Any other count, such as "A B C", or no space at all, shows the full string.
            if (time.contains(" ")){
                String [] timeArray = time.split(" ");
                if (timeArray.length == 2){
                    time = "" + timeArray[1];
                }else {
                    time = "" + notice.getMsg_time();
                }
                timeText.setText(time);
            }else {
                timeText.setText("" + notice.getMsg_time());
            }

            contentText.setText(notice.getMsg_content());
        }
    }

    public XhNotice getChild(int groupPosition, int childPosition) {
        return notesByDate.get(dates.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within a group, so they repeat across groups; hasStableIds returns
        // false accordingly.
        return childPosition;
    }
}
