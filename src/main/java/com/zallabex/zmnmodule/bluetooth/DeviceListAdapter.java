/*
 * Backs a device ListView in which each row shows a DeviceItem's name and address and highlights
 * the one selected row. Each row also shows whether the device is the one RtkBluetoothManager
 * reports as connected. Failing that, it shows whether the device's address equals the one read
 * from the CONNECT_RTK_MAC preference. The adapter keeps the caller's list reference, so the owner
 * adds items to that list and calls notifyDataSetChanged to refresh. Selection is an index the
 * owner sets, with -1 meaning none.
 */
package com.zallabex.zmnmodule.bluetooth;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<DeviceItem> devices;
    /**
     * Index of the highlighted row; the initial -1 matches no position, so no row is highlighted
     * until the owner sets one.
     */
    private int selectedPosition = -1;

    public DeviceListAdapter(Context context, List<DeviceItem> devices) {
        this.context = context;
        this.devices = devices;
    }

    /**
     * Replaces the backing list reference without redrawing; callers follow with
     * notifyDataSetChanged.
     */
    public void setDevices(List<DeviceItem> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceItem getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an item's id changes if items before it shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        // A view is inflated only when no recycled row is offered; the ViewHolder stored as its
        // tag caches the child lookups so recycled rows skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.bluetooth_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = view.findViewById(R.id.item_name);
            viewHolder.macView = view.findViewById(R.id.item_mac);
            viewHolder.layout = view.findViewById(R.id.item_layout);
            viewHolder.connectIcon = view.findViewById(R.id.connect_bluetooth);
            viewHolder.lastConnectView = view.findViewById(R.id.last_connect);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        DeviceItem item = devices.get(position);
        viewHolder.nameView.setText(item.getName());
        viewHolder.macView.setText(item.getAddress());

        // Both branches set the background because a recycled row may still carry the highlight of
        // the row it showed before.
        if (position == selectedPosition) {
            viewHolder.layout.setBackgroundResource(R.color.gps_blue);
        } else {
            viewHolder.layout.setBackgroundResource(R.drawable.mlist_item_bg);
        }
        DeviceItem connect = RtkBluetoothManager.getInstance(null).getDevice();
        // A row matching the connected device's address shows the connect icon and never the
        // last-connect label. Otherwise the label appears only when the stored CONNECT_RTK_MAC
        // address is non-empty and equal to the row's.
        if(connect != null && connect.getAddress().equals(item.getAddress())) {
            viewHolder.connectIcon.setVisibility(View.VISIBLE);
            viewHolder.lastConnectView.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.connectIcon.setVisibility(View.INVISIBLE);
            viewHolder.lastConnectView.setVisibility(View.INVISIBLE);
            String address = AppSettings.getInstance().getPreferenceString("CONNECT_RTK_MAC");
            if(!TextUtils.isEmpty(address)) {
                if(item.getAddress().equals(address)) {
                     viewHolder.lastConnectView.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Caches one row's child views and is stored as that row view's tag.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView macView;
        public TextView lastConnectView;
        public View layout;
        public ImageView connectIcon;
    }
}
