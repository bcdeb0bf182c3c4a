/*
 * setUp takes the FlutterHostView, which is the first child of the activity's content view, and
 * registers UI-side handlers. The two key channels record arrival order, and the text-input
 * channel decodes each method call. A handler reply of null leaves the key unhandled, so the view
 * falls back to editing the IME's text, while a reply saying handled stops that. connectIme
 * creates the view's input connection, makes the InputMethodManager serve it, and seeds text and
 * selection directly on the editable. press sends only key-down events through the activity.
 */
package com.renlara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.AccessibilityAction;
import unnamed.ChannelCall;
import unnamed.FlutterHostView;
import unnamed.HandlerHolder;
import unnamed.LayoutCallback;
import unnamed.LayoutCallbackRegistry;
import unnamed.LibboxPlatformHandler;
import unnamed.StandardCodec;
import unnamed.TextEditingConnection;
import unnamed.WindowLayoutState;

/** Keys, text editing, accessibility and layout on MainActivity's Flutter view. */
@RunWith(RobolectricTestRunner.class)
public class HostViewTest {
    final List<String> keyEvents = new ArrayList<>();
    final List<ChannelCall> textInput = new ArrayList<>();
    MainActivity activity;
    FlutterHostView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (FlutterHostView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.engine.dartHandlers.put("flutter/keydata", message -> {
            keyEvents.add("keydata");
            return null;
        });
        activity.engine.dartHandlers.put("flutter/keyevent", message -> {
            // The key event arrives as UTF-8 JSON and is stored as text, so the test can parse it.
            keyEvents.add(StandardCharsets.UTF_8.decode(message).toString());
            return null;
        });
        activity.engine.dartHandlers.put("flutter/textinput", message -> {
            textInput.add(StandardCodec.INSTANCE.decodeMethodCall(message));
            return null;
        });
    }

    /** Plays the IME: it connects to the focused view, and the input method manager serves that connection. */
    TextEditingConnection connectIme(String text, int selectionStart, int selectionEnd) throws Exception {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        view.onCreateInputConnection(new EditorInfo());
        // RemoteInputConnectionImpl is hidden platform API, so it is built by reflection and
        // stored in the manager's private field, which makes this view's connection the served
        // one.
        ReflectionHelpers.setField(imm, "mServedInputConnection", ReflectionHelpers.callConstructor(
                Class.forName("android.view.inputmethod.RemoteInputConnectionImpl"),
                ClassParameter.from(Looper.class, Looper.getMainLooper()),
                ClassParameter.from(InputConnection.class, view.textInput.inputConnection),
                ClassParameter.from(InputMethodManager.class, imm),
                ClassParameter.from(View.class, view)));
        // Seeding bypasses beginBatchEdit and endBatchEdit, so no state update is sent for it and
        // textInput starts empty.
        view.textInput.inputConnection.editable.append(text);
        Selection.setSelection(view.textInput.inputConnection.editable, selectionStart, selectionEnd);
        return view.textInput.inputConnection;
    }

    void press(int keyCode, int metaState) {
        // Down time and event time are 0, repeat is 0, and the meta state is the one given; no up
        // event follows.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
    }

    Map<?, ?> lastEditingState() {
        ChannelCall call = textInput.get(textInput.size() - 1);
        assertEquals("TextInputClient.updateEditingState", call.method);
        return (Map<?, ?>) call.arguments;
    }

    @Test
    public void unhandledKeyTypesOverTheSelection() throws Exception {
        // The selection runs from 5 back to 2 and covers "llo"; typing replaces it, so "he" plus
        // "a" gives "hea" with the caret at 3.
        TextEditingConnection connection = connectIme("hello", 5, 2);
        press(KeyEvent.KEYCODE_A, 0);
        assertEquals("keydata", keyEvents.get(0));
        JSONObject keyEvent = new JSONObject(keyEvents.get(1));
        assertEquals("keydown", keyEvent.getString("type"));
        assertEquals(KeyEvent.KEYCODE_A, keyEvent.getInt("keyCode"));
        assertEquals('a', keyEvent.getInt("codePoint"));
        assertEquals("hea", connection.editable.toString());
        // The whole replacement reaches the UI as one state update.
        assertEquals(1, textInput.size());
        assertEquals(Map.of("text", "hea", "selectionBase", 3, "selectionExtent", 3), lastEditingState());
    }

    @Test
    public void aHandledReplyStopsTheFallback() throws Exception {
        TextEditingConnection connection = connectIme("ab", 2, 2);
        // A keyevent reply with handled true consumes X.
        activity.engine.dartHandlers.put("flutter/keyevent", message ->
                ByteBuffer.wrap("{\"handled\":true}".getBytes(StandardCharsets.UTF_8)));
        press(KeyEvent.KEYCODE_X, 0);
        activity.engine.dartHandlers.remove("flutter/keyevent");
        // With keyevent gone, a one-byte keydata reply of 1 consumes Y, so neither key edits the
        // text or sends text input.
        activity.engine.dartHandlers.put("flutter/keydata", message -> ByteBuffer.wrap(new byte[]{1}));
        press(KeyEvent.KEYCODE_Y, 0);
        assertEquals("ab", connection.editable.toString());
        assertTrue(textInput.isEmpty());
    }

