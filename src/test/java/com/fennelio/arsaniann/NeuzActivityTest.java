/*
 * Tests NeuzActivity's bridge to the native engine through MoteurNeuz.appels, a list recording
 * each native call as text, which recus drains between steps. It covers startup language ids and
 * immersive mode, soft keyboard and IME input through NeuzInputConnection, and hardware keys
 * including a dead key. It also covers clipboard reads from another thread, URL opening and dpi,
 * the device identifier, the saved login memory and NeuzInputTask.
 */
package com.fennelio.arsaniann;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Jobs 5 à 13 : le jeu et ce que le moteur reçoit (MoteurNeuz le dit). */
@RunWith(RobolectricTestRunner.class)
public class NeuzActivityTest {

    NeuzActivity a;

    @Before
    public void avant() {
        a = Robolectric.buildActivity(NeuzActivity.class).setup().get();
        // Clears the calls made while the activity was set up, so each test starts from an empty
        // record.
        MoteurNeuz.appels.clear();
    }

    /** Ce que le moteur a reçu depuis le dernier appel. */
    static List<String> recus() {
        // Copies and then clears, so each call returns only what arrived since the last one.
        List<String> l = new ArrayList<>(MoteurNeuz.appels);
        MoteurNeuz.appels.clear();
        return l;
    }

    @Test
    public void leJeuDemarre() {
        // Pairs of locale language and expected language id; "fr" is expected to map to 1033.
        String[][] langues = {{"ko", "1042"}, {"ja", "1041"}, {"zh", "2052"}, {"fr", "1033"}};
        Locale avant = Locale.getDefault();
        try {
            for (String[] l : langues) {
                // The default locale is changed before the activity is built so its startup reads
                // it; finally restores the original.
                Locale.setDefault(new Locale(l[0]));
                a = Robolectric.buildActivity(NeuzActivity.class).setup().get();
                List<String> r = recus();
                assertEquals("nativeSetLangId " + l[1], r.get(0));
                assertTrue(r.toString(), r.contains("nativeSetOcclusion 0.0"));
            }
        } finally {
            Locale.setDefault(avant);
        }
        // The text input is a 1x1 view attached to the window, so it can take focus and receive
        // IME input while staying invisible.
        assertEquals(1, a.mTextInput.getLayoutParams().width);
        assertEquals(1, a.mTextInput.getLayoutParams().height);
        assertTrue(a.mTextInput.isAttachedToWindow());
        a.onWindowFocusChanged(true);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Back moves the task to the background instead of finishing the game.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertTrue(!a.isFinishing());
    }

