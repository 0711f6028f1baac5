/*
 * Serves already downloaded APK files read-only through content URIs, with the file located by
 * MajService.fichier from the URI's last segment. fichier checks the name and that the file
 * exists, and both openFile and query go through it. A rejected or missing file gives
 * FileNotFoundException, or a null cursor from query; insert, delete and update always throw.
 */
package com.fennelio.arsaniann;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

/**
 * Provider minimal : sert UNIQUEMENT les APK déjà téléchargés, en lecture seule.
 * Le nom demandé doit être un simple nom de fichier .apk, sans `..`.
 */
public class ApkProvider extends ContentProvider {

    /**
     * The whole name must match: only these characters plus a final .apk, so no slash can appear.
     */
    private static final Pattern NOM_SUR = Pattern.compile("[A-Za-z0-9._-]+\\.apk");

    java.io.File fichier(Uri uri) throws FileNotFoundException {
        String nom = uri.getLastPathSegment();
        // Dots pass the pattern, so "..apk" matches and is refused only by this check.
        if (nom == null || !NOM_SUR.matcher(nom).matches() || nom.contains(".."))
            throw new FileNotFoundException(String.valueOf(uri));
        java.io.File f = MajService.fichier(getContext(), nom);
        // Seul un fichier existant est servi.
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the descriptor is always read-only.
        return ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String ord) {
        try {
            java.io.File f = fichier(uri);
            MatrixCursor c = new MatrixCursor(
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Projection, selection and sort order are ignored; one row gives the name and byte
            // length.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }

    @Override
    public boolean onCreate() { return true; }
}
