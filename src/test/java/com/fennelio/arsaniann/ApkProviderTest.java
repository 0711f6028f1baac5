/*
 * Checks the APK content provider under Robolectric, using files placed with MajService.fichier.
 * For a valid name, a query returns the display name and byte size, and an open gives a read-only
 * descriptor even when "rw" is asked. Names containing "..", names not ending in .apk, missing
 * files and an encoded path escape are refused: the query returns a null cursor and the open
 * throws FileNotFoundException.
 */
package com.fennelio.arsaniann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

/** Job 3 : l'installateur de paquets ouvre l'URI d'un APK téléchargé. */
@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {

    static final String BASE = "content://com.fennelio.arsaniann.apk/";

    @Test
    public void sertUnApkEnLectureSeuleEtRefuseLeReste() throws Exception {
        // Registers the provider under the same authority that InstallerActivity.installer builds
        // its URI with.
        Robolectric.setupContentProvider(ApkProvider.class, "com.fennelio.arsaniann.apk");
        Context c = RuntimeEnvironment.getApplication();
        ContentResolver r = c.getContentResolver();
        File apk = MajService.fichier(c, "jeu-7300.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3, 4, 5});

        try (Cursor q = r.query(Uri.parse(BASE + "jeu-7300.apk"), null, null, null, null)) {
            assertTrue(q.moveToFirst());
            assertEquals("jeu-7300.apk", q.getString(q.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, q.getLong(q.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The "rw" request still returns a descriptor, but writing to it must throw IOException,
        // which shows the file is opened read-only.
        try (ParcelFileDescriptor d = r.openFileDescriptor(Uri.parse(BASE + "jeu-7300.apk"), "rw")) {
            assertEquals(5, d.getStatSize());
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(d.getFileDescriptor())) {
                out.write(9);
                fail("ecriture permise");
            } catch (java.io.IOException attendu) {
            }
        }
        // Présents mais refusés : ".." dans le nom, pas un .apk.
        Files.write(MajService.fichier(c, "a..apk").toPath(), new byte[]{1});
        Files.write(MajService.fichier(c, "notes.txt").toPath(), new byte[]{1});
        // The last name carries an encoded slash; like the others, it must be refused both by
        // query and by open.
        for (String nom : new String[]{"a..apk", "notes.txt", "absent.apk", "..%2Fsecret.apk"}) {
            assertNull(nom, r.query(Uri.parse(BASE + nom), null, null, null, null));
            try {
                r.openFileDescriptor(Uri.parse(BASE + nom), "r").close();
                fail(nom);
            } catch (FileNotFoundException attendu) {
            }
        }
    }
}
