package com.calvira.dradavo.error.upload;

/**
 * The log uploader under the name the patrol module imports it by (its own class there is also
 * called LogUploader).
 */
public class ErrorLogUploader extends LogUploader {
}
