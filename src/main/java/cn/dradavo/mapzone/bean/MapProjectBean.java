/*
 * A serializable holder that pairs a project's mzmap path and zdb path. It also holds the
 * project's name, parent path, downloaded and open flags, a linked ProgrammeFileBean, and a map
 * from keys to further mzmap paths. Apart from isEmpty and addMzmap, every member is a plain
 * field, getter or setter.
 */
package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * zdb和mzmap的对应关系
 */
public class MapProjectBean implements Serializable {

    private String projectMzmapPath;

    private String projectZdbPath;

    private String projectName;

    private boolean isDownload = false;

    /**
     * Public field with no accessors, unlike the downloaded flag; callers read and write it
     * directly.
     */
    public boolean isOpen = false;

    private String parentPath;

    /**
     * Keyed by ymtfmc; adding the same key again replaces the earlier path.
     */
    private Map<String, String> mzmapMap = new HashMap<>();

    public void addMzmap(String ymtfmc, String mzmapPath) {
        mzmapMap.put(ymtfmc, mzmapPath);
    }

    public Map<String, String> getMzmapMap() {
        return mzmapMap;
    }

    public String getParentPath() {
        return parentPath;
    }

    public ProgrammeFileBean getProgrammeFileBean() {
        return programmeFileBean;
    }

    public String getProjectMzmapPath() {
        return projectMzmapPath;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProjectZdbPath() {
        return projectZdbPath;
    }

    public boolean isDownload() {
        return isDownload;
    }

    /**
     * True only when both paths are null or empty; one path set is enough to make it non-empty.
     */
    public boolean isEmpty() {

        if (TextUtils.isEmpty(projectMzmapPath) && TextUtils.isEmpty(projectZdbPath)) {

            return true;

        }

        return false;
    }

    public void setDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setProgrammeFileBean(ProgrammeFileBean programmeFileBean) {
        this.programmeFileBean = programmeFileBean;
    }

    public void setProjectMzmapPath(String projectMzmapPath) {
        this.projectMzmapPath = projectMzmapPath;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setProjectZdbPath(String projectZdbPath) {
        this.projectZdbPath = projectZdbPath;
    }

    /**
     * Set only through setProgrammeFileBean; null until then.
     */
    private ProgrammeFileBean programmeFileBean;

}
