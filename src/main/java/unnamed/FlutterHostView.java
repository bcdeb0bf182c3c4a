/*
 * A focusable view that hosts the Flutter engine. Key events go first to its key-handling
 * LibboxPlatformHandler and fall back to normal View dispatch. It also presents itself as a text
 * editor, so the input method receives a TextEditingConnection that is stored in the text input
 * plugin.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.TextInputPlugin;

/**
 * Flutter 宿主视图：显示在引擎上，按键先交给按键角色，作为文本编辑器向输入法提供
 * TextEditingConnection。
 */
public final class FlutterHostView extends View implements KeyEventViewDelegate {
    public final FlutterJNI engine;
    public final TextInputPlugin textInput = new TextInputPlugin();
    public final LibboxPlatformHandler keyboard;

    public FlutterHostView(Context context, FlutterJNI engine) {
        super(context);
        this.engine = engine;
        // The plugin takes the system input method manager from this view's context.
        textInput.inputMethodManager = context.getSystemService(InputMethodManager.class);
        keyboard = new LibboxPlatformHandler(this);
        // Focus in touch mode keeps the view receiving key events; MainActivity requests focus
        // right after attaching it.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public Messenger getBinaryMessenger() {
        return engine;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events the key role reports as handled stop here; all others continue to the default
        // View handling.
        return keyboard.handleEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Each request from the input method makes a new connection, which replaces the one the
        // plugin held before.
        textInput.inputConnection = new TextEditingConnection(this, outAttrs);
        return textInput.inputConnection;
    }
}
