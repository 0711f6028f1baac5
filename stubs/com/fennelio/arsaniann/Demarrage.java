/*
 * Drives the installer for up to two minutes of real time. Each pass advances the main looper 100
 * ms, starts any requested service and stops at the first requested activity. Otherwise it prints
 * the visible screen when it changes and clicks the button whose label heads the touch list.
 */
package com.fennelio.arsaniann;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * EXEMPLE de démarrage : la part du téléphone, rien de plus. Il démarre le serveur remplaçant
 * sur un dossier (-Dars.dossier, par défaut stubs/exemple), lance InstallerActivity sous
 * Robolectric, imprime chaque écran (textes et [boutons]) et touche les boutons dont
 * -Dars.touches donne les libellés, dans l'ordre. Ce que l'appli demande, il le démarre comme
 * un téléphone : MajService depuis l'intent reçu ; NeuzActivity jusqu'à ce que le moteur
 * reçoive ses premiers appels. Il s'arrête là, sur une installation d'APK, ou quand l'appli se
 * ferme.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        ServeurTelechargement.demarrer(new File(System.getProperty("ars.dossier", "stubs/exemple")));
        List<String> touches = new ArrayList<>();
        for (String t : System.getProperty("ars.touches", "").split(","))
            if (!t.trim().isEmpty()) touches.add(t.trim());
        Activity a = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        String vu = "";
        for (long fin = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < fin; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent service = shadowOf(a).getNextStartedService();
            if (service != null) {
                System.out.println("service demande : " + service);
                Robolectric.buildService(MajService.class, service).create().startCommand(0, 1);
            }
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null) {
                System.out.println("activite demandee : " + i.toUri(0));
                if (i.getComponent() != null
                        && i.getComponent().getClassName().equals(NeuzActivity.class.getName()))
                    Robolectric.buildActivity(NeuzActivity.class, i).setup();
                return;
            }
            if (a.isFinishing()) {
                System.out.println("l'appli se ferme");
                return;
            }
            List<Button> boutons = new ArrayList<>();
            String ecran = ecran(a.findViewById(android.R.id.content), boutons);
            if (!ecran.equals(vu)) System.out.println("ecran :" + ecran);
            vu = ecran;
            for (Button b : boutons)
                if (!touches.isEmpty() && b.getText().toString().equals(touches.get(0))) {
                    System.out.println("touche : " + touches.remove(0));
                    b.performClick();
                    break;
                }
        }
        System.out.println("deux minutes passees : arret");
    }

    /** Textes et [boutons] visibles de l'écran. */
    static String ecran(View v, List<Button> boutons) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof Button) {
            boutons.add((Button) v);
            return " [" + ((Button) v).getText() + "]";
        }
        if (v instanceof TextView) return " " + ((TextView) v).getText();
        String s = "";
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
                s += ecran(((ViewGroup) v).getChildAt(k), boutons);
        return s;
    }
}
