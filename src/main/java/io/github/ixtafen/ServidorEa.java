/*
 * Runs a LAN game server that listens on three TCP ports (directory, lobby, gamertag check) and
 * answers LAN search datagrams on UDP. Each accepted TCP connection gets its own daemon thread.
 * Gamertag connections answer one text line and close. Directory and lobby connections become a
 * Sesion that reads framed messages (4-byte type, 4-byte sub, 4-byte big-endian total length, then
 * KEY=value lines). responder routes each message to a handler, and the replies it collects are
 * written back in order. Sessions, rooms, games and held gamertags are guarded by the server's own
 * monitor. Estadisticas keeps the leaderboard in stats.json, races are appended to races.jsonl,
 * and arrancar must run before the ports answer, while parar tears everything down.
 */
package io.github.ixtafen;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor EA para partidas en red local: directorio (30960), lobby (10901),
 * consulta de gamertag (10902 TCP) y respuesta a las busquedas LAN (10902 UDP).
 */
final class ServidorEa {

    /** Milisegundos que un gamertag queda apartado para la ip que lo pidio. */
    private static final long APARTADO_MS = 10 * 60 * 1000;
    /**
     * The dir reply sends directory clients on to PUERTO_SALAS, so this port only needs to answer
     * that one command.
     */
    static final int PUERTO_DIRECTORIO = 30960;
    static final int PUERTO_SALAS = 10901;
    /**
     * The same number is bound twice, once as a TCP listener for the one-line gamertag check and
     * once as the UDP socket that answers searches.
     */
    static final int PUERTO_GAMERTAG = 10902;
    /** Por encima de este tamano el registro se empieza de nuevo. */
    private static final long REGISTRO_MAX = 4194304L;
    /**
     * Used by ahoraUtc for game WHEN values and the REF field of pings.
     */
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH:mm:ss");
    /**
     * Prefix of every log line: local wall-clock time with milliseconds.
     */
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    /**
     * One shared generator for session numbers, masks, LKEY values and game seeds.
     */
    private static final SecureRandom AZAR = new SecureRandom();

    /**
     * Stays null until arrancar binds it; parar closes it to unblock the receive loop.
     */
    private DatagramSocket busqueda;
    /**
     * Volatile because the accept and receive loops run on other threads and must see the stop
     * flag. It also lets those loops stay quiet about the exceptions that closing their sockets
     * causes.
     */
    private volatile boolean parado;

    /**
     * Holds the listeners so parar can close them; closing is what makes a blocked accept throw
     * and end its thread.
     */
    private final List<ServerSocket> escuchas = new ArrayList<>();
    /**
     * A single thread, so pings never overlap; scheduled in arrancar and shut down in parar.
     */
    private final ScheduledExecutorService latido =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Keyed by room id in insertion order, so usea and buscarSala see rooms in creation order.
     */
    private final Map<Integer, Sala> salas = new LinkedHashMap<>();
    /**
     * Keyed by the game's NAME. A new game with an existing name replaces the map entry, which is
     * why dejarPartida checks identity before removing.
     */
    private final Map<String, Partida> partidas = new LinkedHashMap<>();
    /** Las sesiones conectadas. */
    private final Set<Sesion> sesiones = new LinkedHashSet<>();
    /**
     * Shared counter for room ids and game IDENTs. It is incremented before use, so the first id
     * handed out is 1001.
     */
    private int siguienteId = 1000;

    /** Gamertags apartados, en minusculas, con la ip que los aparto. */
    private final Map<String, Apartado> apartados = new LinkedHashMap<>();

    /** Carpeta de datos: estadisticas y carreras. */
    private final File datos;
    /** Para avisar al panel cuando entra o sale alguien. */
    private final Runnable alCambiar;
    /** El nombre del servidor que se anuncia en las busquedas LAN. */
    private final Supplier<String> nombre;
    /** El registro en texto de lo que pasa en el servidor. */
    private final Writer registro;
    /** La tabla de clasificacion, que vive un arranque tras otro. */
    private final Estadisticas estadisticas;

    /**
     * Prepares the folders, opens the log and loads the leaderboard; no socket is opened until
     * arrancar.
     */
    ServidorEa(File datos, File carpetaLog, Runnable alCambiar, Supplier<String> nombre)
            throws IOException {
        this.datos = datos;
        this.alCambiar = alCambiar;
        this.nombre = nombre;
        datos.mkdirs();
        carpetaLog.mkdirs();
        // Mientras el fichero no pase del maximo se anade; si lo pasa, se empieza de nuevo.
        File fichero = new File(carpetaLog, "servidor_lan.log");
        // A log of, say, 5 MB exceeds 4194304 bytes (4 MiB), so anadir is false and the file is
        // truncated. A missing file has length 0 and is appended to.
        boolean anadir = fichero.length() < REGISTRO_MAX;
        this.registro = new OutputStreamWriter(
                new FileOutputStream(fichero, anadir), StandardCharsets.UTF_8);
        // A missing or unreadable stats.json gives an empty table rather than an error.
        this.estadisticas = new Estadisticas(datos);
    }

    // =====================================================================
    //  Conexiones
    // =====================================================================

    private void aceptar(ServerSocket escucha, int puerto) {
        // Each loop iteration accepts one client. When parar closes the listener, accept throws
        // and the thread returns; the error is logged only if the server was not stopping.
        while (!parado) {
            Socket socket;
            try {
                socket = escucha.accept();
            } catch (IOException e) {
                if (!parado) {
                    log("[" + puerto + "] accept: " + e);
                }
                return;
            }
            // El puerto del gamertag atiende una sola linea y cierra, sin sesion.
            Thread hilo = new Thread(() -> {
                // A per-connection daemon thread keeps one slow client from holding up the accept
                // loop. Gamertag-port sockets get the one-shot check, and every other port gets a
                // full session.
                if (puerto == PUERTO_GAMERTAG) {
                    comprobarGamertag(socket);
                } else {
                    atender(socket, puerto);
                }
            }, "servidor-ea-cliente");
            // Daemon threads do not keep the JVM alive after the main program ends.
            hilo.setDaemon(true);
            hilo.start();
        }
    }

    /**
     * UTC time in yyyy.MM.dd-HH:mm:ss form, independent of the machine's time zone.
     */
    static String ahoraUtc() {
        return LocalDateTime.now(ZoneOffset.UTC).format(FECHA);
    }

    /** Modo (M) y si la carrera puntua (P) segun los parametros de la sala. */
    private int[] ajustesCarrera(Sesion piloto) {
        // The room's P field holds %XX-escaped KEY=value lines. For example, "M%3D3%0AP%3D0"
        // un-escapes to "M=3\nP=0", giving mode 3, not ranked. With no room, the text is empty and
        // yields a single empty key, so both defaults apply. A line without '=' maps to an empty
        // value.
        Sala sala = piloto.sala != null ? salas.get(piloto.sala) : null;
        Map<String, String> ajustes = new LinkedHashMap<>();
        for (String linea : desescapar(sala == null ? "" : sala.f.get("P"))
                .split("\r\n|\r|\n")) {
            int corte = linea.indexOf('=');
            ajustes.put((corte < 0 ? linea : linea.substring(0, corte)).trim(),
                    corte < 0 ? "" : linea.substring(corte + 1).trim());
        }
        int modo;
        try {
            // A missing or non-numeric M falls back to mode 2.
            modo = Integer.parseInt(ajustes.containsKey("M") ? ajustes.get("M") : "2");
        } catch (NumberFormatException e) {
            modo = 2;
        }
        // A race is ranked only when P is exactly "1"; an absent P counts as "1".
        boolean puntuable = "1".equals(
                ajustes.containsKey("P") ? ajustes.get("P") : "1");
        // Two values come back in one array: index 0 is the mode, and index 1 is 1 for ranked or 0
        // otherwise.
        return new int[] { modo, puntuable ? 1 : 0 };
    }

    /**
     * Runs under the server monitor, like every caller of it. Every earlier hold by the same ip
     * and every expired hold is removed first, so an ip holds at most one gamertag at a time. The
     * key is lowercased and trimmed, so "Pepe " and "pepe" are the same name. Deadlines use
     * System.nanoTime, so wall-clock changes do not shorten or extend a hold.
     */
    private void apartar(String nombre, String ip) {
        long ahora = System.nanoTime();
        apartados.values().removeIf(a -> a.ip.equals(ip) || a.fin <= ahora);
        apartados.put(minusculas(nombre.trim()),
                new Apartado(ip, ahora + TimeUnit.MILLISECONDS.toNanos(APARTADO_MS)));
    }

