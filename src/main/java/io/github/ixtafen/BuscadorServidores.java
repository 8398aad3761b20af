package io.github.ixtafen;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Localizador de servidores en la red local por UDP: se envía una pregunta por difusión y a cada
 * dirección de las subredes locales, y se recogen las respuestas de los servidores.
 */
final class BuscadorServidores {
    static final int PUERTO = 10902;

    static final String PREGUNTA = "NFSMW_DISCOVER";
    private static final String RESPUESTA = "NFSMW_SERVER";

    /** Tamaño del búfer de envío del socket. */
    private static final int BUFER_ENVIO = 1 << 20;
    /** Tiempo mínimo de escucha desde el primer envío. */
    private static final int PLAZO_MS = 1500;
    /** Momentos, desde el inicio, en que se repite la pregunta por difusión. */
    private static final int[] RONDAS_MS = {0, 300, 700};
    /** Escucha extra tras terminar los envíos, para las respuestas tardías. */
    private static final int ULTIMA_MS = 400;

    private BuscadorServidores() {}

    static final class Encontrado {
        final String ip;
        final String nombre;
        final int jugadores;

        Encontrado(String ip, String nombre, int jugadores) {
            this.ip = ip;
            this.nombre = nombre;
            this.jugadores = jugadores;
        }
    }

    /**
     * Los servidores que responden en la red local, o null si no hay ninguna dirección local
     * donde preguntar.
     */
    static List<Encontrado> buscar() {
        Set<InetAddress> locales = new LinkedHashSet<>();
        Set<InetAddress> difusion = new LinkedHashSet<>();
        Set<InetAddress> hosts = new LinkedHashSet<>();
        destinos(locales, difusion, hosts);
        // null means there is no local network, while an empty list means nobody answered.
        if (locales.isEmpty()) return null;

        Map<String, Encontrado> vistos = new LinkedHashMap<>();
        // The trailing newline is harmless, because esPregunta only checks the prefix.
        byte[] petición = (PREGUNTA + "\n").getBytes(StandardCharsets.ISO_8859_1);

        // Closing the socket here is what stops any senders still running: preguntar sees
        // isClosed, and a send that fails is ignored.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            long t0 = System.nanoTime();
            socket.setSendBufferSize(BUFER_ENVIO);
            // Los envíos van en hilos aparte para poder escuchar mientras tanto.
            Thread enDifusion = enviar(() -> {
                for (int disparo : RONDAS_MS) {
                    // Pauses are measured from t0, so rounds fire at 0, 300 and 700 ms however
                    // long earlier sends took. A late round is sent at once.
                    long pausa = disparo - (System.nanoTime() - t0) / 1_000_000;
                    if (pausa > 0) Thread.sleep(pausa);
                    preguntar(socket, petición, difusion);
                }
                return null;
            });
            // Unicast to every subnet host runs in parallel, so the broadcast rounds are not
            // delayed behind up to 253 sends per /24.
            Thread enHosts = enviar(() -> {
                preguntar(socket, petición, hosts);
                return null;
            });
            byte[] buf = new byte[512];
            // Momento en que terminaron los envíos; mientras sigan, no hay plazo.
            long finEnvíos = -1;
            while (true) {
                long transcurrido = (System.nanoTime() - t0) / 1_000_000;
                if (finEnvíos < 0 && !enDifusion.isAlive() && !enHosts.isAlive()) {
                    finEnvíos = transcurrido;
                }
                // While either sender is alive there is no deadline. Afterwards listening lasts at
                // least 1500 ms from t0 and at least 400 ms after the last send. For example,
                // sends ending at 1300 ms give a deadline of 1700 ms.
                long plazo = finEnvíos < 0 ? Long.MAX_VALUE : Math.max(PLAZO_MS, finEnvíos + ULTIMA_MS);
                if (transcurrido >= plazo) break;
                // Capped at 100 ms so the loop regularly rechecks whether the senders are done.
                // The floor of 1 avoids 0, which would mean waiting forever.
                socket.setSoTimeout((int) Math.max(1, Math.min(100, plazo - transcurrido)));
                DatagramPacket recibo = new DatagramPacket(buf, buf.length);
                try {
                    // Datagrams longer than the 512-byte buffer are cut to 512 bytes.
                    socket.receive(recibo);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Se ignora lo que llega desde nuestras propias direcciones.
                if (locales.contains(recibo.getAddress())) continue;
                Encontrado encontrado = leer(recibo);
                // A server answers each of the three rounds plus its unicast, so results are keyed
                // by IP and the first reply is kept.
                if (encontrado != null) vistos.putIfAbsent(encontrado.ip, encontrado);
            }
        } catch (IOException e) {
            // Ante un fallo de la red se devuelve lo encontrado hasta entonces.
        }
        return new ArrayList<>(vistos.values());
    }

