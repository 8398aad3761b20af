package io.github.ixtafen;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Buscador de ISOs en el almacenamiento del teléfono, sin selector de Android.
 *
 * <p>Se recorren la raíz del almacenamiento y las tarjetas SD, hasta {@link #PROFUNDIDAD_MAX}
 * niveles de carpeta. No se entra en carpetas ocultas ni en /Android de la raíz.
 */
final class BuscadorIsos {
    /** Tamaño mínimo de un fichero .iso para tenerlo en cuenta (100 MiB). */
    private static final long TAMANO_MIN = 100L * 1024 * 1024;
    /** Niveles de carpeta que se bajan respecto a cada raíz. */
    private static final int PROFUNDIDAD_MAX = 6;
    /** Tope de carpetas visitadas y de tiempo para que la búsqueda no se alargue. */
    private static final int CARPETAS_MAX = 20000;
    private static final long TIEMPO_MAX_MS = 8000;

    /**
     * Static helpers only; never instantiated.
     */
    private BuscadorIsos() {}

    static final class Busqueda {
        /** En el orden de {@link #buscar}, por nombre. */
        final List<Encontrada> compatibles = new ArrayList<>();
        /** ISOs encontradas cuya edición no se reconoce. */
        int descartadas;
    }

    /** Una ISO compatible con la edición que le corresponde. */
    static final class Encontrada {
        final File iso;
        final Ediciones.Edicion edicion;
        final IsoXex.Info info;

        Encontrada(File iso, Ediciones.Edicion edicion, IsoXex.Info info) {
            this.iso = iso;
            this.edicion = edicion;
            this.info = info;
        }
    }

    /** Los ficheros .iso encontrados, ordenados por nombre sin distinguir mayúsculas. */
    static List<File> buscar(Context ctx) {
        List<File> hallados = new ArrayList<>();
        // One absolute deadline shared by every root, so the 8 s cap covers the whole search and
        // not each root.
        long fin = System.currentTimeMillis() + TIEMPO_MAX_MS;
        // A one-element array so that every level of the recursion, and every root, adds to the
        // same folder count.
        int[] carpetasVistas = {0};
        for (File raiz : raices(ctx)) {
            recorrer(raiz, 0, hallados, carpetasVistas, fin);
        }
        // Case-insensitive, so "b.iso" sorts before "C.iso". The sort is stable, so equal names
        // keep the order in which they were found.
        hallados.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return hallados;
    }

    /**
     * Lee la cabecera de cada ISO encontrada y la asocia a una edición conocida. Las que no
     * corresponden a ninguna se cuentan como descartadas.
     */
    static Busqueda buscarCompatibles(Context ctx) {
        Busqueda resultado = new Busqueda();
        boolean principalSinXex = Ediciones.principal().xex.isEmpty();
        for (File iso : buscar(ctx)) {
            IsoXex.Info info = IsoXex.mirar(ctx, Uri.fromFile(iso));
            // An unreadable header gives a null info and is treated as an empty xex, so it only
            // matches an edition that accepts an empty xex.
            String xex = info != null ? info.xex : "";
            Ediciones.Edicion edicion = Ediciones.deXex(xex);
            // Si la edición principal no tiene xex, cualquier ISO con un xex leído se le asigna.
            if (edicion == null && principalSinXex && !xex.isEmpty() && !"-".equals(xex)) {
                edicion = Ediciones.principal();
            }
            if (edicion != null) {
                resultado.compatibles.add(new Encontrada(iso, edicion, info));
            } else {
                resultado.descartadas++;
            }
        }
        return resultado;
    }

    /**
     * La carpeta de la ISO relativa al almacenamiento externo ("/" si está en su raíz), o la ruta
     * completa si está fuera de él.
     */
    static String carpetaVisible(File iso) {
        // getParent is null for a bare file name with no folder.
        String carpeta = iso.getParent();
        if (carpeta == null) {
            return "";
        }
        String externa = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (carpeta.equals(externa)) {
            return "/";
        }
        // The extra "/" stops "/storage/emulated/01" from matching the root "/storage/emulated/0".
        // For example, ".../0/Juegos/x.iso" gives "Juegos".
        if (carpeta.startsWith(externa + "/")) {
            return carpeta.substring(externa.length() + 1);
        }
        return carpeta;
    }

    static List<File> raices(Context ctx) {
        // Primary storage goes first. A card root equal to it, found through its own app folder,
        // is dropped because File compares by path.
        Set<File> raices = new LinkedHashSet<>();
        raices.add(Environment.getExternalStorageDirectory());
        // Cada tarjeta se localiza por la carpeta de la app en ella (.../Android/data/...):
        // lo que queda por delante es la raíz de su montaje.
        for (File dir : ctx.getExternalFilesDirs(null)) {
            if (dir == null) continue;
            String ruta = dir.getAbsolutePath();
            int marca = ruta.indexOf("/Android/data/");
            // A match at index 0 would leave an empty root, so only a positive index counts.
            if (marca > 0) {
                raices.add(new File(ruta.substring(0, marca)));
            }
        }
        return new ArrayList<>(raices);
    }

    private static void recorrer(File dir, int nivel, List<File> salida, int[] vistas, long fin) {
        // Roots are level 0, so folders up to six levels below a root are listed. The counter also
        // rises on calls that return here at once.
        if (nivel > PROFUNDIDAD_MAX || vistas[0]++ > CARPETAS_MAX || System.currentTimeMillis() > fin) {
            return;
        }
        // listFiles gives null for unreadable folders; they are skipped without stopping the
        // search.
        File[] hijos = dir.listFiles();
        if (hijos == null) return;
        for (File hijo : hijos) {
            String nombre = hijo.getName();
            if (nombre.startsWith(".")) continue; // ocultos
            if (hijo.isDirectory()) {
                // Se salta /Android de la raíz, con los datos de las apps instaladas.
                if (nivel == 0 && nombre.equals("Android")) continue;
                recorrer(hijo, nivel + 1, salida, vistas, fin);
            } else if (nombre.toLowerCase(Locale.ROOT).endsWith(".iso") && hijo.length() >= TAMANO_MIN) {
                salida.add(hijo);
            }
        }
    }
}
