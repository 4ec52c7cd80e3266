/*
 * Receives a parsed response string, or failure text, from requests.
 */
package net;

import java.io.IOException;

public interface ActionListener {
    /**
     * May throw IOException, which then propagates out of the response handling that called it.
     */
    void onActionResponse(String response) throws IOException;

    void onFailure(String exception);
}
