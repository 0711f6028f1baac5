/*
 * Exercises Canal against the shared ServeurTelechargement server. It covers fetching the signed
 * file list, rejecting a signature checked with another key pair, the line rules of the list
 * parser, and a full sync that installs a #pack archive then fetches the remaining differences
 * with resume. It also checks that zip entries escaping the target folder are refused. Each test
 * empties the server folder, uses a fresh temporary local folder, and sets Canal's static pauses
 * to 1 so retry loops finish fast.
 */
package com.fennelio.arsaniann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 4, le transport : liste signée, règles de la liste, synchro avec #pack. */
@RunWith(RobolectricTestRunner.class)
public class CanalTest {

    ServeurTelechargement serveur;
    File local;

    @Before
    public void avant() throws Exception {
        serveur = ServeurTelechargement.commun();
        vider(serveur.dossier);
        local = Files.createTempDirectory("ars-local").toFile();
        Canal.pause = 1;
        Canal.pauseListe = 1;
    }

    static void vider(File d) {
        File[] fs = d.listFiles();
        // Children are deleted before their parent so directories are empty when deleted; on a
        // plain file, listFiles returns null and the recursion stops.
        if (fs != null) for (File f : fs) { vider(f); f.delete(); }
    }

    static File ecrire(File d, String chemin, String texte) throws IOException {
        File f = new File(d, chemin);
        f.getParentFile().mkdirs();
        // Parent folders are created first so nested paths such as "d/b.bin" can be written in one
        // call.
        Files.write(f.toPath(), texte.getBytes("UTF-8"));
        return f;
    }

    static String ligne(File f, String chemin) throws Exception {
        // Builds a list line in the form path|size|md5\n, using the same md5 routine Canal checks
        // with.
        return chemin + "|" + f.length() + "|" + Canal.md5(f, null) + "\n";
    }

