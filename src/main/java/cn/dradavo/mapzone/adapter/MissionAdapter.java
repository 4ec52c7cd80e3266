package cn.dradavo.mapzone.adapter;

import android.content.Context;

import app.transfer.model.MissionInfo;

import java.util.List;

/**
 * The list of the download missions the server assigns, each by its name.
 */
public class MissionAdapter extends NameListAdapter<MissionInfo> {

    public interface MissionItemClickListener extends ItemClickListener {
    }

    public MissionAdapter(Context context, List<MissionInfo> items) {
        super(context, items);
    }

    public void setOnItemClickListener(MissionItemClickListener listener) {
        setItemClickListener(listener);
    }

    @Override
    protected String nameOf(MissionInfo item) {
        return item.getName();
    }
}
