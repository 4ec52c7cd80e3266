/*
 * Receives the action name and projectData string taken from responses.
 */
package net;

import java.io.IOException;

public interface ProjectAttachListener {
    void onNetAttachListener(String action, String attach) throws IOException;
}
