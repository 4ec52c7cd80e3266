/*
 * Receives a response's version prefix and JSON part, or failure text.
 */
package net;

public interface ResultCallback {
    void onResult(String version, String response);
    void onFailure(String e);
}
