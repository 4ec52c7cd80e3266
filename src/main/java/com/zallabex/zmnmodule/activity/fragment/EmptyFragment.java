/*
 * Placeholder fragment that inflates fragment_empty and reports its visibility to the host
 * activity: onResume sets XHMainActivity's empty-fragment flag to true and onPause sets it back to
 * false. Both callbacks cast getActivity() to XHMainActivity, so this fragment must be hosted by
 * that activity. onClick has an empty body.
 */
package com.zallabex.zmnmodule.activity.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;

public class EmptyFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onPause() {
        super.onPause();
        Log.i("fragment-onPause", "onPause: ");
        XHMainActivity activity = (XHMainActivity) getActivity();
        activity.setEmptyFragmentActive(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.fragment_empty,
                container, false);
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("fragment-onResume", "onResume: ");
        XHMainActivity activity = (XHMainActivity) getActivity();
        activity.setEmptyFragmentActive(true);
    }

    @Override
    public void onClick(View view) {
    }
}
