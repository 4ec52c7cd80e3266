package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.bean.MapProjectBean;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ProjectOpener2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The projects of the data folder, one row each with its name and folder. In select mode (1) each
 * row has a check box, for selecting all, inverting and deleting the selected projects' folders.
 */
public class ProjectListAdapter extends BaseAdapter {
    private final Context context;
    private List<MapProjectBean> projects;
    private final Set<MapProjectBean> selected = new HashSet<>();
    private int selectMode = 0;

    public ProjectListAdapter(Context context, List<MapProjectBean> projects) {
        this.context = context;
        this.projects = projects == null ? new ArrayList<>() : projects;
    }

    public void setProjectList(List<MapProjectBean> projects) {
        this.projects = projects;
        selected.retainAll(projects);
    }

    public void setSelectMode(int mode) {
        selectMode = mode;
        selected.clear();
        notifyDataSetChanged();
    }

    public void selectAll() {
        selected.addAll(projects);
        notifyDataSetChanged();
    }

    public void invertSelection() {
        for (MapProjectBean project : projects) {
            if (!selected.remove(project)) {
                selected.add(project);
            }
        }
        notifyDataSetChanged();
    }

    /** Deletes the folders of the selected projects and drops them from the list. */
    public void deleteSelected() {
        for (MapProjectBean project : selected) {
            FileUtils.deleteFile(project.getParentPath());
            projects.remove(project);
        }
        selected.clear();
        notifyDataSetChanged();
    }

    /** Opens the project of the row (its folder), unless the rows are being selected. */
    public void openProject(View view, int position) {
        if (selectMode == 1) {
            MapProjectBean project = projects.get(position);
            if (!selected.remove(project)) {
                selected.add(project);
            }
            notifyDataSetChanged();
            return;
        }
        ProjectOpener2.openProjectAsync(context, projects.get(position).getParentPath(), 0);
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public MapProjectBean getItem(int position) {
        return projects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setPadding(16, 16, 16, 16);
        // Aligned on the box's baseline, the two lines would be pushed down past the row's bottom.
        row.setBaselineAligned(false);
        MapProjectBean project = projects.get(position);
        if (selectMode == 1) {
            CheckBox check = new CheckBox(context);
            check.setChecked(selected.contains(project));
            check.setClickable(false);
            check.setFocusable(false);
            row.addView(check);
        }
        TextView name = new TextView(context);
        name.setText(project.getProjectName() + "\n" + project.getParentPath());
        row.addView(name);
        return row;
    }
}
