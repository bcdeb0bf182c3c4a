/*
 * create builds the component from a Context, and dependencies names the initializer classes that
 * are created before it.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * A component created once at startup, after the initializers it depends on.
 */
public interface StartupInitializer {
    Object create(Context context);

    List<Class<?>> dependencies();
}
