/*
 * Builds the start screen in code: a gamertag field saved on every change, buttons for the ISO
 * search, save export and import, and the LAN server search, plus a switch for hosting. Any work
 * that touches files or the network goes through aParte, whose Trabajo runs on a thread named
 * "inicio" and returns a Runnable that is posted back to the main thread, so dialogs and toasts
 * only appear from there. When the document picker is needed, the request codes EXPORTAR and
 * IMPORTAR route the chosen Uri through onActivityResult into another aParte job. The host switch
 * and onResume both work from the saved anfitrionLan setting.
 */
package io.github.ixtafen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * La pantalla de inicio: gamertag, búsqueda de la ISO, partidas, servidor LAN y búsqueda de
 * servidores. Lo que toca ficheros o la red va en un hilo aparte y su resultado vuelve a este.
 */
public class SetupActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell which picker returned; they only need to differ
     * from each other.
     */
    private static final int EXPORTAR = 1;
    private static final int IMPORTAR = 2;

    /**
     * Set in onCreate before any listener or onResume can read it.
     */
    private Ajustes ajustes;
    /**
     * Kept as a field so onResume can refresh its label and checked state each time the screen
     * returns.
     */
    private Switch anfitrion;

    /** Un trabajo fuera del hilo principal; da lo que se hace después en él. */
    private interface Trabajo {
        /**
         * Runs off the main thread; an IOException it throws becomes a toast in aParte, and the
         * returned Runnable runs on the main thread.
         */
        Runnable hacer() throws IOException;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This has to happen here, before resources are loaded, so every string on the screen
        // comes out in the language saved in the settings.
        super.attachBaseContext(Idioma.envolver(base));
    }

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Called on every creation; CierresTest shows that a given exit is reported only once, so
        // repeated calls do not rewrite the report.
        Cierres.guardar(this);
        ajustes = new Ajustes(this);

        LinearLayout lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        EditText gamertag = new EditText(this);
        gamertag.setHint(R.string.gamertag);
        gamertag.setText(ajustes.gamertag());
        gamertag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int inicio, int antes, int despues) {}

            @Override
            public void onTextChanged(CharSequence s, int inicio, int antes, int despues) {}

            @Override
            public void afterTextChanged(Editable texto) {
                // Saves on every keystroke, so clearing the field stores "".
                ajustes.gamertag(texto.toString());
            }
        });
        lista.addView(gamertag);
        lista.addView(boton(R.string.elegir_iso, v -> elegirIso()));
        lista.addView(boton(R.string.partidas_exportar, v -> exportar()));
        lista.addView(boton(R.string.partidas_importar, v -> importar()));
        anfitrion = new Switch(this);
        // This listener also fires when onResume's setChecked changes the state, so a saved true
        // starts the service again on return; turning it off stops the service without asking
        // anything.
        anfitrion.setOnCheckedChangeListener((v, activo) -> {
            ajustes.anfitrionLan(activo);
            if (!activo) {
                ServidorLanService.parar(this);
                return;
            }
            // Sin este permiso, desde Android 13 no se ve la notificación del servidor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
            // Starts the service without waiting for the permission answer; request code 0 is
            // never handled.
            ServidorLanService.arrancar(this);
        });
        lista.addView(anfitrion);
        lista.addView(boton(R.string.servidor_buscar, v -> buscarServidores()));
        ScrollView pantalla = new ScrollView(this);
        pantalla.addView(lista);
        setContentView(pantalla);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null address means no network, shown as a second line under the switch label.
        String ip = ServidorEa.ipLocal();
        anfitrion.setText(getString(R.string.servidor_anfitrion) + "\n" + (ip == null
                ? getString(R.string.servidor_anfitrion_sin_red) : getString(R.string.servidor_anfitrion_ip, ip)));
        // El servicio quita la marca al pararse o fallar; el interruptor la sigue.
        anfitrion.setChecked(ajustes.anfitrionLan());
    }

    private Button boton(int texto, View.OnClickListener accion) {
        Button boton = new Button(this);
        boton.setText(texto);
        boton.setOnClickListener(accion);
        return boton;
    }

    private void aviso(String texto) {
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show();
    }

    /**
     * One new thread per job. NoValido is caught before the general IOException so an invalid zip
     * gets its own message; exceptions not caught here end the thread and post nothing.
     */
    private void aParte(Trabajo trabajo) {
        new Thread(() -> {
            Runnable despues;
            try {
                despues = trabajo.hacer();
            } catch (Partidas.NoValido e) {
                despues = () -> aviso(getString(R.string.partidas_no_valido));
            } catch (IOException e) {
                despues = () -> aviso(getString(R.string.partidas_error, e.getMessage()));
            }
            runOnUiThread(despues);
        }, "inicio").start();
    }

    // ─── ISO ────────────────────────────────────────────────────────────────

    private void elegirIso() {
        // From Android 11 on, the search needs all-files access; without it the dialog only opens
        // the settings page and the user has to tap the button again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Partidas.accesoTotal(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.permiso_archivos_titulo)
                    .setMessage(R.string.permiso_archivos_iso)
                    .setPositiveButton(R.string.permiso_archivos_dar, (d, b) -> startActivity(
                            new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                    Uri.parse("package:" + getPackageName()))))
                    .show();
            return;
        }
        aParte(() -> {
            // The storage scan runs on the background thread; only the dialog is built on the main
            // thread.
            BuscadorIsos.Busqueda busqueda = BuscadorIsos.buscarCompatibles(this);
            return () -> isos(busqueda);
        });
    }

    private void isos(BuscadorIsos.Busqueda busqueda) {
        StringBuilder texto = new StringBuilder();
        // One line per compatible ISO: edition name, then the folder shown by carpetaVisible.
        for (BuscadorIsos.Encontrada iso : busqueda.compatibles) {
            texto.append(iso.edicion.nombre(this)).append(": ")
                    .append(BuscadorIsos.carpetaVisible(iso.iso)).append('\n');
        }
        // With no match, the message lists every supported edition so the user knows which image
        // to look for.
        if (busqueda.compatibles.isEmpty())
            texto.append(getString(R.string.iso_ninguna_encontrada, Ediciones.nombres(this))).append('\n');
        if (busqueda.descartadas > 0)
            texto.append(getString(R.string.iso_descartadas, busqueda.descartadas));
        new AlertDialog.Builder(this)
                .setTitle(R.string.iso_encontradas_titulo)
                .setMessage(texto)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ─── partidas ───────────────────────────────────────────────────────────

    private void exportar() {
        aParte(() -> {
            // Checking for saves reads the disk, so it also runs in the background.
            if (!Partidas.hay(this)) return () -> aviso(getString(R.string.partidas_ninguna));
            if (!Partidas.accesoTotal(this)) {
                // Sin acceso total, el usuario elige dónde dejar el zip.
                Intent crear = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip")
                        .putExtra(Intent.EXTRA_TITLE, Partidas.nombreSugerido());
                // The picker has to be started from the main thread; the chosen Uri comes back to
                // onActivityResult with EXPORTAR.
                return () -> startActivityForResult(crear, EXPORTAR);
            }
            String nombre = Partidas.nombreSugerido();
            // With full access the zip goes straight into the shared folder, and the toast joins
            // RUTA_VISIBLE with the same name.
            Partidas.exportar(this, new File(Partidas.carpetaVisible(), nombre));
            return () -> aviso(getString(R.string.partidas_exportadas_en, Partidas.RUTA_VISIBLE + "/" + nombre));
        });
    }

    private void importar() {
        // Asks for confirmation first and names where the copy made before importing will be; only
        // OK opens the picker.
        new AlertDialog.Builder(this)
                .setTitle(R.string.partidas_importar_titulo)
                .setMessage(getString(R.string.partidas_importar_aviso, Partidas.rutaCopiaAntesDeImportar(this)))
                .setPositiveButton(android.R.string.ok, (d, b) -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip"), IMPORTAR))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int peticion, int resultado, Intent datos) {
        // A cancelled picker or a result without data does nothing.
        if (resultado != RESULT_OK || datos == null) return;
        Uri uri = datos.getData();
        if (peticion == EXPORTAR) {
            aParte(() -> {
                int archivos = Partidas.exportar(this, uri).archivos;
                return () -> aviso(getString(R.string.partidas_exportadas, archivos));
            });
        } else if (peticion == IMPORTAR) {
            aParte(() -> {
                int archivos = Partidas.importar(this, uri).archivos;
                return () -> aviso(getString(R.string.partidas_importadas, archivos));
            });
        }
    }

    // ─── servidores LAN ─────────────────────────────────────────────────────

    private void buscarServidores() {
        aParte(() -> {
            List<BuscadorServidores.Encontrado> encontrados = BuscadorServidores.buscar();
            return () -> servidores(encontrados);
        });
    }

    private void servidores(List<BuscadorServidores.Encontrado> encontrados) {
        // null from the search means there was no network, so the same text as the switch's
        // no-network line is shown.
        if (encontrados == null) {
            aviso(getString(R.string.servidor_anfitrion_sin_red));
            return;
        }
        if (encontrados.isEmpty()) {
            aviso(getString(R.string.servidor_ninguno_encontrado));
            return;
        }
        String[] filas = new String[encontrados.size()];
        for (int i = 0; i < filas.length; i++) {
            BuscadorServidores.Encontrado servidor = encontrados.get(i);
            filas[i] = getString(R.string.servidor_encontrado_detalle, servidor.nombre, servidor.ip, servidor.jugadores);
        }
        // Tapping a row checks the saved gamertag against that server's address.
        new AlertDialog.Builder(this)
                .setTitle(R.string.servidores_encontrados)
                .setItems(filas, (d, i) -> comprobarGamertag(encontrados.get(i).ip))
                .show();
    }

    private void comprobarGamertag(String ip) {
        // Read on the main thread at tap time, before the job starts.
        String gamertag = ajustes.gamertag();
        aParte(() -> {
            ComprobacionGamertag.Resultado resultado = ComprobacionGamertag.comprobar(ip, gamertag);
            // Any result other than LIBRE or EN_USO is shown as no answer.
            int texto = resultado == ComprobacionGamertag.Resultado.LIBRE ? R.string.gamertag_libre
                    : resultado == ComprobacionGamertag.Resultado.EN_USO ? R.string.gamertag_en_uso
                    : R.string.gamertag_sin_respuesta;
            return () -> aviso(getString(texto, ComprobacionGamertag.efectivo(gamertag)));
        });
    }
}
