/*
 * An interface with no members, usable only as a type marker.
 */
package com.lorvetec.common.f.callback;

public interface FormTag {
}
