/*
 * Turns the build-time EDICIONES string into a list of editions once, when the class loads. Each
 * ';' row becomes an Edicion of seven '|' fields, and the first row is the main edition, used as
 * the fallback. Lookups find an edition by id or by XEX fingerprint, and ajena flags a fingerprint
 * that matches no known edition.
 */
package io.github.ixtafen;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Las ediciones del juego que la app conoce, leídas de BuildConfig.EDICIONES. La primera es
 *  la principal. */
final class Ediciones {
  /** Una edición, leída de una fila de EDICIONES. */
  static final class Edicion {
    /** pal_es, pal_en, pal_de... */
    final String id;
    /** Nombre tal cual viene en la fila. */
    final String nombre;
    /** Huella del XEX de la edición. */
    final String xex;
    /** Idioma y país de la edición. */
    final int idioma;
    final int pais;
    /** Librería nativa de la edición. */
    final String libreria;
    /** Ruta del paquete de shaders. */
    final String shaders;

    Edicion(String fila) {
      // A limit of -1 keeps trailing empty fields, so a row ending in '|' still has seven. A row
      // with fewer fields, or a non-numeric language or country, throws here and makes class
      // loading fail.
      String[] f = fila.split("\\|", -1);
      this.id = f[0];
      this.nombre = f[1];
      this.xex = f[2];
      this.idioma = Integer.parseInt(f[3]);
      this.pais = Integer.parseInt(f[4]);
      this.libreria = f[5];
      this.shaders = f[6];
    }

    /** El nombre traducido si hay recurso para el id; si no, el de la fila. */
    String nombre(Context ctx) {
      int rec;
      // Any id not listed here, including a new one, keeps the name from the row.
      switch (id) {
        case "pal_en": rec = R.string.edicion_nombre_pal_en; break;
        case "pal_es": rec = R.string.edicion_nombre_pal_es; break;
        case "pal_de": rec = R.string.edicion_nombre_pal_de; break;
        case "pal_fr": rec = R.string.edicion_nombre_pal_fr; break;
        case "pal_it": rec = R.string.edicion_nombre_pal_it; break;
        case "pal_pl": rec = R.string.edicion_nombre_pal_pl; break;
        case "usa": rec = R.string.edicion_nombre_usa; break;
        case "jpn": rec = R.string.edicion_nombre_jpn; break;
        case "kor": rec = R.string.edicion_nombre_kor; break;
        case "cht": rec = R.string.edicion_nombre_cht; break;
        default: return nombre;
      }
      return ctx.getString(rec);
    }
  }

  /**
   * Built during static initialisation, so a malformed EDICIONES breaks every use of the class.
   */
  static final List<Edicion> TODAS = leer(BuildConfig.EDICIONES);

  private Ediciones() {}

  private static List<Edicion> leer(String cadena) {
    List<Edicion> ediciones = new ArrayList<>();
    // split(";") drops trailing empty strings, so a final ';' adds no row.
    for (String fila : cadena.split(";")) ediciones.add(new Edicion(fila));
    return ediciones;
  }

  /** Nombres de las ediciones, la principal la primera, separados por " / ". */
  static String nombres(Context ctx) {
    StringBuilder s = new StringBuilder();
    for (Edicion e : TODAS) {
      // The separator goes only between names, so three editions give "A / B / C".
      if (s.length() > 0) s.append(" / ");
      s.append(e.nombre(ctx));
    }
    return s.toString();
  }

  /** La edición por su id; un id desconocido da la principal. */
  static Edicion porId(String id) {
    // With duplicate ids, the first row wins.
    for (Edicion e : TODAS) if (e.id.equals(id)) return e;
    return principal();
  }

  static Edicion deXex(String sha256) {
    // Returning early for null or empty input means an edition with an empty fingerprint never
    // matches empty input.
    if (sha256 == null || sha256.isEmpty()) return null;
    for (Edicion e : TODAS) if (sha256.equals(e.xex)) return e;
    return null;
  }

  /** true si la huella es de un XEX que no es de ninguna edición conocida ("-" o vacía no
   *  cuentan, ni cuando la principal no tiene huella). */
  static boolean ajena(String sha256) {
    // A fingerprint counts as foreign only when it is non-empty, is not "-", the main edition has
    // a fingerprint to compare, and no edition matches.
    return sha256 != null && !sha256.isEmpty() && !"-".equals(sha256)
        && !principal().xex.isEmpty() && deXex(sha256) == null;
  }

  static Edicion principal() {
    // split always yields at least one row, so the list is never empty here.
    return TODAS.get(0);
  }

  /** La edición de la huella dada, o la principal si no es de ninguna. */
  static Edicion paraJugar(String sha256) {
    // An unknown or null fingerprint falls back to the main edition.
    Edicion suya = deXex(sha256);
    return suya != null ? suya : principal();
  }

  static boolean varias() {
    return TODAS.size() > 1;
  }
}
