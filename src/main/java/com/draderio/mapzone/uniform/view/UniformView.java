package com.draderio.mapzone.uniform.view;

/**
 * A view of the uniform (form and list) family; the list's listener is one.
 */
public interface UniformView {
}
