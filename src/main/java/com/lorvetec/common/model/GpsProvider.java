package com.lorvetec.common.model;

/**
 * A screen that hands its forms a position source; the same contract as FormConfig.
 */
public interface GpsProvider extends FormConfig {
}
