package com.calvira.dradavo.task2;

/**
 * The selection listener under the name some screens use.
 */
public abstract class SafeItemSelectedListener extends ItemSelectedListener {
}
