// Stand-in for the map engine's list of a layer's labels.
package app.map.layer.feature;

import java.util.ArrayList;

public class LabelList extends ArrayList<LabelFeature> {
}
