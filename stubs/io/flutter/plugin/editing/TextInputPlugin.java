// Stand-in for Flutter's text input plugin (io.flutter.plugin.editing.TextInputPlugin): only the
// fields the key role reads, the input method manager and the current input connection.
package io.flutter.plugin.editing;

import android.view.inputmethod.InputMethodManager;

import unnamed.TextEditingConnection;

public class TextInputPlugin {
    /**
     * Public, settable fields here, while Flutter's TextInputPlugin keeps these private.
     */
    public InputMethodManager inputMethodManager;
    public TextEditingConnection inputConnection;
}
