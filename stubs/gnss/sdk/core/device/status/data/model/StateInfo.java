// Stand-in for the GNSS status model's state: one value (a signal level is one).
package gnss.sdk.core.device.status.data.model;

public class StateInfo {

    public int value;
}
