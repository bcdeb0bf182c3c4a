/*
 * Holds the focused field's text in one SpannableStringBuilder and reports it on the text-input
 * channel. batchDepth counts nested begin and end calls, and the text with both selection ends
 * goes out only when the count falls back to zero. setSelection opens its own batch, so each
 * cursor move, which always ends in setSelection, sends one update unless an outer batch is open.
 * Editor actions are sent as soon as they arrive.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入连接：持有焦点输入框的可编辑文本，编辑结果经 "flutter/textinput" 通道告知框架。
 * 嵌套的批量编辑只在最外层结束时发送一次状态。
 */
public final class TextEditingConnection extends BaseInputConnection {
    public final SpannableStringBuilder editable = new SpannableStringBuilder();
    public final EditorInfo editorInfo;
    public final LibboxPlatformHandler channel;
    public int batchDepth;

    public TextEditingConnection(FlutterHostView view, EditorInfo editorInfo) {
        super(view, true);
        this.editorInfo = editorInfo;
        this.channel = new LibboxPlatformHandler(view.getBinaryMessenger(), "flutter/textinput", StandardCodec.INSTANCE);
        // A caret at 0 gives the empty buffer selection ends of 0 instead of -1, so the cursor
        // moves work before any text arrives.
        Selection.setSelection(editable, 0);
    }

    @Override
    public Editable getEditable() {
        return editable;
    }

    @Override
    public boolean beginBatchEdit() {
        batchDepth++;
        return true;
    }

    @Override
    public boolean endBatchEdit() {
        batchDepth--;
        if (batchDepth == 0) {
            Map<String, Object> state = new HashMap<>();
            state.put("text", editable.toString());
            // selectionBase is the anchor and selectionExtent the moving end, so a selection made
            // from 5 back to 2 reports 5 and 2.
            state.put("selectionBase", Selection.getSelectionStart(editable));
            state.put("selectionExtent", Selection.getSelectionEnd(editable));
            channel.invokeMethod("TextInputClient.updateEditingState", state, null);
        }
        return batchDepth > 0;
    }

    @Override
    public boolean setSelection(int start, int end) {
        beginBatchEdit();
        boolean set = super.setSelection(start, end);
        endBatchEdit();
        return set;
    }

    @Override
    public boolean performEditorAction(int actionCode) {
        channel.invokeMethod("TextInputClient.performAction", actionCode, null);
        return true;
    }

    /**
     * Moves the selection end one character; with shift the selection start stays, so the
     * selection is extended.
     */
    public boolean moveCursorHorizontally(boolean left, boolean shift) {
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        if (start < 0 || end < 0) {
            return false;
        }
        int next = left ? Math.max(end - 1, 0) : Math.min(end + 1, editable.length());
        setSelection(shift ? start : next, next);
        return true;
    }

    /**
     * Moves the selection end to the same column of the line above or below, or to the start or
     * end of the text from the first or last line.
     */
    public boolean moveCursorVertically(boolean up, boolean shift) {
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        if (start < 0 || end < 0) {
            return false;
        }
        String text = editable.toString();
        // Start of the line holding end: for "abc\nde" with end 5, lastIndexOf finds 3, so
        // lineStart is 4 and column is 1.
        int lineStart = text.lastIndexOf('\n', end - 1) + 1;
        int column = end - lineStart;
        int next;
        if (up) {
            // The newline just before lineStart ends the line above, so the column is capped
            // there: lineStart 4 gives lastIndexOf('\n', 2) = -1, and next = min(-1 + 1 + 1, 3) =
            // 1.
            next = lineStart == 0 ? 0 : Math.min(text.lastIndexOf('\n', lineStart - 2) + 1 + column, lineStart - 1);
        } else {
            int lineEnd = text.indexOf('\n', end);
            // From "abc\nde" with end 2: lineEnd is 3 and no newline follows, so next = min(3 + 1
            // + 2, 6) = 6, the end of the shorter last line.
            int nextLineEnd = lineEnd < 0 ? -1 : text.indexOf('\n', lineEnd + 1);
            next = lineEnd < 0 ? text.length()
                    : Math.min(lineEnd + 1 + column, nextLineEnd < 0 ? text.length() : nextLineEnd);
        }
        setSelection(shift ? start : next, next);
        return true;
    }
}
