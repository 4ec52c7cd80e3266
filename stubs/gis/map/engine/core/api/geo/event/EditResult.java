// Stand-in for the map engine's result of an edit tool, posted on the EventBus: the edit's code
// (3 a merge) and how it ended.
package gis.map.engine.core.api.geo.event;

public class EditResult {

    public enum ResultType {
        EditSuccessfull, EditDataInvalid, EditBeyondBoundary, EditTOPOLOGYTOOTLError, EditBusinessError
    }

    /** The edit that ended: 3 a merge. */
    public final int code;
    private final ResultType resultType;

    public EditResult(int code, ResultType resultType) {
        this.code = code;
        this.resultType = resultType;
    }

    public ResultType getResultType() {
        return resultType;
    }
}
