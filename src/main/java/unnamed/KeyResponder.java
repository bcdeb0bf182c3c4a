/*
 * Contract for one key responder; each event is answered through its callback, either right away
 * or later.
 */
package unnamed;

import android.view.KeyEvent;

/**
 * Gets each key event and reports once, through the callback, whether it handled it.
 */
public interface KeyResponder {
    void handleEvent(KeyEvent event, EventResponseCallback callback);
}
