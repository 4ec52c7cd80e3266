package cn.dradavo.mapzone.adapter;

import android.content.Context;

import app.transfer.bean.SchemeBean;

import java.util.List;

/**
 * The list of the data download schemes the server offers, each by its name.
 */
public class SchemeAdapter extends NameListAdapter<SchemeBean> {

    public interface SchemeItemClickListener extends ItemClickListener {
    }

    public SchemeAdapter(Context context, List<SchemeBean> items) {
        super(context, items);
    }

    public void setOnItemClickListener(SchemeItemClickListener listener) {
        setItemClickListener(listener);
    }

    @Override
    protected String nameOf(SchemeBean item) {
        return item.getSchemeName();
    }
}
