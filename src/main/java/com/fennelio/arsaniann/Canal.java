package com.fennelio.arsaniann;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Mécanique de transport des fichiers de l'appli : listes signées, téléchargements
 * et synchronisation.
 */
final class Canal {

    /** Une ligne du filelist : chemin relatif, taille, md5 optionnel. */
    static final class Entree {
        final String chemin; final long taille; final String md5;
        Entree(String chemin, long taille, String md5) {
            this.chemin = chemin; this.taille = taille; this.md5 = md5;
        }
    }

    /** Contenu d'une liste : fichiers + archive #pack éventuelle. */
    static final class Liste {
        final List<Entree> fichiers = new ArrayList<>();
        /** Non null si la liste déclare une ligne #pack : l'archive à la racine. */
        Entree pack;
        Map<String, Entree> index() {
            Map<String, Entree> m = new HashMap<>();
            for (Entree e : fichiers) m.put(e.chemin, e);
            return m;
        }
        long total() {
            long t = 0;
            for (Entree e : fichiers) t += e.taille;
            return t;
        }
    }

    /** Fichier-liste du distant et miroir local. */
    static final String REFERENCE = "filelist.txt";
    /** Nombre max de tentatives de signature sur la liste (1re passe + 8 retry). */
    static final int ESSAIS_SIGNATURE = 9;
    /** Pause entre deux essais de téléchargement : pause × numéro d'essai (backoff). */
    static long pause = 2000;
    /** Pause entre deux tentatives de signature de la liste (défaut 15 s). */
    static long pauseListe = 15000;

    /**
     * Clé PUBLIQUE qui vérifie les signatures des listes (ECDSA P-256, point non compressé en hex).
     */
    static final String CLE_LISTE = System.getProperty("ars.cle", "04594e7f9282680c296f69032952a8f8bfb3ce32e2bb40a7e6e7349c3186b6d6f5f9514ce7b6af7910d649a7731b02b72d37f83da19fea1c18cda2fb14b2b6a9");
    /** Préfixe SubjectPublicKeyInfo (P-256) placé devant le point public non compressé. */
    static final String SPKI_P256 = "3059301306072a8648ce3d020106082a8648ce3d03010703420004";

