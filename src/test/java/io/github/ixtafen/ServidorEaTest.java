/*
 * Starts a real ServidorEa for each test on its loopback ports, with temporary data and log
 * folders, and talks to it over TCP and UDP. Cliente sends and reads messages with a 12-byte
 * header whose last 4 bytes hold the total length, header included; @After stops the server and
 * waits for its threads so the ports are free for the next test.
 */
package io.github.ixtafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServidorEaTest {
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private ServidorEa servidor;
    private File datos;

    /** Un cliente del lobby que habla con mensajes de cabecera de 12 bytes. */
    private static final class Cliente implements Closeable {
        /**
         * Connects in the field initializer, before the constructor sets a 5-second timeout so a
         * missing reply fails the test instead of hanging.
         */
        final Socket socket = new Socket("127.0.0.1", ServidorEa.PUERTO_SALAS);
        final DataInputStream entrada = new DataInputStream(socket.getInputStream());

        Cliente() throws IOException {
            socket.setSoTimeout(5000);
        }

        void enviar(String tipo, String... pares) throws IOException {
            Map<String, String> campos = new LinkedHashMap<>();
            // Arguments alternate key and value.
            for (int i = 0; i < pares.length; i += 2) campos.put(pares[i], pares[i + 1]);
            socket.getOutputStream().write(ServidorEa.mensaje(tipo, campos));
        }

        /** Los campos del siguiente mensaje de ese tipo; los de otros tipos se saltan. */
        Map<String, String> recibir(String tipo) throws IOException {
            while (true) {
                byte[] mensaje = new byte[12];
                entrada.readFully(mensaje);
                // Big-endian total length; the array is widened to that size and the rest is read
                // in after the header.
                int largo = ByteBuffer.wrap(mensaje, 8, 4).getInt();
                mensaje = Arrays.copyOf(mensaje, largo);
                entrada.readFully(mensaje, 12, largo - 12);
                if (new String(mensaje, 0, 4, StandardCharsets.ISO_8859_1).equals(tipo))
                    return ServidorEa.leerCampos(mensaje, 12, largo);
            }
        }

        /** auth y pers con ese nombre. */
        Cliente entrar(String nombre) throws IOException {
            enviar("auth", "NAME", nombre);
            assertEquals(nombre, recibir("auth").get("NAME"));
            enviar("pers", "PERS", nombre);
            assertEquals(nombre, recibir("pers").get("PERS"));
            return this;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @Before
    public void arrancar() throws IOException {
        datos = carpeta.newFolder("datos");
        // The supplier gives the name the LAN search answer carries.
        servidor = new ServidorEa(datos, carpeta.newFolder("logs"), () -> {}, () -> "Sala de Ana");
        servidor.arrancar();
    }

    @After
    public void parar() throws InterruptedException {
        servidor.parar();
        // A closed port stays busy until its accept thread leaves, so the next test waits for
        // them.
        Apoyo.esperarHilos("servidor-ea");
    }

    /** Los resultados de una carrera, versión 3: cada participante con su id y su puesto. */
    private static String resultados(int propio, int... idYPuesto) {
        // Layout: byte 0 is the version, byte 1 the number of participants, byte 3 the sender's
        // id, then 51 bytes per participant from byte 8 with id and position first; two
        // participants make 8 + 102 = 110 bytes.
        int participantes = idYPuesto.length / 2;
        byte[] d = new byte[8 + 51 * participantes];
        d[0] = 3;
        d[1] = (byte) participantes;
        d[3] = (byte) propio;
        for (int i = 0; i < participantes; i++) {
            d[8 + 51 * i] = (byte) idYPuesto[2 * i];
            d[8 + 51 * i + 1] = (byte) idYPuesto[2 * i + 1];
        }
        return Base64.getEncoder().encodeToString(d);
    }

    @Test
    public void salaPartidaChatYCarreraPuntuada() throws Exception {
        try (Cliente ana = new Cliente().entrar("Ana"); Cliente beto = new Cliente().entrar("Beto")) {
            // Both clients finished auth and pers.
            assertEquals(2, servidor.jugadores());
            ana.enviar("ucre", "NAME", "Sala1");
            assertEquals("Sala1", ana.recibir("ucre").get("N"));
            ana.enviar("gcre", "NAME", "Carrera");
            ana.recibir("gcre");
            ana.enviar("gset", "SESS", "$abc");
            ana.recibir("gset");

            beto.enviar("ujoi", "NAME", "Sala1");
            assertEquals("Sala1", beto.recibir("ujoi").get("N"));
            // Ana, already in the room, is told that Beto joined.
            assertEquals("Beto", ana.recibir("+usr").get("N"));
            beto.enviar("gjoi", "NAME", "Carrera");
            assertEquals("2", beto.recibir("gjoi").get("COUNT"));
            assertEquals("2", ana.recibir("+mgm").get("COUNT"));
            beto.enviar("mesg", "TEXT", "hola");
            Map<String, String> chat = ana.recibir("+msg");
            assertEquals("Beto", chat.get("N"));
            assertEquals("hola", chat.get("T"));

            // Ana, id 7, finishes first ahead of id 9.
            ana.enviar("rank", "RESU", resultados(7, 7, 1, 9, 2));
            ana.recibir("rank");
            ana.enviar("snap", "START", "0", "RANGE", "10");
            Map<String, String> fila = ana.recibir("+snp");
            assertEquals("Ana", fila.get("N"));
            assertEquals("1", fila.get("R"));
            // First place is expected to give 20 points.
            assertEquals("20", fila.get("P"));
            ana.enviar("user", "PERS", "Ana");
            assertEquals("14", ana.recibir("user").get("STAT").split(",")[8]);

            // Quien se va sin ulea deja de contar en la sala.
            beto.close();
            while (servidor.jugadores() > 1) Thread.sleep(20);
            try (Cliente carla = new Cliente().entrar("Carla")) {
                carla.enviar("ujoi", "NAME", "Sala1");
                // The room counts Ana and Carla only, 2.
                assertEquals("2", carla.recibir("ujoi").get("C"));
            }
        }
        assertTrue(new File(datos, "stats.json").isFile());
        // The race with its results is logged with counted 1.
        assertTrue(new String(Files.readAllBytes(new File(datos, "races.jsonl").toPath())).contains("\"counted\":1"));
    }

    @Test
    public void gjoiEsperaAQueLaPartidaTengaUnSessConDolar() throws Exception {
        try (Cliente ana = new Cliente().entrar("Ana"); Cliente beto = new Cliente().entrar("Beto")) {
            ana.enviar("gcre", "NAME", "Carrera");
            ana.recibir("gcre");
            beto.enviar("gjoi", "NAME", "Carrera");
            // A SESS without a leading "$" does not release the pending gjoi; the next one does.
            ana.enviar("gset", "SESS", "abc");
            ana.recibir("gset");
            ana.enviar("gset", "SESS", "$abc");
            ana.recibir("gset");
            assertEquals("$abc", beto.recibir("gjoi").get("SESS"));
        }
    }

    @Test
    public void unaLongitudImposibleTiraLoPendienteYSigueLaConexion() throws Exception {
        try (Cliente ana = new Cliente()) {
            // The header claims a total length of 5, shorter than the 12-byte header itself.
            ana.socket.getOutputStream().write(new byte[] {'a', 'u', 't', 'h', 0, 0, 0, 0, 0, 0, 0, 5});
            // Lo que llegue en la misma lectura se tira también: se espera a que el registro lo diga.
            File registro = new File(carpeta.getRoot(), "logs/servidor_lan.log");
            while (!new String(Files.readAllBytes(registro.toPath())).contains("impossible length 5")) Thread.sleep(20);
            // Sent only after the log line, so it is not thrown away with the bad bytes.
            ana.entrar("Ana");
        }
    }

    @Test
    public void elGamertagQuedaApartadoParaQuienLoPidio() throws Exception {
        assertEquals(ComprobacionGamertag.Resultado.LIBRE, ComprobacionGamertag.comprobar("127.0.0.1", "Ana"));
        // From another address the same name is taken, ignoring case.
        assertEquals("IN_USE", preguntar("127.0.0.2", "GAMERTAG ana"));
        assertEquals("FREE", preguntar("127.0.0.2", "GAMERTAG Beto"));
        assertEquals(ComprobacionGamertag.Resultado.EN_USO, ComprobacionGamertag.comprobar("127.0.0.1", "Beto"));
        assertEquals("ERROR", preguntar("127.0.0.2", "HOLA"));
        parar();
        // With the server stopped there is no answer.
        assertEquals(ComprobacionGamertag.Resultado.SIN_RESPUESTA, ComprobacionGamertag.comprobar("127.0.0.1", "Ana"));
    }

    /** Una línea al puerto del gamertag desde la dirección dada; da la respuesta. */
    private static String preguntar(String desde, String linea) throws IOException {
        try (Socket socket = new Socket()) {
            // Binding to a given loopback address makes the server see a different client address.
            socket.bind(new InetSocketAddress(desde, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", ServidorEa.PUERTO_GAMERTAG));
            socket.getOutputStream().write((linea + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    public void contestaALaBusquedaConSuNombreYSusJugadores() throws Exception {
        // The answer carries the supplier's name and 0 players.
        assertArrayEquals(BuscadorServidores.respuesta("Sala de Ana", 0), Apoyo.buscarEnEsteEquipo());
    }

    @Test
    public void reglasDelProtocolo() {
        byte[] maddr = {127, 0, 0, 1, 0x12, 0x34, (byte) 0xff};
        String codigo = ServidorEa.codificar7(maddr);
        // The decoded bytes can be longer than the input, so only the first 7 are compared.
        assertArrayEquals(maddr, Arrays.copyOf(ServidorEa.decodificar7(codigo), maddr.length));
        assertArrayEquals(new byte[] {10, 0, 0, 5, 0x12, 0x34, (byte) 0xff}, Arrays.copyOf(
                ServidorEa.decodificar7(ServidorEa.maddrConIp("$x^" + codigo, "10.0.0.5").substring(3)), 7));
        // Without "^" the text is returned unchanged.
        assertEquals("sin circunflejo", ServidorEa.maddrConIp("sin circunflejo", "10.0.0.5"));

        // Percent escapes are decoded as UTF-8; the invalid "%zz" stays as it is, and null gives
        // "".
        assertEquals("a bñ%zz", ServidorEa.desescapar("a%20b%C3%B1%zz"));
        assertEquals("", ServidorEa.desescapar(null));

        byte[] otraVersion = Base64.getDecoder().decode(resultados(7, 7, 1));
        otraVersion[0] = 2;
        // Only version 3 is accepted.
        assertThrows(IllegalArgumentException.class, () -> ServidorEa.Estadisticas.leerResultados(otraVersion));
        // Two participants need 110 bytes, so 60 are too few.
        byte[] cortados = Arrays.copyOf(Base64.getDecoder().decode(resultados(7, 7, 1, 9, 2)), 60);
        assertThrows(IllegalArgumentException.class, () -> ServidorEa.Estadisticas.leerResultados(cortados));
    }
}
