/*
 * Holds a list of ItemBean children that is empty after construction, whatever JSON is passed;
 * callers fill it through setChildList or through the returned list.
 */
package com.zallabex.zmnmodule.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class SteerBean  {

   private ArrayList<ItemBean> childList=new ArrayList<>();
   public SteerBean(JSONObject jsonObject) {
    }


    public ArrayList<ItemBean> getChildList() {
        return childList;
    }

    public void setChildList(ArrayList<ItemBean> childList) {
        this.childList = childList;
    }
}
