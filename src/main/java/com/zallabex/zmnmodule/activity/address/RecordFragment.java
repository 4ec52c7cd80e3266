/*
 * Shows two grids of business entries taken from the map held by BusinessCheckManager. createView
 * first calls loadBusinessNames, which rebuilds businessList through filterBusinesses so that it
 * holds every entry except the one keyed "ATTENDANCE". That list feeds the first grid. The second
 * grid gets a one-element list holding only the "ATTENDANCE" entry, so between them the two grids
 * show the whole map.
 */
package com.zallabex.zmnmodule.activity.address;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.calvira.dradavo.base.BaseFragment;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.adapter.BusinessGridAdapter;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.business.BusinessCheckManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordFragment extends BaseFragment {

    /**
     * Gets one "name$key$icon" string per entry each time loadBusinessNames runs; nothing clears
     * it, so repeated calls append duplicates.
     */
    private List<String> businessNames = new ArrayList<>();
    /**
     * Replaced wholesale by loadBusinessNames; the first grid's adapter keeps whichever list was
     * assigned when createView built it.
     */
    List<BusinessStruct>businessList=new ArrayList<>();

    /**
     * Copies the map's values in its key iteration order, skipping the attendance key. An empty
     * map yields an empty list, and a null value stored under another key is added as null.
     */
    public List<BusinessStruct> filterBusinesses(Map<String,BusinessStruct> businessStructs){
        List<BusinessStruct> businessStructList=new ArrayList<>();
        Iterator<String> iterator = businessStructs.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Log.e("getData",key);
            // The match ignores case, so "attendance" or "Attendance" is dropped as well.
            if(key.equalsIgnoreCase("ATTENDANCE")){
                continue;
            }
            BusinessStruct bs = businessStructs.get(key);
            businessStructList.add(bs);
        }
        return businessStructList;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cd_fragment_xh_record, container, false);

        // Must run before the adapter is built, because it reassigns businessList rather than
        // filling the existing list.
        loadBusinessNames();
        GridView gvRecord = (GridView) v.findViewById(R.id.gv_recordfrg);
        BusinessGridAdapter recordGridAdapter = new BusinessGridAdapter(getActivity(), businessList);
        gvRecord.setAdapter(recordGridAdapter);
        recordGridAdapter.notifyDataSetChanged();

        GridView gvRecord2=v.findViewById(R.id.gv_recordfrg2);
        List<BusinessStruct>businessList2=new ArrayList<>();
        // This lookup is case-sensitive, unlike the filter above. If the map has no entry under
        // exactly "ATTENDANCE", the list holds a single null.
        BusinessStruct bs=BusinessCheckManager.getInstance().getBusinessStructs().get("ATTENDANCE");
        businessList2.add(bs);
        BusinessGridAdapter recordGridAdapter2 = new BusinessGridAdapter(getActivity(), businessList2);
        gvRecord2.setAdapter(recordGridAdapter2);
        recordGridAdapter2.notifyDataSetChanged();


        // An empty listener makes the root view clickable, so taps on blank areas are consumed
        // here instead of reaching views underneath.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return v;
    }

    public void loadBusinessNames() {
        {
            Map<String, BusinessStruct> businessStructs = BusinessCheckManager.getInstance().getBusinessStructs();
            Iterator<String> iterator = businessStructs.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Unlike filterBusinesses, this pass skips "ZNRZ" (any case) and keeps
                // "ATTENDANCE".
                if (key.equalsIgnoreCase("ZNRZ")) {
                    continue;
                }
                BusinessStruct bs = businessStructs.get(key);
                // For example, name "A", key "b" and icon "c" produce "A$b$c".
                businessNames.add(bs.getName() + "$" + bs.getKey() + "$" + bs.getIcon() );
            }
        }
        businessList=filterBusinesses(BusinessCheckManager.getInstance().getBusinessStructs());
    }

}
