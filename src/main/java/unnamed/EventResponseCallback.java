/*
 * Wraps one responder's single reply to a key event and forwards it to the shared tracker.
 */
package unnamed;

/**
 * One responder's reply for one key event; a second reply is an error.
 */
public final class EventResponseCallback implements HandledCallback {
    public final EventCallbackTracker tracker;
    public boolean called;

    public EventResponseCallback(EventCallbackTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onHandled(boolean handled) {
        // Without this flag a second reply would decrement the tracker's count twice.
        if (called) {
            throw new IllegalStateException("A key responder replied twice to one event");
        }
        called = true;
        tracker.onResponse(handled);
    }
}