    /** Clavier matériel dont la touche ` est un accent grave mort (U+0300). */
    @Implements(KeyCharacterMap.class)
    public static class ClavierAccents extends ShadowKeyCharacterMap {
        @Implementation
        protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
            // Makes KEYCODE_GRAVE yield the combining grave accent, a dead key; every other key
            // keeps the default map.
            return keyCode == KeyEvent.KEYCODE_GRAVE ? '\u0300'
                    : ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
        }
    }

    @Test
    @Config(shadows = ClavierAccents.class)
    public void leClavierEtLIme() {
        a.showSoftKeyboard(true);
        assertTrue(a.mTextInput.hasFocus());
        EditorInfo ei = new EditorInfo();
        NeuzInputConnection cx = (NeuzInputConnection) a.mTextInput.onCreateInputConnection(ei);
        // Normal mode asks for a visible-password text field; native mode asks for plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ei.inputType);
        a.showSoftKeyboard(false);
        a.setNativeMode(true);
        a.mTextInput.onCreateInputConnection(ei);
        assertEquals(InputType.TYPE_CLASS_TEXT, ei.inputType);
        a.setNativeMode(false);
        cx = (NeuzInputConnection) a.mTextInput.onCreateInputConnection(ei);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ei.inputType);
        recus();

        // The expected count is 3: two letters and one emoji, one less than its four UTF-16 chars.
        cx.setComposingText("ab\uD83D\uDE00", 1);
        cx.setComposingText("ab", 0);
        cx.commitText("ok", 1);
        // Expected as two backspace keys (8) and one forward delete (46), each sent as key down
        // only.
        cx.deleteSurroundingText(2, 1);
        cx.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        cx.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // A key down on a letter becomes a committed "a" and returns true; its key up returns
        // false and sends nothing.
        assertTrue(cx.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(!cx.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // DONE is expected to send Enter (13) down and up.
        cx.performEditorAction(EditorInfo.IME_ACTION_DONE);
        a.finishComposing(true);
        // Finishing with false first clears the composing text, which appears as an empty
        // composing call, then finishes.
        a.finishComposing(false);
        a.mTextInput.onKeyDown(KeyEvent.KEYCODE_FORWARD_DEL,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
        a.mTextInput.onKeyUp(KeyEvent.KEYCODE_FORWARD_DEL,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));
        a.mTextInput.onKeyDown(KeyEvent.KEYCODE_B,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        KeyEvent morte = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE);
        // The dead key is refused by both paths and adds nothing to the record.
        assertTrue(!cx.sendKeyEvent(morte));
        assertTrue(!a.mTextInput.onKeyDown(KeyEvent.KEYCODE_GRAVE, morte));
        assertEquals(List.of("nativeSetComposingText ab\uD83D\uDE00 3",
                "nativeSetComposingText ab 0", "nativeCommitText ok",
                "nativeKey 8 true", "nativeKey 8 true", "nativeKey 46 true",
                "nativeKey 37 true", "nativeKey 37 false", "nativeCommitText a",
                "nativeKey 13 true", "nativeKey 13 false",
                "nativeFinishComposing", "nativeSetComposingText  0", "nativeFinishComposing",
                "nativeKey 46 true", "nativeKey 46 false", "nativeCommitText b"), recus());
        a.hideSoftKeyboard();
        assertTrue(!a.mTextInput.hasFocus());
    }

    @Test
    public void lePressePapiers() throws Exception {
        assertNull(a.getClipboardText());
        a.setClipboardText("presse-papiers \u00e9");
        assertEquals("presse-papiers \u00e9", a.getClipboardText());
        String[] lu = new String[1];
        // The reader runs on another thread while the loop idles the main looper, so a read that
        // waits on the UI thread can finish.
        Thread t = new Thread(() -> lu[0] = a.getClipboardText());
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        assertEquals("presse-papiers \u00e9", lu[0]);
    }

    @Test
    public void urlDpiEtQuitter() {
        a.openUrl("https://example.org/aide");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.org/aide", i.getDataString());

        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        dm.xdpi = 400f;
        dm.ydpi = 420f;
        // An xdpi of 400 and a ydpi of 420 average to 410. With both set to 40, densityDpi, here
        // 320, is expected instead.
        assertEquals(410f, a.dpi(), 0f);
        dm.xdpi = 40f;
        dm.ydpi = 40f;
        dm.densityDpi = 320;
        assertEquals(320f, a.dpi(), 0f);

        a.quitter();
        assertTrue(a.isFinishing());
    }

    @Test
    public void lIdentifiantDeLAppareil() {
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The id and the model are joined by "|" in UTF-8; a null id gives an empty array.
        assertEquals("a1b2c3|" + Build.MODEL, new String(a.appareil(), StandardCharsets.UTF_8));
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(0, a.appareil().length);
    }

    @Test
    public void laMemoireDeConnexion() {
        byte[] mdp = "s3cret".getBytes(StandardCharsets.ISO_8859_1);
        // Writing returns null and zeroes the caller's password array. It stores the trimmed
        // lowercase name, a NUL byte, then the password.
        assertNull(a.souvenir(Souvenir.ECRIRE, " Bob ".getBytes(StandardCharsets.ISO_8859_1), mdp));
        assertArrayEquals(new byte[6], mdp);
        assertEquals("bob\0s3cret", lire());
        // Forgetting "BOB" drops the password of "bob", ignoring case, and keeps the name;
        // forgetting an empty name leaves nothing to read.
        a.souvenir(Souvenir.OUBLIER, "BOB".getBytes(StandardCharsets.ISO_8859_1), null);
        assertEquals("bob\0", lire());
        a.souvenir(Souvenir.OUBLIER, new byte[0], null);
        assertNull(a.souvenir(Souvenir.LIRE, null, null));
        // Writing an empty password also leaves nothing to read.
        a.souvenir(Souvenir.ECRIRE, "bob".getBytes(StandardCharsets.ISO_8859_1), new byte[0]);
        assertNull(a.souvenir(Souvenir.LIRE, null, null));
    }

    String lire() {
        // ISO-8859-1 maps each byte to one char, so the NUL separator shows up in the compared
        // string.
        return new String(a.souvenir(Souvenir.LIRE, null, null), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void leBancDeTestIme() {
        // Expected: the composing text "hé" with count 2, the commit "salut", then key 8 down and
        // up.
        new NeuzInputTask(a, "h\u00e9", "salut", 8).run();
        assertEquals(List.of("nativeSetComposingText h\u00e9 2", "nativeCommitText salut",
                "nativeKey 8 true", "nativeKey 8 false"), recus());
    }
}
