/*
 * On Android 11 (API 30) and later, records why the game process last closed, working on a
 * background thread. guardar starts the thread; guardarYa reads the app's recent exit records and
 * picks the newest unseen exit of the process whose name ends in ":juego"; escribir writes the
 * report using motivo, leerTraza and cadenas. The newest timestamp examined is kept in the
 * "cierres" preferences, so each exit is reported at most once. Only the latest report survives in
 * cierre.txt, while raw traces pile up as separate files in the external "logs" folder.
 */
package io.github.ixtafen;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Informe de los cierres del juego: escribe en cierre.txt el último motivo de cierre del
 *  proceso del juego (:juego) y un extracto legible de la traza de Android, y guarda la traza
 *  completa junto a él.
 *
 *  Los cierres salen de getHistoricalProcessExitReasons, y la fecha del último mirado se
 *  recuerda para tratar sólo los cierres NUEVOS. */
final class Cierres {
  /**
   * Preference key holding the newest exit timestamp already handled; the default 0 makes every
   * record count as new.
   */
  private static final String PREF = "cierre_visto";
  // Tope de líneas del extracto.
  private static final int MAX_CADENAS = 400;

  private Cierres() {}

  /** Saca del informe las secuencias de texto imprimible (de 4 caracteres o más) sin parsear
   *  el formato: un extracto legible del fallo. */
  private static String cadenas(byte[] datos) {
    StringBuilder extracto = new StringBuilder();
    StringBuilder linea = new StringBuilder();
    int puestas = 0;
    // The loop runs one step past the end with c = 0, which flushes a run that ends the data: for
    // the bytes "abcd" the pass at i = 4 writes the line "abcd".
    for (int i = 0; i <= datos.length && puestas < MAX_CADENAS; i++) {
      int c = i < datos.length ? (datos[i] & 0xFF) : 0;
      // Only printable ASCII from 32 to 126 extends a run; tabs, newlines and bytes of 127 or more
      // end it.
      if (c >= 32 && c < 127) {
        linea.append((char) c);
        continue;
      }
      // Runs shorter than 4 characters are dropped, so "ok" between two zero bytes never reaches
      // the extract.
      if (linea.length() >= 4) {
        extracto.append(linea).append('\n');
        puestas++;
      }
      linea.setLength(0);
    }
    if (puestas >= MAX_CADENAS) extracto.append("... (sigue en el .trace)\n");
    return extracto.toString();
  }

