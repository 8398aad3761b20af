package io.github.ixtafen;

import android.content.Context;

import java.io.File;

/**
 * Lo que la app sabe del motor nativo: si está activo y su carpeta de usuario. El motor mismo
 * corre en el proceso :juego, fuera de este proyecto.
 */
final class MotorNativo {
    static final boolean ACTIVO = "nativo".equals(BuildConfig.MOTOR);

    private MotorNativo() {}

    /** La carpeta de usuario del motor (partidas, configuración...), creada si falta. */
    static File carpetaUsuario(Context ctx) {
        File carpeta = new File(ctx.getFilesDir(), "usuario");
        carpeta.mkdirs();
        return carpeta;
    }
}
