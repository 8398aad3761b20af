/*
 * Robolectric tests for Partidas importing into and exporting from the native engine's user
 * folder. Zips are built in memory and fed to import through a stream supplier, and the checks
 * cover what an import rejects, what it leaves alone and that a failed export leaves no file.
 */
package io.github.ixtafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartidasTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File usuario = MotorNativo.carpetaUsuario(app);

    @Before
    public void almacenamiento() {
        // Registers an external storage directory before each test.
        ShadowEnvironment.addExternalDir("sd");
    }

    /**
     * Each named entry holds the bytes "nuevo", so overwritten files can be recognised.
     */
    private static byte[] zip(String... entradas) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entrada : entradas) {
                zip.putNextEntry(new ZipEntry(entrada));
                zip.write("nuevo".getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private Partidas.Resultado importar(byte[] zip) throws IOException {
        // The supplier makes a new stream on every call.
        return Partidas.importar(app, () -> new ByteArrayInputStream(zip));
    }

    private File guardar(String nombre, String contenido) throws IOException {
        File archivo = new File(usuario, nombre);
        archivo.getParentFile().mkdirs();
        Files.write(archivo.toPath(), contenido.getBytes());
        return archivo;
    }

    private static String leer(File archivo) throws IOException {
        return new String(Files.readAllBytes(archivo.toPath()));
    }

    @Test
    public void rechazaSinLaMarcaPrimeroOConUnaRutaQueSaleSinTocarNada() throws Exception {
        File partida = guardar("partida.sav", "viejo");
        // MARCA is not the first entry, so the import is rejected.
        assertThrows(Partidas.NoValido.class, () -> importar(zip("partida.sav", Partidas.MARCA)));
        // This path resolves to the parent of the user folder; checked below that nothing was
        // written there.
        assertThrows(Partidas.NoValido.class, () -> importar(zip(Partidas.MARCA, "otra/../../fuera.sav")));
        assertEquals("viejo", leer(partida));
        assertFalse(new File(usuario.getParentFile(), "fuera.sav").exists());
    }

    @Test
    public void alImportarConservaLaConfiguracionLosShadersYLaCache() throws Exception {
        File partida = guardar("partida.sav", "viejo");
        File config = guardar("nfsmw.toml", "config");
        File shaders = guardar("mios.nfsp", "shaders");
        File cache = guardar("cache_gpu/a.bin", "cache");
        // Only partida.sav counts: the toml and the cache entry are not written, and the existing
        // configuration, shaders and cache_gpu stay as they were.
        Partidas.Resultado resultado = importar(zip(Partidas.MARCA, "partida.sav", "nfsmw.toml", "cache/b.bin"));
        assertEquals(1, resultado.archivos);
        assertEquals("nuevo", leer(partida));
        assertEquals("config", leer(config));
        assertEquals("shaders", leer(shaders));
        assertEquals("cache", leer(cache));
        assertTrue(Partidas.copiaAntesDeImportar(app).isFile());
    }

    @Test
    public void unaExportacionFallidaNoDejaElZipAMedias() throws Exception {
        // A broken symlink makes reading fail partway through the export.
        Files.createSymbolicLink(new File(usuario, "rota.sav").toPath(), new File(usuario, "no-existe").toPath());
        File destino = new File(app.getCacheDir(), "copia.zip");
        assertThrows(IOException.class, () -> Partidas.exportar(app, destino));
        // The half-written zip must be removed after the failure.
        assertFalse(destino.exists());
    }
}