  private static void escribir(File carpeta, ApplicationExitInfo info) {
    String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        .format(new Date(info.getTimestamp()));
    StringBuilder txt = new StringBuilder()
        .append("NFSMW Recompiled - ultimo cierre del juego\n")
        .append("Cuando: ").append(fecha).append('\n')
        .append("Motivo: ").append(motivo(info.getReason()))
        .append(" (").append(info.getReason()).append(")\n")
        .append("Estado: ").append(info.getStatus());
    // Marks the status as a signal for the two signal-based reasons.
    if (info.getReason() == ApplicationExitInfo.REASON_SIGNALED
        || info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) txt.append(" (senal)");
    txt.append('\n');
    if (info.getDescription() != null)
      txt.append("Descripcion: ").append(info.getDescription()).append('\n');
    // PSS and RSS come in kilobytes and integer division rounds down, so 1,572,864 KB prints as
    // 1536 MB.
    txt.append("Memoria al morir: PSS ").append(info.getPss() / 1024).append(" MB, RSS ")
        .append(info.getRss() / 1024).append(" MB\n")
        .append("Movil: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
        .append(" (").append(Build.DEVICE).append("), Android API ").append(Build.VERSION.SDK_INT)
        .append(", SoC ").append(Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
        .append('\n')
        .append("Version de la app: ").append(BuildConfig.VERSION_NAME)
        .append(", motor ").append(BuildConfig.MOTOR).append('\n');

    byte[] datos = leerTraza(info);
    if (datos != null && datos.length > 0) {
      // El informe completo se guarda tal cual.
      String nombreInforme = "cierre_"
          + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date(info.getTimestamp()))
          + ".trace";
      try (FileOutputStream out = new FileOutputStream(new File(carpeta, nombreInforme))) {
        out.write(datos);
        txt.append("Informe completo: ").append(nombreInforme).append(" (")
            .append(datos.length).append(" bytes)\n");
      } catch (IOException ex) {
        // A failed save is noted in the report, and the extract is still written.
        txt.append("No se pudo guardar el informe: ").append(ex.getMessage()).append('\n');
      }
      txt.append("\n--- cadenas del informe ---\n").append(cadenas(datos));
    } else {
      txt.append("\n(Android no guardo informe del fallo para este cierre)\n");
    }
    // Append is false, so cierre.txt only ever holds the latest report; write errors are dropped.
    try (FileWriter w = new FileWriter(new File(carpeta, "cierre.txt"), false)) {
      w.write(txt.toString());
    } catch (IOException ignorado) {}
  }

  /** Mira los cierres nuevos (desde la última vez) y los escribe, en un hilo aparte. */
  static void guardar(Context ctx) {
    // getHistoricalProcessExitReasons needs API 30, so older systems do nothing.
    if (Build.VERSION.SDK_INT < 30) return;
    // The application context lets the thread avoid holding on to the caller's context.
    Context app = ctx.getApplicationContext();
    new Thread(() -> {
      try {
        // Runtime errors are swallowed so a failed report cannot bring down the app.
        guardarYa(app);
      } catch (RuntimeException ignorado) {}
    }, "cierres").start();
  }

  private static void guardarYa(Context app) {
    ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    if (am == null) return;
    List<ApplicationExitInfo> salidas =
        am.getHistoricalProcessExitReasons(app.getPackageName(), 0, 10);
    SharedPreferences prefs = app.getSharedPreferences("cierres", Context.MODE_PRIVATE);
    long visto = prefs.getLong(PREF, 0);
    File carpeta = Ajustes.carpetaLogs(app);
    // Returning before the preference is written leaves these records unseen, so they are retried
    // next time.
    if (carpeta == null) return;
    long ultimo = visto;
    for (ApplicationExitInfo info : salidas) {
      if (info.getTimestamp() <= visto) break;  // la lista va del más nuevo al más viejo
      // With visto = 100 and records 300 (another process) then 250 (":juego"), the 250 exit is
      // reported and 300 is stored, so anything older, such as 200, is skipped from then on.
      ultimo = Math.max(ultimo, info.getTimestamp());
      // Sólo se informa del cierre más reciente del proceso del juego.
      String proceso = info.getProcessName();
      if (proceso != null && proceso.endsWith(":juego")) {
        escribir(carpeta, info);
        break;
      }
    }
    // Writes only when something newer was seen.
    if (ultimo != visto) prefs.edit().putLong(PREF, ultimo).apply();
  }

  private static byte[] leerTraza(ApplicationExitInfo info) {
    // The trace can be absent, in which case the stream is null.
    try (InputStream in = info.getTraceInputStream()) {
      if (in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      // Reads until read returns -1 at the end of the stream.
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toByteArray();
    } catch (IOException | RuntimeException ignorado) {
      return null;
    }
  }

  /**
   * Unlisted codes read "desconocido"; escribir also prints the raw number.
   */
  private static String motivo(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_EXIT_SELF: return "salio el mismo";
      case ApplicationExitInfo.REASON_SIGNALED: return "matado por una senal";
      case ApplicationExitInfo.REASON_LOW_MEMORY: return "falta de memoria (el sistema lo cerro)";
      case ApplicationExitInfo.REASON_CRASH: return "fallo en Java";
      case ApplicationExitInfo.REASON_CRASH_NATIVE: return "fallo nativo";
      case ApplicationExitInfo.REASON_ANR: return "no respondia (ANR)";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "fallo al arrancar";
      case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "cambio de permisos";
      case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
        return "uso excesivo de recursos";
      case ApplicationExitInfo.REASON_USER_REQUESTED: return "lo pidio el usuario";
      case ApplicationExitInfo.REASON_USER_STOPPED: return "lo paro el usuario";
      case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "murio algo de lo que dependia";
      case ApplicationExitInfo.REASON_OTHER: return "otro";
      default: return "desconocido";
    }
  }
}
