/*
 * Runs only Activity's own onCreate and skips NativeActivity's native setup: no library loads and
 * no native thread starts, just a focusable plain view.
 */
package com.fennelio.arsaniann;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * REMPLAÇANT de la part de l'hôte dans android.app.NativeActivity, sous Robolectric : le vrai
 * onCreate charge le moteur natif et échoue sur une JVM. Celui-ci installe le Keystore en
 * mémoire, fait Activity.onCreate et pose une vue de contenu focalisable ; le onCreate de
 * NeuzActivity continue ensuite en entier.
 */
@Implements(NativeActivity.class)
public class HoteNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle etat) {
        FournisseurAndroidKeyStore.installer();
        reflector(ActiviteDirecte.class, realActivity).onCreate(etat);
        View vue = new View(realActivity);
        vue.setFocusable(true);
        realActivity.setContentView(vue);
        vue.requestFocus();
    }

    @ForType(Activity.class)
    interface ActiviteDirecte {
        @Direct
        void onCreate(Bundle etat);
    }
}
