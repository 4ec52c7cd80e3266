/*
 * A per-cell tally counter fragment: each tap on a cell in any column but the first raises or
 * lowers that cell's whole-number value, with a short vibration and a sound. The value is read
 * from and written back to the list view as text. newInstance puts the config and settings into
 * the arguments, onCreateBody reads them back and prepares the vibrator and sound pool, and
 * createView builds the JianChiView adapter from them. The mode field, set from outside through
 * setMode, decides whether taps add one, subtract one or do nothing. onDestroyBody releases the
 * sound pool.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.mapzone.mzlistview_new.ListRow;
import com.draderio.mapzone.mzlistview_new.MzListView;
import com.draderio.mapzone.mzlistview_new.MzListViewListener;
import com.draderio.mapzone.mzlistview_new.jianchi.JianChiSettings;
import com.calvira.dradavo.base.BaseFragment;

import java.io.Serializable;

public class JianChiFragment extends BaseFragment {

    private JianChiView titleAdapter;
    // 0: plus one, 1: minus one, 2: no counting
    private int mode;
    /**
     * Handles taps on the list's cells. It returns 1 for a tap in column 0, 0 when counting is
     * off, and 2 in every other case, including after an exception is caught and printed.
     */
    private final MzListViewListener clickListener =
            new MzListViewListener() {

                @Override
                public int onCellClick(View destView, ListRow row) {
                    try {
                        // Column 0 holds the fixed row labels, so a tap there only shows a long
                        // toast and the value stays as it is.
                        if (row.getColumn() == 0) {
                            Toast.makeText(destView.getContext(), "径阶不可编辑", Toast.LENGTH_LONG)
                                    .show();
                            return 1;
                        }

                        if (mode == 2) {
                            return 0;
                        }

                        // Vibrates for 40 ms before the value is read, so the vibration happens
                        // even when the ringer is silent and no sound plays.
                        vibrator.vibrate(40);

                        String recordText = listView.getCellValue(row);

                        // Text that is empty or not a number counts as 0, so a tap on a cell
                        // holding "abc" in mode 0 writes "1".
                        int recordIndex = parseCount(recordText);
                        int nextIndex;

                        if (mode == 0) {
                            nextIndex = recordIndex + 1;
                            playSound(mode);
                        } else {
                            if (recordIndex > 0) {
                                playSound(mode);
                            }
                            nextIndex = Math.max(recordIndex - 1, 0);
                        }

                        String nextIndexText = Integer.toString(nextIndex);
                        // The new text is stored first and the cell is redrawn after it, so the
                        // display shows the stored value.
                        listView.setCellValue(row, nextIndexText);
                        listView.refreshCell(row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 2;
                }

                @Override
                public boolean beforeValueChange(ListRow row, String strValue) {
                    return false;
                }

                @Override
                public boolean afterValueChange(ListRow row, String strValue) {
                    return false;
                }

                @Override
                public void onItemClick(View view, int position) {}
            };
    private MzListView listView;
    private JianChiListener listener;
    private int[] colors;
    private JianChiSettings settings;
    private JianChiConfig config;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int[] soundIds;

    /**
     * Returns 0 for null, empty or unparsable text. Parse errors are printed and not passed on.
     */
    private int parseCount(String recordText) {
        int count = 0;
        if (!TextUtils.isEmpty(recordText)) {
            try {
                count = Integer.parseInt(recordText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * soundIds[mode] lines up with the load order in initVibratorAndSound: index 0 is the plus
     * sound and index 1 the minus sound. The call does nothing when the mode is 2, when the ringer
     * is silent, or when no pool exists.
     */
    private void playSound(int mode) {
        if (mode == 2) {
            return;
        }

        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        if (soundPool != null) {
            // Both channels play at half volume, once (no loop), at 1.1 times normal speed.
            soundPool.play(soundIds[mode], 0.5f, 0.5f, 0, 0, 1.1f);
        }
    }

    private void initVibratorAndSound() {
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Android 5.0 and later build the pool with sonification audio attributes. Older versions
        // use the constructor with the music stream. Both allow at most two sounds at the same
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(2)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
        }

        soundIds = new int[2];

        soundIds[0] = soundPool.load(getContext(), R.raw.plus, 1);
        soundIds[1] = soundPool.load(getContext(), R.raw.minus, 1);
    }

    /**
     * Builds the JianChiView from config, applies the settings and the listener stored so far,
     * then attaches the view as the list's adapter and refreshes. Listeners and settings that
     * arrive later are forwarded by setListener and setSettings.
     */
    protected void initView(View view) {
        listView = view.findViewById(R.id.lv_children_list_list_activity);
        titleAdapter = new JianChiView(getActivity(), config);

        titleAdapter.applySettings(settings);
        titleAdapter.setListener(listener);

        listView.setListViewListen(clickListener);
        titleAdapter.setRowColors(colors);
        listView.setAdapter(titleAdapter);
        listView.refresh();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onCreateBody(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // These keys are the ones newInstance writes. A missing entry leaves the field as it
            // was.
            Serializable configArg = args.getSerializable("jcConfig");
            if (configArg != null) {
                config = (JianChiConfig) configArg;
            }

            Serializable settingsArg = args.getSerializable("jcSettings");
            if (settingsArg != null) {
                settings = (JianChiSettings) settingsArg;
            }
        }

        // Four opaque light colours, from white to light grey, handed to the adapter as its row
        // colours.
        colors = new int[] {0xffffffff, 0xfff8f8f8, 0xffefefef, 0xffe8e8e8};
        initVibratorAndSound();
    }

    @Override
    public void onDestroyBody() {
        // Pauses any active streams, unloads both sounds and releases the pool. The pool must not
        // be used after this.
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.unload(soundIds[0]);
            soundPool.unload(soundIds[1]);
            soundPool.release();
        }
    }

    public void reloadList() {
        listView.refresh();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meimu_jianchi, container, false);
        initView(view);
        return view;
    }

    public static JianChiFragment newInstance(JianChiConfig config, JianChiSettings settings) {
        JianChiFragment fragment = new JianChiFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("jcConfig", config);
        bundle.putSerializable("jcSettings", settings);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Stores the listener so initView can use it. If the view already exists, it is passed on
     * right away.
     */
    public void setListener(JianChiListener listener) {
        this.listener = listener;
        if (this.titleAdapter != null) {
            titleAdapter.setListener(listener);
        }
    }

    /**
     * The settings are always stored, but they reach the view only when they are not empty and the
     * view exists. Empty settings leave the current rows and columns as they are.
     */
    public void setSettings(JianChiSettings settings) {
        this.settings = settings;

        if (settings.isEmpty()) {
            return;
        }

        if (titleAdapter != null) {
            titleAdapter.applySettings(settings);
        }
    }
}
