package com.calvira.dradavo.task2;

/**
 * The item click listener under the name some views use.
 */
public abstract class SafeItemClickListener extends ItemClickListener {
}
