/*
 * Lets key-handling code reach the binary messenger of the view it serves.
 */
package unnamed;

public interface KeyEventViewDelegate {
    Messenger getBinaryMessenger();
}
