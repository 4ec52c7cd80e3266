/*
 * Declares an empty interface with no methods to implement.
 */
package cn.dradavo.mapzone.datacheck;

public interface BizListener {
}
