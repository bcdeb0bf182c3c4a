/*
 * Pairs an activity with the consumer of its window layouts and keeps the last layout given, which
 * is null until the first.
 */
package unnamed;

import android.app.Activity;

import java.util.function.Consumer;

/**
 * A consumer of one activity's layout changes, with the last layout it was given.
 */
public final class LayoutCallback {
    public final Activity activity;
    public final Consumer<WindowLayoutState> consumer;
    public WindowLayoutState lastLayout;

    public LayoutCallback(Activity activity, Consumer<WindowLayoutState> consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }
}
