package com.lorvetec.common.model;

import java.util.List;

/**
 * Position source of a form: a GPS cell starts locating through it and hears each fix on its
 * FormEvent until it stops.
 */
public interface FormConfig {

    /**
     * @param errors receives why locating could not start
     * @return whether locating started
     */
    boolean startLocating(String field, String coordSystem, FormEvent callback, List<String> errors);

    void stopLocating(FormEvent callback);
}
