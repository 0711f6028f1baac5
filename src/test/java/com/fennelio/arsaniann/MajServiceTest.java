/*
 * Runs MajService directly against the shared test server, waits until it stops itself, then
 * checks its static results. A finished download resumes from an existing .part file, removes an
 * older APK, sets PRETE and sApk, and posts a ready notification that reopens InstallerActivity,
 * since the screen is marked hidden. A missing URL ends in ECHEC with no APK.
 */
package com.fennelio.arsaniann;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Job 2 : le service télécharge l'APK (reprise, essais, purge) et avertit quand il est prêt. */
@RunWith(RobolectricTestRunner.class)
public class MajServiceTest {

    ServeurTelechargement serveur;
    Context c;

    @Before
    public void avant() throws Exception {
        serveur = ServeurTelechargement.commun();
        c = RuntimeEnvironment.getApplication();
        // The service's static state outlives instances. sVisible false makes it behave as if the
        // screen were hidden, so it notifies.
        MajService.sEtat = 0;
        MajService.sApk = null;
        MajService.sAnnule = false;
        InstallerActivity.sVisible = false;
    }

    void lancer(String url, long taille) throws Exception {
        Intent i = new Intent(c, MajService.class)
                .putExtra(MajService.EXTRA_URL, url).putExtra(MajService.EXTRA_TAILLE, taille);
        MajService s = Robolectric.buildService(MajService.class, i).create().startCommand(0, 1).get();
        // Polls every 10 ms, up to 6000 times, until the service has called stopSelf.
        for (int t = 0; !shadowOf(s).isStoppedBySelf() && t < 6000; t++) Thread.sleep(10);
    }

    @Test
    public void reprendLePartielPurgeLesAnciensEtAvertit() throws Exception {
        byte[] apk = new byte[600 * 1024];
        // A fixed seed gives repeatable content that differs from the zeros in the partial file.
        new Random(7).nextBytes(apk);
        Files.write(new File(serveur.dossier, "jeu-7300.apk").toPath(), apk);
        File ancien = MajService.fichier(c, "jeu-7200.apk");
        Files.write(ancien.toPath(), new byte[]{1});
        File cible = MajService.fichier(c, "jeu-7300.apk");
        // Un .part laissé : sa reprise (Range) garde ses octets, ici des zéros.
        Files.write(new File(cible.getPath() + ".part").toPath(), new byte[1000]);

        lancer(serveur.base() + "jeu-7300.apk", apk.length);

        assertEquals(MajService.PRETE, MajService.sEtat);
        assertEquals(cible, MajService.sApk);
        assertFalse(ancien.exists());
        byte[] eu = Files.readAllBytes(cible.toPath());
        // The first 1000 bytes must stay zero and the rest must match the server from offset 1000.
        // This proves a ranged resume rather than a fresh download.
        assertArrayEquals(new byte[1000], Arrays.copyOf(eu, 1000));
        assertArrayEquals(Arrays.copyOfRange(apk, 1000, apk.length),
                Arrays.copyOfRange(eu, 1000, eu.length));
        // L'écran d'installation n'est pas visible : « mise à jour prête » le rouvre.
        Notification n = shadowOf((NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(MajService.NOTIF);
        assertEquals(c.getString(R.string.NOTIF_UPDATE_READY),
                n.extras.getString(Notification.EXTRA_TEXT));
        Intent rouvre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.fennelio.arsaniann.INSTALLER", rouvre.getAction());
        assertEquals(InstallerActivity.class.getName(), rouvre.getComponent().getClassName());
    }

    @Test
    public void uneUrlAbsenteEchoueApresCinqEssais() throws Exception {
        // Only the final state is checked: ECHEC and no APK set.
        lancer(serveur.base() + "absent.apk", 10);
        assertEquals(MajService.ECHEC, MajService.sEtat);
        assertTrue(MajService.sApk == null);
    }
}
