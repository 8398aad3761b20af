package io.github.ixtafen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Exportar / importar las partidas en un zip.
 *
 * <p>El formato se <em>identifica por contenido</em>, no por el nombre del archivo: un zip que
 * trae {@code nfsmw_partidas.txt} como primera entrada se acepta, y solo así.
 */
final class Partidas {

    /** Firma interna: el zip se acepta por esto, nunca por el nombre del archivo. */
    static final String MARCA = "nfsmw_partidas.txt";
    /** Copia de seguridad que se deja antes de importar. */
    static final String ANTES_DE_IMPORTAR = "partidas_antes_de_importar.zip";
    /** Carpeta visible, relativa al almacenamiento externo. */
    static final String RUTA_VISIBLE = "NFSMW/partidas";

    /**
     * Root entries are depth 0. A directory is listed only while its depth is at most 16, so files
     * at depth 17 still count, and anything deeper is ignored.
     */
    private static final int PROFUNDIDAD_MAX = 16;

    private Partidas() {}

    /**
     * La carpeta donde vive todo lo que se guarda: la carpeta de usuario del motor nativo, o la
     * carpeta de datos si el motor nativo no está activo.
     */
    static File carpeta(Context ctx) {
        return MotorNativo.ACTIVO ? MotorNativo.carpetaUsuario(ctx)
                : Ajustes.carpetaDatos(ctx);
    }

    /** ¿Hay alguna partida guardada con al menos un archivo? */
    static boolean hay(Context ctx) {
        File[] raiz = carpeta(ctx).listFiles();
        if (raiz == null) return false;
        for (File entrada : raiz) {
            // A folder holding only empty subfolders does not count as a save.
            if (esPartida(entrada.getName()) && tieneArchivos(entrada, 0)) return true;
        }
        return false;
    }

    private static boolean tieneArchivos(File f, int profundidad) {
        if (f.isFile()) return true;
        File[] hijos = f.listFiles();
        if (hijos == null || profundidad > PROFUNDIDAD_MAX) return false;
        for (File hijo : hijos) {
            if (tieneArchivos(hijo, profundidad + 1)) return true;
        }
        return false;
    }

    /** ¿Debe entrar esta entrada en una copia? */
    static boolean esPartida(String nombre) {
        // Locale.ROOT keeps case folding independent of the device language.
        String n = nombre.toLowerCase(Locale.ROOT);
        return !n.equals("nfsmw.toml")
                && !n.endsWith(".nfsp")
                && !n.startsWith("cache")
                && !n.equals(MARCA)
                && !n.startsWith(".");
    }

    // ─── exportar ───────────────────────────────────────────────────────────

    static final class Resultado {
        /**
         * Counts only save files and their uncompressed bytes. The marker entry is not included.
         */
        int archivos;
        long bytes;
    }

    /** Abre el origen del zip que se va a importar. */
    interface Abrir {
        InputStream abrir() throws IOException;
    }

    /**
     * Escribe el zip en un archivo. Una copia a medias no sirve de nada: si falla a mitad se
     * borra.
     */
    static Resultado exportar(Context ctx, File dest) throws IOException {
        File padre = dest.getParentFile();
        if (padre != null && !padre.isDirectory() && !padre.mkdirs())
            throw new IOException("no se puede crear " + padre);

        // On any exception the partial file is deleted. The flag is set only after the zip has
        // been fully written.
        boolean ok = false;
        try (OutputStream fuera = new FileOutputStream(dest)) {
            Resultado r = exportar(ctx, fuera);
            ok = true;
            return r;
        } finally {
            if (!ok) dest.delete();
        }
    }

    /** Escribe el zip al URI que entrega el selector de archivos (SAF). */
    static Resultado exportar(Context ctx, Uri destino) throws IOException {
        // "wt" truncates, so a shorter zip does not keep the tail of an older file.
        try (OutputStream out = ctx.getContentResolver().openOutputStream(destino, "wt")) {
            if (out == null) throw new IOException("no se puede escribir " + destino);
            return exportar(ctx, out);
        }
    }

