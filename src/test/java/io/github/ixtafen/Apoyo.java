package io.github.ixtafen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Lo que comparten las pruebas: esperar a los hilos de la app, buscar servidores y hacer una ISO. */
final class Apoyo {
    private Apoyo() {}

    /** Corre el hilo principal hasta que se cumpla la condición. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("no llegó a tiempo");
    }

    /**
     * Espera a que acaben los hilos cuyo nombre empieza así. Un puerto cerrado mientras su hilo
     * espera en accept sigue abierto hasta que ese hilo sale.
     */
    static void esperarHilos(String nombre) throws InterruptedException {
        for (Thread hilo : Thread.getAllStackTraces().keySet()) {
            if (hilo.getName().startsWith(nombre)) hilo.join(10000);
        }
    }

    /** Lo que contesta a una búsqueda LAN el servidor de 127.0.0.1. */
    static byte[] buscarEnEsteEquipo() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] pregunta = (BuscadorServidores.PREGUNTA + "\n").getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(pregunta, pregunta.length, InetAddress.getLoopbackAddress(),
                    BuscadorServidores.PUERTO));
            DatagramPacket respuesta = new DatagramPacket(new byte[512], 512);
            socket.receive(respuesta);
            return Arrays.copyOf(respuesta.getData(), respuesta.getLength());
        }
    }

    /**
     * Una imagen dispersa de 100 MiB con un volumen XDVDFS en la segunda partición posible: en la
     * raíz, "media" y, a su derecha, el fichero del nombre dado. Da el SHA-256 de ese fichero.
     */
    static String iso(File archivo, String nombre) throws Exception {
        byte[] xex = "XEX2 de prueba".getBytes(StandardCharsets.US_ASCII);
        long base = 0x2080000L;
        ByteBuffer volumen = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        volumen.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII)).putInt(40).putInt(2048);
        ByteBuffer raiz = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        raiz.putShort((short) 0).putShort((short) 5).putInt(50).putInt(0).put((byte) 0x10).put((byte) 5)
                .put("media".getBytes(StandardCharsets.US_ASCII));
        raiz.position(20);
        raiz.putShort((short) 0).putShort((short) 0).putInt(41).putInt(xex.length).put((byte) 0)
                .put((byte) nombre.length()).put(nombre.getBytes(StandardCharsets.US_ASCII));
        archivo.getParentFile().mkdirs();
        try (RandomAccessFile imagen = new RandomAccessFile(archivo, "rw")) {
            imagen.setLength(100L << 20);
            imagen.seek(base + 32 * 2048);
            imagen.write(volumen.array());
            imagen.seek(base + 40 * 2048);
            imagen.write(raiz.array());
            imagen.seek(base + 41 * 2048);
            imagen.write(xex);
        }
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(xex)));
    }
}
