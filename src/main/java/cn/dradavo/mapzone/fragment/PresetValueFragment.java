package cn.dradavo.mapzone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.BaseFragment;
import com.draderio.core.config.bean.PresetValueConfig;

import java.io.Serializable;

/**
 * The preset-value way of an automatic fill: the field takes one of the preset values, which the
 * button lets the user edit (EnvironmentActivity).
 */
public class PresetValueFragment extends BaseFragment {
    private PresetValueConfig presetConfig;

    /** The PresetValueConfig travels through the Bundle as Serializable; null starts a new one. */
    public static PresetValueFragment newInstance(PresetValueConfig config) {
        PresetValueFragment fragment = new PresetValueFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("presetConfig", config);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        Serializable config = getArguments() == null ? null : getArguments().getSerializable("presetConfig");
        presetConfig = config instanceof PresetValueConfig ? (PresetValueConfig) config : new PresetValueConfig();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preset_value, container, false);
        view.findViewById(R.id.btn_preset_value_edit).setOnClickListener(v -> startActivity(
                new Intent().setClassName(v.getContext(), "cn.dradavo.mapzone.activity.EnvironmentActivity")));
        return view;
    }

    public PresetValueConfig getPresetConfig() {
        return presetConfig;
    }
}
