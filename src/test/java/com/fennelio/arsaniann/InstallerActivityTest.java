/*
 * Drives InstallerActivity end to end under Robolectric against the shared test server. The
 * version.txt each test writes decides whether the update path or the file path runs. The
 * activity's work happens on background threads, so helpers pump the main looper until an expected
 * view or started activity shows up. Static state in Canal and MajService outlives activity
 * instances and is reset before each test.
 */
package com.fennelio.arsaniann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 1 et 4 : le lanceur, de la version de l'APK aux fichiers du jeu, jusqu'au jeu. */
@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {

    ServeurTelechargement serveur;
    InstallerActivity a;

    @Before
    public void avant() throws Exception {
        serveur = ServeurTelechargement.commun();
        CanalTest.vider(serveur.dossier);
        Canal.pause = 1;
        Canal.pauseListe = 1;
        // With state 0 and sTravail false, onCreate takes the version() branch rather than
        // resuming an APK download.
        MajService.sEtat = 0;
        MajService.sTravail = false;
    }

    /** Fait tourner le fil d'IHM jusqu'à ce que la vue `id` soit à l'écran. */
    void attendre(int id) throws Exception {
        attendre(() -> a.findViewById(id) != null);
    }

    /**
     * Each turn advances the main looper by 100 ms, which runs posted UI work and the 500 ms APK
     * poll, then sleeps 5 ms for the worker threads. The test fails after 3000 turns.
     */
    void attendre(BooleanSupplier ok) throws Exception {
        for (int t = 0; !ok.getAsBoolean(); t++) {
            assertTrue("ecran attendu", t < 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    void lancer(String version) throws Exception {
        CanalTest.ecrire(serveur.dossier, "version.txt", version);
        // setup() runs onCreate through onResume, which starts the version request at once.
        a = Robolectric.buildActivity(InstallerActivity.class).setup().get();
    }

    void toucher(int id) throws Exception {
        attendre(id);
        a.findViewById(id).performClick();
    }

    Intent demarree() throws Exception {
        Intent[] i = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        attendre(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    @Test
    public void uneVersionPlusRecenteSeTelechargeEtSInstalle() throws Exception {
        Files.write(new File(serveur.dossier, "jeu-7300.apk").toPath(), new byte[70000]);
        lancer("7300|jeu-7300.apk|70000\n");
        // The test relies on 7300 being above the build's version code, so the confirmation screen
        // appears.
        toucher(R.id.bt_ly_confirm_update_yes);
        // Comme un téléphone : le service demandé est créé et lancé.
        Intent s = shadowOf(a).getNextStartedService();
        assertEquals(serveur.base() + "jeu-7300.apk", s.getStringExtra(MajService.EXTRA_URL));
        Robolectric.buildService(MajService.class, s).create().startCommand(0, 1);

        Intent i = demarree();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://com.fennelio.arsaniann.apk/jeu-7300.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
    }

    @Test
    public void lesFichiersSeTelechargentPuisLeJeuDemarre() throws Exception {
        File c = CanalTest.ecrire(serveur.dossier, "data/d/c.txt", "charlie");
        CanalTest.ecrire(serveur.dossier, "filelist.txt", CanalTest.ligne(c, "d/c.txt"));
        // 7237 is not newer, so the flow goes straight to the file check.
        lancer("7237|jeu-7237.apk|1\n");
        attendre(R.id.txtDownloadQ);
        // d/c.txt holds 7 bytes, so the question shows 7/1048576 MiB.
        assertEquals(a.getString(R.string.DOWNLOAD_FILES_QUESTION, 7 / 1048576f),
                ((TextView) a.findViewById(R.id.txtDownloadQ)).getText().toString());
        toucher(R.id.bt_ly_download_files_question_yes);
        // The question was asked, so a success screen comes before the game starts.
        toucher(R.id.bt_ly_success_downloaded_ok);

        assertEquals(NeuzActivity.class.getName(), demarree().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("charlie", CanalTest.lire(a.mDossier, "d/c.txt"));
        assertEquals(CanalTest.ligne(c, "d/c.txt"), CanalTest.lire(a.mDossier, "filelist.txt"));
    }

    @Test
    public void unServeurMuetDonneLEcranDeNouvelEssai() throws Exception {
        // No version.txt exists after the folder is emptied, so the request fails and the retry
        // screen appears. Retrying fails again, and its no button then finishes the activity.
        a = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        toucher(R.id.bt_ly_retry_update_yes);
        attendre(R.id.WaitingBar01);
        toucher(R.id.bt_ly_retry_update_no);
        assertTrue(a.isFinishing());
    }

    @Test
    public void uneListeMalSigneeDonneLEcranDErreur() throws Exception {
        CanalTest.ecrire(serveur.dossier, "filelist.txt", "a.txt|5\n");
        KeyPair cles = serveur.cles;
        // Swapping the shared server's key pair makes list verification fail; the finally block
        // restores it for the other tests.
        serveur.cles = ServeurTelechargement.paire();
        try {
            // A longer pause keeps the retries going long enough for the STATE_LISTE_MAJ message
            // to be seen before the error screen replaces it.
            Canal.pauseListe = 100;
            lancer("7237|jeu-7237.apk|1\n");
            attendre(() -> a.getString(R.string.STATE_LISTE_MAJ).equals(
                    ((TextView) a.findViewById(R.id.txtMessageInfo)).getText().toString()));
            attendre(R.id.bt_ly_download_files_error_yes);
        } finally {
            serveur.cles = cles;
        }
    }

    @Test
    public void rienATelechargerLanceLeJeuSansQuestion() throws Exception {
        CanalTest.ecrire(serveur.dossier, "filelist.txt", "a.txt|5\n");
        // Built without setup only to reach the external files folder, where a 5-byte a.txt
        // matching the list is placed before launching.
        a = Robolectric.buildActivity(InstallerActivity.class).get();
        CanalTest.ecrire(a.getExternalFilesDir(null), "a.txt", "alpha");
        lancer("7237|jeu-7237.apk|1\n");
        // With nothing to fetch, the game starts without a question, and filelist.txt is still
        // written.
        assertEquals(NeuzActivity.class.getName(), demarree().getComponent().getClassName());
        assertEquals("a.txt|5\n", CanalTest.lire(a.mDossier, "filelist.txt"));
    }

    @Test
    public void tropPeuDePlaceDonneLEcranDEspace() throws Exception {
        // A size of 1<<60 bytes exceeds the usable space, so accepting leads to the space screen.
        CanalTest.ecrire(serveur.dossier, "filelist.txt", "a.txt|" + (1L << 60) + "\n");
        lancer("7237|jeu-7237.apk|1\n");
        toucher(R.id.bt_ly_download_files_question_yes);
        attendre(R.id.txSdSpaceText);
        toucher(R.id.bt_ly_sd_space_ok);
        assertTrue(a.isFinishing());
    }
}
