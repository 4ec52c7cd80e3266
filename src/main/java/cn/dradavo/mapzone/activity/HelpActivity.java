/*
 * Builds the help screen: a search box, a search label and a problem list. The list is filled with
 * six placeholder rows, "0" to "5", through a string adapter. Nothing is wired to the search box
 * or label here.
 */
package cn.dradavo.mapzone.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.StringListAdapter;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.RunLogger;

import java.util.ArrayList;

public class HelpActivity extends MzTitleBarActivity {
    private ListView problemListView;

    private void fillSampleList() {
        // 示例数据
        ArrayList<String> stringArrayList = new ArrayList<>();
        // Builds the six labels as strings by joining the counter with an empty string.
        for (int i = 0; i < 6; i++) {
            stringArrayList.add(i + "");
        }

        StringListAdapter helpListAdapter = new StringListAdapter(this, stringArrayList);
        problemListView.setAdapter(helpListAdapter);

    }

    private void initView() {
        // These two views are looked up but not stored or given listeners.
        EditText helpEnterEditText = ((EditText) findViewById(R.id.help_enter_et));
        TextView helpFindTextView = ((TextView) findViewById(R.id.help_find_tv));
        // problemListView must be set here before fillSampleList attaches its adapter.
        problemListView = ((ListView) findViewById(R.id.help_problem_lv));
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle("帮助");
        reportMessage("帮助");
        RunLogger.log("HelpActivity，帮助");

        // Order matters: fillSampleList dereferences problemListView, which initView assigns.
        initView();
        fillSampleList();
    }

    /**
     * The help screen has no unsaved state, so back always closes it.
     */
    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

}
