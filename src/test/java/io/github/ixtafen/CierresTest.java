/*
 * Robolectric test for Cierres.guardar: it adds fake exit records to the shadow ActivityManager
 * and reads the report that guardar writes on threads named "cierres".
 */
package io.github.ixtafen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CierresTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds one exit record with the process name, time and reason given.
     */
    private void cierre(String proceso, long cuando, int motivo) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder
                .newBuilder().setProcessName(proceso).setTimestamp(cuando).setReason(motivo).build());
    }

    @Test
    public void informaUnaSolaVezDelCierreMasNuevoDelJuego() throws Exception {
        // Two exits of the :juego process and a newer one of the main process; only the newest
        // :juego exit (the ANR at 250000) should be reported.
        cierre("io.github.ixtafen:juego", 200_000, ApplicationExitInfo.REASON_CRASH);
        cierre("io.github.ixtafen:juego", 250_000, ApplicationExitInfo.REASON_ANR);
        cierre("io.github.ixtafen", 300_000, ApplicationExitInfo.REASON_LOW_MEMORY);
        File informe = new File(Ajustes.carpetaLogs(app), "cierre.txt");

        Cierres.guardar(app);
        // guardar writes in the background, so the test waits for those threads before reading.
        Apoyo.esperarHilos("cierres");
        String texto = new String(Files.readAllBytes(informe.toPath()));
        assertTrue(texto, texto.contains("Motivo: no respondia (ANR)"));

        // After the report is deleted, a second call must not write it again for the same exit.
        assertTrue(informe.delete());
        Cierres.guardar(app);
        Apoyo.esperarHilos("cierres");
        assertFalse(informe.exists());
    }
}
