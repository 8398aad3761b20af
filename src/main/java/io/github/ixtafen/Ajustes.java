package io.github.ixtafen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/** Los ajustes de la app, guardados en SharedPreferences. */
final class Ajustes {
    private final SharedPreferences prefs;

    Ajustes(Context ctx) {
        prefs = ctx.getSharedPreferences("ajustes", Context.MODE_PRIVATE);
    }

    /** ¿Hace este móvil de servidor LAN? */
    boolean anfitrionLan() {
        return prefs.getBoolean("anfitrion_lan", false);
    }

    void anfitrionLan(boolean anfitrion) {
        prefs.edit().putBoolean("anfitrion_lan", anfitrion).apply();
    }

    /** El nombre del jugador: el servidor LAN lo anuncia y la comprobación lo envía. */
    String gamertag() {
        return prefs.getString("gamertag", "");
    }

    void gamertag(String gamertag) {
        prefs.edit().putString("gamertag", gamertag).apply();
    }

    /** La etiqueta del idioma de la app (es, en, zh-TW...), o "" para el del sistema. */
    String idioma() {
        return prefs.getString("idioma", "");
    }

    /** La carpeta externa "logs", la misma donde Cierres deja cierre.txt. */
    static File carpetaLogs(Context ctx) {
        return ctx.getExternalFilesDir("logs");
    }

    /** La carpeta de datos, donde se guarda todo cuando el motor nativo no está activo. */
    static File carpetaDatos(Context ctx) {
        File carpeta = new File(ctx.getFilesDir(), "datos");
        carpeta.mkdirs();
        return carpeta;
    }
}