    /**
     * Convertit la clé publique (point non compressé en hex) en PublicKey Java.
     */
    static PublicKey cle(String x509Hex) throws GeneralSecurityException {
        return KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(hex(SPKI_P256 + x509Hex)));
    }

    /**
     * Chaîne hex vers octets.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return b;
    }

    /**
     * Vérifie une signature ECDSA P-256 sur des octets (cle = PublicKey déjà construite, testable).
     */
    static boolean signee(byte[] data, byte[] sig, PublicKey cle) {
        if (data == null || sig == null || sig.length != 64 || cle == null) return false;
        try {
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(cle);
            v.update(data);
            return v.verify(der(sig));   // la JCA exige la signature au format DER (SEQUENCE)
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Encode un couple (r, s) concaténé en 64 octets au format DER ASN.1 (SEQUENCE { INTEGER r,
     * INTEGER s }) pour `Signature.verify()`. Entiers positifs (0x00 préfixé si bit de poids fort).
     */
    static byte[] der(byte[] rs) {
        byte[] r = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(rs, 0, 32)).toByteArray();
        byte[] s = new java.math.BigInteger(1, java.util.Arrays.copyOfRange(rs, 32, 64)).toByteArray();
        java.io.ByteArrayOutputStream seq = new java.io.ByteArrayOutputStream();
        seq.write(0x02);
        seq.write(r.length);
        seq.write(r, 0, r.length);
        seq.write(0x02);
        seq.write(s.length);
        seq.write(s, 0, s.length);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0x30);
        out.write(seq.size());
        out.write(seq.toByteArray(), 0, seq.size());
        return out.toByteArray();
    }

    /**
     * Récupère filelist.txt et sa signature filelist.txt.sig depuis `base`, vérifie la
     * signature avec la clé `cle` (injectée, testable), et retourne le texte authentique.
     * Jamais d'exploitation de la liste sans vérification.
     */
    static String listeSignee(String base, PublicKey cle, Runnable essai) throws Exception {
        int n = 1;
        while (true) {
            String q = "?t=" + System.currentTimeMillis();
            byte[] data = octetsBruts(base + REFERENCE + q);
            byte[] sig = null;
            try {
                sig = octetsBruts(base + REFERENCE + ".sig" + q);
            } catch (IOException ignored) {}   // sig absente → compte comme un refus ci-dessous
            if (signee(data, sig, cle)) return new String(data, "UTF-8");
            if (n >= ESSAIS_SIGNATURE)
                throw new SignatureException(REFERENCE + " : signature " + (sig == null ? "absente" : "refusee"));
            if (essai != null) essai.run();
            Thread.sleep(pauseListe);
            n++;
        }
    }

    static String listeSignee(String base, Runnable essai) throws Exception {
        return listeSignee(base, cle(CLE_LISTE), essai);
    }

    /** Parse un contenu de filelist.txt ; une ligne illisible est ignorée. */
    static Liste parse(String texte) {
        Liste l = new Liste();
        for (String ligne : texte.split("\n")) {
            if (ligne.endsWith("\r")) ligne = ligne.substring(0, ligne.length() - 1);
            if (ligne.isEmpty()) continue;
            String[] c = ligne.split("\\|", -1);
            boolean aPack = c[0].equals("#pack");
            if (aPack) c = java.util.Arrays.copyOfRange(c, 1, c.length);
            else if (ligne.startsWith("#")) continue;   // commentaire hors #pack
            if (c.length < 2 || c.length > 3 || !sur(c[0])) continue;
            long taille;
            try {
                taille = Long.parseLong(c[1]);
                if (taille < 0) continue;
            } catch (NumberFormatException pas) {
                continue;
            }
            String md5 = (c.length == 3 && c[2].matches("[0-9a-f]{32}")) ? c[2] : null;
            if (c.length == 3 && md5 == null) continue;   // 3e champ présent mais invalide
            Entree e = new Entree(c[0], taille, md5);
            if (!aPack) l.fichiers.add(e);
            // #pack : seule une archive à la racine, avec md5, est admise.
            else if (md5 != null && c[0].indexOf('/') < 0) l.pack = e;
        }
        return l;
    }

    /** Chemin relatif d'une liste : jamais absolu, jamais de `.`/`..`, de backslash, de `:` ni de NUL. */
    static boolean sur(String chemin) {
        if (chemin.isEmpty() || chemin.startsWith("/")
                || chemin.indexOf('\\') >= 0 || chemin.indexOf(':') >= 0 || chemin.indexOf('\u0000') >= 0) return false;
        for (String part : chemin.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        return true;
    }

    /** Résout un chemin sous la racine ; lève une exception s'il s'échappe. */
    static File fichier(File racine, String chemin) throws IOException {
        return fichier(racine, racine.getCanonicalPath() + File.separator, chemin);
    }
    /** Même garde, préfixe de racine précalculé (évite un getCanonicalPath de la racine par fichier). */
    static File fichier(File racine, String prefixe, String chemin) throws IOException {
        if (!sur(chemin)) throw new IOException("chemin refuse : " + chemin);
        File f = new File(racine, chemin);
        if (!f.getCanonicalPath().startsWith(prefixe)) throw new IOException("hors du dossier : " + chemin);
        return f;
    }

    /** Fichiers à (re)télécharger : absents, de taille différente, ou de md5 non confirmé par la liste locale. */
    static List<Entree> manquants(File racine, Liste distant, Liste local) {
        Map<String, Entree> locaux = local != null ? local.index() : new HashMap<String, Entree>();
        List<Entree> ko = new ArrayList<>();
        for (Entree e : distant.fichiers) {
            File f = new File(racine, e.chemin);
            long taille = f.length();
            Entree connu = locaux.get(e.chemin);
            // Taille identique, et md5 (s'il est donné) identique à celui de la liste locale.
            // Une taille 0 exige un fichier réel.
            boolean bon = taille == e.taille && (taille != 0 || f.isFile())
                    && (e.md5 == null || (connu != null && e.md5.equals(connu.md5)));
            if (!bon) ko.add(e);
        }
        return ko;
    }

    /**
     * URL d'un fichier : base + chemin encodé segment par segment (les `/` restent des séparateurs).
     */
    static String url(String base, String chemin) throws IOException {
        StringBuilder b = new StringBuilder(base);
        String sep = "";
        for (String seg : chemin.split("/")) {
            b.append(sep).append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
            sep = "/";
        }
        return b.toString();
    }

    /** Liste « référence » locale (filelist.txt du dossier), ou null si absente ou illisible. */
    static Liste reference(File dossier) {
        File f = new File(dossier, REFERENCE);
        try {
            if (f.isFile()) return parse(lire(new FileInputStream(f)));
        } catch (IOException ignored) {}
        return null;
    }

    /**
     * Synchronise `dossier` sur la liste distante. En mode pack, l'archive est d'abord
     * téléchargée et extraite ; ensuite on ne télécharge que les différences. Le miroir
     * filelist.txt n'est réécrit qu'à la fin, et seulement si tout a réussi (reprise = même calcul).
     */
    static void synchroniser(String base, File dossier, Liste distant, String texteDistant, Suivi suivi) throws Exception {
        if (modePack(dossier, distant)) {
            // Pack data : un GET de l'archive monolithique + extraction en flux.
            Entree pack = distant.pack;
            File local = new File(dossier, pack.chemin);
            suivi.phase(false, pack.taille);
            if (local.length() != pack.taille) {
                // Supprime les autres archives data (ancien pack remplacé).
                File[] autres = dossier.listFiles();
                if (autres == null) autres = new File[0];
                for (File a : autres)
                    if (a.getName().matches("data-.*\\.zip(\\.part)?")
                            && !a.getName().startsWith(pack.chemin)) a.delete();
                telecharger(url(base, pack.chemin), local, pack.taille, pack.md5, suivi);
            } else if (!pack.md5.equals(md5(local, suivi))) {
                local.delete();   // corrompu : la reprise suivante retélécharge tout le pack
                throw new IOException("pack corrompu : " + pack.chemin);
            }
            suivi.phase(true, pack.taille);
            ecrire(new File(dossier, REFERENCE), extraire(local, dossier, suivi));
            local.delete();   // l'archive ne sert plus une fois extraite
        }
        List<Entree> ko = manquants(dossier, distant, reference(dossier));
        long total = 0;
        for (Entree e : ko) total += e.taille;
        suivi.phase(false, total);
        for (Entree e : ko) telecharger(url(base + "data/", e.chemin), fichier(dossier, e.chemin),
                e.taille, e.md5, suivi);
        ecrire(new File(dossier, REFERENCE), texteDistant);
    }

    /** Texte d'une URL (cache-buster ajouté). */
    static String texte(String url) throws IOException {
        return lire(new java.io.ByteArrayInputStream(octets(url)));
    }

    /**
     * Corps d'une URL non signée, avec cache-buster.
     */
    static byte[] octets(String url) throws IOException {
        return octetsBruts(url + (url.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis());
    }

    /** Lecture HTTP : timeouts bornés, pas de redirection, pas de cache. */
    static byte[] octetsBruts(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("HTTP " + c.getResponseCode() + " pour " + url);
            java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) != -1) bout.write(b, 0, n);
            }
            return bout.toByteArray();
        } finally { c.disconnect(); }
    }

    /** Lit un flux UTF-8 en entier. */
    static String lire(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String l; while ((l = r.readLine()) != null) s.append(l).append('\n');
        }
        return s.toString();
    }

    /** Écriture atomique : tmp puis renommage. */
    static void ecrire(File dest, String texte) throws IOException {
        File tmp = new File(dest.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) { out.write(texte.getBytes("UTF-8")); }
        if (dest.exists() && !dest.delete()) throw new IOException("impossible de remplacer " + dest);
        if (!tmp.renameTo(dest)) throw new IOException("impossible de renommer " + tmp);
    }

    /**
     * Télécharge un fichier (reprise .part, RandomAccessFile à offset) : taille et md5 vérifiés ;
     * .part conservé sur erreur (sauf md5 faux), renommé au succès. Retry intégré, backoff linéaire
     * (pause × numéro d'essai) ; abandon immédiat à l'annulation.
     */
    static void telecharger(String url, File dest, long taille, String md5, Suivi suivi) throws Exception {
        final int essais = 5;
        File part = new File(dest.getPath() + ".part");
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("dossier impossible : " + parent);
        Exception derniere = null;
        for (int essai = 1; essai <= essais; essai++) {
            long acquis = 0;   // octets décomptés ce tour (rollback garanti à l'échec)
            try {
                long have = part.length();
                if (have > taille) { part.delete(); have = 0; }   // .part trop long
                if (have < taille || taille == 0) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
                    try {
                        int code = conn.getResponseCode();
                        if (code != 200 && code != 206)
                            throw new IOException("HTTP " + code + " pour " + url);
                        if (code == 200) have = 0;   // le serveur ignore Range
                        try (InputStream in = conn.getInputStream();
                             RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
                            raf.setLength(have); raf.seek(have);
                            suivi.octets(have);
                            acquis = have;
                            byte[] buf = new byte[256 * 1024]; int n;
                            while ((n = in.read(buf)) > 0) {
                                if (suivi.annule()) throw new InterruptedIOException("annule");
                                raf.write(buf, 0, n);
                                suivi.octets(n);
                                acquis += n;
                            }
                        }
                    } finally { conn.disconnect(); }
                }
                if (part.length() != taille)
                    throw new IOException("taille " + part.length() + " au lieu de " + taille + " : " + url);
                if (md5 != null && !md5.equals(md5(part, suivi))) {
                    part.delete();   // corrompu : le prochain essai repart de zéro
                    throw new IOException("md5 different : " + url);
                }
            } catch (Exception e) {
                suivi.octets(-acquis);   // la progression ne compte que le tour qui réussit
                derniere = e;
                if (suivi.annule() || essai == essais) break;
                Thread.sleep(pause * essai);
                continue;
            }
            if (dest.exists() && !dest.delete())
                throw new IOException("impossible de remplacer " + dest);
            if (!part.renameTo(dest)) throw new IOException("impossible de renommer " + part);
            return;
        }
        throw derniere;
    }

    /** md5 hex d'un fichier. */
    static String md5(File f, Suivi suivi) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1 << 20]; int n;
            while ((n = in.read(buf)) > 0) {
                if (suivi != null && suivi.annule()) throw new InterruptedIOException("annule");
                md.update(buf, 0, n);
            }
        }
        StringBuilder s = new StringBuilder();
        for (byte x : md.digest()) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Rapport de progression/annulation du canal. */
    interface Suivi {
        void phase(boolean extraction, long total);
        void octets(long delta);   // octets en plus (ou en moins) dans la phase courante
        boolean annule();
    }

    /**
     * Extraction en flux de l'archive #pack dans `dest`. Une entrée déjà présente est conservée
     * si sa taille correspond à la liste du pack (ou, hors liste, si elle existe déjà). Tout chemin
     * est validé par la garde `fichier()` (zip-slip). L'entrée `filelist.txt` (1re de l'archive)
     * est LUE et retournée sans être écrite : c'est la liste du pack.
     */
    static String extraire(File pack, File dest, Suivi suivi) throws Exception {
        // « octets traités » de la barre = octets LUS du zip (même unité que le md5 : pack.taille),
        // comptés à la source — pas les octets décompressés (jamais égaux → jamais 100 %).
        InputStream brut = new FilterInputStream(new FileInputStream(pack)) {
            @Override
            public int read() throws IOException {
                int c = super.read();
                if (c >= 0) suivi.octets(1);
                return c;
            }
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0) suivi.octets(n);
                return n;
            }
        };
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(brut, 1 << 20))) {
            ZipEntry e = zin.getNextEntry();
            if (e == null || !e.getName().equals(REFERENCE))
                throw new IOException("pack sans " + REFERENCE + " en tete");
            String texte = lireEntree(zin);
            Map<String, Entree> attendu = parse(texte).index();   // taille exacte de chaque fichier
            byte[] buf = new byte[256 * 1024];
            String base = dest.getCanonicalPath() + File.separator;
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;   // dossiers ignorés
                File out = fichier(dest, base, e.getName());   // zip-slip : lève hors du dossier
                Entree ref = attendu.get(e.getName());
                // Préservation de l'existant, mais SEULEMENT si taille exacte (ou fichier réel si 0).
                boolean ok = ref == null ? out.exists()
                        : (out.length() == ref.taille && (ref.taille > 0 || out.isFile()));
                if (ok) continue;
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("dossier impossible : " + parent);
                try (OutputStream w = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) {
                        if (suivi.annule()) throw new InterruptedIOException("annule");
                        w.write(buf, 0, n);
                    }
                }
            }
            return texte;
        }
    }

    /** Lit le contenu UTF-8 entier de l'entrée courante d'un zip (filelist.txt du pack). */
    static String lireEntree(ZipInputStream zin) throws IOException {
        java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[65536]; int n;
        while ((n = zin.read(b)) > 0) bout.write(b, 0, n);
        return bout.toString("UTF-8");
    }

    /** Mode pack : la liste distante déclare un #pack et aucun filelist.txt local n'existe encore. */
    static boolean modePack(File dossier, Liste distant) {
        return distant.pack != null && !new File(dossier, REFERENCE).isFile();
    }

    /** Octets qu'une synchro téléchargerait — pré-flight « données » (fidèle à synchroniser). */
    static long aTelecharger(File dossier, Liste distant) {
        if (modePack(dossier, distant)) {
            // Archive DÉJÀ complète (cycle interrompu après téléchargement) → 0 : le pré-flight
            // ne la redemande pas. Reprise du téléchargement (.part) → le reste seulement.
            long vu = Math.max(new File(dossier, distant.pack.chemin).length(),
                    new File(dossier, distant.pack.chemin + ".part").length());
            return distant.pack.taille - Math.min(distant.pack.taille, vu);
        }
        long t = 0;
        for (Entree e : manquants(dossier, distant, reference(dossier))) t += e.taille;
        return t;
    }
}
