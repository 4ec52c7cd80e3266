package cn.dradavo.mapzone.datacheck;

/**
 * A screen that shows one record of a table in a form (BaseDetailsActivity). The given files
 * call nothing through this type, so it holds no members.
 */
public interface FormHost {
}
