/*
 * Reloads the dictionary manager held by ConfigManager, then copies each dictionary's name, in
 * list order, into a plain ListView and shows how many there are. A tap maps the row position back
 * to the same index in the kept dictionaries list and opens a dialog of that dictionary's items.
 * The "导入" menu item only starts OpenZdbActivity with the openWith extra set to 2; nothing here
 * refreshes the list when that activity returns.
 */
package cn.dradavo.mapzone.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;
import com.draderio.base.data.dict.Dictionary2;
import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.table.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionary management: the open project's dictionaries by name; a tap lists one dictionary's
 * codes and names.
 */
public class DictionaryManagerActivity extends MzTitleBarActivity {

    /**
     * Kept after onInitialize so a row position, which indexes names, can be mapped back to the
     * dictionary itself; both lists share one order.
     */
    private List<Dictionary2> dictionaries;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_dictionary_manager);
        setTitle("字典管理");
        reportMessage("字典管理");
        // reload is called before getDictionaries, so the list is read from the manager after
        // reloading rather than from whatever it held before.
        ConfigManager.getInstance().getDictionaryManager().reload();
        dictionaries = ConfigManager.getInstance().getDictionaryManager().getDictionaries();
        List<String> names = new ArrayList<>();
        for (Dictionary2 dictionary : dictionaries) {
            names.add(dictionary.getName());
        }
        ((TextView) findViewById(R.id.tv_dictionary_count)).setText("共 " + names.size() + " 个字典");
        ListView list = findViewById(R.id.lv_dictionary_manager);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> parent, View view, int position, long id) {
                // Positions are always in range, since the adapter's rows were built one for one
                // from this same list.
                showItems(dictionaries.get(position));
            }
        });
        // Dictionaries of another .zdb: OpenZdbActivity picks it (mode 2), ImportDictionaryActivity copies them.
        addTextMenuItem("导入", new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                startActivity(new Intent(DictionaryManagerActivity.this, OpenZdbActivity.class).putExtra("openWith", 2));
            }
        });
    }

    /**
     * Builds one display row per item and shows them as a read-only list: the item listener is
     * null and "关闭" only closes the dialog. A dictionary with no items gives a dialog with its
     * title, an empty list and the close button.
     */
    private void showItems(Dictionary2 dictionary) {
        List<String> rows = new ArrayList<>();
        for (DictionaryItem item : dictionary.getItems()) {
            // Code and name are joined by two spaces, so code "01" with name "A" becomes "01  A".
            rows.add(item.code + "  " + item.name);
        }
        new AlertDialog.Builder(this).setTitle(dictionary.getName())
                .setItems(rows.toArray(new String[0]), null)
                .setPositiveButton("关闭", null).show();
    }
}