    /**
     * Reúne las direcciones IPv4 privadas propias, sus direcciones de difusión y, en subredes de
     * /24 a /30, cada una de las demás direcciones de la subred.
     */
    private static void destinos(Set<InetAddress> locales, Set<InetAddress> difusion,
                                 Set<InetAddress> hosts) {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) return;
            for (NetworkInterface nic : Collections.list(ifaces)) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                // Interfaces with a negative value from ServidorEa.puntosInterfaz are left out
                // entirely.
                if (ServidorEa.puntosInterfaz(nic.getName()) < 0) continue;
                for (InterfaceAddress dirección : nic.getInterfaceAddresses()) {
                    InetAddress ip = dirección.getAddress();
                    if (!(ip instanceof Inet4Address) || !ip.isSiteLocalAddress()) continue;
                    locales.add(ip);
                    if (dirección.getBroadcast() != null) difusion.add(dirección.getBroadcast());
                    short prefijo = dirección.getNetworkPrefixLength();
                    if (prefijo < 24 || prefijo > 30) continue; // solo se barren subredes pequeñas
                    byte[] o = ip.getAddress();
                    int yo = (o[0] & 0xff) << 24 | (o[1] & 0xff) << 16 | (o[2] & 0xff) << 8 | (o[3] & 0xff);
                    int máscara = 0xffffffff << (32 - prefijo);
                    int red = yo & máscara;
                    int bcast = red | ~máscara;
                    for (int otro = red + 1; otro < bcast; otro++) {
                        if (otro != yo) {
                            hosts.add(InetAddress.getByAddress(new byte[]{
                                    (byte) (otro >>> 24), (byte) (otro >>> 16), (byte) (otro >>> 8), (byte) otro}));
                        }
                    }
                }
            }
            // The global broadcast is only added when there is at least one local address.
            if (!locales.isEmpty()) difusion.add(InetAddress.getByName("255.255.255.255"));
        } catch (IOException ignorado) {
            // Se pregunta a lo que se haya reunido hasta el fallo.
        }
    }

    /** Ejecuta el envío en un hilo demonio, ignorando sus errores. */
    private static Thread enviar(Callable<Void> envío) {
        // Daemon threads, so a sender still running never keeps the process alive.
        Thread hilo = new Thread(() -> {
            try {
                envío.call();
            } catch (Exception ignorado) {
            }
        }, "buscar-servidores-envio");
        hilo.setDaemon(true);
        hilo.start();
        return hilo;
    }

    private static void preguntar(DatagramSocket socket, byte[] petición, Set<InetAddress> objetivos) {
        for (InetAddress objetivo : objetivos) {
            // El socket se cierra al acabar la escucha.
            if (socket.isClosed()) return;
            try {
                socket.send(new DatagramPacket(petición, petición.length, objetivo, PUERTO));
            } catch (IOException ignorado) {
                // Un destino que falla no detiene los demás.
            }
        }
    }

    static boolean esPregunta(DatagramPacket recibo) {
        return new String(recibo.getData(), recibo.getOffset(), recibo.getLength(),
                StandardCharsets.ISO_8859_1).startsWith(PREGUNTA);
    }

    private static Encontrado leer(DatagramPacket recibo) {
        // UTF-8 porque el nombre del servidor puede llevar cualquier carácter.
        String respuesta = new String(recibo.getData(), recibo.getOffset(), recibo.getLength(),
                StandardCharsets.UTF_8);
        String[] partes = respuesta.split("\n");
        // The trim also accepts "\r\n" endings. A missing NAME or PLAYERS leaves "" or 0, a
        // negative count becomes 0, and a non-numeric one keeps 0.
        if (partes.length == 0 || !partes[0].trim().equals(RESPUESTA)) return null;
        String nombre = "";
        int jugadores = 0;
        for (String parte : partes) {
            if (parte.startsWith("NAME=")) {
                nombre = parte.substring(5).trim();
            } else if (parte.startsWith("PLAYERS=")) {
                try {
                    jugadores = Math.max(0, Integer.parseInt(parte.substring(8).trim()));
                } catch (NumberFormatException ignorado) {
                }
            }
        }
        return new Encontrado(recibo.getAddress().getHostAddress(), nombre, jugadores);
    }

    /** La respuesta de un servidor: su nombre y cuántos jugadores tiene. */
    static byte[] respuesta(String nombre, int jugadores) {
        // For example, ("Sala", 3) gives "NFSMW_SERVER\nNAME=Sala\nPLAYERS=3\n", which leer turns
        // back into ("Sala", 3).
        return (RESPUESTA + "\nNAME=" + nombre + "\nPLAYERS=" + jugadores + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }
}
