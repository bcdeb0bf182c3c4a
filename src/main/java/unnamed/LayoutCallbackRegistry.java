/*
 * Keeps layout callbacks in a copy-on-write list, so iteration sees a fixed snapshot while others
 * add or remove.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class LayoutCallbackRegistry {
    public final CopyOnWriteArrayList<LayoutCallback> callbacks = new CopyOnWriteArrayList<>();
}
