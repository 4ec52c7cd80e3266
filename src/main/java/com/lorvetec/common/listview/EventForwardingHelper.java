package com.lorvetec.common.listview;

/**
 * Asked by BounceLayout on each move at an edge of the list whether the move pulls the list
 * (true) or stays with the list (false). x and y are the touch point, dx and dy the move since
 * the last event.
 */
public interface EventForwardingHelper {

    boolean intercept(float x, float y, float dx, float dy);
}
