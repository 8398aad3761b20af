package io.github.ixtafen;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Lee la huella del default.xex de una ISO de Xbox 360: el SHA-256 del fichero dentro del volumen
 * XDVDFS de la partición del juego.
 */
final class IsoXex {
    /** Dónde puede empezar la partición del juego, según cómo se sacó la imagen. */
    private static final long[] PARTICIONES = {0, 0x2080000L, 0xFD90000L, 0x18300000L};
    private static final int SECTOR = 2048;
    /** El descriptor del volumen está en el sector 32 de la partición y empieza así. */
    private static final byte[] FIRMA = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);

    private IsoXex() {}

    static final class Info {
        /** SHA-256 del default.xex en hex, o "-" si no está o la imagen se corta antes. */
        final String xex;

        Info(String xex) {
            this.xex = xex;
        }
    }

    /** null si no se puede abrir o leer, o si no hay un volumen XDVDFS. */
    static Info mirar(Context ctx, Uri uri) {
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return null;
            FileChannel canal = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            for (long particion : PARTICIONES) {
                ByteBuffer volumen = leer(canal, particion + 32L * SECTOR, 28);
                if (volumen == null || !Arrays.equals(Arrays.copyOf(volumen.array(), 20), FIRMA)) continue;
                ByteBuffer raiz = leer(canal, particion + sector(volumen.getInt(20)), volumen.getInt(24));
                if (raiz == null) return null;
                long[] xex = buscarXex(raiz);
                return new Info(xex == null ? "-" : sha256(canal, particion + sector(xex[0]), xex[1]));
            }
            return null;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static long sector(long numero) {
        return (numero & 0xffffffffL) * SECTOR;
    }

    /** Los bytes pedidos, en little-endian, o null si la imagen acaba antes. */
    private static ByteBuffer leer(FileChannel canal, long desde, int cuantos) throws IOException {
        ByteBuffer datos = ByteBuffer.allocate(cuantos).order(ByteOrder.LITTLE_ENDIAN);
        while (datos.hasRemaining()) {
            if (canal.read(datos, desde + datos.position()) < 0) return null;
        }
        return datos;
    }

    /**
     * Recorre el árbol del directorio: cada entrada lleva los desplazamientos de sus hijos (en
     * unidades de 4 bytes, 0 si no hay), su sector, su tamaño, atributos y nombre. Da el sector y
     * el tamaño de default.xex, o null.
     */
    private static long[] buscarXex(ByteBuffer dir) {
        Deque<Integer> pendientes = new ArrayDeque<>();
        Set<Integer> vistas = new HashSet<>();
        pendientes.push(0);
        while (!pendientes.isEmpty()) {
            int p = pendientes.pop();
            if (!vistas.add(p) || p + 14 > dir.limit()) continue;
            int largo = dir.get(p + 13) & 0xff;
            if (p + 14 + largo > dir.limit()) continue;
            String nombre = new String(dir.array(), p + 14, largo, StandardCharsets.ISO_8859_1);
            if (nombre.equalsIgnoreCase("default.xex")) {
                return new long[] {dir.getInt(p + 4), dir.getInt(p + 8) & 0xffffffffL};
            }
            int izquierda = dir.getShort(p) & 0xffff;
            int derecha = dir.getShort(p + 2) & 0xffff;
            if (izquierda != 0) pendientes.push(izquierda * 4);
            if (derecha != 0) pendientes.push(derecha * 4);
        }
        return null;
    }

    private static String sha256(FileChannel canal, long desde, long tamano)
            throws IOException, GeneralSecurityException {
        if (desde + tamano > canal.size()) return "-";
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        ByteBuffer trozo = ByteBuffer.allocate(64 * 1024);
        for (long hecho = 0; hecho < tamano; ) {
            trozo.clear().limit((int) Math.min(trozo.capacity(), tamano - hecho));
            int n = canal.read(trozo, desde + hecho);
            if (n < 0) return "-";
            trozo.flip();
            sha.update(trozo);
            hecho += n;
        }
        return String.format("%064x", new BigInteger(1, sha.digest()));
    }
}
