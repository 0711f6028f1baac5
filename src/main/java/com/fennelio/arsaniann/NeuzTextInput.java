package com.fennelio.arsaniann;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

// Vue focalisable qui recoit le clavier et l'IME et transmet la saisie au natif.
public class NeuzTextInput extends View {
    static final String TAG = "flyffneuz";

    static {
        // The library is loaded when the class initializes, before any native method here or in
        // NeuzInputConnection can run.
        System.loadLibrary("flyffneuz");
    }

    /**
     * These flags are read only in onCreateInputConnection, so a change applies to the next
     * connection the IME requests.
     */
    private boolean mPassword = false;
    private boolean mNativeMode = true;
    /**
     * This is replaced on each onCreateInputConnection call and is null until the first one.
     */
    private NeuzInputConnection mConnection = null;

    // Codes de touches virtuelles transmis au natif.
    public static final int VK_BACK = 0x08, VK_RETURN = 0x0D, VK_ESCAPE = 0x1B,
            VK_LEFT = 0x25, VK_UP = 0x26, VK_RIGHT = 0x27, VK_DOWN = 0x28,
            VK_HOME = 0x24, VK_END = 0x23, VK_DELETE = 0x2E;

    public NeuzTextInput(Context context) {
        super(context);
        // Both focus flags are needed for the view to take focus from touch and receive keys and
        // the IME.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setPassword(boolean value) {
        mPassword = value;
    }

    public void setNativeMode(boolean enabled) {
        mNativeMode = enabled;
    }

    public NeuzInputConnection getConnection() {
        return mConnection;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // This tells the framework that the view edits text, so an IME can attach to it.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Mot de passe ou mode non natif : texte en mot de passe visible ;
        // sinon texte simple.
        if (mPassword || !mNativeMode) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        }
        // With no fullscreen or extract UI, the IME stays beside the view instead of covering it
        // with its own edit field.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The connection's buffer starts empty, so the selection starts at 0.
        outAttrs.initialSelStart = 0;
        outAttrs.initialSelEnd = 0;

        mConnection = new NeuzInputConnection(this);
        Log.i(TAG, "[ime] onCreateInputConnection inputType=0x"
                + Integer.toHexString(outAttrs.inputType));
        return mConnection;
    }

    // Touches recues directement par la vue, hors IME.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This uses the same mapping as sendKeyEvent, for hardware keys that reach the view
        // directly.
        int vk = toVirtualKey(keyCode);
        if (vk != 0) {
            nativeKey(vk, true);
            return true;
        }
        // A printable key is committed as text on key down, and onKeyUp ignores it. A dead accent
        // key carries the COMBINING_ACCENT flag, so its code is negative: it has no character.
        int unicode = event.getUnicodeChar(event.getMetaState());
        if (unicode > 0) {
            nativeCommitText(new String(Character.toChars(unicode)));
            return true;
        }
        // Keys with neither a virtual key nor a character fall through to View.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int vk = toVirtualKey(keyCode);
        if (vk != 0) {
            nativeKey(vk, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // Touches d'edition Android -> touche virtuelle ; 0 pour toute autre touche.
    static int toVirtualKey(int keyCode) {
        // KEYCODE_DEL is backspace and FORWARD_DEL is delete. Callers treat 0 as "not an editing
        // key", so no virtual key code may be 0.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                return VK_BACK;
            case KeyEvent.KEYCODE_ESCAPE:
                return VK_ESCAPE;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return VK_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return VK_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return VK_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return VK_DOWN;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return VK_HOME;
            case KeyEvent.KEYCODE_MOVE_END:
                return VK_END;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return VK_DELETE;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return VK_RETURN;
            default:
                return 0;
        }
    }

    public static native void nativeKey(int vk, boolean down);

    public static native void nativeSetLangId(int langId);
    public static native void nativeCommitText(String text);
    /**
     * The cursor counts code points, not chars.
     */
    public static native void nativeSetComposingText(String text, int cursor);
    public static native void nativeFinishComposing();
    public static native void nativeSetOcclusion(float occlusion);
}
