/*
 * Robolectric tests for the ISO scan over the emulated external storage root, using images built
 * by Apoyo.iso. The first test checks which files BuscadorIsos.buscar keeps and in what order; the
 * second checks when IsoXex.mirar gives "-" and when it gives null.
 */
package io.github.ixtafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuscadorIsosTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File raiz = Environment.getExternalStorageDirectory();

    @Test
    public void saltaLasPequenasLasOcultasYElAndroidDeLaRaiz() throws Exception {
        File buena = new File(raiz, "Juegos/buena.iso");
        File enOtroAndroid = new File(raiz, "Juegos/Android/otra.iso");
        // The hidden folder and the Android folder at the root are skipped, but an Android folder
        // deeper in the tree is not.
        for (File iso : new File[] {buena, enOtroAndroid, new File(raiz, ".oculta/x.iso"), new File(raiz, "Android/x.iso")})
            Apoyo.iso(iso, "default.xex");
        // Only 1024 bytes, so it is left out as too small.
        Files.write(new File(raiz, "pequena.iso").toPath(), new byte[1024]);

        List<File> halladas = BuscadorIsos.buscar(app);
        // List equality also checks the order in which the two files come back.
        assertEquals(Arrays.asList(buena, enOtroAndroid), halladas);
        // The folder is given relative to the storage root.
        assertEquals("Juegos", BuscadorIsos.carpetaVisible(buena));
    }

    @Test
    public void sinDefaultXexOCortadaDaGuionYSinVolumenNull() throws Exception {
        File sinXex = new File(raiz, "sin.iso");
        // The volume is valid but has no default.xex, so the hash is "-" rather than null.
        Apoyo.iso(sinXex, "otro.xex");
        assertEquals("-", IsoXex.mirar(app, Uri.fromFile(sinXex)).xex);

        File cortada = new File(raiz, "cortada.iso");
        Apoyo.iso(cortada, "default.xex");
        try (RandomAccessFile imagen = new RandomAccessFile(cortada, "rw")) {
            // The file's data starts at sector 41 of the partition at 0x2080000; keeping 4 of its
            // 14 bytes leaves the directory readable but makes the read in sha256 run past the
            // end, giving "-".
            imagen.setLength(0x2080000L + 41 * 2048 + 4);
        }
        assertEquals("-", IsoXex.mirar(app, Uri.fromFile(cortada)).xex);

        File texto = new File(raiz, "texto.iso");
        // Far shorter than 32 sectors, so no partition has a descriptor and mirar gives null.
        Files.write(texto.toPath(), "no es una imagen".getBytes());
        assertNull(IsoXex.mirar(app, Uri.fromFile(texto)));
        // Opening a missing file throws, and mirar turns that into null.
        assertNull(IsoXex.mirar(app, Uri.fromFile(new File(raiz, "no-existe.iso"))));
    }
}