    /**
     * Serves one connection until end of stream or a read error. It frames incoming bytes into
     * messages, dispatches each under the monitor, and then undoes the session's state.
     */
    private void atender(Socket socket, int puerto) {
        Sesion yo;
        try {
            socket.setTcpNoDelay(true);
            // If the output stream cannot be obtained, the socket is closed and no session is ever
            // registered.
            yo = new Sesion(socket, puerto);
        } catch (IOException e) {
            cerrar(socket);
            return;
        }
        String direccion = yo.ip + ":" + socket.getPort();
        // The set is iterated by handlers on other threads, so it is only changed while holding
        // the monitor.
        synchronized (this) {
            sesiones.add(yo);
        }
        log("[" + puerto + "] connection from " + direccion);
        // pendiente holds bytes received but not yet forming a whole message, so a frame split
        // across reads is completed on a later read.
        byte[] pendiente = new byte[0];
        byte[] buffer = new byte[65536];
        try {
            InputStream entrada = socket.getInputStream();
            int leidos;
            while ((leidos = entrada.read(buffer)) >= 0) {
                pendiente = juntar(pendiente, buffer, leidos);
                // Header layout: bytes 0-3 type, 4-7 sub, 8-11 total length including the header.
                // Bytes 00 00 00 1A give 26: 12 header bytes plus 14 bytes of fields.
                while (pendiente.length >= 12) {
                    // The first byte is widened to long before shifting, so a top byte of 0x80 or
                    // more cannot turn the length negative.
                    long longitud = ((long) (pendiente[8] & 0xff) << 24)
                            | ((pendiente[9] & 0xff) << 16)
                            | ((pendiente[10] & 0xff) << 8)
                            | (pendiente[11] & 0xff);
                    // Una longitud menor que la cabecera o mayor de 1 MB no puede
                    // completarse: se descarta todo lo pendiente.
                    if (longitud < 12 || longitud > (1 << 20)) {
                        log("[" + puerto + "] impossible length " + longitud
                                + ": " + hex(pendiente, Math.min(32, pendiente.length)));
                        // Everything buffered is dropped, including any bytes after the bad
                        // header; reading then resumes with fresh bytes from the stream.
                        pendiente = new byte[0];
                        break;
                    }
                    if (pendiente.length < longitud) {
                        break; // espera el resto
                    }
                    // After the range check, the length is at most 1 MiB and fits in an int.
                    final int largo = (int) longitud;
                    // ISO-8859-1 maps each byte to exactly one char, so the four type bytes become
                    // four characters.
                    String tipo = new String(pendiente, 0, 4, StandardCharsets.ISO_8859_1);
                    // The sub is only rendered as eight hex digits for the log line.
                    String sub = hex(Arrays.copyOfRange(pendiente, 4, 8), 4);
                    // Fields span from the end of the header to the end of the frame; leerCampos
                    // drops the trailing zero bytes.
                    Map<String, String> campos = leerCampos(pendiente, 12, largo);
                    // The consumed frame is cut off, and the inner loop runs again in case the
                    // leftover bytes already hold another complete frame.
                    pendiente = Arrays.copyOfRange(pendiente, largo, pendiente.length);

                    log("[" + puerto + "] <- " + tipo + " sub=" + sub + " " + campos);
                    // Replies are written while the monitor is held. The pushes other handlers and
                    // the pinger send also happen under the monitor, so frames from different
                    // threads are not interleaved on this socket.
                    synchronized (this) {
                        List<byte[]> respuestas = new ArrayList<>();
                        // An unhandled type still gets an empty reply with its own type; the false
                        // result only adds a log line.
                        if (!responder(yo, tipo, campos, respuestas)) {
                            log("[" + puerto + "]    (unhandled command: replying empty)");
                        }
                        for (byte[] respuesta : respuestas) {
                            // Each reply is decoded again only to trace it in the log.
                            log("[" + puerto + "] -> "
                                    + new String(respuesta, 0, 4, StandardCharsets.ISO_8859_1)
                                    + " " + leerCampos(respuesta, 12, respuesta.length));
                            yo.escribir(respuesta);
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (!parado) {
                log("[" + puerto + "] " + e);
            }
        }
        boolean entro;
        synchronized (this) {
            // Computed before olvidar runs and before the session leaves the set. Only
            // authenticated lobby sessions are counted by jugadores, so only their departure
            // changes the count shown by the panel.
            entro = yo.autenticado && puerto == PUERTO_SALAS;
            // Cleanup runs while the session is still registered, so notices it triggers reach the
            // other sessions as usual.
            olvidar(yo);
            sesiones.remove(yo);
        }
        log("[" + puerto + "] " + direccion + " closed");
        cerrar(socket);
        // The callback runs outside the monitor.
        if (entro) {
            alCambiar.run(); // y sale del recuento
        }
    }

    /** Responde a una linea "GAMERTAG nombre" con FREE, IN_USE o ERROR. */
    private void comprobarGamertag(Socket socket) {
        // The asker's address decides who owns a hold and whose own names never count as taken.
        String ip = socket.getInetAddress().getHostAddress();
        try {
            // A client that sends no line within 5 s causes a timeout exception; the socket is
            // then closed with no reply.
            socket.setSoTimeout(5000);
            String linea = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                    .readLine();
            // A connection closed before any newline gives null, which becomes empty text and the
            // ERROR answer.
            String texto = linea == null ? "" : linea.trim();
            int espacio = texto.indexOf(' ');
            // For example, "GAMERTAG Pepe Two" gives the order "GAMERTAG" and the gamertag "Pepe
            // Two"; everything after the first space is the name.
            String orden = espacio < 0 ? texto : texto.substring(0, espacio);
            String gamertag = espacio < 0 ? "" : texto.substring(espacio + 1).trim();
            String respuesta;
            if (orden.equals("GAMERTAG") && !gamertag.isEmpty()) {
                String usuario;
                synchronized (this) {
                    // The check and the hold happen in one monitor block. So when two machines ask
                    // for the same free name, the second sees the first one's hold and gets
                    // IN_USE.
                    usuario = quienUsa(gamertag, ip);
                    if (usuario == null) {
                        // FREE also reserves the name for the asking ip for ten minutes. The same
                        // ip asking again gets FREE and a renewed hold.
                        apartar(gamertag, ip);
                    }
                }
                respuesta = usuario != null ? "IN_USE" : "FREE";
                log("[" + PUERTO_GAMERTAG + "] " + ip + " asks about '" + gamertag + "': "
                        + respuesta + (usuario != null ? " (" + usuario + ")" : " (held for it)"));
            } else {
                respuesta = "ERROR";
            }
            OutputStream salida = socket.getOutputStream();
            // The answer is a single line ending in "\n".
            salida.write((respuesta + "\n").getBytes(StandardCharsets.UTF_8));
            salida.flush();
        } catch (IOException ignorado) {
        }
        cerrar(socket);
    }

    /**
     * Runs on its own thread and reuses one 512-byte buffer for every datagram.
     */
    private void contestarBusquedas(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        // Used only to throttle logging: it maps each searching address to when its last search
        // was logged.
        Map<InetAddress, Long> ultimoAviso = new LinkedHashMap<>();
        while (!parado) {
            DatagramPacket pregunta = new DatagramPacket(buffer, buffer.length);
            try {
                // Closing the socket in parar makes receive throw, which ends this loop.
                socket.receive(pregunta);
            } catch (IOException e) {
                if (!parado) {
                    log("[" + PUERTO_GAMERTAG + "/udp] " + e);
                }
                return;
            }
            // Datagrams that BuscadorServidores.esPregunta does not accept are ignored with no
            // reply.
            if (!BuscadorServidores.esPregunta(pregunta)) {
                continue;
            }
            String nombreServidor = nombre.get();
            // jugadores takes the monitor, so the reported count matches the session set at that
            // moment.
            int cuantos = jugadores();
            byte[] respuesta = BuscadorServidores.respuesta(nombreServidor, cuantos);
            try {
                socket.send(new DatagramPacket(respuesta, respuesta.length,
                        pregunta.getSocketAddress()));
            } catch (IOException e) {
                // If the send fails, the search is not logged.
                continue;
            }
            // Como mucho una linea de registro cada 10 s por cada equipo que busca.
            long ahora = System.nanoTime();
            Long antes = ultimoAviso.get(pregunta.getAddress());
            // For example, one machine searching at 0 s, 4 s and 11 s is logged at 0 s and 11 s,
            // while all three searches are answered.
            if (antes != null && ahora - antes < TimeUnit.SECONDS.toNanos(10L)) {
                continue;
            }
            ultimoAviso.put(pregunta.getAddress(), ahora);
            log("[" + PUERTO_GAMERTAG + "/udp] search from " + pregunta.getAddress().getHostAddress()
                    + ": answered '" + nombreServidor + "', " + cuantos + " players");
        }
    }

    // =====================================================================
    //  El vocabulario comun de los tres puertos
    // =====================================================================

    private boolean responder(Sesion yo, String tipo, Map<String, String> campos,
            List<byte[]> respuestas) {
        // Leading '@' and '~' are stripped and spaces become underscores, so "@dir" and "~png"
        // reach the same cases as "dir" and "png".
        String orden = tipo.replaceFirst("^[@~]+", "").replace(' ', '_');
        switch (orden) {
            case "dir":
                dir(yo, respuestas);
                break;
            // Keep-alive and address messages get no reply at all.
            case "png":
            case "tic":
            case "addr":
                break;
            case "auth":
                auth(yo, campos, respuestas);
                break;
            case "auxi":
                auxi(yo, campos, respuestas);
                break;
            case "gcre":
                gcre(yo, campos, respuestas);
                break;
            case "gdel":
                dejarPartida(yo);
                // gdel and glea behave the same way: the sender leaves its game, which closes the
                // game if the sender was its host, and gets an empty acknowledgement.
                respuestas.add(mensaje("gdel", null));
                break;
            case "gjoi":
                gjoi(yo, campos, respuestas);
                break;
            case "glea":
                dejarPartida(yo);
                respuestas.add(mensaje("glea", null));
                break;
            case "gset":
                gset(yo, campos, respuestas);
                break;
            case "gsta":
                gsta(yo, respuestas);
                break;
            case "mesg":
                mesg(yo, campos, respuestas);
                break;
            case "news":
                news(yo, respuestas);
                break;
            case "pers":
                pers(yo, campos, respuestas);
                break;
            case "rank":
                rank(yo, campos, respuestas);
                break;
            case "sele":
                sele(yo, campos, respuestas);
                break;
            case "skey":
                // The same fixed key value is sent whatever the client asked.
                respuestas.add(mensaje("skey",
                        campos("SKEY", "$51ba8aee64ddfacae5baefa6bf61e009")));
                break;
            case "snap":
                snap(yo, campos, respuestas);
                break;
            case "uadm":
                uadm(yo, campos, respuestas);
                break;
            case "ucre":
                ucre(yo, campos, respuestas);
                break;
            case "udel":
                udel(yo, campos, respuestas);
                break;
            case "ujoi":
                ujoi(yo, campos, respuestas);
                break;
            case "ulea":
                ulea(yo, respuestas);
                break;
            case "usea":
                usea(yo, campos, respuestas);
                break;
            case "user":
                user(yo, campos, respuestas);
                break;
            // The original four-character type is echoed with no fields, and false lets atender
            // log the command as unhandled.
            default:
                respuestas.add(mensaje(tipo, null));
                return false;
        }
        return true;
    }

    /**
     * Authentication accepts any name and never fails. It only records the identity and echoes a
     * fixed account profile.
     */
    private void auth(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // NAME is preferred, then GTAG, and otherwise the previous account name is kept ("USER"
        // for a new session).
        yo.nombreCuenta = !vacio(campos.get("NAME")) ? campos.get("NAME")
                : !vacio(campos.get("GTAG")) ? campos.get("GTAG") : yo.nombreCuenta;
        // A MADDR sent with the message replaces the stored one; without it, the old value stays.
        yo.maddr = valor(campos, "MADDR", yo.maddr);
        boolean entradaAntes = yo.autenticado;
        yo.autenticado = true;
        // Un gamertag repetido solo se anota en el registro; la entrada sigue adelante.
        String bloqueador = quienUsa(yo.nombreCuenta, yo.ip);
        if (bloqueador != null) {
            log("   warning: gamertag '" + yo.nombreCuenta + "' already in use by "
                    + bloqueador);
        }
        respuestas.add(mensaje("auth", campos(
                "NAME", yo.nombreCuenta,
                "ADDR", yo.ip,
                "PERSONAS", yo.nombreCuenta,
                "LOC", "esES",
                "MAIL", "lan@lan",
                "SPAM", "NN",
                "TOS", 1,
                "SINCE", "2005.11.15-00:00:00",
                "LAST", "2005.11.15-00:00:00")));
        // Only the first successful auth on the lobby port notifies the panel; repeated auths do
        // not change the count.
        if (!entradaAntes && yo.puerto == PUERTO_SALAS) {
            alCambiar.run();
        }
    }

    /**
     * TEXT becomes the X field in this session's user and member records; a message without TEXT
     * clears it.
     */
    private void auxi(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        yo.auxi = valor(campos, "TEXT", "");
        // The received fields are echoed back unchanged.
        respuestas.add(mensaje("auxi", campos));
        if (yo.sala != null) {
            // Se avisa a los demas de la sala y a quienes siguen su conjunto.
            for (Sesion otro : sesiones) {
                if (otro != yo && otro.sala != null && otro.sala.equals(yo.sala)) {
                    // Each room mate gets a +usr whose MADDR is rewritten as that viewer should
                    // see it.
                    otro.escribir(registroUsuario(yo, "+usr", otro));
                }
            }
            // The sender's own record goes out as a reply rather than a push.
            respuestas.add(registroUsuario(yo, "+usr"));
            Sala sala = salas.get(yo.sala);
            if (sala != null) {
                // Passing yo as destino routes the sender's own +usm into the reply list instead
                // of writing it to the socket directly.
                avisarConjunto(sala, yo, yo, false, respuestas);
            }
        }
    }

    /**
     * Every player except excepto gets a record built for that player, so SELF and the per-player
     * MADDR values differ by recipient.
     */
    private void avisar(Partida partida, String mensaje, Sesion excepto) {
        for (Sesion jugador : partida.jugadores) {
            if (jugador != excepto) {
                log("   " + mensaje
                        + " -> " + jugador.nombre()
                        + " (COUNT=" + partida.jugadores.size() + ")");
                jugador.escribir(mensaje(mensaje, registroPartida(partida, jugador)));
            }
        }
    }

    /** Manda el {@code +usm} de {@code quien} a cada sesion que sigue el conjunto de la
     *  sala; el de {@code destino} va a {@code respuestas}. Con {@code bye} solo se
     *  mandan S e I, para sacarlo del conjunto. */
    private void avisarConjunto(Sala sala, Sesion quien, Sesion destino,
            boolean bye, List<byte[]> respuestas) {
        // Followers index their sets by room name, so the current N is the lookup key.
        String nombre = sala.f.get("N");
        for (Sesion s : sesiones) {
            // Sessions that do not follow this room name are skipped. The set number is the one
            // each follower chose through sele, or 0 for an owner after ucre.
            Integer setId = s.conjuntos.get(nombre);
            if (setId == null) {
                continue;
            }
            byte[] msg = registroMiembro(quien, setId, bye);
            if (s == destino) {
                // borrarSala passes a null destino and a null list, so in that case every follower
                // gets the message written directly.
                if (respuestas != null) {
                    respuestas.add(msg);
                }
            } else {
                s.escribir(msg);
            }
        }
    }

    /** 16 bytes aleatorios en hex. */
    private static String azarHex() {
        // Gives 32 lowercase hex characters.
        byte[] b = new byte[16];
        AZAR.nextBytes(b);
        return hex(b, 16);
    }

    /** Borra una sala: los demas miembros salen de ella y de sus conjuntos. */
    private void borrarSala(Sala sala, Sesion borrador) {
        // The member list is taken before any session is changed. Each other member is announced
        // as leaving to the room's followers and then loses its room.
        for (Sesion s : miembros(sala)) {
            if (s != borrador) {
                avisarConjunto(sala, s, null, true, null);
                s.sala = null;
            }
        }
        // The deleter's room is cleared only when it points at this room, because an owner may be
        // sitting in another room.
        if (borrador.sala != null && borrador.sala.intValue() == sala.id) {
            borrador.sala = null;
        }
        salas.remove(sala.id);
        log("   room " + sala.id + " (" + sala.f.get("N") + ") of "
                + sala.f.get("O") + " deleted");
    }

    /** Una sala por su numero (I, IDENT o ROOM) o, si no, por su nombre o su dueno. */
    private Sala buscarSala(Map<String, String> campos) {
        // Numeric keys are tried first, in the order I, IDENT, ROOM. Leading '-' characters are
        // stripped only for the digit check, and parseInt sees the original text. A text like
        // "--5" passes the check, then throws and is skipped.
        for (String clave : new String[] { "I", "IDENT", "ROOM" }) {
            String id = campos.get(clave);
            if (id != null && id.replaceFirst("^-+", "").matches("[0-9]+")) {
                try {
                    Sala sala = salas.get(Integer.parseInt(id));
                    if (sala != null) {
                        return sala;
                    }
                } catch (NumberFormatException ignorado) {
                }
            }
        }
        // Falls back to matching the room name or the owner's name, taking the first match in
        // creation order. If neither NAME nor N is present, nothing matches.
        String nombre = !vacio(campos.get("NAME")) ? campos.get("NAME") : campos.get("N");
        for (Sala s : salas.values()) {
            if (s.f.get("N").equals(nombre) || s.f.get("O").equals(nombre)) {
                return s;
            }
        }
        return null;
    }

    /** Pares clave, valor con orden, para un mensaje. */
    private static Map<String, Object> campos(Object... pares) {
        // Arguments are read in pairs, and a trailing unpaired argument is ignored. Keys must be
        // Strings, or the cast throws.
        Map<String, Object> campos = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pares.length; i += 2) {
            campos.put((String) pares[i], pares[i + 1]);
        }
        return campos;
    }

    /**
     * Errors on close are ignored, so callers can close sockets that may already be closed.
     */
    private static void cerrar(Closeable algo) {
        try {
            algo.close();
        } catch (IOException ignorado) {
        }
    }

    /** Codificacion de 7 bits por caracter (con el bit alto puesto) usada en el MADDR. */
    static String codificar7(byte[] datos) {
        // Packs the bytes least-significant bit first into 7-bit groups, each emitted as a char
        // with bit 0x80 set. Four bytes (32 bits) give four full chars plus one char holding the
        // last 4 bits. The single byte 0xFF gives 0xFF and then 0x81.
        StringBuilder salida = new StringBuilder();
        long acumulado = 0L;
        int bits = 0;
        for (byte octeto : datos) {
            acumulado |= ((long) (octeto & 0xff)) << bits;
            bits += 8;
            while (bits >= 7) {
                salida.append((char) (0x80 | (acumulado & 0x7f)));
                acumulado >>>= 7;
                bits -= 7;
            }
        }
        // Leftover bits are written in one final char, padded with zero bits above them.
        if (bits > 0) {
            salida.append((char) (0x80 | acumulado));
        }
        return salida.toString();
    }

    /** Une a la partida a quienes la esperaban, si ya los admite. */
    private void contestarEsperando(Partida partida) {
        // Nothing is done until the game accepts players, meaning it has a SESS starting with '$'
        // and has not started.
        if (!partida.admite() || partida.esperando.isEmpty()) {
            return;
        }
        // The list is copied and cleared so it is empty before anyone is joined, and the loop
        // walks the copy.
        List<Sesion> esperando = new ArrayList<>(partida.esperando);
        partida.esperando.clear();
        for (Sesion otro : esperando) {
            // Sessions that disconnected while waiting are skipped.
            if (!sesiones.contains(otro)) {
                continue;
            }
            log("   gjoi (waited): " + otro.nombre() + " joins game " + partida.f.get("IDENT"));
            List<byte[]> mensajes = new ArrayList<>();
            // Waiting sessions got no reply when they asked, so their gjoi replies are written
            // straight to their sockets now.
            unirse(otro, partida, mensajes);
            for (byte[] msg : mensajes) {
                otro.escribir(msg);
            }
        }
    }

    /**
     * The inverse of codificar7: it keeps the low 7 bits of each char and emits whole bytes,
     * dropping any bits left over. For example, five chars (35 bits) give four bytes, and three
     * bits are discarded.
     */
    static byte[] decodificar7(String texto) {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        long acumulado = 0L;
        int bits = 0;
        for (int n = 0; n < texto.length(); n++) {
            acumulado |= ((long) (texto.charAt(n) & 0x7f)) << bits;
            bits += 7;
            while (bits >= 8) {
                salida.write((int) (acumulado & 0xff));
                acumulado >>>= 8;
                bits -= 8;
            }
        }
        return salida.toByteArray();
    }

    /**
     * Removes the session from every game's waiting list, so a session waits for at most one game
     * once gjoi adds it again.
     */
    private void dejarDeEsperar(Sesion yo) {
        for (Partida partida : partidas.values()) {
            partida.esperando.remove(yo);
        }
    }

    /** Saca a la sesion de su partida; si era el anfitrion o la ultima, la partida se cierra. */
    private void dejarPartida(Sesion yo) {
        // Leaving also cancels any pending wait, even when the session is in no game.
        dejarDeEsperar(yo);
        Partida partida = yo.partida;
        if (partida == null) {
            return;
        }
        partida.jugadores.remove(yo);
        yo.partida = null;
        // If players remain and the leaver is not the host (compared by name), the game stays open
        // and the remaining players get +mgm with the new COUNT.
        if (!partida.jugadores.isEmpty() && !partida.f.get("HOST").equals(yo.nombre())) {
            avisar(partida, "+mgm", null);
            return;
        }
        // The entry is removed only if it still points at this game, because a later game with the
        // same NAME may have replaced it.
        if (partidas.get(partida.f.get("NAME")) == partida) {
            partidas.remove(partida.f.get("NAME"));
        }
        // The remaining players lose their game without any message, while the waiting sessions
        // are told below.
        for (Sesion jugador : partida.jugadores) {
            jugador.partida = null;
        }
        for (Sesion otro : partida.esperando) {
            if (sesiones.contains(otro)) {
                // Waiters get a gjoi with sub "nfnd", the same answer as for a game that does not
                // exist.
                otro.escribir(mensaje("gjoi", campos(), "nfnd"));
            }
        }
        partida.esperando.clear();
        log("   game " + partida.f.get("NAME") + " closed");
    }

    /** Deshace los escapes %XX (bytes UTF-8). */
    static String desescapar(String texto) {
        // null becomes empty text, and text without '%' comes back untouched without re-encoding.
        if (texto == null || texto.indexOf('%') < 0) {
            return texto == null ? "" : texto;
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        for (int n = 0; n < texto.length(); n++) {
            char c = texto.charAt(n);
            // A '%' is decoded only when two hex digits follow it; otherwise it is kept as a
            // literal character.
            if (c == '%' && n + 2 < texto.length()
                    && Character.digit(texto.charAt(n + 1), 16) >= 0
                    && Character.digit(texto.charAt(n + 2), 16) >= 0) {
                // For example, "%C3%B1" writes the bytes C3 B1, which decode as UTF-8 to "ñ".
                salida.write(Integer.parseInt(texto.substring(n + 1, n + 3), 16));
                n += 2;
                continue;
            }
            // Other characters are written back as UTF-8, so escaped and plain text can mix in one
            // value.
            byte[] utf8 = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            salida.write(utf8, 0, utf8.length);
        }
        return new String(salida.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Points the client at the lobby port on the same local address it reached here. SESS is a
     * random ten-digit number from 1000000000 to 1999999999, and MASK is 32 hex characters.
     */
    private void dir(Sesion yo, List<byte[]> respuestas) {
        respuestas.add(mensaje("@dir", campos(
                "ADDR", yo.ipLocal,
                "PORT", PUERTO_SALAS,
                "SESS", AZAR.nextInt(1000000000) + 1000000000,
                "MASK", azarHex())));
    }

    /**
     * null, empty or non-numeric text gives the default; surrounding spaces are trimmed before
     * parsing.
     */
    private static int entero(String texto, int porDefecto) {
        try {
            if (!vacio(texto)) {
                return Integer.parseInt(texto.trim());
            }
        } catch (NumberFormatException ignorado) {
        }
        return porDefecto;
    }

    /**
     * Creating a game always makes the sender its host and first player, after it leaves any
     * previous game.
     */
    private void gcre(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        String anfitrion = yo.nombre();
        List<Sesion> esperando = new ArrayList<>();
        Partida anterior = yo.partida;
        // Quienes esperaban la partida anterior del mismo anfitrion pasan a esperar la nueva.
        if (anterior != null && anterior.f.get("HOST").equals(anfitrion)) {
            esperando.addAll(anterior.esperando);
            // The old waiting list is emptied before dejarPartida closes the old game, so those
            // waiters are not sent nfnd.
            anterior.esperando.clear();
        }
        if (anterior != null) {
            dejarPartida(yo);
        }
        siguienteId++;
        Partida partida = new Partida();
        partida.f.put("IDENT", String.valueOf(siguienteId));
        // A NAME key that is present is used even when empty; only an absent key falls back to the
        // host's name.
        partida.f.put("NAME", campos.containsKey("NAME") ? campos.get("NAME") : anfitrion);
        partida.f.put("HOST", anfitrion);
        partida.f.put("PARAMS", valor(campos, "PARAMS", ""));
        partida.f.put("PLATPARAMS", valor(campos, "PLATPARAMS", ""));
        // ROOM is the sender's room id, or 0 when the sender is in no room.
        partida.f.put("ROOM", String.valueOf(
                yo.sala != null && yo.sala.intValue() != 0 ? yo.sala.intValue() : 0));
        partida.f.put("CUSTFLAGS", valor(campos, "CUSTFLAGS", "0"));
        partida.f.put("SYSFLAGS", valor(campos, "SYSFLAGS", "0"));
        partida.f.put("MINSIZE", valor(campos, "MINSIZE", "2"));
        partida.f.put("MAXSIZE", valor(campos, "MAXSIZE", "4"));
        // The seed lies in 1..2147483646, so it is never 0 or negative.
        partida.f.put("SEED", String.valueOf(AZAR.nextInt(2147483646) + 1));
        partida.f.put("WHEN", ahoraUtc());
        partida.jugadores.add(yo);
        // The new game has no SESS yet, so the carried-over waiters stay waiting until a gset
        // supplies one starting with '$'.
        partida.esperando.addAll(esperando);
        if (!esperando.isEmpty()) {
            List<String> nombres = new ArrayList<>();
            for (Sesion otro : esperando) {
                nombres.add(otro.nombre());
            }
            log("   gcre: " + String.join(", ", nombres) + " waiting to join game "
                    + partida.f.get("IDENT"));
        }
        // Registering by NAME replaces any other game of the same name in the map.
        partidas.put(partida.f.get("NAME"), partida);
        yo.partida = partida;
        respuestas.add(mensaje("gcre", registroPartida(partida, yo)));
        respuestas.add(registroUsuario(yo, "+who"));
    }

    private void gjoi(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // The game is looked up by exact NAME; a missing NAME looks up the empty name.
        Partida partida = partidas.get(valor(campos, "NAME", ""));
        if (partida == null) {
            log("   gjoi: no game '" + campos.get("NAME") + "'");
            respuestas.add(mensaje("gjoi", campos(), "nfnd"));
            return;
        }
        // Waiting sessions get no reply now. They are answered later by contestarEsperando when
        // the game admits players, or with nfnd if the game closes first.
        if (!partida.admite()) {
            // Se queda esperando sin respuesta hasta que la partida admita jugadores.
            partida.jugadores.remove(yo);
            yo.partida = null;
            dejarDeEsperar(yo);
            partida.esperando.add(yo);
            log("   gjoi: " + yo.nombre() + " waits for game " + partida.f.get("NAME")
                    + (partida.empezada ? " (already started)" : " (no SESS yet)"));
            return;
        }
        unirse(yo, partida, respuestas);
    }

    /**
     * A sender with no game gets an empty gset and nothing is stored.
     */
    private void gset(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        Partida partida = yo.partida;
        if (partida == null) {
            respuestas.add(mensaje("gset", campos()));
            return;
        }
        for (Map.Entry<String, String> entrada : campos.entrySet()) {
            // NAME is never overwritten, so the game's key in partidas stays valid. Every other
            // field, including SESS, is stored as sent.
            if (!entrada.getKey().equals("NAME")) {
                partida.f.put(entrada.getKey(), entrada.getValue());
            }
        }
        // Other players hear about the change first. Then, if the update supplied a usable SESS,
        // the waiting sessions are admitted.
        avisar(partida, "+mgm", yo);
        contestarEsperando(partida);
        respuestas.add(mensaje("gset", registroPartida(partida, yo)));
    }

    /**
     * Once empezada is set, admite returns false, so later gjoi requests wait. +ses goes to every
     * player, including the sender.
     */
    private void gsta(Sesion yo, List<byte[]> respuestas) {
        Partida partida = yo.partida;
        if (partida != null) {
            partida.empezada = true;
            avisar(partida, "+ses", null);
        }
        respuestas.add(mensaje("gsta", campos()));
    }

    /**
     * Writes two lowercase hex digits for each of the first cuantos bytes; cuantos must not exceed
     * the array length.
     */
    private static String hex(byte[] datos, int cuantos) {
        StringBuilder salida = new StringBuilder();
        for (int n = 0; n < cuantos; n++) {
            salida.append(String.format(Locale.ROOT, "%02x", datos[n] & 0xff));
        }
        return salida.toString();
    }

    /** La IPv4 privada de la interfaz con mas puntos, o null. */
    static String ipLocal() {
        String mejor = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            int mejorPuntos = -1;
            for (NetworkInterface interfaz : Collections.list(interfaces)) {
                if (!interfaz.isUp() || interfaz.isLoopback()) {
                    continue;
                }
                int puntos = puntosInterfaz(interfaz.getName());
                if (puntos < 0) {
                    continue;
                }
                for (InetAddress direccion : Collections.list(interfaz.getInetAddresses())) {
                    if (direccion instanceof Inet4Address && direccion.isSiteLocalAddress()
                            && puntos > mejorPuntos) {
                        mejor = direccion.getHostAddress();
                        mejorPuntos = puntos;
                    }
                }
            }
        } catch (SocketException ignorado) {
        }
        return mejor;
    }

    /**
     * Returns a new array holding pendiente followed by the first cuantos bytes of nuevos.
     */
    private static byte[] juntar(byte[] pendiente, byte[] nuevos, int cuantos) {
        byte[] junto = Arrays.copyOf(pendiente, pendiente.length + cuantos);
        System.arraycopy(nuevos, 0, junto, pendiente.length, cuantos);
        return junto;
    }

    /**
     * The ping is built once per beat and the same bytes go to every lobby session, with REF set
     * to the current UTC time.
     */
    private void latir() {
        byte[] ping = mensaje("~png", campos("REF", ahoraUtc(), "TIME", 2));
        synchronized (this) {
            for (Sesion s : sesiones) {
                if (s.puerto == PUERTO_SALAS) {
                    s.escribir(ping);
                }
            }
        }
    }

    /** Los campos CLAVE=valor, uno por linea, de un mensaje (sin los ceros del final). */
    static Map<String, String> leerCampos(byte[] datos, int desde, int hasta) {
        // Trailing zero bytes, such as the terminator mensaje adds, are dropped first. Splitting
        // with -1 keeps empty lines, and lines without '=' are skipped. A key runs up to the first
        // '=', so "A=b=c" maps A to "b=c". A repeated key keeps its last value.
        while (hasta > desde && datos[hasta - 1] == 0) {
            hasta--;
        }
        String texto = new String(datos, desde, hasta - desde, StandardCharsets.ISO_8859_1);
        Map<String, String> campos = new LinkedHashMap<>();
        for (String linea : texto.split("\n", -1)) {
            int igual = linea.indexOf('=');
            if (igual >= 0) {
                campos.put(linea.substring(0, igual), linea.substring(igual + 1));
            }
        }
        return campos;
    }

    /** Cambia la IPv4 codificada tras el '^' del MADDR por la dada. */
    static String maddrConIp(String maddr, String ip) {
        // The text after the first '^' is decoded with decodificar7, and its first four bytes are
        // replaced with the given IPv4 address. maddr comes back unchanged when there is no '^',
        // the ip is not IPv4 or cannot be resolved, fewer than 4 bytes decode, or re-encoding the
        // decoded bytes does not give back the same text.
        int circunflejo = maddr.indexOf('^');
        if (circunflejo < 0) {
            return maddr;
        }
        String codigo = maddr.substring(circunflejo + 1);
        byte[] direccion;
        try {
            InetAddress dir = InetAddress.getByName(ip);
            if (!(dir instanceof Inet4Address)) {
                return maddr;
            }
            direccion = dir.getAddress();
        } catch (IOException e) {
            return maddr;
        }
        byte[] bytes = decodificar7(codigo);
        if (bytes.length >= 4 && codificar7(bytes).equals(codigo)) {
            System.arraycopy(direccion, 0, bytes, 0, 4);
            // Everything up to and including the '^' is kept as it was.
            return maddr.substring(0, circunflejo + 1) + codificar7(bytes);
        }
        return maddr;
    }

    /** El MADDR de {@code quien} tal como lo debe ver {@code destino}. */
    private static String maddrVisto(Sesion quien, Sesion destino) {
        // The address is rewritten only for another session on a different ip, and only when the
        // subject is not on a 127.x address. A null viewer, the subject itself, or a viewer on the
        // same ip sees the MADDR as sent.
        if (destino != null && destino != quien && !destino.ip.equals(quien.ip)
                && !quien.ip.startsWith("127.")) {
            return maddrConIp(quien.maddr, quien.ip);
        }
        return quien.maddr;
    }

    /**
     * Messages built with this overload carry an all-zero sub.
     */
    static byte[] mensaje(String tipo, Map<String, ?> campos) {
        return mensaje(tipo, campos, null);
    }

    /** Cabecera de 12 bytes (tipo, sub y longitud total), los campos y un cero final. */
    static byte[] mensaje(String tipo, Map<String, ?> campos, String sub) {
        StringBuilder cuerpo = new StringBuilder();
        if (campos != null) {
            for (Map.Entry<String, ?> entrada : campos.entrySet()) {
                cuerpo.append(entrada.getKey()).append('=').append(entrada.getValue()).append('\n');
            }
        }
        byte[] texto = cuerpo.toString().getBytes(StandardCharsets.ISO_8859_1);
        int largo = texto.length + 13;
        byte[] paquete = new byte[largo];
        System.arraycopy(tipo.getBytes(StandardCharsets.ISO_8859_1), 0, paquete, 0, 4);
        System.arraycopy((sub == null ? "\0\0\0\0" : sub).getBytes(StandardCharsets.ISO_8859_1),
                0, paquete, 4, 4);
        paquete[8] = (byte) (largo >>> 24);
        paquete[9] = (byte) (largo >>> 16);
        paquete[10] = (byte) (largo >>> 8);
        paquete[11] = (byte) largo;
        // The last byte is never written, so it keeps the zero it got when the array was created.
        System.arraycopy(texto, 0, paquete, 12, texto.length);
        return paquete;
    }

    /** Reparte un mensaje a la partida o, si no hay nadie mas en ella, a la sala. */
    private void mesg(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // Game mates are preferred. Room mates are used only when the sender has no game or is
        // alone in it.
        Partida partida = yo.partida;
        List<Sesion> destinos = new ArrayList<>();
        if (partida != null) {
            for (Sesion jugador : partida.jugadores) {
                if (jugador != yo) {
                    destinos.add(jugador);
                }
            }
        }
        if (destinos.isEmpty() && yo.sala != null) {
            for (Sesion otro : sesiones) {
                if (otro != yo && otro.sala != null && otro.sala.equals(yo.sala)) {
                    destinos.add(otro);
                }
            }
        }
        for (Sesion otro : destinos) {
            log("   +msg " + yo.nombre() + " -> " + otro.nombre() + ": "
                    + campos.get("TEXT") + " " + campos.get("ATTR"));
            otro.escribir(mensaje("+msg", campos(
                    "N", yo.nombre(),
                    "T", valor(campos, "TEXT", ""),
                    "F", valor(campos, "ATTR", ""))));
        }
        // The sender gets an empty acknowledgement whether or not anyone received the message.
        respuestas.add(mensaje("mesg", campos()));
    }

    /**
     * Sessions whose room is this id, in connection order.
     */
    private List<Sesion> miembros(Sala sala) {
        List<Sesion> lista = new ArrayList<>();
        for (Sesion s : sesiones) {
            if (s.sala != null && s.sala.intValue() == sala.id) {
                lista.add(s);
            }
        }
        return lista;
    }

    /**
     * null gives empty text. Locale.ROOT keeps name comparisons from changing with the machine's
     * locale, as Turkish dotted and dotless i would.
     */
    static String minusculas(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.toLowerCase(Locale.ROOT);
    }

    /**
     * The buddy server is the local address the client reached, with a fixed port, and all three
     * terms URLs are sent empty.
     */
    private void news(Sesion yo, List<byte[]> respuestas) {
        respuestas.add(mensaje("news", campos(
                "BUDDY_SERVER", yo.ipLocal,
                "BUDDY_PORT", 10899,
                "TOSAC_URL", "",
                "TOSA_URL", "",
                "TOS_URL", "")));
    }

    /** Lo que se deshace cuando se va una sesion. */
    private void olvidar(Sesion yo) {
        // The order is: leave the game (closing it if hosting), hold the name for ten minutes for
        // this ip so another machine cannot take it at once, leave the room, then delete owned
        // rooms. The hold uses nombre(), which is the persona if one is set.
        dejarPartida(yo);
        if (yo.autenticado) {
            apartar(yo.nombre(), yo.ip);
        }
        if (yo.sala != null && salas.containsKey(yo.sala)) {
            // Sale como con ulea: la sala deja de contarlo (C) y su conjunto se entera.
            ulea(yo, new ArrayList<>());
        }
        // A copy is iterated because borrarSala removes entries from salas.
        for (Sala sala : new ArrayList<>(salas.values())) {
            if (sala.dueno == yo) {
                borrarSala(sala, yo);
            }
        }
    }

    /**
     * The persona comes from PERS, then GTAG, and otherwise the account name. A fresh random LKEY
     * is sent on each call.
     */
    private void pers(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        yo.persona = !vacio(campos.get("PERS")) ? campos.get("PERS")
                : !vacio(campos.get("GTAG")) ? campos.get("GTAG") : yo.nombreCuenta;
        yo.maddr = valor(campos, "MADDR", yo.maddr);
        respuestas.add(mensaje("pers", campos(
                "PERS", yo.persona,
                "LKEY", azarHex(),
                "LOC", "esES",
                "A", yo.ip,
                "LA", yo.ip,
                "IDLE", 600000)));
    }

    /** Preferencia de una interfaz por su nombre; negativa si no sirve. */
    static int puntosInterfaz(String nombre) {
        // Names are compared by lowercase prefix: wlan scores 3, swlan/ap/softap score 2, eth
        // scores 1, listed mobile, tunnel and dummy prefixes score -1 and are excluded, and
        // anything else scores 0. Any name starting with "ap" scores 2.
        String n = nombre.toLowerCase(Locale.ROOT);
        if (n.startsWith("wlan")) {
            return 3;
        }
        if (n.startsWith("swlan") || n.startsWith("ap") || n.startsWith("softap")) {
            return 2;
        }
        if (n.startsWith("eth")) {
            return 1;
        }
        if (n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("v4-")
                || n.startsWith("tun") || n.startsWith("dummy")) {
            return -1;
        }
        return 0;
    }

    /** La ip de otro equipo que usa o tiene apartado el gamertag, o null. */
    private String quienUsa(String gamertag, String ip) {
        // Connected, authenticated sessions from other ips are checked first, matching the account
        // or persona name without regard to case. After that, live holds from other ips are
        // checked. The same ip never blocks itself.
        String clave = minusculas(gamertag.trim());
        for (Sesion s : sesiones) {
            if (!s.ip.equals(ip) && s.autenticado && (minusculas(s.nombreCuenta).equals(clave)
                    || s.persona != null && minusculas(s.persona).equals(clave))) {
                return s.ip;
            }
        }
        Apartado apartado = apartados.get(clave);
        // Expired holds are ignored here but are only removed the next time apartar runs.
        if (apartado != null && !apartado.ip.equals(ip) && apartado.fin > System.nanoTime()) {
            return apartado.ip;
        }
        return null;
    }

    /** Apunta el resultado de una carrera en las estadisticas y en races.jsonl. */
    private void rank(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // REPT names the driver to credit; without it, the sender's own name is used.
        String piloto = !vacio(campos.get("REPT")) ? campos.get("REPT") : yo.nombre();
        int[] ajustes = ajustesCarrera(yo);
        int modo = ajustes[0];
        boolean puntuable = ajustes[1] == 1;
        byte[] resultados;
        try {
            // RESU is un-escaped and stripped of anything outside the Base64 alphabet before
            // decoding. Invalid Base64 gives an empty array, which leerResultados then rejects, so
            // nothing is counted.
            resultados = Base64.getDecoder().decode(
                    desescapar(campos.containsKey("RESU") ? campos.get("RESU") : "")
                            .replaceAll("[^A-Za-z0-9+/=]", ""));
        } catch (IllegalArgumentException e) {
            resultados = new byte[0];
        }
        Integer puesto = null;
        try {
            int[] tabla = Estadisticas.leerResultados(resultados);
            int participantes = tabla[0];
            int propio = tabla[1];
            // Pairs start at index 2. The first entry whose id matches the reporter's own id and
            // has a non-zero place is counted, and the search stops there.
            for (int n = 2; n + 1 < tabla.length; n += 2) {
                if (tabla[n] == propio && tabla[n + 1] != 0) {
                    // For example, 4 participants and place 2 add (4 - 2 + 1) * 10 = 30 points.
                    estadisticas.sumar(piloto, participantes, tabla[n + 1], modo, puntuable);
                    puesto = tabla[n + 1];
                    if (!Estadisticas.BLOQUE_MODO.containsKey(modo)) {
                        log("   race mode M=" + modo
                                + " not mapped to a STAT block yet: counted in the first one");
                    }
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            log("   rank from " + piloto + ": " + e.getMessage());
        }
        log("   rank: " + piloto + " finished " + puesto + " of the race (M=" + modo
                + ", ranked=" + (puntuable ? "True" : "False") + ")");
        try {
            JSONObject carrera = new JSONObject();
            // Local time with nanoseconds cleared, in ISO form.
            carrera.put("time", LocalDateTime.now().withNano(0).toString());
            carrera.put("from", piloto);
            // All received fields are stored as they arrived, next to the decoded outcome.
            carrera.put("fields", new JSONObject(campos));
            // The full decoded result bytes are kept as hex, even when parsing failed.
            carrera.put("results", hex(resultados, resultados.length));
            carrera.put("mode", modo);
            carrera.put("ranked", puntuable);
            carrera.put("counted", puesto == null ? JSONObject.NULL : puesto);
            // One JSON object per line, appended. The file is opened and closed for each race, and
            // write errors are only logged.
            try (Writer salida = new OutputStreamWriter(
                    new FileOutputStream(new File(datos, "races.jsonl"), true),
                    StandardCharsets.UTF_8)) {
                salida.write(carrera.toString() + "\n");
            }
        } catch (JSONException | IOException e) {
            log("   races.jsonl: " + e);
        }
        respuestas.add(mensaje("rank", campos()));
    }

    /**
     * A bye record carries only S and I; the full record adds the name, flag U, the game IDENT (or
     * 0) and the auxi text.
     */
    private byte[] registroMiembro(Sesion quien, int conjunto, boolean bye) {
        if (bye) {
            return mensaje("+usm", campos("S", conjunto, "I", quien.id));
        }
        return mensaje("+usm", campos(
                "S", conjunto,
                "I", quien.id,
                "N", quien.nombre(),
                "F", "U",
                "G", quien.partida != null ? quien.partida.f.get("IDENT") : 0,
                "X", quien.auxi));
    }

    /**
     * Fixed game fields come first, then per-player entries numbered by position in jugadores. The
     * creator is added first, so it is index 0. MADDRn is rewritten for the viewer yo, and SESS
     * stays empty until a gset sets it.
     */
    private Map<String, Object> registroPartida(Partida partida, Sesion yo) {
        Map<String, Object> registro = campos(
                "IDENT", partida.f.get("IDENT"),
                "NAME", partida.f.get("NAME"),
                "SELF", yo.nombre(),
                "HOST", partida.f.get("HOST"),
                "PARAMS", partida.f.get("PARAMS"),
                "PLATPARAMS", partida.f.get("PLATPARAMS"),
                "ROOM", partida.f.get("ROOM"),
                "CUSTFLAGS", partida.f.get("CUSTFLAGS"),
                "SYSFLAGS", partida.f.get("SYSFLAGS"),
                "COUNT", partida.jugadores.size(),
                "PRIV", 0,
                "MINSIZE", partida.f.get("MINSIZE"),
                "MAXSIZE", partida.f.get("MAXSIZE"),
                "NUMPART", 1,
                "PARTSIZE0", partida.f.get("MAXSIZE"),
                "PARTPARAMS0", "",
                "SEED", partida.f.get("SEED"),
                "WHEN", partida.f.get("WHEN"),
                "AUTH", "",
                "SESS", partida.f.containsKey("SESS") ? partida.f.get("SESS") : "");
        for (int n = 0; n < partida.jugadores.size(); n++) {
            Sesion jugador = partida.jugadores.get(n);
            registro.put("OPPO" + n, jugador.nombre());
            registro.put("OPID" + n, jugador.id);
            registro.put("ADDR" + n, jugador.ip);
            registro.put("LADDR" + n, jugador.ip);
            registro.put("MADDR" + n, maddrVisto(jugador, yo));
            registro.put("OPPART" + n, 0);
            registro.put("OPPARAM" + n, jugador.opparam);
            registro.put("OPFLAG" + n, 0);
            registro.put("PRES" + n, 0);
        }
        return registro;
    }

    /**
     * Always the same ten keys in the same order. This keeps uadm's before/after comparison and
     * the client's view consistent; a key missing from f gives a null value.
     */
    private static Map<String, Object> registroSala(Sala sala) {
        Map<String, Object> registro = new LinkedHashMap<>();
        for (String clave : new String[] { "I", "T", "SF", "CF", "O", "S", "C", "N", "D", "P" }) {
            registro.put(clave, sala.f.get(clave));
        }
        return registro;
    }

    /**
     * With no viewer, MADDR is sent as stored.
     */
    private static byte[] registroUsuario(Sesion quien, String tipo) {
        return registroUsuario(quien, tipo, null);
    }

    /**
     * MADDR is the only field that depends on the viewer; the other fields come from the subject
     * session or are fixed.
     */
    private static byte[] registroUsuario(Sesion quien, String tipo, Sesion destino) {
        return mensaje(tipo, campos(
                "I", quien.id,
                "M", quien.nombreCuenta,
                "N", quien.nombre(),
                "MA", maddrVisto(quien, destino),
                "A", quien.ip,
                "LA", quien.ip,
                "G", quien.partida != null ? quien.partida.f.get("IDENT") : 0,
                "P", 1,
                "F", "U",
                "LO", "esES",
                "PRES", 1,
                "X", quien.auxi));
    }

    /**
     * Exact, case-sensitive match on N, taking the first room in creation order.
     */
    private Sala salaPorNombre(String nombre) {
        for (Sala sala : salas.values()) {
            if (sala.f.get("N").equals(nombre)) {
                return sala;
            }
        }
        return null;
    }

    /** Los campos USERSETn asocian el conjunto n a la sala con ese nombre. */
    private void sele(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // The fields are echoed and the sender's +who follows before any room data.
        respuestas.add(mensaje("sele", campos));
        respuestas.add(registroUsuario(yo, "+who"));
        for (Map.Entry<String, String> entrada : campos.entrySet()) {
            String clave = entrada.getKey();
            // Accepts keys such as USERSET0 or USERSET12; plain "USERSET" and keys with a
            // non-digit suffix are skipped.
            if (clave.startsWith("USERSET") && clave.length() != 7
                    && clave.substring(7).matches("[0-9]+")) {
                int conjunto = Integer.parseInt(clave.substring(7));
                // A set number follows at most one room name, so any earlier room name on that
                // number is dropped first.
                yo.conjuntos.values().removeIf(n -> n.intValue() == conjunto);
                // An empty value only clears the set.
                if (entrada.getValue().isEmpty()) {
                    continue;
                }
                yo.conjuntos.put(entrada.getValue(), conjunto);
                Sala sala = salaPorNombre(entrada.getValue());
                if (sala != null) {
                    // When the room exists, its record is sent, followed by a +usm for each
                    // current member, including the sender if it is in the room.
                    respuestas.add(mensaje("+ust", registroSala(sala)));
                    for (Sesion miembro : miembros(sala)) {
                        respuestas.add(registroMiembro(miembro, conjunto, false));
                    }
                }
            }
        }
    }

    /** La clasificacion: un tramo (START, RANGE) o, con FIND, solo la fila propia. */
    private void snap(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // A fresh, already-ranked list is built on each call, so trimming it does not touch the
        // stored table.
        List<Estadisticas.Fila> filas = estadisticas.clasificacion();
        if (!vacio(campos.get("FIND"))) {
            String propio = minusculas(yo.nombre());
            // Any non-empty FIND keeps only the sender's own row, compared without case, and START
            // and RANGE are then ignored.
            filas.removeIf(fila -> !minusculas(fila.nombre).equals(propio));
        } else {
            int inicio = entero(campos.get("START"), 0);
            int cuantos = entero(campos.get("RANGE"), 100);
            // With 250 rows, START 240 and RANGE 100: desde = 240 and the end is min(250, 340) =
            // 250, so 10 rows are sent. A negative START counts as 0.
            int desde = Math.min(Math.max(inicio, 0), filas.size());
            filas = new ArrayList<>(filas.subList(desde,
                    Math.min(filas.size(), Math.max(cuantos, 0) + desde)));
        }
        // RANGE echoes the number of rows actually sent, while START echoes the text the client
        // sent.
        respuestas.add(mensaje("snap", campos(
                "CHAN", campos.containsKey("CHAN") ? campos.get("CHAN") : "0",
                "START", campos.containsKey("START") ? campos.get("START") : 0,
                "RANGE", filas.size())));
        for (Estadisticas.Fila fila : filas) {
            respuestas.add(mensaje("+snp", campos(
                    "N", fila.nombre,
                    "R", fila.puesto,
                    "P", fila.puntos,
                    "O", 0,
                    "S", Estadisticas.texto(fila.fila))));
        }
    }

    /**
     * Works on the room the sender is currently in; a sender outside any room gets an empty uadm.
     */
    private void uadm(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        Sala sala = yo.sala != null ? salas.get(yo.sala) : null;
        if (sala == null) {
            respuestas.add(mensaje("uadm", campos()));
            return;
        }
        // A snapshot is taken before the change so notices go out only when something visible
        // actually changed.
        Map<String, Object> antes = registroSala(sala);
        String nombreAntes = sala.f.get("N");
        // Absent fields keep their old values.
        sala.f.put("N", valor(campos, "NAME", sala.f.get("N")));
        sala.f.put("D", valor(campos, "DESC", sala.f.get("D")));
        sala.f.put("P", valor(campos, "PARAMS", sala.f.get("P")));
        sala.f.put("CF", valor(campos, "CUSTFLAGS", sala.f.get("CF")));
        String nombreNuevo = sala.f.get("N");
        // On a rename, every follower's set entry moves to the new name, so avisarConjunto and
        // later updates still find them.
        if (!nombreNuevo.equals(nombreAntes)) {
            for (Sesion s : sesiones) {
                Integer conjunto = s.conjuntos.remove(nombreAntes);
                if (conjunto != null) {
                    s.conjuntos.put(nombreNuevo, conjunto);
                }
            }
        }
        Map<String, Object> despues = registroSala(sala);
        if (!despues.equals(antes)) {
            for (Sesion s : sesiones) {
                // Notices go to everyone except the sender who either follows the room under its
                // new name or is sitting in it.
                if (s == yo || !s.conjuntos.containsKey(nombreNuevo)
                        && (s.sala == null || s.sala.intValue() != sala.id)) {
                    continue;
                }
                log("   +ust/+uss " + nombreNuevo + " -> " + s.nombre()
                        + " (P=" + desescapar(sala.f.get("P")) + ")");
                s.escribir(mensaje("+ust", despues));
                s.escribir(mensaje("+uss", despues));
            }
        }
        // The sender gets the new record as its reply.
        respuestas.add(mensaje("uadm", despues));
    }

    /**
     * An owner keeps one room at a time, so its earlier rooms are deleted before the new one
     * exists.
     */
    private void ucre(Sesion dueno, Map<String, String> campos, List<byte[]> respuestas) {
        for (Sala vieja : new ArrayList<>(salas.values())) {
            if (vieja.dueno == dueno) {
                borrarSala(vieja, dueno);
            }
        }
        // Room ids come from the same counter as game IDENTs.
        siguienteId++;
        Sala sala = new Sala();
        sala.id = siguienteId;
        sala.dueno = dueno;
        sala.f.put("I", String.valueOf(sala.id));
        sala.f.put("T", valor(campos, "TYPE", "0"));
        sala.f.put("SF", valor(campos, "SYSFLAGS", ""));
        sala.f.put("CF", valor(campos, "CUSTFLAGS", ""));
        sala.f.put("O", dueno.nombre());
        sala.f.put("S", valor(campos, "SIZE", "4"));
        // The count C starts at 1 because the owner is placed in the room directly, without ujoi.
        sala.f.put("C", "1");
        sala.f.put("N", valor(campos, "NAME", ""));
        sala.f.put("D", "");
        sala.f.put("P", valor(campos, "PARAMS", ""));
        salas.put(sala.id, sala);
        dueno.sala = sala.id;
        // The owner follows its new room as set 0, replacing whatever set 0 followed before.
        dueno.conjuntos.values().removeIf(n -> n.intValue() == 0);
        dueno.conjuntos.put(sala.f.get("N"), 0);
        respuestas.add(mensaje("ucre", registroSala(sala)));
        respuestas.add(registroUsuario(dueno, "+usr"));
        // The owner's own member record is sent for set 0.
        respuestas.add(registroMiembro(dueno, 0, false));
    }

    /**
     * The room is chosen by NAME, falling back to the sender's current room. It is deleted only if
     * the sender owns it, and the reply is the same empty udel either way.
     */
    private void udel(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        Sala sala = salaPorNombre(valor(campos, "NAME", ""));
        if (sala == null && yo.sala != null) {
            sala = salas.get(yo.sala);
        }
        if (sala != null && sala.dueno == yo) {
            borrarSala(sala, yo);
        }
        respuestas.add(mensaje("udel", campos()));
    }

    /**
     * On success, the sender joins the room, and the count and member lists are exchanged.
     */
    private void ujoi(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        Sala sala = buscarSala(campos);
        if (sala == null) {
            log("   ujoi: can't find the room for " + campos);
            respuestas.add(mensaje("ujoi", campos(), "nfnd"));
            return;
        }
        // C goes up by one; a non-numeric C counts as 0, giving 1.
        sala.f.put("C", String.valueOf(entero(sala.f.get("C"), 0) + 1));
        yo.sala = sala.id;
        respuestas.add(mensaje("ujoi", registroSala(sala)));
        for (Sesion otro : sesiones) {
            if (otro != yo && otro.sala != null && otro.sala.intValue() == sala.id) {
                log("   +usr " + yo.nombre() + " -> " + otro.nombre());
                // Each existing member gets the newcomer's +usr as that member should see it, and
                // the newcomer gets each member's record as it should see it.
                otro.escribir(registroUsuario(yo, "+usr", otro));
                respuestas.add(registroUsuario(otro, "+usr", yo));
            }
        }
        // Then the newcomer's own record, followed by its member notice to the room's followers.
        respuestas.add(registroUsuario(yo, "+usr"));
        avisarConjunto(sala, yo, yo, false, respuestas);
    }

    /**
     * Leaving a room always succeeds and is answered with an empty ulea.
     */
    private void ulea(Sesion yo, List<byte[]> respuestas) {
        Sala sala = yo.sala != null ? salas.get(yo.sala) : null;
        // C is lowered only while above 1, so it never goes below 1.
        if (sala != null && entero(sala.f.get("C"), 0) > 1) {
            sala.f.put("C", String.valueOf(entero(sala.f.get("C"), 0) - 1));
        }
        yo.sala = null;
        respuestas.add(mensaje("ulea", campos()));
        if (sala != null) {
            // Followers of the room get a bye record for the leaving session.
            avisarConjunto(sala, yo, yo, true, respuestas);
        }
    }

    /**
     * A session already listed is not added twice. The other players get +mgm with the new count,
     * and the joiner gets the full game record and +who.
     */
    private void unirse(Sesion yo, Partida partida, List<byte[]> respuestas) {
        if (!partida.jugadores.contains(yo)) {
            partida.jugadores.add(yo);
        }
        yo.partida = partida;
        avisar(partida, "+mgm", yo);
        respuestas.add(mensaje("gjoi", registroPartida(partida, yo)));
        respuestas.add(registroUsuario(yo, "+who"));
    }

    /** Las salas de los demas. */
    private void usea(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        // Lists every room the sender does not own, in creation order; COUNT is how many were
        // found, and START is echoed.
        List<Sala> ajenas = new ArrayList<>();
        for (Sala sala : salas.values()) {
            if (sala.dueno != yo) {
                ajenas.add(sala);
            }
        }
        respuestas.add(mensaje("usea", campos(
                "START", campos.containsKey("START") ? campos.get("START") : 0,
                "COUNT", ajenas.size())));
        for (Sala sala : ajenas) {
            respuestas.add(mensaje("+uss", registroSala(sala)));
        }
    }

    /**
     * PERS names the player to describe, defaulting to the sender's name.
     */
    private void user(Sesion yo, Map<String, String> campos, List<byte[]> respuestas) {
        String persona = campos.containsKey("PERS") ? campos.get("PERS") : yo.nombre();
        Map<String, Object> datosUsuario = campos(
                "PERS", persona,
                "LAST", "2005.11.15-00:00:00",
                "EXPR", "1072566000");
        // Asking about an unknown name creates a zero record for it and saves stats.json.
        datosUsuario.putAll(estadisticas.personales(persona));
        respuestas.add(mensaje("user", datosUsuario));
    }

    /**
     * Also true for null, so callers can test missing and empty fields the same way.
     */
    private static boolean vacio(String texto) {
        return texto == null || texto.isEmpty();
    }

    /**
     * Unlike vacio, a present but empty value is returned as it is; only an absent key gives the
     * default.
     */
    private static String valor(Map<String, String> campos, String clave, String porDefecto) {
        String v = campos.get(clave);
        return v != null ? v : porDefecto;
    }

    // =====================================================================
    //  Arranque y parada
    // =====================================================================

    void arrancar() throws IOException {
        // A separator line marks each start in the appended log.
        log("============================================================");
        try {
            // Each listener is kept in escuchas before binding, so parar can close it even if a
            // later bind fails. Each one binds all IPv4 addresses with address reuse enabled.
            for (int puerto : new int[] { PUERTO_DIRECTORIO, PUERTO_SALAS, PUERTO_GAMERTAG }) {
                ServerSocket escucha = new ServerSocket();
                escuchas.add(escucha);
                escucha.setReuseAddress(true);
                escucha.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), puerto));
                Thread hilo = new Thread(() -> aceptar(escucha, puerto), "servidor-ea-" + puerto);
                hilo.setDaemon(true);
                hilo.start();
            }
            // The socket is created unbound so address reuse can be set before bind.
            DatagramSocket udp = new DatagramSocket(null);
            busqueda = udp;
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), PUERTO_GAMERTAG));
            Thread hilo = new Thread(() -> contestarBusquedas(udp), "servidor-ea-busqueda");
            hilo.setDaemon(true);
            hilo.start();
        } catch (IOException e) {
            // On any failure, parar closes what was opened and also closes the log writer, then
            // the exception is passed on.
            parar();
            throw e;
        }
        // The first ping comes 20 s after start, and each later one 20 s after the previous run
        // ends.
        latido.scheduleWithFixedDelay(this::latir, 20L, 20L, TimeUnit.SECONDS);
        log("EA server: directory 30960, lobby 10901, gamertag check 10902, LAN search 10902/udp");
    }

    /** Los jugadores autenticados en el lobby. */
    synchronized int jugadores() {
        // Counts authenticated lobby sessions; directory sessions and unauthenticated ones are
        // left out.
        int cuantos = 0;
        for (Sesion s : sesiones) {
            if (s.puerto == PUERTO_SALAS && s.autenticado) {
                cuantos++;
            }
        }
        return cuantos;
    }

    void log(String texto) {
        // Locking on the writer keeps lines from different threads whole. Each line is flushed at
        // once, and write errors, such as after parar has closed the writer, are ignored.
        String linea = LocalDateTime.now().format(HORA) + " " + texto;
        synchronized (registro) {
            try {
                registro.write(linea + "\n");
                registro.flush();
            } catch (IOException ignorado) {
            }
        }
    }

    void parar() {
        // A second call returns at once.
        if (parado) {
            return;
        }
        parado = true;
        // Stops the ping thread so it no longer writes to sockets that are being closed.
        latido.shutdownNow();
        // parado is already true, so the accept exceptions these closes cause are not logged.
        for (ServerSocket escucha : escuchas) {
            cerrar(escucha);
        }
        DatagramSocket udp = this.busqueda;
        if (udp != null) {
            udp.close();
        }
        List<Sesion> abiertas;
        synchronized (this) {
            // Sockets are copied under the lock but closed outside it. Session threads need the
            // monitor to finish their cleanup, and closing the sockets ends their read loops.
            abiertas = new ArrayList<>(sesiones);
        }
        for (Sesion s : abiertas) {
            cerrar(s.socket);
        }
        // This is the last line that reaches the file; later log calls fail silently.
        log("stopped");
        synchronized (registro) {
            try {
                registro.close();
            } catch (IOException ignorado) {
            }
        }
    }

    // =====================================================================
    //  Estado
    // =====================================================================

    private static final class Sesion {
        /**
         * Shared across all sessions and incremented under the class lock, so ids start at 1 and
         * are unique.
         */
        private static int cuenta;
        boolean autenticado;
        Partida partida;
        String persona;
        /**
         * Set on the first failed write; escribir sends nothing more after that.
         */
        private boolean roto;
        /**
         * null means the session is in no room; otherwise it holds the room id.
         */
        Integer sala;
        /**
         * The account name stays "USER" until auth sends a NAME or GTAG.
         */
        String nombreCuenta = "USER";
        String maddr = "";
        String opparam = "";
        String auxi = "";
        /** Nombre de sala -> numero de conjunto que sigue la sesion. */
        final Map<String, Integer> conjuntos = new LinkedHashMap<>();
        final Socket socket;
        final OutputStream salida;
        final int puerto;
        final String ip;
        /**
         * The server address this client connected to; dir and news hand it back as the address to
         * use.
         */
        final String ipLocal;
        final int id;

        /**
         * Throws if the socket's output stream cannot be obtained, and atender then closes the
         * socket.
         */
        Sesion(Socket socket, int puerto) throws IOException {
            this.socket = socket;
            this.salida = socket.getOutputStream();
            this.puerto = puerto;
            this.ip = socket.getInetAddress().getHostAddress();
            this.ipLocal = socket.getLocalAddress().getHostAddress();
            synchronized (Sesion.class) {
                this.id = ++cuenta;
            }
        }

        /** Escribe un mensaje; al primer error cierra la conexion y deja de escribir. */
        void escribir(byte[] mensaje) {
            // Closing the socket on failure also makes the owner's read loop in atender end.
            if (roto) {
                return;
            }
            try {
                salida.write(mensaje);
                salida.flush();
            } catch (IOException e) {
                roto = true;
                cerrar(socket);
            }
        }

        /**
         * The persona wins when set; otherwise the account name is used.
         */
        String nombre() {
            return !vacio(persona) ? persona : nombreCuenta;
        }
    }

    /**
     * f holds the record fields I, T, SF, CF, O, S, C, N, D and P, and the owner is compared by
     * identity to decide who may delete the room.
     */
    private static final class Sala {
        Sesion dueno;
        int id;
        final Map<String, String> f = new LinkedHashMap<>();
    }

    /**
     * Players are kept in join order, which sets the OPPOn numbering. esperando holds sessions
     * whose gjoi is still unanswered, and empezada is set by gsta.
     */
    private static final class Partida {
        boolean empezada;
        final Map<String, String> f = new LinkedHashMap<>();
        final List<Sesion> jugadores = new ArrayList<>();
        final List<Sesion> esperando = new ArrayList<>();

        /** Admite jugadores si no ha empezado y ya tiene un SESS que empieza por '$'. */
        boolean admite() {
            // For example, SESS "$abc" admits players until gsta sets empezada, while a missing
            // SESS or one without '$' does not.
            String sess = f.get("SESS");
            return !empezada && sess != null && sess.startsWith("$");
        }
    }

    /** La tabla de clasificacion, guardada en stats.json. */
    static final class Estadisticas {
        /**
         * The STAT array has 8 leading slots, then three blocks of 12 starting at index 8, 44
         * values in all. Within a block, sumar uses slot 0 for points, 1 and 2 for ranked wins and
         * losses, and 3 and 4 for unranked ones.
         */
        static final int MODOS = 3;
        static final int POR_MODO = 12;
        static final int PRIMER_MODO = 8;
        static final int LARGO = POR_MODO * MODOS + 8;
        static final int PUNTOS_POR_PUESTO = 10;
        /** Modo de carrera (M) -> bloque del STAT; los que faltan cuentan en el primero. */
        static final Map<Integer, Integer> BLOQUE_MODO = Collections.singletonMap(2, 0);

        /**
         * jugadores maps the lowercased, trimmed name to that player's record.
         */
        private final File carpeta;
        private final File ruta;
        private JSONObject jugadores;

        /**
         * A missing file, bad JSON or a missing "players" object all start from an empty table.
         */
        Estadisticas(File carpeta) {
            this.carpeta = carpeta;
            this.ruta = new File(carpeta, "stats.json");
            try {
                String texto = new String(Files.readAllBytes(ruta.toPath()), StandardCharsets.UTF_8);
                this.jugadores = new JSONObject(texto).getJSONObject("players");
            } catch (IOException | JSONException e) {
                this.jugadores = new JSONObject();
            }
        }

        /**
         * A new STAT array of LARGO (44) zeros.
         */
        private static JSONArray ceros() {
            JSONArray stat = new JSONArray();
            for (int n = 0; n < LARGO; n++) {
                stat.put(0);
            }
            return stat;
        }

        /**
         * Writes a temporary file and renames it over stats.json. If the rename fails, the old
         * file is deleted and the rename tried again. All errors are ignored.
         */
        private void guardar() {
            try {
                carpeta.mkdirs();
                File tmp = new File(carpeta, "stats.tmp");
                JSONObject raiz = new JSONObject();
                raiz.put("players", jugadores);
                Files.write(tmp.toPath(), raiz.toString(1).getBytes(StandardCharsets.UTF_8));
                if (!tmp.renameTo(ruta)) { // si no se puede sustituir, se borra antes
                    ruta.delete();
                    tmp.renameTo(ruta);
                }
            } catch (IOException | JSONException e) {
            }
        }

        /** El registro del jugador, creado si falta, con la semana y el mes al dia. */
        private JSONObject jugador(String nombre) throws JSONException {
            // Lookup is by lowercased, trimmed name, but a new record keeps the name as first
            // given, trimmed.
            String clave = minusculas(nombre.trim());
            JSONObject piloto = jugadores.optJSONObject(clave);
            if (piloto == null) {
                piloto = new JSONObject();
                piloto.put("name", nombre.trim());
                piloto.put("stat", ceros());
                piloto.put("week", JSONObject.NULL);
                piloto.put("month", JSONObject.NULL);
                piloto.put("last_game", 0);
                jugadores.put(clave, piloto);
            }
            LocalDate hoy = LocalDate.now();
            // The week id uses the ISO week-based year and a two-digit week ("%d-W%02d"), and the
            // month id is "%04d-%02d".
            String semana = String.format(Locale.ROOT, "%d-W%02d",
                    hoy.get(IsoFields.WEEK_BASED_YEAR),
                    hoy.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            String mes = String.format(Locale.ROOT, "%04d-%02d",
                    hoy.getYear(), hoy.getMonthValue());
            for (String[] periodo : new String[][] { { "week", semana }, { "month", mes } }) {
                JSONObject actual = piloto.optJSONObject(periodo[0]);
                // When the stored id differs from the current period, the period restarts as a
                // copy of the total STAT at that moment. sumar changes only the total array.
                if (actual == null || !periodo[1].equals(actual.optString("id"))) {
                    // Un periodo nuevo parte de una copia del STAT total.
                    JSONObject nueva = new JSONObject();
                    nueva.put("id", periodo[1]);
                    nueva.put("stat", new JSONArray(
                            piloto.getJSONArray("stat").toString()));
                    piloto.put(periodo[0], nueva);
                }
            }
            return piloto;
        }

        /** De los resultados de una carrera: participantes, id propio y, por
         *  participante, su id y su puesto. */
        static int[] leerResultados(byte[] d) {
            // Byte 0 must be 3. Byte 1 is the participant count and byte 3 the reporter's own id.
            // Entries start at offset 8, each 51 bytes plus the extra length stored in its byte
            // 50. For example, an entry at 8 whose byte 58 is 5 puts the next entry at 64. The
            // entry's id and place are its first two bytes.
            if (d.length < 8 || d[0] != 3) {
                throw new IllegalArgumentException("unknown results version");
            }
            int n = d[1] & 0xff;
            int[] tabla = new int[2 + 2 * n];
            tabla[0] = n;
            tabla[1] = d[3] & 0xff;
            int p = 8;
            for (int r = 0; r < n; r++) {
                if (p + 51 > d.length) {
                    throw new IllegalArgumentException("results cut short");
                }
                tabla[2 + 2 * r] = d[p] & 0xff;
                tabla[2 + 2 * r + 1] = d[p + 1] & 0xff;
                p += 51 + (d[p + 50] & 0xff);
            }
            return tabla;
        }

        /**
         * Missing or non-numeric entries read as 0.
         */
        private static long[] numeros(JSONArray stat) {
            long[] v = new long[stat.length()];
            for (int n = 0; n < v.length; n++) {
                v[n] = stat.optLong(n);
            }
            return v;
        }

        /** Los valores en hex separados por comas; los negativos con '-' delante. */
        static String texto(long[] v) {
            // For example, {0, 3, -10} gives "0,3,-a".
            StringBuilder s = new StringBuilder();
            for (int n = 0; n < v.length; n++) {
                if (n > 0) {
                    s.append(',');
                }
                s.append(v[n] < 0 ? "-" + Long.toHexString(-v[n])
                        : Long.toHexString(v[n]));
            }
            return s.toString();
        }

        /**
         * Adds up the three blocks for each player: slot 0 gives points, slots 1 and 3 give the
         * wins total, and slots 2 and 4 give the carreras total. Players with both totals at zero
         * are left out. Rows sort by points, then wins, both descending, then by lowercase name,
         * and are numbered from 1. For example, two players on 30 points with 2 and 1 wins rank in
         * that order.
         */
        List<Fila> clasificacion() {
            List<Fila> lista = new ArrayList<>();
            Iterator<String> claves = jugadores.keys();
            while (claves.hasNext()) {
                JSONObject piloto = jugadores.optJSONObject(claves.next());
                JSONArray stat = piloto == null ? null : piloto.optJSONArray("stat");
                if (stat == null) {
                    continue;
                }
                long puntos = 0, victorias = 0, carreras = 0;
                for (int m = 0; m < MODOS; m++) {
                    int c = m * POR_MODO;
                    puntos += stat.optLong(c + PRIMER_MODO);
                    victorias += stat.optLong(c + PRIMER_MODO + 1)
                            + stat.optLong(c + PRIMER_MODO + 3);
                    carreras += stat.optLong(c + PRIMER_MODO + 2)
                            + stat.optLong(c + PRIMER_MODO + 4);
                }
                if (victorias + carreras <= 0) {
                    continue;
                }
                lista.add(new Fila(piloto.optString("name"),
                        puntos, victorias, new long[] {
                                0, victorias, carreras, 0, 0, 0, puntos }));
            }
            lista.sort((a, b) -> {
                if (a.puntos != b.puntos) {
                    return Long.compare(b.puntos, a.puntos);
                }
                if (a.victorias != b.victorias) {
                    return Long.compare(b.victorias, a.victorias);
                }
                return minusculas(a.nombre).compareTo(minusculas(b.nombre));
            });
            for (int n = 0; n < lista.size(); n++) {
                lista.get(n).puesto = n + 1;
            }
            return lista;
        }

        /** STAT, LWSTAT, LMSTAT y LGAME del jugador, para el USER. */
        Map<String, Object> personales(String nombre) {
            // Looking a player up may roll the week or month, so the file is saved before reading.
            // If the JSON access fails, the map returned may be partial or empty.
            Map<String, Object> v = new LinkedHashMap<>();
            try {
                JSONObject piloto = jugador(nombre);
                guardar();
                v.put("STAT", texto(numeros(piloto.getJSONArray("stat"))));
                v.put("LWSTAT",
                        texto(numeros(piloto.getJSONObject("week").getJSONArray("stat"))));
                v.put("LMSTAT",
                        texto(numeros(piloto.getJSONObject("month").getJSONArray("stat"))));
                v.put("LGAME", piloto.optLong("last_game"));
            } catch (JSONException e) {
            }
            return v;
        }

        /** Suma una carrera en el bloque del modo: puntos por puesto y una victoria o
         *  una derrota, en las casillas puntuables o en las que no puntuan. */
        void sumar(String nombre, int participantes, int puesto, int modo, boolean puntuable) {
            // For example, with 4 participants, place 1 ranked adds 40 points and one to slot c+1,
            // while place 3 unranked adds 20 points and one to slot c+4. last_game is set in Unix
            // seconds, and the file is saved on each call.
            try {
                JSONObject piloto = jugador(nombre);
                JSONArray stat = piloto.getJSONArray("stat");
                Integer bloque = BLOQUE_MODO.get(modo);
                int c = PRIMER_MODO + POR_MODO * (bloque == null ? 0 : bloque);
                stat.put(c, stat.getLong(c) + (participantes - puesto + 1) * (long) PUNTOS_POR_PUESTO);
                int pos = c + (puesto == 1 ? 1 : 2) + (puntuable ? 0 : 2);
                stat.put(pos, stat.getLong(pos) + 1);
                piloto.put("last_game", System.currentTimeMillis() / 1000);
                guardar();
            } catch (JSONException e) {
            }
        }

        /**
         * puesto is filled in by clasificacion after sorting. fila is the value array that snap
         * sends as hex text.
         */
        static final class Fila {
            int puesto;
            final String nombre;
            final long puntos;
            final long victorias;
            final long[] fila;

            Fila(String nombre, long puntos, long victorias, long[] fila) {
                this.nombre = nombre;
                this.puntos = puntos;
                this.victorias = victorias;
                this.fila = fila;
            }
        }
    }

    /**
     * fin is a System.nanoTime deadline and is only compared with later nanoTime readings.
     */
    private static final class Apartado {
        final String ip;
        final long fin;

        Apartado(String ip, long fin) {
            this.ip = ip;
            this.fin = fin;
        }
    }
}
