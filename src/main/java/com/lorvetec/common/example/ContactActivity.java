/*
 * Shows a contact picker. The "contacts" dictionary is taken from the in-memory cache and sorted,
 * then given to a RecyclerView adapter and a header decoration. It is also grouped into
 * first-letter sections for a side bar. Touching the side bar shows a centred popup with the
 * current letter; moving or lifting the finger scrolls so that letter's first entry is at the top.
 * About one second after release the popup is dismissed. letterPositions is filled by
 * buildSectionLetters during initView and read by the side bar callbacks.
 */
package com.lorvetec.common.example;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.dict.MemoryDictCache;
import com.lorvetec.common.view.contacts.ContactAdapter;
import com.lorvetec.common.view.contacts.ContactHeaderDecoration;
import com.lorvetec.common.view.contacts.SideBar;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.error.ContextTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择人员界面
 *
 */
public class ContactActivity extends MzTitleBarActivity {

    /**
     * Kept as a field so the side bar callbacks can call scrollToPositionWithOffset on it.
     */
    private LinearLayoutManager layoutManager;
    private ContactAdapter adapter;

    /**
     * Created on the first showLetterHint call and then reused for every later letter.
     * letterHintView keeps the inflated layout so only its text needs updating.
     */
    private PopupWindow letterHintPopup;
    private View letterHintView;
    /**
     * Maps an upper-case section letter ('#' for entries whose pinyin starts with a digit) to the
     * adapter index of that section's first entry.
     */
    private HashMap<String, Integer> letterPositions;
    private ContactHeaderDecoration headerDecoration;

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);

        setTitle("选择人员");
        setContentView(R.layout.activity_test);          // 主布局
        initView();
    }

    private void hideLetterHintDelayed() {
        // 延迟关闭字母提示框
        getWindow().getDecorView().postDelayed(new ContextTask(this) {
            @Override
            public void execute() {
                letterHintPopup.dismiss();
            }
        }, 1000);
    }

    private void showLetterHint(String letter) {
        // 显示字母提示框
        if (letterHintPopup == null) {
            LayoutInflater inflater = getLayoutInflater();
            letterHintView = inflater.inflate(R.layout.dialog_letter_hint, null);
            letterHintPopup = new PopupWindow(letterHintView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            letterHintPopup.setOutsideTouchable(true);
        }
        TextView textView = letterHintView.findViewById(R.id.dialog_letter_hint_textview);
        textView.setText(letter);

        // Showing is posted to the decor view's queue instead of done inline. The popup is
        // anchored to the content view and centred with no offset.
        getWindow().getDecorView().post(new ContextTask(this) {
            @Override
            public void execute() {
                letterHintPopup.showAtLocation((View) getWindow()
                        .getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
            }
        });
    }

    private void initView() {

        // 设置RecyclerView
        RecyclerView recyclerView = findViewById(R.id.rv_recycler_view_test_activity);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ContactAdapter(this);
        DictData dictData = MemoryDictCache.getInstance().getDict("contacts");
        // Sorting has to happen before setContactData and buildSectionLetters. Grouping only
        // compares each entry with the one before it, and the indices stored in letterPositions
        // must match the order the adapter shows.
        dictData.sort();
        headerDecoration = new ContactHeaderDecoration(this);
        setContactData(dictData.getEntries());
        recyclerView.setAdapter(adapter);

        SideBar sideBar = findViewById(R.id.side_bar_test_activity);
        sideBar.setNavigators(buildSectionLetters(dictData.getEntries()));
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchDown(String letter) {
                showLetterHint(letter);
            }

            @Override
            public void onTouchMove(String letter) {
                showLetterHint(letter);
                // Unlike onTouchDown, which only shows the hint, move and up also scroll. Offset 0
                // puts the section's first row at the top edge of the list.
                int position = letterPositions.get(letter);
                layoutManager.scrollToPositionWithOffset(position, 0);
            }

            @Override
            public void onTouchUp(String letter) {
                int position = letterPositions.get(letter);
                layoutManager.scrollToPositionWithOffset(position, 0);
                hideLetterHintDelayed();
            }
        });
    }

    /**
     * Walks the entries once, starting a new section whenever the first pinyin character differs
     * from the previous entry's; digits are folded to '#'. For example, pinyin "an", "bo", "bi",
     * "3x" gives letters A, B, # with positions A→0, B→1, #→3.
     */
    private List<String> buildSectionLetters(List<DictEntry> entries) {
        letterPositions = new HashMap<>();
        List<String> letters = new ArrayList<>();
        char oldch = 0;
        int idx = 0;
        for (DictEntry record : entries) {
            char ch = record.getPinyin().charAt(0);
            if (ch >= '0' && ch <= '9') {
                ch = '#';
            }
            if (ch != oldch) {
                letterPositions.put(String.valueOf(ch).toUpperCase(), idx);
                letters.add(String.valueOf(ch).toUpperCase());
            }
            idx++;
            oldch = ch;
        }
        return letters;
    }
    
    /**
     * The adapter and the header decoration get the same list, so section headers line up with the
     * rows.
     */
    private void setContactData(List<DictEntry> contactList) {
        adapter.setData(contactList);
        headerDecoration.setData(contactList);
    }
}
