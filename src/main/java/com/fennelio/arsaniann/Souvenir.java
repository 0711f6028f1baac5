package com.fennelio.arsaniann;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Mémoire chiffrée de connexion. L'identifiant reste en clair ; le mot de passe
 * est chiffré en AES-GCM via une clé Android Keystore. Les clairs
 * transitent en byte[] et le mot de passe reçu est écrasé après emploi.
 */
final class Souvenir {

    private static final String PREFS = "souvenir";
    private static final String ALIAS = "arsaniann_souvenir";

    static final int LIRE = 0;     // pré-remplissage : identifiant + mot de passe
    static final int ECRIRE = 1;   // mémorise l'identifiant et le mot de passe chiffré
    static final int OUBLIER = 2;  // refusé serveur, case décochée, déconnexion

    /**
     * @param login identifiant (octets ISO-8859-1)
     * @param password ECRIRE : mot de passe à mémoriser ; sinon ignoré. Écrasé dans tous les cas.
     * @return
     *   - LIRE : identifiant + 0x00 + mot de passe (octets, s'il y en a un), null = rien de mémorisé
     *   - ECRIRE : toujours null
     *   - OUBLIER : toujours null
     */
    static synchronized byte[] appel(Context context, int operation,
                                     byte[] login, byte[] password) {
        // The method is synchronized, so calls cannot interleave reads and writes of the three
        // entries. Any failure, keystore errors included, is logged and returns null, and the
        // finally block still wipes password.
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Every operation normalizes the name the same way: null becomes empty, then it is
            // trimmed and lower-cased with Locale.ROOT so the device locale cannot change it. For
            // example, " Bob " becomes "bob".
            String name = new String(login == null ? new byte[0] : login,
                    StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.ROOT);
            switch (operation) {
                case OUBLIER:
                    // An empty name clears all three entries, but the keystore key is kept.
                    if (name.isEmpty()) {
                        boolean cleared = prefs.edit().clear().commit();
                        Log.i("flyffneuz", "[souvenir] oubli total (case decochee) : " + cleared);
                    } else if (name.equals(prefs.getString("compte", ""))) {
                        // on ne garde que l'identifiant
                        boolean cleared = prefs.edit()
                                .remove("iv").remove("mdp").commit();
                        Log.i("flyffneuz",
                                "[souvenir] refus serveur ou deconnexion : mot de passe oublie, ID garde : "
                                        + cleared);
                    }
                    // A name that differs from the stored account changes nothing.
                    return null;
                case LIRE: {
                    String saved = prefs.getString("compte", null);
                    // Only the stored name is read; the login argument does not select an
                    // account.
                    if (saved == null || saved.isEmpty()) return null;
                    byte[] nameBytes = saved.getBytes(StandardCharsets.ISO_8859_1);
                    byte[] passwordBytes = new byte[0];
                    String ivText = prefs.getString("iv", null);
                    String secretText = prefs.getString("mdp", null);
                    // Decryption needs both the IV and the ciphertext; otherwise the buffer
                    // carries an empty password.
                    if (ivText != null && secretText != null) {
                        try {
                            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                            cipher.init(Cipher.DECRYPT_MODE, cle(),
                                    new GCMParameterSpec(128,
                                            Base64.decode(ivText, Base64.NO_WRAP)));
                            // The stored name is the AAD, so a ciphertext sealed under another
                            // name fails the GCM tag check.
                            cipher.updateAAD(nameBytes);
                            passwordBytes = cipher.doFinal(
                                    Base64.decode(secretText, Base64.NO_WRAP));
                        } catch (Exception e) {
                            // mot de passe indéchiffrable : seul l'identifiant est renvoyé
                            Log.w("flyffneuz", "[souvenir] mot de passe illisible : "
                                    + e.getClass().getSimpleName());
                        }
                    }
                    // The separator byte stays 0 because new arrays are zeroed. For example, "bob"
                    // with a 4-byte password gives 8 bytes with 0 at index 3, and with no password
                    // gives 4 bytes ending in 0.
                    byte[] buffer = new byte[nameBytes.length + 1 + passwordBytes.length];
                    System.arraycopy(nameBytes, 0, buffer, 0, nameBytes.length);
                    System.arraycopy(passwordBytes, 0, buffer, nameBytes.length + 1,
                            passwordBytes.length);
                    // Only the decrypted copy is wiped; the returned buffer still holds the
                    // password and belongs to the caller.
                    Arrays.fill(passwordBytes, (byte) 0);
                    Log.i("flyffneuz", "[souvenir] pre-remplissage : ID + "
                            + (buffer.length > nameBytes.length + 1
                            ? "mot de passe" : "sans mot de passe"));
                    return buffer;
                }
                case ECRIRE:
                    // Nothing is stored without both a name and a password, and the finally block
                    // wipes password anyway.
                    if (name.isEmpty() || password == null || password.length == 0) {
                        return null;
                    }
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // No IV is given, so the cipher picks a fresh one. It is read back with
                    // getIV() and stored, since decryption needs the same IV.
                    cipher.init(Cipher.ENCRYPT_MODE, cle());
                    // This AAD must match the name stored as "compte", which LIRE authenticates
                    // against.
                    cipher.updateAAD(name.getBytes(StandardCharsets.ISO_8859_1));
                    byte[] sealed = cipher.doFinal(password);
                    // Name, IV and ciphertext go into one synchronous commit, so they are written
                    // together.
                    boolean saved = prefs.edit()
                            .putString("compte", name)
                            .putString("iv", Base64.encodeToString(
                                    cipher.getIV(), Base64.NO_WRAP))
                            .putString("mdp", Base64.encodeToString(sealed, Base64.NO_WRAP))
                            .commit();
                    Log.i("flyffneuz", "[souvenir] identifiants memorises : " + saved);
                    return null;
            }
        } catch (Exception e) {
            Log.w("flyffneuz", "[souvenir] op " + operation + " impossible : "
                    + e.getClass().getSimpleName());
        } finally {
            if (password != null) Arrays.fill(password, (byte) 0);
        }
        // This is reached on failure or for an unknown operation.
        return null;
    }

    private static SecretKey cle() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null, before use.
        keyStore.load(null);
        // The key is created once per alias and then reused. If it is lost, stored passwords no
        // longer decrypt and LIRE returns the name alone.
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        KeyGenerator keyGen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return keyGen.generateKey();
    }
}
