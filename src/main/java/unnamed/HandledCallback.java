/*
 * Receives one yes-or-no answer: whether a key event was handled.
 */
package unnamed;

public interface HandledCallback {
    void onHandled(boolean handled);
}
