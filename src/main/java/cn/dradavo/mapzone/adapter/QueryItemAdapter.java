package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import cn.dradavo.mapzone.bean.QueryData;

import com.draderio.core.data.table.CheckErrorRecord;

/**
 * One page per query result (queryBean.count pages, by absolute index), each listing the shown
 * fields' titles and display values of that record; "*" as the field list shows every field.
 */
public class QueryItemAdapter extends PagerAdapter {
    private Context context;
    private QueryData queryData;

    public QueryItemAdapter(Context context, QueryData queryData) {
        this.context = context;
        this.queryData = queryData;
    }

    /** Rebuilds the pages, after the layer's settings changed. */
    public void refresh() {
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).setText(describe(queryData.getDataRow(pages.keyAt(i))));
        }
        notifyDataSetChanged();
    }

    public void release() {
        queryData.cache.clear();
    }

    @Override
    public int getCount() {
        return queryData.queryBean.count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView text = new TextView(context);
        text.setText(describe(queryData.getDataRow(position)));
        pages.put(position, text);
        ScrollView page = new ScrollView(context);
        page.addView(text);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pages.remove(position);
    }

    private String describe(CheckErrorRecord row) {
        if (row == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        String[] fields = queryData.showFields();
        if (fields.length == 1 && "*".equals(fields[0])) {
            for (int i = 0; i < row.getFieldCount(); i++) {
                text.append(row.getFieldName(i)).append("：").append(row.getDisplayValue(row.getFieldName(i))).append('\n');
            }
            return text.toString();
        }
        String[] titles = queryData.getTitles();
        for (int i = 0; i < fields.length; i++) {
            text.append(titles[i]).append("：").append(row.getDisplayValue(fields[i])).append('\n');
        }
        return text.toString();
    }

    /** The text of each page in view, by position. */
    private final SparseArray<TextView> pages = new SparseArray<>();
    private int currentPosition;

    /** The page shown now, which updateRow fills. */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /** Shows the row on the current page, once it has been read. */
    public void updateRow(CheckErrorRecord row) {
        TextView text = pages.get(currentPosition);
        if (text != null) {
            text.setText(describe(row));
        }
    }
}
