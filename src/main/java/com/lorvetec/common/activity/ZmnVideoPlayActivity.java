/*
 * Extends the video player screen in two ways. It shows or hides the delete button based on intent
 * extras, and it stops the current page's video when back is pressed. The delete button is found
 * inside the bottom bar, so the base onInitialize must run first to build that view tree.
 */
package com.lorvetec.common.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorvetec.common.R;

import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;
import main.com.mapzone_utils_camera.wiget.RotateButton;

public class ZmnVideoPlayActivity extends VideoPlayActivity {

    private boolean readOnly = false;

    @Override
    protected void onInitialize(Bundle instance) {
        super.onInitialize(instance);
        ViewGroup group = findViewById(R.id.bottom_bar_show_adjunct_activity);
        Button btnDelete = (RotateButton) group.findViewById(R.id.adjunct_delete_show_adjunct_activity);
        // A missing isReadOnly extra defaults to false, so the delete button stays visible unless
        // the caller asks otherwise.
        readOnly = getIntent().getBooleanExtra("isReadOnly", false);
        if (readOnly) {
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setVisibility(View.VISIBLE);
        }

        int i = getIntent().getIntExtra("REQUSTCODE", 0);
        // A request code of 1000 hides the button even when readOnly is false, overriding the
        // branch above. A missing extra defaults to 0 and changes nothing.
        if (i == 1000) {
            btnDelete.setVisibility(View.GONE);
        }

    }

    @Override
    protected boolean isBackIntercepted() {
        int index = getCurrentIndex();
        // 返回前停止当前视频
        adapter.getPageHolder(index).stopPlayback();
        // Playback is stopped as a side effect, and false is returned in every case.
        return false;
    }

}
