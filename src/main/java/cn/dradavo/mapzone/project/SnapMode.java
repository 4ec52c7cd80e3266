package cn.dradavo.mapzone.project;

/**
 * How a sketch snaps to the features drawn (setting "snaptype": 0 none, 1 vertices, else the
 * route along the edges).
 */
public enum SnapMode {
    SnapNone, SnapVertex, SnapRoute
}
