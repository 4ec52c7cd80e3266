/*
 * Hosts the grid fragment, passing it the caller's extras unchanged. It keeps the chosen paths in
 * a list the fragment updates through ImageSelectCallback. The preselected paths arrive and the
 * result leaves under the same key. The commit button shows the count, is enabled only when
 * something is chosen, and returns the list with RESULT_OK.
 */
package main.com.mapzone_utils_camera.mediafile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.lorvetec_utils_camera.R;

import java.util.ArrayList;

/**
 * Picks pictures from the gallery: hosts ImageGridFragment with the caller's extras
 * (media_select_max_num, media_select_default_num, media_select_default_list) and returns the
 * chosen paths as media_select_default_list.
 */
public class MultiImageSelectorActivity extends FragmentActivity implements ImageGridFragment.ImageSelectCallback {

    public static final String EXTRA_RESULT = "media_select_default_list";

    private final ArrayList<String> selected = new ArrayList<>();
    private Button commitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_image_activity);
        // An empty bundle keeps the code below and the fragment's arguments non-null when the
        // intent has no extras.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        ArrayList<String> defaults = extras.getStringArrayList(EXTRA_RESULT);
        if (defaults != null) {
            selected.addAll(defaults);
        }
        commitButton = findViewById(R.id.commit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_RESULT, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        refreshCommit();
        // After a recreation the fragment manager restores the fragment, so adding it again would
        // stack a second grid.
        if (savedInstanceState == null) {
            ImageGridFragment fragment = new ImageGridFragment();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.image_grid, fragment).commit();
        }
    }

    private void refreshCommit() {
        // The count is passed into the commit_selected format string.
        commitButton.setText(getString(R.string.commit_selected, selected.size()));
        commitButton.setEnabled(!selected.isEmpty());
    }

    @Override
    public void onImageSelected(String path) {
        // Skipping duplicates keeps the count right when the same path is reported twice.
        if (!selected.contains(path)) {
            selected.add(path);
        }
        refreshCommit();
    }

    @Override
    public void onImageUnselected(String path) {
        selected.remove(path);
        refreshCommit();
    }
}
