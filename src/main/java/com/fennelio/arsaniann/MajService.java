/*
 * Downloads an update APK inside a foreground service, on one worker thread, and resumes from a
 * ".part" file with HTTP Range requests over up to five attempts. The service shares progress and
 * outcome through static volatile fields, which another component can read and which it can use to
 * cancel by setting sAnnule. onStartCommand goes foreground first and then starts travail only
 * when no job is running. travail holds CPU and Wi-Fi locks, calls telecharger when the target's
 * size is not the expected one, publishes the result, drops the progress notification and stops
 * the service. When the file is ready and InstallerActivity.sVisible is false, it posts a
 * notification that reopens InstallerActivity.
 */
package com.fennelio.arsaniann;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Téléchargement de l'APK de mise à jour avec reprise.
 *
 * Le service s'exécute au premier plan et garde le processeur et le Wi-Fi
 * éveillés le temps du téléchargement.
 */
public class MajService extends Service {

    static final String TAG = "ARS-MAJ";

    /**
     * Intent extra keys read by onStartCommand; "taille" is the expected size in bytes and
     * defaults to -1 when absent.
     */
    static final String EXTRA_URL   = "url";
    static final String EXTRA_TAILLE = "taille";
    /**
     * One id for both the progress notification and the ready notification, so the second takes
     * the place of the first.
     */
    static final int NOTIF = 1023;

    // états partagés avec l'activité
    static final int EN_COURS = 1;
    /**
     * travail writes PRETE to sEtat when the file is in place, ANNULEE when a failure came after
     * sAnnule was set, and ECHEC otherwise.
     */
    static final int PRETE    = 2;
    static final int ECHEC    = 3;
    static final int ANNULEE  = 4;

    /**
     * Written once, at the end of travail, after sFait and sApk, so a thread that reads PRETE here
     * also sees those two values.
     */
    static volatile int     sEtat;
    /**
     * Bytes present so far, counting a resumed prefix; set to taille on success even when no
     * download happened.
     */
    static volatile long    sFait  = 0;
    static volatile long    sTotal = 0;
    /**
     * Set to the finished file only on success.
     */
    static volatile File    sApk   = null;
    /**
     * Polled once per buffer in telecharger; once set, failures are no longer retried and the
     * outcome becomes ANNULEE.
     */
    static volatile boolean sAnnule = false;
    /**
     * Guard against a second worker: it is set before the thread starts and cleared once the
     * outcome is published.
     */
    static volatile boolean sTravail = false;

    /** Fichier cible dans le cache — conservé d'une exécution à l'autre
     *  pour reprendre un téléchargement. */
    static File fichier(Context c, String url) {
        // Falls back to the internal cache when the external cache directory is unavailable.
        File d = c.getExternalCacheDir() != null ? c.getExternalCacheDir() : c.getCacheDir();
        return new File(d, url.substring(url.lastIndexOf('/') + 1));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // Runs on every start, including redundant ones, so the service is always foreground with
        // a 0% notification before any work begins.
        premierPlan(notif(getString(R.string.app_name), 0));
        // A null intent or a start during a running download only refreshes the notification.
        if (i != null && !sTravail) {
            String url = i.getStringExtra(EXTRA_URL);
            long taille = i.getLongExtra(EXTRA_TAILLE, -1);
            sTravail = true;
            new Thread(() -> travail(url, taille), "ars-maj-apk").start();
        }
        // Not restarted if killed; the ".part" file stays on disk for the next run to resume.
        return START_NOT_STICKY;
    }

