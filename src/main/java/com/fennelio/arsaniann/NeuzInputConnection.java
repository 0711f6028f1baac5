/*
 * Forwards input-method edits and key events to the static native methods of NeuzTextInput, which
 * builds one connection per onCreateInputConnection call. Each edit first runs the
 * BaseInputConnection default, so the private editable follows what the IME expects, then sends
 * the text or keys natively and returns true. Deletions become repeated key-downs, and an editor
 * action becomes a full Return press.
 */
package com.fennelio.arsaniann;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

// Connection d'entree Android : achemine les evenements de l'IME vers les
// natives de {@link NeuzTextInput}.
public class NeuzInputConnection extends BaseInputConnection {
    static final String TAG = "flyffneuz";

    /**
     * Buffer handed out by getEditable, so the base class edits land here rather than in the view;
     * one per connection.
     */
    private final Editable mEditable = new SpannableStringBuilder();

    public NeuzInputConnection(View targetView) {
        // true declares a full editor, which makes the base class keep the editable up to date.
        super(targetView, true);
    }

    @Override
    public Editable getEditable() {
        return mEditable;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        super.setComposingText(text, newCursorPosition);
        String value = (text == null) ? "" : text.toString();
        // Curseur en points de code : fin du texte si newCursorPosition > 0, sinon debut.
        int cursor = newCursorPosition > 0 ? value.codePointCount(0, value.length()) : 0;
        // Only lengths and counts are logged, never the typed text.
        Log.i(TAG, "[ime] setComposingText(" + value.length() + " car., " + newCursorPosition + ")");
        // The cursor is in code points: for "a😀" with newCursorPosition 1, value.length() is 3 but
        // cursor is 2; any newCursorPosition of 0 or below sends 0.
        NeuzTextInput.nativeSetComposingText(value, cursor);
        return true;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        super.commitText(text, newCursorPosition);
        String value = (text == null) ? "" : text.toString();
        Log.i(TAG, "[ime] commitText(" + value.length() + " car.)");
        NeuzTextInput.nativeCommitText(value);
        return true;
    }

    @Override
    public boolean finishComposingText() {
        super.finishComposingText();
        Log.i(TAG, "[ime] finishComposingText()");
        NeuzTextInput.nativeFinishComposing();
        return true;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        super.deleteSurroundingText(beforeLength, afterLength);
        Log.i(TAG, "[ime] deleteSurroundingText(" + beforeLength + ", " + afterLength + ")");
        // Key-downs only, one per unit: beforeLength 2, afterLength 1 sends two VK_BACK then one
        // VK_DELETE.
        for (int i = 0; i < beforeLength; i++) NeuzTextInput.nativeKey(NeuzTextInput.VK_BACK, true);
        for (int i = 0; i < afterLength; i++) NeuzTextInput.nativeKey(NeuzTextInput.VK_DELETE, true);
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Mapped keys forward both down and up, unlike the character path below.
        int vk = NeuzTextInput.toVirtualKey(event.getKeyCode());
        if (vk != 0) {
            NeuzTextInput.nativeKey(vk, event.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        // Other keys commit their character on key down only. Key up and keys with no character
        // (dead accent keys, whose code is negative, included) return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int unicode = event.getUnicodeChar(event.getMetaState());
            if (unicode > 0) {
                NeuzTextInput.nativeCommitText(new String(Character.toChars(unicode)));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        Log.i(TAG, "[ime] performEditorAction(" + editorAction + ")");
        // A down then an up, for any editorAction value.
        NeuzTextInput.nativeKey(NeuzTextInput.VK_RETURN, true);
        NeuzTextInput.nativeKey(NeuzTextInput.VK_RETURN, false);
        return true;
    }
}
