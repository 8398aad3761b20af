package io.github.ixtafen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Pregunta a un servidor por TCP si un gamertag ya está en uso: envía "GAMERTAG nombre" y espera
 * una línea "FREE" o "IN_USE".
 */
final class ComprobacionGamertag {
    private ComprobacionGamertag() {
    }

    static final int PUERTO = 10902;

    /** Plazo de conexión y de lectura. */
    private static final int PLAZO_MS = 2000;

    /**
     * Resultado de la comprobación. {@link #SIN_RESPUESTA} cubre tanto los fallos de conexión
     * como cualquier respuesta desconocida.
     */
    enum Resultado {
        LIBRE,
        EN_USO,
        SIN_RESPUESTA
    }

    static Resultado comprobar(String host, String gamertag) {
        try (Socket socket = new Socket()) {
            // Without the connect timeout an unreachable host could block for the system's full
            // TCP timeout.
            socket.connect(new InetSocketAddress(host, PUERTO), PLAZO_MS);
            // The read timeout covers a server that accepts the connection but never answers; it
            // ends up as SIN_RESPUESTA.
            socket.setSoTimeout(PLAZO_MS);
            OutputStream salida = socket.getOutputStream();
            // The same substitute name is used as the one shown locally, so an empty gamertag is
            // checked as "User".
            salida.write(("GAMERTAG " + efectivo(gamertag) + "\n").getBytes(StandardCharsets.UTF_8));
            salida.flush();
            BufferedReader lector = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // null, when the server closes without sending a line, falls through to SIN_RESPUESTA.
            // The match is exact, so "free" or " FREE" do not count.
            String linea = lector.readLine();
            if ("FREE".equals(linea)) return Resultado.LIBRE;
            if ("IN_USE".equals(linea)) return Resultado.EN_USO;
            return Resultado.SIN_RESPUESTA;
        } catch (IOException ignorado) {
            // Conexión rechazada, plazo agotado o corte a medias.
            return Resultado.SIN_RESPUESTA;
        }
    }

    /** El gamertag sin espacios a los lados, o "User" si queda vacío. */
    static String efectivo(String gamertag) {
        // For example, null or "  " gives "User", and " Ana " gives "Ana".
        String limpio = gamertag == null ? "" : gamertag.trim();
        return limpio.isEmpty() ? "User" : limpio;
    }
}
