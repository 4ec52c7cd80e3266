/*
 * Shows a list of named map scale ranges in a dialog and passes the chosen ScaleLevel to the
 * listener. show builds the levels and turns them into labels with levelsToStrings in the same
 * order, so a tapped position indexes straight back into the level list.
 */
package cn.dradavo.mapzone.project;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;

public class ScaleLevelDialog {
    public ScaleSelectedListener listener;
    public Context context;

    public ScaleLevelDialog(Context context) {
        this.context = context;
    }

    /**
     * A scale of 0 means no limit on that side. The first entry is unlimited at both ends, and the
     * last has no maxScale bound.
     */
    private ArrayList<ScaleLevel> buildScaleLevels() {
        ArrayList<ScaleLevel> scaleLevels = new ArrayList<>();
        scaleLevels.add(new ScaleLevel("保持显示", 0, 0));
        scaleLevels.add(new ScaleLevel("地块", 50000, 0));
        scaleLevels.add(new ScaleLevel("村级", 250000, 25000));
        scaleLevels.add(new ScaleLevel("乡级", 500000, 100000));
        scaleLevels.add(new ScaleLevel("县级", 1000000, 250000));
        scaleLevels.add(new ScaleLevel("市级", 0, 500000));
        return scaleLevels;
    }

    public void setListener(ScaleSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        RunLogger.log("");
        ArrayList<ScaleLevel> scaleLevels = buildScaleLevels();
        String[] strings = levelsToStrings(scaleLevels);

        //设置listview样式 ↓
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_content_listview, null);
        ListView list_content = (ListView) view.findViewById(R.id.listview_dialog_content);
        list_content.setDivider(null);
        list_content.setPadding(64, 0, 64, 0);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.dialog_tv_item, strings);
        list_content.setAdapter(adapter);
        AlertDialog dialog = DialogHelper.getInstance().showViewDialog(context, view, true);
        list_content.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick_try(AdapterView<?> adapterView, View view, int position, long l) {
                // The dialog closes before the listener runs; with no listener set, a tap only
                // closes it.
                dialog.dismiss();
                if (listener != null) {
                    listener.onScaleSelected(scaleLevels.get(position));
                }
            }
        });
        //设置listview样式 ↑

    }

    public String[] levelsToStrings(ArrayList<ScaleLevel> scaleLevels) {
        RunLogger.log("");
        int size = scaleLevels.size();
        String[] strings = new String[size];
        for (int i = 0; i < size; i++) {
            strings[i] = scaleLevels.get(i).toString();
        }
        return strings;
    }

    public class ScaleLevel {
        /**
         * Both values are denominators of 1:N scales, and 0 stands for no limit.
         */
        public int maxScale;
        public int minScale;
        public String levelName;

        public ScaleLevel(String levelName, int maxScale, int minScale) {
            this.maxScale = maxScale;
            this.minScale = minScale;
            this.levelName = levelName;
        }

        /**
         * Values below 10000 print as plain digits. Larger ones are divided by 10000 and shown to
         * one decimal with the 万 suffix; for example, 25000 becomes "2.5万".
         */
        public String formatScale(int scale) {
            if (scale < 10000) {
                return String.valueOf(scale);
            } else {
                return String.format("%.1f万", scale / 10000.0);
            }
        }

        @Override
        public String toString() {
            // Prints the min before the max. Example: ("村级", 250000, 25000) gives
            // "村级[1:2.5万-1:25.0万]", and a 0 on either side prints "不限".
            String max = (maxScale == 0) ? "不限" : "1:" + formatScale(maxScale);
            String min = (minScale == 0) ? "不限" : "1:" + formatScale(minScale);
            return levelName + "[" + min + "-" + max + "]";
        }
    }

    public interface ScaleSelectedListener {
        /**
         * Called once per tap with the level at the tapped position.
         */
        void onScaleSelected(ScaleLevel scaleLevel);
    }
}
