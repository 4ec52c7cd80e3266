/*
 * Groups every notice from the config DAO's queryAll by the text before the first space in its
 * message time and feeds them to an expandable list as date groups with notice children. The
 * constructor fills dates, which holds group order by first appearance, and notesByDate, which
 * maps each date to its notices in query order. Every count, group and child lookup goes through
 * these two fields. Child rows use a holder kept in the view tag, and each bind shows the content
 * and full time while hiding the picture area, upload icon and more button. Group rows display the
 * date string.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.db.DatabaseManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TimelineExpandableAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater = null;
    /**
     * Index is groupPosition; each date is stored once, in the order first met while loading.
     */
    private List<String> dates = new ArrayList<>();
    /**
     * Same keys as dates; each list holds at least one notice, added in query order.
     */
    private LinkedHashMap<String,List<XhNotice>> notesByDate = new LinkedHashMap<>();

    public TimelineExpandableAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Data is read only at construction; the collections are never rebuilt afterwards.
        loadNotices();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        TimelineChildHolder holder;
        // A new row gets a holder attached as its tag, and a recycled row gets its existing holder
        // back so bind can overwrite its views.
        if (convertView == null) {
            holder = new TimelineChildHolder();
            convertView = inflater.inflate(
                    R.layout.a_timeline_child_status_item, null);
            convertView.setTag(holder);
        } else {
            holder = (TimelineChildHolder) convertView.getTag();
        }
        // Params are applied on every call, covering recycled rows as well as new ones.
        convertView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.bind(convertView, groupPosition, childPosition);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Lookup goes date string then list, so an out-of-range groupPosition throws from
        // dates.get.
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
        // Holder is rebuilt per call and never attached to the view, so each call looks the
        // TextView up again.
        TimelineGroupHolder holder = new TimelineGroupHolder();
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.a_time_line_group_status_item, null);
        }
        holder.groupName = (TextView) convertView
                .findViewById(R.id.one_status_name);
        // The group header text is the raw date key, for example "A" for times like "A B".
        holder.groupName.setText(dates.get(groupPosition));

        return convertView;
    }

    private void loadNotices() {
        // A null result returns early with both collections empty, giving zero groups.
        List<XhNotice> notices = DatabaseManager.getInstance().getConfigDao().queryAll();
        if (notices == null)
            return;
        for (XhNotice notice : notices) {
            // Text before the first space becomes the group key; a time without a space becomes
            // its own key in full.
            String date = notice.getMsg_time().split(" ")[0];
            // contains scans the list, so each notice adds a pass over the known dates.
            if (!dates.contains(date))
                dates.add(date);
            // Starts a list on the first notice for a date and appends afterwards, keeping the map
            // and dates in step.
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

    private class TimelineGroupHolder {
        TextView groupName;
    }

    private class TimelineChildHolder {

        public TextView businessContent;

        public ImageView uploadIcon;

        public TextView timeText;

        public ImageView moreButton;

        public GridView picGrid;

        public LinearLayout pictureLayout;

        XhNotice notice;

        public void bind(View convertView, int groupPosition, int childPosition) {

            // Uses the same date-then-index lookup as getChild, so the row always matches the
            // current positions.
            notice = notesByDate.get(dates.get(groupPosition)).get(childPosition);
            moreButton = (ImageView) convertView
                    .findViewById(R.id.time_line_item_more);
            timeText = (TextView) convertView
                    .findViewById(R.id.time_line_item_time);
            LinearLayout businessLinear = (LinearLayout) convertView
                    .findViewById(R.id.time_line_list_item_business_layout);
            businessContent = (TextView) convertView
                    .findViewById(R.id.time_line_list_item_business_layout_content);
            uploadIcon = (ImageView) convertView
                    .findViewById(R.id.time_line_item_upload);
            picGrid = (GridView) convertView.findViewById(R.id.time_line_item_pic_gridview);
            pictureLayout = (LinearLayout) convertView.findViewById(R.id.layout_picture);
            // These views are hidden on every bind, so a recycled row never keeps an earlier
            // visible state for them.
            picGrid.setVisibility(View.GONE);
            pictureLayout.setVisibility(View.GONE);

            businessContent.setText(notice.getMsg_content());
            uploadIcon.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
            // Unlike the grouping key, the full message time is shown, date part included.
            timeText.setText(notice.getMsg_time());
            moreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public XhNotice getChild(int groupPosition, int childPosition) {
        // Throws if either position is out of range, since both lookups use List.get.
        return notesByDate.get(dates.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the index within its group, so two groups can share ids, which matches
        // hasStableIds returning false.
        return childPosition;
    }
}
