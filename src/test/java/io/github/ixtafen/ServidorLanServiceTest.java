/*
 * Robolectric tests for ServidorLanService, each started through arrancar with the LAN host flag
 * set. The first test runs the service and checks that a gamertag query and a discovery reply are
 * answered on this machine, that a log file is written, and that the player count in notification
 * 1 rises when a client authenticates on the rooms port. It then taps the notification's stop
 * action and expects the flag to be cleared, the service to stop itself and the server to go
 * silent. The other tests stop the service before it serves, and start it with the directory port
 * already taken.
 */
package io.github.ixtafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServidorLanServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Ajustes ajustes = new Ajustes(app);

    /**
     * Sets the host flag before the service is created, because the tests later assert that the
     * service turned it back to false; startCommand(0, 1) delivers start id 1.
     */
    private ServiceController<ServidorLanService> arrancar() {
        ajustes.anfitrionLan(true);
        return Robolectric.buildService(ServidorLanService.class).create().startCommand(0, 1);
    }

    @Test
    public void abreElServidorCuentaJugadoresYParaDesdeLaNotificacion() throws Exception {
        // The padded name must come back as plain "Ana" in the discovery reply on the next lines,
        // so surrounding spaces are dropped before the name is announced.
        ajustes.gamertag(" Ana ");
        ServiceController<ServidorLanService> servicio = arrancar();
        Apoyo.esperar(() -> ComprobacionGamertag.comprobar("127.0.0.1", "Ana") == ComprobacionGamertag.Resultado.LIBRE);
        // The count in the expected reply is 0 because no client has authenticated yet.
        assertArrayEquals(BuscadorServidores.respuesta("Ana", 0), Apoyo.buscarEnEsteEquipo());
        assertTrue(new File(Ajustes.carpetaLogs(app), "servidor_lan.log").length() > 0);
        NotificationManager avisos = app.getSystemService(NotificationManager.class);
        // The expected notification text carries a player count of 1, which only holds after the
        // auth message below is handled.
        String esperado = app.getString(R.string.servidor_notificacion_texto, "10.9.0.1", 1);
        // The socket stays open while the condition is checked, so the player is still connected
        // when the count updates.
        try (Socket jugador = new Socket("127.0.0.1", ServidorEa.PUERTO_SALAS)) {
            jugador.getOutputStream().write(ServidorEa.mensaje("auth", Collections.singletonMap("NAME", "Ana")));
            Apoyo.esperar(() -> esperado.equals(
                    shadowOf(avisos).getNotification(1).extras.getString(Notification.EXTRA_TEXT)));
        }

        Notification aviso = shadowOf(avisos).getNotification(1);
        assertEquals(app.getString(R.string.servidor_detener), aviso.actions[0].title.toString());
        // The PendingIntent's saved Intent is fed back through startCommand with start id 2, which
        // stands for the user tapping the action.
        Intent parar = shadowOf(aviso.actions[0].actionIntent).getSavedIntent();
        servicio.withIntent(parar).startCommand(0, 2);
        assertFalse(ajustes.anfitrionLan());
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        servicio.destroy();
        // Only after the "servidor-ea" threads end is the query expected to get SIN_RESPUESTA,
        // meaning nothing answers on the loopback address any more.
        Apoyo.esperarHilos("servidor-ea");
        assertEquals(ComprobacionGamertag.Resultado.SIN_RESPUESTA, ComprobacionGamertag.comprobar("127.0.0.1", "Ana"));
    }

    @Test
    public void pararloAntesDeQueRecibaElServidorLoCierra() throws Exception {
        ServiceController<ServidorLanService> servicio = arrancar();
        // Al acabar el hilo que lo abre, el servidor ya espera en la cola del hilo principal.
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            // getAllStackTraces gives a snapshot, so only threads alive at this moment are joined.
            if (hilo.getName().equals("servidor-ea")) hilo.join();
        }
        servicio.destroy();
        Apoyo.esperar(() -> ComprobacionGamertag.comprobar("127.0.0.1", "Ana") == ComprobacionGamertag.Resultado.SIN_RESPUESTA);
        Apoyo.esperarHilos("servidor-ea");
    }

    @Test
    public void conElPuertoOcupadoAvisaYQuitaLaMarca() throws Exception {
        // Holding the directory port open makes the service's own bind fail. The toast is matched
        // as a prefix of servidor_error formatted with an empty detail, because the appended error
        // text varies.
        try (ServerSocket ocupado = new ServerSocket(ServidorEa.PUERTO_DIRECTORIO)) {
            ServiceController<ServidorLanService> servicio = arrancar();
            Apoyo.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.servidor_error, "")));
            assertFalse(ajustes.anfitrionLan());
            assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
        }
    }
}
