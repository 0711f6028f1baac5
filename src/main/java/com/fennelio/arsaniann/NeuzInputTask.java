/*
 * Replays one scripted input step through the activity's NeuzInputConnection on the UI thread:
 * composing text first, then committed text, then a key-down and key-up pair.
 */
package com.fennelio.arsaniann;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

class NeuzInputTask implements Runnable {

    /** texte provisoire (null = on ne touche pas) */
    final String compose;
    /** texte à valider (null = aucun) */
    final String commit;
    /** 0 = aucune touche */
    final int key;
    /** Activité dont la vue de saisie porte la connexion d'entrée */
    final NeuzActivity activity;

    NeuzInputTask(final NeuzActivity activity, final String compose,
            final String commit, final int key) {
        this.activity = activity;
        this.compose = compose;
        this.commit = commit;
        this.key = key;
    }

    @Override
    public void run() {
        // Connexion courante, créée au besoin si la vue n'en a pas encore.
        NeuzInputConnection cx = activity.mTextInput.getConnection();
        // With no existing connection, one is created from a blank EditorInfo; the cast needs
        // onCreateInputConnection to return a NeuzInputConnection.
        if (cx == null)
            cx = (NeuzInputConnection) activity.mTextInput.onCreateInputConnection(
                    new EditorInfo());
        if (compose != null) cx.setComposingText(compose, 1);
        if (commit != null) cx.commitText(commit, 1);
        if (key != 0) {
            // keyCodeOf returns 0 for unmapped codes, so such a key still sends a pair of events
            // with key code 0.
            cx.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, NeuzActivity.keyCodeOf(key)));
            cx.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, NeuzActivity.keyCodeOf(key)));
        }
    }
}
