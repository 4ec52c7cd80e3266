package com.draderio.core.form.reader;

import com.draderio.core.form.model.FormDefinition;

/**
 * Reads the form that a file of the form folder holds.
 */
public interface FormReader {
    FormDefinition read(String filePath) throws Exception;
}
