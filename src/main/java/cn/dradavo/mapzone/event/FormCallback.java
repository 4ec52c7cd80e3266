package cn.dradavo.mapzone.event;

/**
 * Handed by a form screen to its FormEventHandler with each field event, so that the handler can
 * reach back to the form that raised it.
 */
public interface FormCallback {
}
