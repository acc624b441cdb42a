/*
 * Callback contract that receives a ComponentActivity to attach to.
 */
package app.dns.reconnect;

import androidx.activity.ComponentActivity;

public interface ActivityCallback {
    void attach(ComponentActivity activity);
}
