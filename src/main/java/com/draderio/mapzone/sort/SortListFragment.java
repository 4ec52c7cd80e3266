/*
 * Shows the sort field choices as a ListView backed by a SortFieldAdapter that takes the available
 * and the chosen fields. Both lists are stored directly and also saved in the fragment's
 * arguments, so the view can be built after the fragment is recreated.
 */
package com.draderio.mapzone.sort;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.draderio.R;
import com.calvira.dradavo.base.BaseFragment;

import java.util.ArrayList;

public class SortListFragment extends BaseFragment {
    private ArrayList<SortField> allFields;
    private ArrayList<SortField> usedFields;

    public void setAllFields(ArrayList<SortField> fields) {
        this.allFields = fields;
    }

    public void setUsedFields(ArrayList<SortField> usedFields) {
        this.usedFields = usedFields;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sort_list, container, false);
        // The inflated layout's root is itself the ListView, so the cast depends on that layout.
        ListView listView = (ListView) view;
        // Both lists are set by createWithFields. A fragment the system recreates with the
        // no-argument constructor takes them back from the arguments createWithFields gave it.
        if (this.allFields == null) {
            this.allFields = (ArrayList<SortField>) this.getArguments().getSerializable("allFields");
            this.usedFields = (ArrayList<SortField>) this.getArguments().getSerializable("usedFields");
        }
        SortFieldAdapter adapter = new SortFieldAdapter(this.getContext(), this.allFields, this.usedFields);
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Does not use or change the instance it is called on. It builds and returns a new fragment,
     * keeping the given list objects as fields and putting them into a new arguments bundle.
     */
    public SortListFragment createWithFields(ArrayList<SortField> allFields, ArrayList<SortField> usedFields) {
        SortListFragment fragment = new SortListFragment();
        fragment.setAllFields(allFields);
        fragment.setUsedFields(usedFields);
        Bundle arguments = new Bundle();
        arguments.putSerializable("allFields", allFields);
        arguments.putSerializable("usedFields", usedFields);
        fragment.setArguments(arguments);
        return fragment;
    }
}
