/*
 * Hosts the native game as a NativeActivity and gives native code access to Android services: the
 * soft keyboard, the clipboard, external URLs, screen density, device identity, quitting and
 * relaunching. Most methods called from native hop to the UI thread with runOnUiThread and return
 * at once. getClipboardText is the exception: it blocks briefly for a result. Text entry goes
 * through a 1x1 NeuzTextInput view that takes input focus. The keyboard's height is measured on
 * layout and inset changes and sent to native as a fraction of the window height. In test builds,
 * intents can replay composing text, committed text and keys through NeuzInputTask.
 */
package com.fennelio.arsaniann;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NeuzActivity extends NativeActivity {

    static final String TAG = "flyffneuz";

    // identifiants de langue transmis au natif
    static final int LANG_CHINESE_S = 2052;
    /**
     * Passed to NeuzTextInput.nativeSetLangId by langIdFromLocale.
     */
    static final int LANG_ENGLISH_US = 1033;
    static final int LANG_JAPANESE = 1041;
    static final int LANG_KOREAN = 1042;

    // ==== saisie de texte (IME) =========================================
    // Vue Android invisible qui porte le focus de saisie ; les touches et
    // le texte provisoire transitent par elle entre l'IME et le code natif.
    NeuzTextInput mTextInput;

    /** Hauteur de clavier en pixels (-1 = encore inconnue). */
    private int mLastImePx = -1;

    // ======================================================================
    // cycle de vie
    // ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the NativeActivity window exists before a view is added
        // on top of it.
        super.onCreate(savedInstanceState);

        mTextInput = new NeuzTextInput(this);
        // Vue de 1x1 pixel, en haut à gauche, qui reçoit le focus de saisie.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                1, 1, Gravity.TOP | Gravity.START);
        // addContentView adds the view over the native surface without replacing it.
        addContentView(mTextInput, lp);

        // Langue du clavier système selon la locale du téléphone.
        NeuzTextInput.nativeSetLangId(langIdFromLocale());

        // On mesure le clavier système et on transmet sa hauteur au natif
        // via NeuzTextInput.nativeSetOcclusion().
        //  - toujours : rappel onGlobalLayout ;
        //  - API 30+ : en plus, rappel sur WindowInsets.
        final View jeu = getWindow().getDecorView();
        // Fires on every layout pass; reportImeInset drops repeats, so native is called only on a
        // real change.
        jeu.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> reportImeInset(jeu));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R on, inset changes are also caught here; returning the view's own
            // onApplyWindowInsets keeps the default inset handling.
            jeu.setOnApplyWindowInsetsListener((vue, insets) -> {
                reportImeInset(vue);
                return vue.onApplyWindowInsets(insets);
            });
        }

        // The launch intent is checked here and later intents in onNewIntent, so a test intent
        // works both ways.
        handleTestIntent(getIntent());
    }

    /** Transmet au natif la hauteur courante du clavier système (0 si
     *  replié), en fraction de la hauteur totale de la vue. N'appelle
     *  le natif que si la hauteur a changé. */
    private void reportImeInset(View jeu) {
        int total = jeu.getHeight();
        // Before the first layout the height is 0; returning avoids dividing by zero below.
        if (total <= 0) return;
        int imePx = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets wi = jeu.getRootWindowInsets();
            if (wi != null)
                imePx = wi.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            Rect r = new Rect();
            jeu.getWindowVisibleDisplayFrame(r);
            // Before Android R, the height hidden below the visible frame is used, e.g. total 2400
            // and r.bottom 1500 give 900; it is clamped at 0.
            imePx = Math.max(0, total - r.bottom);
        }
        // mLastImePx starts at -1, so the first measurement, even 0, is always sent.
        if (imePx == mLastImePx) return;
        mLastImePx = imePx;
        Log.i(TAG, "[ime] clavier systeme : " + imePx + " px sur " + total);
        // E.g. 900 px of 2400 sends 0.375.
        NeuzTextInput.nativeSetOcclusion((float) imePx / total);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Repasse en plein écran / mode immersif à chaque reprise du focus.
            View v = getWindow().getDecorView();
            // The immersive full-screen flags are reapplied each time the window regains focus.
            v.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onBackPressed() {
        // On ne quitte pas le jeu, on passe juste en arrière-plan.
        moveTaskToBack(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        handleTestIntent(intent);
    }

    /** Langue du clavier système selon la locale du téléphone : LANG_* */
    private int langIdFromLocale() {
        // Only the language code counts, so zh_TW and zh_CN both give LANG_CHINESE_S, and anything
        // not listed gives English.
        String lang = Locale.getDefault().getLanguage();
        if ("ko".equals(lang)) return LANG_KOREAN;
        if ("ja".equals(lang)) return LANG_JAPANESE;
        if ("zh".equals(lang)) return LANG_CHINESE_S;
        return LANG_ENGLISH_US;
    }

    /** Point d'entrée du banc de test IME, actif avec BuildConfig.AIDES_TEST seulement :
     *  le texte provisoire et le texte validé de l'intent (codes hexadécimaux, cf. fromHex)
     *  et sa touche Windows passent par la connexion d'entrée, sur le fil d'IHM. */
    private void handleTestIntent(Intent intent) {
        // Does nothing unless the build flag is on.
        if (!BuildConfig.AIDES_TEST || intent == null) return;
        // Posting to the view runs the task on the UI thread.
        mTextInput.post(new NeuzInputTask(this, fromHex(intent.getStringExtra("compose")),
                fromHex(intent.getStringExtra("commit")), intent.getIntExtra("key", 0)));
    }

    // ======================================================================
    // méthodes appelées depuis le natif
    // ======================================================================

    /** Affiche le clavier système ; password = true pour un champ de mot
     *  de passe. */
    public void showSoftKeyboard(final boolean password) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The password flag is set before restartInput, so the new input session the IME
                // starts on this view reflects it.
                mTextInput.setPassword(password);
                mTextInput.setFocusableInTouchMode(true);
                mTextInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.restartInput(mTextInput);
                    // The result of showSoftInput is only logged; nothing is retried.
                    boolean ok = imm.showSoftInput(mTextInput,
                            InputMethodManager.SHOW_FORCED);
                    Log.i(TAG, "[ime] showSoftInput password=" + password
                            + " -> " + ok);
                }
            }
        });
    }

    /** Cache le clavier système et retire le focus de la vue de saisie. */
    public void hideSoftKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
                // Focus is cleared after hiding, so a later showSoftKeyboard has to request it
                // again.
                mTextInput.clearFocus();
                Log.i(TAG, "[ime] hideSoftInput");
            }
        });
    }

    /** Bascule mode latin / natif sur la vue de saisie et relance la
     *  saisie si la vue a le focus. */
    public void setNativeMode(final boolean nativeMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextInput.setNativeMode(nativeMode);
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // Restarting only matters when this view holds input focus.
                if (imm != null && mTextInput.hasFocus())
                    imm.restartInput(mTextInput);
            }
        });
    }

    /** Valide (finishComposingText) ou annule (setComposingText("") +
     *  finishComposingText) le texte provisoire côté Android, puis relance
     *  la saisie si la vue a le focus. */
    public void finishComposing(final boolean commit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No connection means no input session exists yet, so there is no composing text
                // to settle.
                NeuzInputConnection cx = mTextInput.getConnection();
                if (cx == null) return;
                if (commit) {
                    cx.finishComposingText();
                } else {
                    // provisoire vidé puis terminé : rien n'est validé
                    cx.setComposingText("", 1);
                    // After finishComposing, the restart below lets the IME drop any composing
                    // state it still holds.
                    cx.finishComposingText();
                }
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && mTextInput.hasFocus())
                    imm.restartInput(mTextInput);
            }
        });
    }

    /**
     * Called from any thread; returns the first clip item as text, or null when there is no
     * clipboard, no clip, no item, an error, an interrupt or a timeout.
     */
    public String getClipboardText() {
        // One-element array so the Runnable can hand back its result.
        final String[] retour = new String[1];
        final Runnable lecture = new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm == null) {
                        Log.w(TAG, "[presse-papiers] pas de ClipboardManager");
                        return;
                    }
                    Log.i(TAG, "[presse-papiers] hasPrimaryClip="
                            + cm.hasPrimaryClip() + " hasFocus=" + hasWindowFocus());
                    ClipData clip = cm.getPrimaryClip();
                    if (clip == null) {
                        Log.w(TAG, "[presse-papiers] getPrimaryClip() = null");
                        return;
                    }
                    if (clip.getItemCount() == 0) {
                        Log.w(TAG, "[presse-papiers] 0 element");
                        return;
                    }
                    // coerceToText turns a non-text item, such as a URI, into text; later items
                    // are ignored.
                    CharSequence texte = clip.getItemAt(0).coerceToText(NeuzActivity.this);
                    if (texte != null) retour[0] = texte.toString();
                } catch (Exception e) {
                    Log.e(TAG, "[presse-papiers] lecture impossible", e);
                }
            }
        };
        // Sur le fil d'IHM, lecture directe ; sinon on la confie au fil
        // d'IHM et on attend au plus CLIP_TIMEOUT_MS.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the UI thread the read runs directly; posting it and then waiting would block the
            // thread that must run it.
            lecture.run();
            return retour[0];
        }
        final CountDownLatch attente = new CountDownLatch(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lecture.run();
                } finally {
                    attente.countDown();
                }
            }
        });
        try {
            // After a timeout the read may still run later, but its result is never returned.
            if (!attente.await(CLIP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "[presse-papiers] le fil d'IHM n'a pas repondu en "
                        + CLIP_TIMEOUT_MS + " ms ; collage abandonne");
                return null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the native caller's thread.
            Thread.currentThread().interrupt();
            return null;
        }
        return retour[0];
    }

    /**
     * Kept short because the calling native thread is blocked while it waits.
     */
    private static final long CLIP_TIMEOUT_MS = 250L;

    public void setClipboardText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm == null) {
                        Log.w(TAG, "[presse-papiers] pas de ClipboardManager");
                        return;
                    }
                    // A null string is written as an empty clip.
                    String s = (text != null) ? text : "";
                    cm.setPrimaryClip(ClipData.newPlainText("flyff", s));
                    Log.i(TAG, "[presse-papiers] ecrit "
                            + (text != null ? text.length() : 0)
                            + " unites UTF-16 ; hasPrimaryClip="
                            + cm.hasPrimaryClip());
                } catch (Exception e) {
                    Log.e(TAG, "[presse-papiers] ecriture impossible", e);
                }
            }
        });
    }

    /** Ouvre une URL dans le navigateur externe. */
    public void openUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is added so the browser opens in a task of its own.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    Log.e(TAG, "[url] ouverture impossible : " + url, e);
                }
            }
        });
    }

    /** DPI de l'écran : moyenne de xdpi et ydpi, densityDpi si cette
     *  moyenne sort de 100..1000. */
    public float dpi() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // E.g. xdpi 400 and ydpi 404 give 402; a bogus reading such as 0 or 3000 gives densityDpi
        // instead.
        float d = (dm.xdpi + dm.ydpi) / 2f;
        if (d < 100f || d > 1000f) d = dm.densityDpi;
        Log.i(TAG, "[dpi] xdpi " + dm.xdpi + " ydpi " + dm.ydpi
                + " densityDpi " + dm.densityDpi + " -> " + d);
        return d;
    }

    // Code de touche Windows vers keyCode Android ; 0 pour les autres.
    static int keyCodeOf(int vk) {
        // Used by NeuzInputTask to turn the test intent's key into key events.
        switch (vk) {
            case NeuzTextInput.VK_BACK:   return KeyEvent.KEYCODE_DEL;
            case NeuzTextInput.VK_DELETE: return KeyEvent.KEYCODE_FORWARD_DEL;
            case NeuzTextInput.VK_RETURN: return KeyEvent.KEYCODE_ENTER;
            case NeuzTextInput.VK_LEFT:   return KeyEvent.KEYCODE_DPAD_LEFT;
            case NeuzTextInput.VK_RIGHT:  return KeyEvent.KEYCODE_DPAD_RIGHT;
            default: return 0;
        }
    }

    /** Termine l'appli à la demande du jeu (WM_CLOSE). */
    public void quitter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[quitter] WM_CLOSE du jeu : fin de l'appli");
                // finishAndRemoveTask also removes the task from the recent apps list.
                finishAndRemoveTask();
            }
        });
    }

    /** Contexte EGL perdu : relance le jeu par l'InstallerActivity dans
     *  une nouvelle tâche, puis termine le processus. */
    public void relancer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "[reprise] contexte EGL perdu : relance du jeu");
                Intent i = new Intent(NeuzActivity.this, InstallerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                // The process ends right after the launch request, so none of the current native
                // state carries over into the relaunch.
                Runtime.getRuntime().exit(0);
            }
        });
    }

    /** Identifiant de l'appareil en octets UTF-8 : android_id + "|" +
     *  Build.MODEL, vide si android_id est inconnu, tableau vide en cas
     *  d'erreur. */
    public byte[] appareil() {
        try {
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // With no ANDROID_ID the result is an empty string, so an empty array, the same as on
            // error.
            String id = android_id == null ? ""
                    : android_id + "|" + Build.MODEL;
            return id.getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    public byte[] souvenir(int operation, byte[] login, byte[] password) {
        // Passes native's operation and byte arrays to Souvenir.appel unchanged and returns its
        // result.
        return Souvenir.appel(this, operation, login, password);
    }

    /** Décode des codes hexadécimaux séparés par des blancs en caractères. */
    private static String fromHex(String s) {
        // A null stays null, which tells NeuzInputTask to skip that step.
        if (s == null) return null;
        StringBuilder b = new StringBuilder();
        // Each whitespace-separated hex token becomes one UTF-16 unit, e.g. "48 69" gives "Hi"; a
        // token that is not hex throws NumberFormatException.
        for (String t : s.trim().split("\\s+")) {
            if (t.isEmpty()) continue;
            b.append((char) Integer.parseInt(t, 16));
        }
        return b.toString();
    }
}
