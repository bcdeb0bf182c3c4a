// Stand-in for Flutter's text input plugin (io.flutter.plugin.editing, minified as b): only the
// fields the key role reads, the input method manager (b) and the current input connection (j).
package io.flutter.plugin.editing;

import android.view.inputmethod.InputMethodManager;

import unnamed.TextEditingConnection;

public class b {
    public InputMethodManager b;
    public TextEditingConnection j;
}