    @Test
    public void arrowsMoveOrExtendTheSelection() throws Exception {
        // The caret at 5 sits on the line "de" at column 1; up moves it to column 1 of "abc",
        // which is offset 1.
        TextEditingConnection connection = connectIme("abc\nde", 5, 5);
        press(KeyEvent.KEYCODE_DPAD_UP, 0);
        assertEquals(Map.of("text", "abc\nde", "selectionBase", 1, "selectionExtent", 1), lastEditingState());
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
        // Shift keeps the anchor at 1: right moves the end to 2, and down moves it to column 2 of
        // "de", which is offset 6.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON);
        assertEquals(1, Selection.getSelectionStart(connection.editable));
        assertEquals(6, Selection.getSelectionEnd(connection.editable));
        // Without shift the end moves to 5, and the anchor collapses onto it.
        press(KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(5, Selection.getSelectionStart(connection.editable));
        assertEquals(4, textInput.size());

        // With the selection spans gone both ends read -1, so neither move changes anything.
        Selection.removeSelection(connection.editable);
        assertFalse(connection.moveCursorHorizontally(true, false));
        assertFalse(connection.moveCursorVertically(false, false));
    }

    @Test
    public void enterPerformsTheActionOrBreaksTheLine() throws Exception {
        TextEditingConnection connection = connectIme("ab", 2, 2);
        // The action bits carry SEND, and the extra flag bit set beside them does not change the
        // action that is sent.
        connection.editorInfo.imeOptions = 0x02000000 | EditorInfo.IME_ACTION_SEND;
        press(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("TextInputClient.performAction", textInput.get(0).method);
        assertEquals(EditorInfo.IME_ACTION_SEND, textInput.get(0).arguments);
        assertEquals("ab", connection.editable.toString());

        // A multi-line field takes Enter as a line break.
        connection.editorInfo.inputType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
        press(KeyEvent.KEYCODE_ENTER, 0);
        assertEquals("ab\n", connection.editable.toString());
    }

    @Test
    public void anUnhandledKeyWithoutEditorIsRedispatchedOnce() {
        // With no input connection, the key goes out once on each key channel, nothing is logged
        // under KeyboardManager, and no connection is created.
        press(KeyEvent.KEYCODE_A, 0);
        assertEquals(2, keyEvents.size());
        assertTrue(ShadowLog.getLogsForTag("KeyboardManager").isEmpty());
        assertNull(view.textInput.inputConnection);
    }

    @Test
    public void semanticsActionsReachTheEngineAndAccessibilityMessagesAreAnswered() {
        // The engine records each action as node id, action code and encoded arguments.
        activity.accessibilityChannel.dispatchSemanticsAction(7, AccessibilityAction.TAP);
        activity.accessibilityChannel.dispatchSemanticsAction(8, AccessibilityAction.SET_TEXT, "hi");
        Object[] tap = activity.engine.semanticsActions.get(0);
        assertEquals(List.of(7, 1), List.of(tap[0], tap[1]));
        assertNull(tap[2]);
        // SET_TEXT goes out as 1 << 21, with its text encoded by the standard codec; TAP above
        // went out as 1 with no arguments.
        assertEquals(1 << 21, activity.engine.semanticsActions.get(1)[1]);
        assertEquals("hi", StandardCodec.INSTANCE.decodeMessage((ByteBuffer) activity.engine.semanticsActions.get(1)[2]));

        List<Object> replies = new ArrayList<>();
        // An accessibility message such as announce is answered exactly once, with a null reply.
        activity.engine.handlePlatformMessage("flutter/accessibility",
                StandardCodec.INSTANCE.encodeMessage(new HashMap<>(Map.of("type", "announce"))), replies::add);
        assertEquals(1, replies.size());
        assertNull(replies.get(0));
    }

    @Test
    public void layoutChangesReachThatActivitysCallbacksOnce() {
        LayoutCallbackRegistry registry = new LayoutCallbackRegistry();
        // Layout changes go through this handler to the registry's callbacks, but only to those
        // bound to the activity that changed.
        LibboxPlatformHandler layout = new LibboxPlatformHandler(new HandlerHolder(0, registry));
        List<WindowLayoutState> seen = new ArrayList<>();
        List<WindowLayoutState> otherSeen = new ArrayList<>();
        LayoutCallback callback = new LayoutCallback(activity, seen::add);
        registry.callbacks.add(callback);
        // A callback bound to a second activity must never see this activity's layouts.
        registry.callbacks.add(new LayoutCallback(Robolectric.buildActivity(MainActivity.class).get(), otherSeen::add));
        WindowLayoutState flat = new WindowLayoutState(List.of());
        WindowLayoutState folded = new WindowLayoutState(List.of("fold"));
        layout.onLayoutChanged(activity, flat);
        // An equal but distinct flat layout is dropped as a repeat, so seen gets flat and then
        // folded.
        layout.onLayoutChanged(activity, new WindowLayoutState(List.of()));
        layout.onLayoutChanged(activity, folded);
        assertEquals(List.of(flat, folded), seen);
        assertEquals(folded, callback.lastLayout);
        assertTrue(otherSeen.isEmpty());
    }
}
