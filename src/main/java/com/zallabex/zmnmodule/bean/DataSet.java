/*
 * Collects business records in insertion order and groups them by the calendar day taken from each
 * record's insertDate. dateList holds each distinct day string once, in first-seen order, and map
 * links each day to its records. addRow updates the row list and both groupings at once; setRows
 * replaces the row list and then rebuilds the day groups from it.
 */
package com.zallabex.zmnmodule.bean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class DataSet {
    /**
     * getRows returns this list itself, so rows added through it skip the day grouping.
     */
    ArrayList<BusinessContentBean> rows = new ArrayList();
    LinkedHashMap<String, ArrayList<BusinessContentBean>> map = new LinkedHashMap<>();
    List<String> dateList = new ArrayList<>();

    public DataSet() {
    }

    /**
     * 添加子项
     * @param bean 子项
     */
    public void addRow(BusinessContentBean bean) {
        // The row is added before parsing, so a record whose insertDate is missing or malformed
        // stays in rows but joins no group, and the error is dropped silently.
        rows.add(bean);
        //根据日期自动分组
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // insertDate must match "yyyy-MM-dd HH:mm:ss", and only its date part becomes the key, so
        // two records from different hours of one day share a group.
        try {
            Date date = sdf.parse(bean.getInsertDate());
            String timeString = new SimpleDateFormat("yyyy-MM-dd").format(date);
            if (!dateList.contains(timeString)) {
                dateList.add(timeString);

            }
            if (map.containsKey(timeString)) {
                map.get(timeString).add(bean);
            } else {
                ArrayList<BusinessContentBean> list = new ArrayList<>();
                list.add(bean);
                map.put(timeString, list);
            }


        } catch (Exception e) {
        }


    }

    public BusinessContentBean get(int position) {
        // A position past the end returns null: with three rows, position 3 gives null. A negative
        // position is not caught here and is passed on to rows.get.
        if (rows == null || rows.size() - 1 < position) {
            return null;
        }
        return rows.get(position);
    }

    public int size() {
        if (rows == null) {
            return 0;
        }
        return rows.size();

    }

    public LinkedHashMap<String, ArrayList<BusinessContentBean>> getMap() {
        return map;
    }

    public List<BusinessContentBean> getRows() {
        return rows;
    }

    public void setRows(ArrayList<BusinessContentBean> rows) {
        this.rows = rows;
        // dateList and map are not cleared first, so days from earlier rows remain; each day found
        // here gets a freshly built list that replaces any earlier one.
        try {
            for (BusinessContentBean bean : rows) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(bean.getInsertDate());
                String timeString = new SimpleDateFormat("yyyy-MM-dd").format(date);
                if (!dateList.contains(timeString)) {
                    dateList.add(timeString);

                }
            }
            // This second pass reparses every row for every day, so the work grows with days times
            // rows.
            for (String key : dateList) {
                ArrayList<BusinessContentBean> list = new ArrayList<>();
                for (BusinessContentBean bean : rows) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = sdf.parse(bean.getInsertDate());
                    String timeString = new SimpleDateFormat("yyyy-MM-dd").format(date);

                    if (key.equals(timeString)) {
                        list.add(bean);
                    }
                }
                map.put(key, list);
            }
        } catch (ParseException e) {
            // A ParseException in either pass stops the rest of the rebuild. A failure in the
            // first pass can leave days in dateList that have no entry in map.
            e.printStackTrace();
        }
    }

    public List<String> getDateList() {
        return dateList;
    }


}
