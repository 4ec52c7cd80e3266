package cn.dradavo.mapzone.project;

/**
 * A project's own download of its data and configuration (MapzoneApplication.getAppSettings),
 * used by the project screens when no SettingsHelper is set.
 */
public interface ProjectSettings extends DownloadHelper, ProjectDownloadHelper {
}
