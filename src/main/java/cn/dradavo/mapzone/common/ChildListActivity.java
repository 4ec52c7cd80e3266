/*
 * Shows the records of a child table that belong to one parent record. The intent's extras name
 * the table, the relation field and value, a data key and the parent table. A
 * ChildDataListFragment built from these extras fills the layout's container. The title uses the
 * table's alias name when ConfigManager finds the table. Extras are read before the view is set
 * up, because initView passes them on.
 */
package cn.dradavo.mapzone.common;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.childtable.ChildDataListFragment;

import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.MzTitleBarActivity;

public class ChildListActivity extends MzTitleBarActivity {

    private String tableName;
    private String relationField;
    private String relationValue;
    private String dataKey;
    private TableInfo tableInfo;
    private String parentTableName;


    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_child_table_list_data);
        loadIntentExtras(getIntent());
        initView();
    }


    private void loadIntentExtras(Intent intent) {
        // With no intent, every field stays null, the title falls back to the plain one and the
        // fragment gets null arguments.
        if (intent == null) {
            return;
        }
        tableName = intent.getStringExtra("tableName");
        relationField = intent.getStringExtra("relationField");
        relationValue = intent.getStringExtra("relationValue");
        dataKey = intent.getStringExtra("dataKey");
        parentTableName = intent.getStringExtra("parentTableName");
        tableInfo = ConfigManager.getInstance().findTable(tableName);
    }

    private void initView() {
        if (tableInfo != null) {
            setTitle(tableInfo.getAliasName() + "列表");
        } else {
            setTitle("列表");
        }
        // After recreation the fragment manager has already restored the fragment, so only the
        // data key and parent name are passed again and no second fragment is added.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fl_layout_child_table_activity);
        if (restored instanceof ChildDataListFragment) {
            ((ChildDataListFragment) restored).setDataKey(dataKey);
            ((ChildDataListFragment) restored).setParentTableName(parentTableName);
            return;
        }
        ChildDataListFragment dataListFragment = ChildDataListFragment.newInstance(tableName, relationField, relationValue);
        dataListFragment.setDataKey(dataKey);
        dataListFragment.setParentTableName(parentTableName);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_layout_child_table_activity, dataListFragment);
        // Commits even after the state is saved, at the cost of losing this transaction if the
        // activity is then destroyed and restored.
        transaction.commitAllowingStateLoss();
    }
    @Override
    protected boolean isBackIntercepted() {
        // Back always finishes the activity, then returns false.
        finish();
        return false;
    }
}
