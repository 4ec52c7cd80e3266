package cn.dradavo.mapzone.wiget.offline;

/**
 * The offline-map screens' shared state: whether the division panel is shown compact, whether the
 * map was moved to the chosen administrative division, and that division's name.
 */
public class OfflineMapState {
    public static boolean compactLayout;
    public static boolean divisionLocated;
    public static String currentDivisionName;
}
