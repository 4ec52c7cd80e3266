/*
 * Shows a screen for choosing sort fields. It reads the available fields, the fields already
 * chosen and a request code from the launching intent, and hands both lists to a SortListFragment.
 * When the button is pressed, it sends the non-empty chosen fields back as a "sort_list" broadcast
 * and closes.
 */
package com.draderio.mapzone.sort;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.draderio.R;
import com.calvira.dradavo.base.MzTryActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class SortListActivity extends MzTryActivity {
    private int requestCode;
    private ArrayList<SortField> allFields = new ArrayList<>();
    private ArrayList<SortField> usedFields = new ArrayList<>();
    private SortListFragment sortFragment;

    private void initSortList() {
        // 获取传递的值
        this.requestCode = this.getIntent().getIntExtra("requestCode", -1);
        Serializable allFieldsExtra = this.getIntent().getSerializableExtra("allFields");
        if (allFieldsExtra != null) {
            this.allFields = (ArrayList<SortField>) allFieldsExtra;
        } else {
            this.allFields = new ArrayList<>();
        }
        // 设置第一个为空
        allFields.add(0, new SortField("空", ""));


        Serializable usedFieldsExtra = this.getIntent().getSerializableExtra("usedFields");
        if (usedFieldsExtra != null) {
            usedFields = (ArrayList<SortField>) usedFieldsExtra;
        }
        //如果4个字段没有添加,设置4个为""
        while (this.usedFields.size() < 4) {
            this.usedFields.add(new SortField("", ""));
        }
        //设置Fragment的视图
        this.sortFragment = new SortListFragment().createWithFields(this.allFields, this.usedFields);
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frame_sort_list, this.sortFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_sort_list);
        this.initSortList();
    }

    //按钮事件
    public void doClick(View view) {
        Intent intent = new Intent();
        // Remove the empty fields.
        for (int i = this.usedFields.size() - 1; i >= 0; i--) {
            if (this.usedFields.get(i).isEmpty()) {
                this.usedFields.remove(i);
            }
        }

        intent.setAction("sort_list");
        intent.putExtra("usedFields", this.usedFields);
        intent.putExtra("requestCode", requestCode);
        this.sendBroadcast(intent);
        this.finish();
    }
}
