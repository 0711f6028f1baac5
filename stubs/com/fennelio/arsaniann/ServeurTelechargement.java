/*
 * Serves one folder over HTTP on a loopback port the system picks, and points the app at it
 * through the ars.base and ars.cle system properties. The list it serves is the folder's own
 * filelist.txt when present, else the one built from data/ at start. The .sig reply signs that
 * list at request time, so replacing cles makes later signatures fail against the key already
 * published in ars.cle. Only the open-ended Range form bytes=N- is honoured; any other Range gets
 * the whole file with 200.
 */
package com.fennelio.arsaniann;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

/**
 * REMPLAÇANT du serveur de téléchargement (BuildConfig.ARS_BASE), pour les essais et le
 * démarrage : un petit serveur HTTP sur 127.0.0.1, port libre, au-dessus d'un dossier rangé
 * comme le vrai (filelist.txt, filelist.txt.sig, data/chemin, archive #pack, version.txt et
 * APK à la racine). Il signe filelist.txt avec sa propre clé P-256, faite au démarrage ;
 * ars.base et ars.cle pointent l'appli sur lui.
 */
final class ServeurTelechargement {

    /** Serveur des essais : un par bac à sable Robolectric, sur un dossier temporaire. */
    private static ServeurTelechargement sCommun;

    final File dossier;
    private final HttpServer http;
    /** Clé de signature ; un essai la change pour une clé que l'appli ne connaît pas. */
    KeyPair cles;
    /** filelist.txt écrit au démarrage depuis data/, quand le dossier n'en a pas. */
    private final String listeData;

    static synchronized ServeurTelechargement commun() throws Exception {
        if (sCommun == null)
            sCommun = demarrer(Files.createTempDirectory("ars-serveur").toFile());
        return sCommun;
    }

    /** Démarre sur `dossier` et y pointe l'appli (ars.base, ars.cle). */
    static ServeurTelechargement demarrer(File dossier) throws Exception {
        ServeurTelechargement s = new ServeurTelechargement(dossier);
        System.setProperty("ars.base", s.base());
        System.setProperty("ars.cle", s.cle());
        return s;
    }

    ServeurTelechargement(File dossier) throws Exception {
        this.dossier = dossier;
        cles = paire();
        StringBuilder l = new StringBuilder();
        lister(new File(dossier, "data"), "", l);
        listeData = l.toString();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::servir);
        http.start();
    }

    static KeyPair paire() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Clé publique comme ars.cle la prend : X puis Y, 64 chiffres hex chacun. */
    String cle() {
        ECPublicKey p = (ECPublicKey) cles.getPublic();
        return String.format("%064x%064x", p.getW().getAffineX(), p.getW().getAffineY());
    }

    /** Une ligne `chemin|taille|md5` par fichier sous data/. */
    private static void lister(File d, String prefixe, StringBuilder l) throws Exception {
        File[] fs = d.listFiles();
        if (fs == null) return;
        java.util.Arrays.sort(fs);
        for (File f : fs) {
            if (f.isDirectory()) { lister(f, prefixe + f.getName() + "/", l); continue; }
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            l.append(prefixe).append(f.getName()).append('|').append(f.length())
                    .append('|').append(String.format("%032x", new BigInteger(1, md5))).append('\n');
        }
    }

    private byte[] liste() throws IOException {
        File f = new File(dossier, Canal.REFERENCE);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : listeData.getBytes("UTF-8");
    }

    /** ECDSA P-256 / SHA-256, 64 octets : r puis s. */
    private byte[] signer(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(cles.getPrivate());
        s.update(data);
        return s.sign();
    }

    /** GET d'un fichier : 200, 206 pour `Range: bytes=N-`, 416 au-delà de la fin, 404 si absent. */
    private void servir(HttpExchange x) throws IOException {
        try {
            String chemin = x.getRequestURI().getPath().substring(1);   // sans la requête
            byte[] corps;
            if (chemin.equals(Canal.REFERENCE)) corps = liste();
            else if (chemin.equals(Canal.REFERENCE + ".sig")) corps = signer(liste());
            else {
                File f = new File(dossier, chemin);
                if (chemin.contains("..") || !f.isFile()) { x.sendResponseHeaders(404, -1); return; }
                corps = Files.readAllBytes(f.toPath());
            }
            int debut = 0, code = 200;
            String plage = x.getRequestHeaders().getFirst("Range");
            if (plage != null && plage.matches("bytes=\\d+-")) {
                debut = Integer.parseInt(plage.substring(6, plage.length() - 1));
                if (debut >= corps.length) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + corps.length);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                x.getResponseHeaders().set("Content-Range",
                        "bytes " + debut + "-" + (corps.length - 1) + "/" + corps.length);
            }
            int n = corps.length - debut;
            x.sendResponseHeaders(code, n == 0 ? -1 : n);
            try (OutputStream o = x.getResponseBody()) { o.write(corps, debut, n); }
        } catch (Exception e) {
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }
}