    /**
     * The caller owns salida. The zip is finished here, but the stream is not closed.
     */
    static Resultado exportar(Context ctx, OutputStream salida) throws IOException {
        Resultado r = new Resultado();
        ZipOutputStream zip = new ZipOutputStream(salida);

        // Import checks only the entry name, so this text is informational.
        byte[] marca = ("NFS Most Wanted Recompiled: partidas exportadas el "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())
                + "\nmotor=" + (MotorNativo.ACTIVO ? "nativo" : "xenos")
                + "\nversion=0.5.7\n")
                .getBytes(StandardCharsets.UTF_8);
        zip.putNextEntry(new ZipEntry(MARCA));
        zip.write(marca);
        zip.closeEntry();

        File[] raiz = carpeta(ctx).listFiles();
        if (raiz != null) {
            for (File entrada : raiz) {
                if (esPartida(entrada.getName())) anadir(zip, entrada, entrada.getName(), 0, r);
            }
        }
        zip.finish();   // cierra el zip sin cerrar la salida que se recibió
        return r;
    }

    private static void anadir(ZipOutputStream zip, File f, String ruta, int profundidad, Resultado r)
            throws IOException {
        if (f.isDirectory()) {
            File[] hijos = f.listFiles();
            if (hijos == null || profundidad > PROFUNDIDAD_MAX) return;
            for (File hijo : hijos) anadir(zip, hijo, ruta + "/" + hijo.getName(), profundidad + 1, r);
            return;
        }

        ZipEntry entrada = new ZipEntry(ruta);
        entrada.setTime(f.lastModified());
        zip.putNextEntry(entrada);
        try (InputStream dentro = new FileInputStream(f)) {
            r.bytes += volcar(dentro, zip);
        }
        zip.closeEntry();
        r.archivos++;
    }

    // ─── importar ───────────────────────────────────────────────────────────

    static final class NoValido extends IOException {
        NoValido() {
            super("sin " + MARCA);
        }
    }

    /**
     * Sustituye las partidas del móvil por las del zip, dejando antes la copia de
     * {@linkplain #copiaAntesDeImportar antes de importar}.
     *
     * <p>Tres pasos:
     * <ol>
     *   <li>se descomprime <em>entero</em> a una carpeta temporal — si el zip está roto o no
     *       trae la marca, no se ha tocado nada;</li>
     *   <li>se vuelca la copia de seguridad; si eso falla, tampoco se borra nada;</li>
     *   <li>solo entonces se sustituye, moviendo lo ya descomprimido.</li>
     * </ol>
     */
    static Resultado importar(Context ctx, Uri origen) throws IOException {
        return importar(ctx, () -> {
            InputStream in = ctx.getContentResolver().openInputStream(origen);
            if (in == null) throw new IOException("no se puede leer " + origen);
            return in;
        });
    }

    static Resultado importar(Context ctx, Abrir abrir) throws IOException {
        File raiz = carpeta(ctx);
        // Carpeta temporal hermana de la de partidas, no hija.
        File tmp = new File(raiz.getParentFile(), raiz.getName() + ".importando");
        // The folder is a sibling so that esPartida cannot pick it up: as a child it would be
        // copied into the backup and then deleted by the replace loop. Any leftover from an
        // interrupted import is cleared first. If it cannot be cleared, mkdirs fails.
        borrar(tmp, 0);
        if (!tmp.mkdirs()) throw new IOException("no se puede crear " + tmp);

        try {
            Resultado r = descomprimir(abrir, tmp);   // lanza NoValido si no trae la marca

            // La copia de seguridad va ANTES de sustituir: si falla, no
            // se ha borrado nada todavía.
            exportar(ctx, copiaAntesDeImportar(ctx));

            // The backup is written by now. Only entries accepted by esPartida are removed, so
            // nfsmw.toml, .nfsp files, cache* and dot entries stay.
            File[] actuales = raiz.listFiles();
            if (actuales != null) {
                for (File entrada : actuales) {
                    if (esPartida(entrada.getName())) borrar(entrada, 0);
                }
            }

            File[] nuevas = tmp.listFiles();
            if (nuevas != null) {
                for (File entrada : nuevas) {
                    File destino = new File(raiz, entrada.getName());
                    // A failed move leaves the saves partly replaced. The backup zip already
                    // exists by then, and the finally block discards whatever was not moved.
                    if (!entrada.renameTo(destino))
                        throw new IOException("no se puede mover " + entrada.getName());
                }
            }
            return r;
        } finally {
            borrar(tmp, 0);
        }
    }

    private static Resultado descomprimir(Abrir abrir, File destino) throws IOException {
        Resultado r = new Resultado();
        String raiz = destino.getCanonicalPath() + File.separator;

        try (InputStream in = abrir.abrir()) {
            ZipInputStream zip = new ZipInputStream(in);

            // La marca tiene que ser la primera entrada: si no lo es, se para antes de
            // escribir un solo byte.
            ZipEntry primera = zip.getNextEntry();
            // An empty zip, or one whose first entry is not the marker, is rejected before any
            // file is written.
            if (primera == null || !MARCA.equals(primera.getName())) throw new NoValido();

            for (ZipEntry entrada; (entrada = zip.getNextEntry()) != null; ) {
                // Backslash separators are normalised so the entry splits into folders and the
                // path check sees every segment.
                String nombre = entrada.getName().replace('\\', '/');

                // Se filtra por el primer segmento de la ruta, no por el nombre entero.
                int barra = nombre.indexOf('/');
                String primero = barra < 0 ? nombre : nombre.substring(0, barra);

                // Filtering by the first segment drops an excluded top-level folder together with
                // everything under it, matching what exportar skips. Directory entries are not
                // needed because parents are created on demand.
                if (entrada.isDirectory() || !esPartida(primero)) continue;

                File salida = new File(destino, nombre);
                // Entries with ".." or an absolute path resolve outside the temporary folder and
                // abort the whole import. The trailing separator on raiz keeps a sibling folder
                // that only shares the prefix from passing.
                if (!salida.getCanonicalPath().startsWith(raiz)) throw new NoValido();

                File padre = salida.getParentFile();
                if (padre != null && !padre.isDirectory() && !padre.mkdirs())
                    throw new IOException("no se puede crear " + padre);

                try (OutputStream out = new FileOutputStream(salida)) {
                    r.bytes += volcar(zip, out);
                }
                // Se conserva la fecha que trae cada archivo en el zip.
                if (entrada.getTime() > 0) salida.setLastModified(entrada.getTime());
                r.archivos++;
            }
        }
        return r;
    }

    // ─── rutas que se le enseñan al usuario ─────────────────────────────────

    static File carpetaVisible() {
        return new File(Environment.getExternalStorageDirectory(), RUTA_VISIBLE);
    }

    /** Sin acceso total, la copia va a la carpeta externa de la app. */
    static File copiaAntesDeImportar(Context ctx) {
        if (accesoTotal(ctx)) return new File(carpetaVisible(), ANTES_DE_IMPORTAR);
        File fuera = ctx.getExternalFilesDir(null);
        return new File(fuera != null ? fuera : carpeta(ctx).getParentFile(), ANTES_DE_IMPORTAR);
    }

    /** La ruta de la copia, tal como se le enseña al usuario. */
    static String rutaCopiaAntesDeImportar(Context ctx) {
        if (accesoTotal(ctx)) return RUTA_VISIBLE + "/" + ANTES_DE_IMPORTAR;
        return "Android/data/" + ctx.getPackageName() + "/files/" + ANTES_DE_IMPORTAR;
    }

    static boolean accesoTotal(Context ctx) {
        // From Android 11, full access means all-files access. Before that, the write permission
        // grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Nombre de archivo con la fecha y la hora. */
    static String nombreSugerido() {
        return "nfsmw_partidas_"
                + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ROOT).format(new Date()) + ".zip";
    }

    // ─── E/S ────────────────────────────────────────────────────────────────

    private static long volcar(InputStream de, OutputStream a) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        for (int n; (n = de.read(buf)) > 0; ) {
            a.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    private static void borrar(File f, int profundidad) {
        // Past the depth limit, children are not visited, and the delete of a non-empty directory
        // has no effect.
        if (f.isDirectory() && profundidad <= PROFUNDIDAD_MAX) {
            File[] hijos = f.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) borrar(hijo, profundidad + 1);
            }
        }
        f.delete();
    }
}
