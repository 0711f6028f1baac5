/*
 * Generateur stores each new key in the static map cles under the spec's alias, and Magasin reads
 * that same map, so every KeyStore instance of this provider sees it.
 */
package com.fennelio.arsaniann;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * REMPLAÇANT du Keystore Android : un fournisseur JCA en mémoire nommé AndroidKeyStore, avec un
 * KeyStore et un KeyGenerator AES qui prend un KeyGenParameterSpec (alias, taille) et garde la
 * clé faite sous son alias. Les fournisseurs sont communs à la JVM, les classes propres à chaque
 * bac à sable Robolectric : installer() le remet à neuf avant chaque usage.
 */
public final class FournisseurAndroidKeyStore extends Provider {

    static final Map<String, Key> cles = new ConcurrentHashMap<>();

    FournisseurAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Keystore en memoire");
        put("KeyStore.AndroidKeyStore", Magasin.class.getName());
        put("KeyGenerator.AES", Generateur.class.getName());
    }

    static void installer() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new FournisseurAndroidKeyStore());
    }

    public static final class Generateur extends KeyGeneratorSpi {
        private String alias;
        private int taille;

        @Override
        protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            // Only the alias and key size are read from the spec; purposes, block modes and
            // padding are ignored, whereas Android's keystore enforces them on each use of the
            // key.
            alias = ((KeyGenParameterSpec) p).getKeystoreAlias();
            taille = ((KeyGenParameterSpec) p).getKeySize();
        }

        @Override
        protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException(); }

        @Override
        protected void engineInit(int t, SecureRandom r) { throw new UnsupportedOperationException(); }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key is plain random bytes that getEncoded can return, unlike an Android keystore
            // key, whose material stays inside the keystore.
            byte[] b = new byte[taille / 8];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            cles.put(alias, k);
            return k;
        }
    }

    /** Seuls load, containsAlias et getKey servent ; le reste est ce que KeyStoreSpi exige. */
    public static final class Magasin extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] m) { return cles.get(a); }
        @Override public boolean engineContainsAlias(String a) { return cles.containsKey(a); }
        @Override public void engineLoad(InputStream in, char[] m) {}
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(cles.keySet()); }
        @Override public int engineSize() { return cles.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return cles.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { cles.remove(a); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] m, Certificate[] c) { cles.put(a, k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream o, char[] m) { throw new UnsupportedOperationException(); }
    }
}
