/*
 * Counts the replies still owed for one key event and ORs their handled flags together.
 */
package unnamed;

import android.view.KeyEvent;

/**
 * One key event on its way through the key role's responders: once all have replied and none
 * handled it, the role's fallback runs.
 */
public final class EventCallbackTracker {
    public final LibboxPlatformHandler keyboard;
    public final KeyEvent event;
    public int unreplied;
    public boolean handled;

    public EventCallbackTracker(LibboxPlatformHandler keyboard, KeyEvent event) {
        this.keyboard = keyboard;
        this.event = event;
        // keyboard.first must hold the KeyResponder array; its length is the number of replies
        // expected.
        this.unreplied = ((KeyResponder[]) keyboard.first).length;
    }

    public void onResponse(boolean handledByResponder) {
        unreplied--;
        handled |= handledByResponder;
        // The fallback runs once, on the last reply: with replies false then false it runs after
        // the second, and if either reply was true it never runs.
        if (unreplied == 0 && !handled) {
            keyboard.onUnhandled(event);
        }
    }
}
