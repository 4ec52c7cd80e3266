// Stand-in for the map engine's sketch outcomes; an operation's finish returns the code.
package app.sketch.tool;

public enum SketchErrorType {
    SketchSuccessfull(0),
    SketchTooFewPoints(1),
    SketchInvalidGeometry(2),
    SketchNoIntersection(3),
    SketchSaveFailed(4),
    SketchUnknownError(99),
    SketchBusinessCheckError(5),
    SketchBeyondBoundary(6),
    SketchTOPOLOGYError(7),
    SketchLineInvalid(8);

    private final int code;

    SketchErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static SketchErrorType fromResult(int code) {
        for (SketchErrorType t : values()) if (t.code == code) return t;
        return SketchUnknownError;
    }
}
