/*
 * Each native method here only logs its call and adds it to appels; nothing is forwarded anywhere.
 */
package com.fennelio.arsaniann;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * REMPLAÇANT du moteur natif du jeu (libflyffneuz), sous Robolectric : il prend les appels
 * natifs de NeuzTextInput, en imprime une ligne chacun et les garde dans l'ordre.
 */
@Implements(value = NeuzTextInput.class, isInAndroidSdk = false)
public class MoteurNeuz extends ShadowView {

    /** Ce que le moteur a reçu, dans l'ordre. */
    static final List<String> appels = Collections.synchronizedList(new ArrayList<>());

    static void recu(String appel) {
        System.out.println("[moteur] " + appel);
        appels.add(appel);
    }

    /** Tient lieu de System.loadLibrary("flyffneuz"). */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void nativeKey(int vk, boolean down) { recu("nativeKey " + vk + " " + down); }

    @Implementation
    protected static void nativeSetLangId(int langId) { recu("nativeSetLangId " + langId); }

    @Implementation
    protected static void nativeCommitText(String text) { recu("nativeCommitText " + text); }

    @Implementation
    protected static void nativeSetComposingText(String text, int cursor) {
        recu("nativeSetComposingText " + text + " " + cursor);
    }

    @Implementation
    protected static void nativeFinishComposing() { recu("nativeFinishComposing"); }

    @Implementation
    protected static void nativeSetOcclusion(float occlusion) { recu("nativeSetOcclusion " + occlusion); }
}