    static void zip(File f, String... nomsEtTextes) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Arguments come in name and content pairs; an odd count fails at i + 1.
            for (int i = 0; i < nomsEtTextes.length; i += 2) {
                z.putNextEntry(new ZipEntry(nomsEtTextes[i]));
                z.write(nomsEtTextes[i + 1].getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void laListeSigneeParLeServeurPasseUneAutreCleEstRefusee() throws Exception {
        ecrire(serveur.dossier, "filelist.txt", "a.txt|3\n");
        int[] essais = {0};
        // A list that verifies on the first attempt never calls the callback, so the counter stays
        // 0.
        assertEquals("a.txt|3\n", Canal.listeSignee(serveur.base(), () -> essais[0]++));
        assertEquals(0, essais[0]);

        try {
            // Checked against an unrelated public key, every attempt fails. The callback runs
            // between attempts, hence ESSAIS_SIGNATURE - 1 calls before SignatureException.
            Canal.listeSignee(serveur.base(), ServeurTelechargement.paire().getPublic(),
                    () -> essais[0]++);
            fail("signature acceptee");
        } catch (SignatureException attendu) {
            assertEquals(Canal.ESSAIS_SIGNATURE - 1, essais[0]);
        }
    }

    @Test
    public void lesReglesDeLaListe() {
        String md5 = "0123456789abcdef0123456789abcdef";
        // Only a.txt and d/b.bin are kept. The # comment, the bad md5, the five path escapes or
        // separators, the negative and non-numeric sizes, the empty path and the extra field are
        // all dropped, and CRLF is accepted. The total, 3 + 4 = 7, leaves out the pack's 100.
        Canal.Liste l = Canal.parse("#vieux.txt|3\r\n"
                + "#pack|data-1.zip|100|" + md5 + "\n"
                + "a.txt|3\n"
                + "d/b.bin|4|" + md5 + "\r\n"
                + "c.txt|5|PAS-UN-MD5\n"
                + "../x|1\n/abs|1\na\\b|1\nc:d|1\nd/./e|1\n"
                + "n.txt|-1\nm.txt|deux\n|1\nz.txt|1|" + md5 + "|en-trop\n");
        assertEquals("data-1.zip", l.pack.chemin);
        assertEquals(100, l.pack.taille);
        assertEquals(2, l.fichiers.size());
        assertNull(l.index().get("a.txt").md5);
        assertEquals(md5, l.index().get("d/b.bin").md5);
        assertEquals(7, l.total());
        // #pack : archive à la racine, avec md5, sinon ignorée.
        assertNull(Canal.parse("#pack|data-1.zip|100\n").pack);
        assertNull(Canal.parse("#pack|d/data-1.zip|100|" + md5 + "\n").pack);
    }

    @Test
    public void synchroPackPuisDifferences() throws Exception {
        File data = new File(serveur.dossier, "data");
        // Le pack porte a.txt et une ancienne version de d/b.bin ; c.txt n'y est pas.
        File pa = ecrire(local, "x/a.txt", "alpha");
        File pb = ecrire(local, "x/b.bin", "ancien");
        String la = ligne(pa, "a.txt"), listePack = la + ligne(pb, "d/b.bin");
        File pack = new File(serveur.dossier, "data-2.zip");
        // The archive holds its own filelist.txt, a directory entry "d/", a.txt and the old
        // d/b.bin.
        zip(pack, "filelist.txt", listePack, "a.txt", "alpha", "d/", "", "d/b.bin", "ancien");
        vider(new File(local, "x"));
        new File(local, "x").delete();
        // Les différences ne viennent que de data/ : a.txt n'y est pas.
        File b = ecrire(data, "d/b.bin", "nouveau !");
        File c = ecrire(data, "c.txt", "charlie");
        // The list announces the pack, then a.txt, the new d/b.bin and c.txt without an md5.
        String texte = "#pack|data-2.zip|" + pack.length() + "|" + Canal.md5(pack, null) + "\n"
                + la + ligne(b, "d/b.bin") + "c.txt|7\n";
        // A leftover older pack must be gone after the sync.
        ecrire(local, "data-1.zip", "vieux pack");
        // c.txt à moitié là : la reprise garde ses octets. a.txt, de la bonne taille, reste.
        ecrire(local, "c.txt.part", "CHAR");
        ecrire(local, "a.txt", "ALPHA");

        Canal.Liste liste = Canal.parse(texte);
        // In pack mode the bytes to fetch are the pack's size alone.
        assertEquals(pack.length(), Canal.aTelecharger(local, liste));
        List<String> phases = new ArrayList<>();
        long[] octets = {0};
        Canal.synchroniser(serveur.base(), local, liste, texte, suivi(phases, octets));

        assertEquals("ALPHA", lire(local, "a.txt"));
        assertEquals("nouveau !", lire(local, "d/b.bin"));
        assertEquals("CHARlie", lire(local, "c.txt"));
        assertEquals(texte, lire(local, "filelist.txt"));
        assertFalse(new File(local, "data-2.zip").exists());
        assertFalse(new File(local, "data-1.zip").exists());
        // Expected phases: the pack download, its extraction, then the two differences. The
        // counter resets at each phase, so it ends at the lengths of b and c.
        assertEquals(List.of("false:" + pack.length(), "true:" + pack.length(),
                "false:" + (b.length() + c.length())), phases);
        assertEquals(b.length() + c.length(), octets[0]);
        // After the sync, a second count finds nothing left to fetch.
        assertEquals(0, Canal.aTelecharger(local, liste));

        // Hors mode pack : ce qui manque ou a changé.
        File e = ecrire(data, "e.txt", "echo");
        // The missing e.txt adds its 4 bytes. The extra a.txt line of size 1 does not match the
        // local 5-byte file and adds 1, so 4 + 1 is expected.
        assertEquals(e.length() + 1, Canal.aTelecharger(local,
                Canal.parse(texte + ligne(e, "e.txt") + "a.txt|1\n")));
    }

    @Test
    public void extraireRefuseUneEntreeHorsDuDossier() throws Exception {
        File pack = new File(local, "data-3.zip");
        // The entry ../evade.txt would land beside dest. Extraction must throw with the entry name
        // in the message and leave no file outside dest.
        zip(pack, "filelist.txt", "", "../evade.txt", "x");
        File dest = new File(local, "dest");
        dest.mkdirs();
        try {
            Canal.extraire(pack, dest, suivi(new ArrayList<>(), new long[1]));
            fail("zip-slip accepte");
        } catch (IOException attendu) {
            assertTrue(attendu.getMessage(), attendu.getMessage().contains("../evade.txt"));
        }
        assertFalse(new File(local, "evade.txt").exists());
    }

    static Canal.Suivi suivi(List<String> phases, long[] octets) {
        // Records "extraction:total" for each phase and resets the byte counter, so octets holds
        // only the last phase; it never cancels.
        return new Canal.Suivi() {
            public void phase(boolean extraction, long total) {
                phases.add(extraction + ":" + total);
                octets[0] = 0;
            }
            public void octets(long delta) { octets[0] += delta; }
            public boolean annule() { return false; }
        };
    }

    static String lire(File d, String chemin) throws IOException {
        return new String(Files.readAllBytes(new File(d, chemin).toPath()), "UTF-8");
    }
}