    void travail(String url, long taille) {
        PowerManager.WakeLock verrouCPU =
                ((PowerManager) getSystemService(POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ars:maj");
        WifiManager.WifiLock verrouWifi =
                ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ars:maj");
        // The one-hour timeout can release the CPU lock on its own, which is why it is released
        // below only if still held.
        verrouCPU.acquire(60 * 60 * 1000L); // plafond d'une heure, au cas où
        verrouWifi.acquire();

        int issue = ECHEC;
        try {
            File cible = fichier(this, url);
            // purge des anciennes versions
            for (File f : cible.getParentFile().listFiles()) {
                if (f.getName().endsWith(".apk") && !f.equals(cible)) f.delete();
            }
            // Only the size is compared; a target already at the expected length is accepted
            // without any network access.
            if (cible.length() != taille) telecharger(url, cible, taille);
            sFait = taille;
            sApk = cible;
            issue = PRETE;
        } catch (Exception e) {
            Log.w(TAG, "APK : " + e);
            // Any failure seen after cancellation is reported as ANNULEE instead of ECHEC.
            issue = sAnnule ? ANNULEE : ECHEC;
        } finally {
            verrouWifi.release();
            if (verrouCPU.isHeld()) verrouCPU.release();
        }

        sEtat = issue;
        sTravail = false;
        // The progress notification is removed before the ready notification may be posted under
        // the same id.
        stopForeground(STOP_FOREGROUND_REMOVE);

        if (issue == PRETE && !InstallerActivity.sVisible) {
            // L'écran d'installation n'est pas visible : une notification
            // permet de rouvrir l'InstallerActivity.
            Intent l = new Intent(this, InstallerActivity.class)
                    .setAction("com.fennelio.arsaniann.INSTALLER");
            // A negative percentage gives the "done" icon, no progress bar and a dismissable
            // notification.
            Notification n = notif(getString(R.string.NOTIF_UPDATE_READY), -1);
            // Uses request code 0 and an explicit action, unlike the code-1 intent built in notif,
            // so the two PendingIntents stay distinct.
            n.contentIntent = PendingIntent.getActivity(this, 0, l,
                    PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            // Any error from notify is swallowed so that stopSelf still runs.
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTIF, n);
            } catch (Exception ignore) {}
        }
        stopSelf();
    }

    /**
     * Téléchargement avec reprise (HTTP Range), cinq essais au plus, avec
     * une attente croissante entre deux essais.
     */
    void telecharger(String url, File cible, long taille) throws Exception {
        // The partial file sits beside the target and is only renamed once its length equals
        // taille.
        File partiel = new File(cible.getPath() + ".part");
        // Time of the last progress notification, kept across attempts to limit updates to about
        // one per second.
        long dernier = 0;
        for (int essai = 1; ; essai++) {
            HttpURLConnection cx = null;
            try {
                // Re-read on each attempt, so bytes written by a failed attempt are kept and the
                // next request resumes after them.
                long dejaLa = partiel.length();
                // A partial file longer than expected cannot be a prefix of this file, so it is
                // dropped and the download starts over.
                if (dejaLa > taille) { partiel.delete(); dejaLa = 0; }
                cx = (HttpURLConnection) new URL(url).openConnection();
                cx.setConnectTimeout(15_000);
                cx.setReadTimeout(30_000);
                // Redirects are not followed; a 3xx answer fails the code check below and counts
                // as a failed attempt.
                cx.setInstanceFollowRedirects(false);
                // E.g. with 1048576 bytes already present, the header is "bytes=1048576-".
                if (dejaLa > 0) cx.setRequestProperty("Range", "bytes=" + dejaLa + "-");
                int code = cx.getResponseCode();
                // 416 on a partial file that is already full length means an earlier run stopped
                // before the rename; the loop ends and the rename still happens.
                if (code == 416 && dejaLa == taille) { cx.disconnect(); break; }
                if (code != 200 && code != 206)
                    throw new IOException("HTTP " + code + " pour " + url);
                // A 200 carries the whole body, so writing restarts at offset 0.
                if (code != 206) dejaLa = 0; // le serveur ignore la reprise
                try (InputStream in = cx.getInputStream();
                        RandomAccessFile out = new RandomAccessFile(partiel, "rw")) {
                    // Truncates the file to the resume point, so bytes past it (or the whole file
                    // after a 200) are overwritten and not appended to.
                    out.setLength(dejaLa);
                    out.seek(dejaLa);
                    sFait = dejaLa;
                    byte[] tampon = new byte[256 * 1024];
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(tampon)) > 0) {
                        // The InterruptedIOException reaches the catch below, which rethrows it
                        // without retrying because sAnnule is set.
                        if (sAnnule) throw new InterruptedIOException("annule");
                        out.write(tampon, 0, n);
                        sFait += n;
                        long t = System.currentTimeMillis();
                        // Throttles to one update per second; each update reposts the foreground
                        // notification.
                        if (t - dernier > 1000) {
                            dernier = t;
                            // MB by shifting 20 bits and percent in long arithmetic, e.g. 26214400
                            // of 52428800 bytes shows "25 / 50 MB" at 50%.
                            premierPlan(notif(
                                    (sFait >> 20) + " / " + (taille >> 20) + " MB",
                                    (int) (sFait * 100 / taille)));
                        }
                    }
                } finally {
                    cx.disconnect();
                }
                // A body cut short ends read without an error, so the length check turns it into a
                // retryable failure.
                if (partiel.length() != taille)
                    throw new IOException("taille " + partiel.length()
                            + " au lieu de " + taille);
                break;
            } catch (Exception e) {
                if (cx != null) cx.disconnect();
                if (sAnnule) throw e;
                Log.w(TAG, cible.getName() + " essai " + essai + " : " + e);
                // After five failed attempts the last exception is thrown to travail.
                if (essai >= 5) throw e;
                // Waits 2, 4, 6, then 8 seconds after attempts one to four.
                Thread.sleep(2000L * essai);
            }
        }
        // Any old target is removed before the rename; if either step fails, the ".part" file is
        // left in place for a later resume.
        if (cible.exists() && !cible.delete())
            throw new IOException("impossible de remplacer " + cible);
        if (!partiel.renameTo(cible))
            throw new IOException("impossible de renommer " + partiel);
    }

    void premierPlan(Notification n) {
        // From Android Q on, the foreground start declares the data-sync service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTIF, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else
            startForeground(NOTIF, n);
    }

    /**
     * A percentage of zero or more gives an ongoing download notification with a progress bar; a
     * negative one gives a finished, dismissable notification.
     */
    Notification notif(String texte, int pourcent) {
        Notification.Builder b;
        // The "maj" channel is created on every call; the platform treats creating an existing
        // channel id as an update of that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel("maj",
                            getString(R.string.NOTIF_CHANNEL_NAME),
                            NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "maj");
        } else {
            b = new Notification.Builder(this);
        }
        // setOnlyAlertOnce keeps the frequent progress updates silent after the first one.
        b.setSmallIcon(pourcent >= 0
                        ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(texte)
                .setOngoing(pourcent >= 0)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 1,
                        new Intent(this, InstallerActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE));
        // Determinate bar out of 100.
        if (pourcent >= 0) b.setProgress(100, pourcent, false);
        return b.build();
    }
}
