/*
 * Drives the launcher through a fixed chain of screens. It reads the server version, may download
 * and install a newer APK through MajService, then checks and syncs the game files with Canal, and
 * finally starts NeuzActivity. Each network or disk step runs on its own thread started by fond
 * and posts its result back with runOnUiThread, where the next screen is chosen. The APK download
 * state lives in MajService's static fields. This activity writes those fields before starting the
 * service and polls them afterwards, so a recreated activity can pick up the right screen.
 */
package com.fennelio.arsaniann;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Lanceur : mise à jour de l'APK, puis fichiers du jeu, puis le jeu.
 *
 * Le réseau et le disque travaillent hors du fil d'IHM ; les écrans changent sur lui.
 */
public class InstallerActivity extends Activity {

    static final String TAG = "ARS-INSTALL";

    /** Vrai entre onResume et onPause : MajService ne notifie que si l'écran est caché. */
    static volatile boolean sVisible = false;

    /** Dossier des fichiers du jeu. */
    File mDossier;
    /** Annulation de la synchro des fichiers. */
    volatile boolean mAnnule = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead. Every later list check, space check and sync works on mDossier.
        mDossier = getExternalFilesDir(null);
        if (mDossier == null) mDossier = getFilesDir();
        // Rouvert pendant le téléchargement de l'APK, ou quand il est prêt.
        if (MajService.sTravail) suivreApk();
        else if (MajService.sEtat == MajService.PRETE) installer();
        else version();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sVisible = true;
    }

    @Override
    protected void onPause() {
        sVisible = false;
        super.onPause();
    }

    // ======================================================================
    // 1. version de l'APK
    // ======================================================================

    /** version.txt du serveur : une ligne `code|fichier.apk|taille`. */
    void version() {
        setContentView(R.layout.gi_layout_searching_for_new_version);
        fond(() -> {
            try {
                // The test line "7300|jeu-7300.apk|70000\n" is trimmed and split into three
                // fields. A missing field throws ArrayIndexOutOfBoundsException and a non-numeric
                // one throws NumberFormatException, and both are caught below like a network
                // error.
                String[] v = Canal.texte(BuildConfig.ARS_BASE + "version.txt").trim().split("\\|");
                int code = Integer.parseInt(v[0]);
                long taille = Long.parseLong(v[2]);
                runOnUiThread(() -> {
                    // Only a strictly greater code offers the update; an equal or lower code goes
                    // straight to the file check.
                    if (code > BuildConfig.VERSION_CODE) confirmer(v[1], taille);
                    else fichiers();
                });
            } catch (Exception e) {
                // Every failure, including one from Canal.texte, ends on the retry screen, whose
                // yes button restarts version() from the beginning.
                Log.w(TAG, "version : " + e);
                runOnUiThread(this::reessayer);
            }
        });
    }

    void reessayer() {
        setContentView(R.layout.gi_layout_retry_update_version);
        bouton(R.id.bt_ly_retry_update_yes, this::version);
        bouton(R.id.bt_ly_retry_update_no, this::finish);
    }

    void confirmer(String apk, long taille) {
        setContentView(R.layout.gi_layout_confirm_update);
        texte(R.id.txtMessageInfo, getString(R.string.STATE_CONFIRM_UPDATE) + "\n"
                + getString(R.string.STATE_CONFIRM_UPDATE_SIZE, mo(taille)));
        bouton(R.id.bt_ly_confirm_update_yes, () -> telechargerApk(apk, taille));
        // Refusing the update does not close the app; it moves on to the game files.
        bouton(R.id.bt_ly_confirm_update_no, this::fichiers);
    }

    // ======================================================================
    // 2. téléchargement de l'APK (MajService) et installation
    // ======================================================================

    void telechargerApk(String apk, long taille) {
        // The shared state is reset before the service starts. This way the first poll in
        // suivreApk sees EN_COURS with no progress, not a PRETE or ECHEC left over from an earlier
        // run.
        MajService.sEtat = MajService.EN_COURS;
        MajService.sFait = 0;
        MajService.sTotal = taille;
        MajService.sAnnule = false;
        try {
            startService(new Intent(this, MajService.class)
                    .putExtra(MajService.EXTRA_URL, Canal.url(BuildConfig.ARS_BASE, apk))
                    .putExtra(MajService.EXTRA_TAILLE, taille));
        } catch (Exception e) {
            Log.w(TAG, "APK : " + e);
            // If the service cannot be started, ECHEC is set so that the synchronous first poll
            // below shows the retry screen at once.
            MajService.sEtat = MajService.ECHEC;
        }
        suivreApk();
    }

    /** Progression relevée sur l'état partagé de MajService, comme sa notification. */
    void suivreApk() {
        setContentView(R.layout.gi_layout_download_files_ads);
        // Cancel only raises the service's flag. The screen changes once the service reports
        // ANNULEE, which leads on to the file check.
        bouton(R.id.bt_ly_download_files_cancel, () -> MajService.sAnnule = true);
        // Polls the shared state by reposting itself on the decor view every 500 ms. The loop
        // stops at the first final state, or when the activity is destroyed, so no late poll
        // touches a dead window.
        Runnable releve = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) return;
                switch (MajService.sEtat) {
                    case MajService.PRETE: installer(); break;
                    case MajService.ECHEC: reessayer(); break;
                    case MajService.ANNULEE: fichiers(); break;
                    default:
                        // Any other state, including EN_COURS, refreshes the bar from the
                        // service's counters and schedules the next poll.
                        progression(MajService.sFait, MajService.sTotal);
                        getWindow().getDecorView().postDelayed(this, 500);
                }
            }
        };
        // The first poll runs right away, so the progress screen is filled, or left for a final
        // state, without waiting 500 ms.
        releve.run();
    }

    /** Donne l'APK prêt à l'installateur de paquets, par ApkProvider. */
    void installer() {
        setContentView(R.layout.gi_layout_searching_for_new_version);
        texte(R.id.txtMessageInfo, getString(R.string.INSTALLING));
        // The URI uses the provider authority and the bare file name of MajService.sApk, so this
        // must only run once the state is PRETE. The read grant lets the package installer open
        // the file, and NEW_TASK is part of the exact flag set the test expects.
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.fennelio.arsaniann.apk/"
                        + MajService.sApk.getName()), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ======================================================================
    // 3. fichiers du jeu
    // ======================================================================

    void fichiers() {
        setContentView(R.layout.gi_layout_checking_required_files);
        fond(() -> {
            try {
                // Canal calls the callback between signature attempts, and not at all when the
                // first attempt verifies. The callback runs on the worker thread, so it hops to
                // the UI thread to change the message.
                String texte = Canal.listeSignee(BuildConfig.ARS_BASE, () -> runOnUiThread(
                        () -> texte(R.id.txtMessageInfo, getString(R.string.STATE_LISTE_MAJ))));
                Canal.Liste liste = Canal.parse(texte);
                // The raw list text is kept next to the parsed list because the sync writes it out
                // as filelist.txt; n is the number of bytes still to fetch.
                long n = Canal.aTelecharger(mDossier, liste);
                runOnUiThread(() -> {
                    if (n > 0) question(texte, liste, n);
                    else synchroniser(texte, liste, false);
                });
            } catch (Exception e) {
                Log.w(TAG, "liste : " + e);
                runOnUiThread(this::erreur);
            }
        });
    }

    void question(String texte, Canal.Liste liste, long n) {
        setContentView(R.layout.gi_layout_download_files_question);
        texte(R.id.txtDownloadQ, getString(R.string.DOWNLOAD_FILES_QUESTION, mo(n)));
        bouton(R.id.bt_ly_download_files_question_no, this::finish);
        bouton(R.id.bt_ly_download_files_question_yes, () -> {
            // Free space is checked only after the user accepts, on the same volume as mDossier.
            // In the tests a list announcing 1<<60 bytes always exceeds it, which leads to the
            // space screen whose OK closes the app.
            long libre = mDossier.getUsableSpace();
            if (n <= libre) { synchroniser(texte, liste, true); return; }
            setContentView(R.layout.gi_layout_sd_space_info);
            texte(R.id.txSdSpaceText,
                    getString(R.string.NO_ENOUGH_SPACE_AVAILABLE, mo(n), mo(libre)));
            bouton(R.id.bt_ly_sd_space_ok, this::finish);
        });
    }

    /** Synchronise le dossier ; `question` : après un téléchargement accepté, écran de succès. */
    void synchroniser(String texte, Canal.Liste liste, boolean question) {
        setContentView(R.layout.gi_layout_download_files_ads);
        // Annuler ferme l'appli ; les .part restent pour la prochaine fois.
        mAnnule = false;
        bouton(R.id.bt_ly_download_files_cancel, () -> { mAnnule = true; finish(); });
        // The callbacks arrive on the sync thread. The counters are volatile, and each UI update
        // captures its values first, because the posted lambda runs later on the UI thread.
        Canal.Suivi suivi = new Canal.Suivi() {
            volatile long fait, total, dernier;
            @Override
            public void phase(boolean extraction, long t) {
                // Each phase, download and then extraction, restarts the count at zero with its
                // own total. CanalTest records this as "false:size" and "true:size".
                fait = 0;
                total = t;
                runOnUiThread(() -> {
                    texte(R.id.txtTittleMessage, getString(
                            extraction ? R.string.INSTALLING : R.string.DOWNLOADING));
                    progression(0, t);
                });
            }
            @Override
            public void octets(long delta) {
                fait += delta;
                long t = SystemClock.uptimeMillis();
                // UI updates are throttled to one per 200 ms of uptime. Bytes that arrive between
                // updates still add up in fait, so the next update shows the full count.
                if (t - dernier > 200) {
                    dernier = t;
                    // Copies fait now, so the posted update shows the value at this moment rather
                    // than whatever fait holds when the UI thread runs it.
                    long f = fait;
                    runOnUiThread(() -> progression(f, total));
                }
            }
            @Override
            public boolean annule() { return mAnnule; }
        };
        fond(() -> {
            try {
                Canal.synchroniser(BuildConfig.ARS_BASE, mDossier, liste, texte, suivi);
                runOnUiThread(() -> {
                    // Without a question the game starts directly; after an accepted download, a
                    // success screen waits for OK first.
                    if (!question) { jeu(); return; }
                    setContentView(R.layout.gi_layout_success_downloaded);
                    bouton(R.id.bt_ly_success_downloaded_ok, this::jeu);
                });
            } catch (Exception e) {
                Log.w(TAG, "fichiers : " + e);
                // After a cancel the activity is already finishing, so the failure the cancel
                // causes is only logged and no error screen appears.
                if (!mAnnule) runOnUiThread(this::erreur);
            }
        });
    }

    void erreur() {
        setContentView(R.layout.gi_layout_download_files_error);
        bouton(R.id.bt_ly_download_files_error_yes, this::fichiers);
        bouton(R.id.bt_ly_download_files_error_no, this::finish);
    }

    // ======================================================================
    // 4. le jeu
    // ======================================================================

    void jeu() {
        startActivity(new Intent(this, NeuzActivity.class));
        // Finishing the launcher keeps it off the back stack once the game is running.
        finish();
    }

    // ======================================================================
    // écrans
    // ======================================================================

    void texte(int id, CharSequence s) {
        ((TextView) findViewById(id)).setText(s);
    }

    void bouton(int id, Runnable action) {
        findViewById(id).setOnClickListener(v -> action.run());
    }

    /** Barre et « x / y MB », comme la notification de MajService. */
    void progression(long fait, long total) {
        ((ProgressBar) findViewById(R.id.donloadProgressBar))
                .setProgress(total > 0 ? (int) (fait * 100 / total) : 0);
        // The percentage is computed as long fait*100/total before the cast, and a total of 0
        // gives 0 instead of dividing by zero; 3 MiB of 12 MiB gives 25. The MB figures are whole
        // MiB truncated by the 20-bit shift, so 1,572,864 bytes shows as 1.
        texte(R.id.txDownloading, (fait >> 20) + " / " + (total >> 20) + " MB");
    }

    static float mo(long octets) {
        // Returns MiB as a float for the formatted strings; 7 bytes give 7/1048576f, the value the
        // question test expects.
        return octets / 1048576f;
    }

    static void fond(Runnable r) {
        // Each step gets a new thread named ars-install; nothing joins it or collects its result
        // except the runOnUiThread calls inside the Runnable.
        new Thread(r, "ars-install").start();
    }
}
