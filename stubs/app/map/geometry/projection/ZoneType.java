// Stand-in for the map engine's Gauss-Krüger zone width (three- or six-degree zones).
package app.map.geometry.projection;

public enum ZoneType {
    ZoneType3(3),
    ZoneType6(6);

    private final int value;

    ZoneType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ZoneType fromValue(int value) {
        return value == 6 ? ZoneType6 : ZoneType3;
    }
}
