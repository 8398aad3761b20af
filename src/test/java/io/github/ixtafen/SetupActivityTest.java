/*
 * Robolectric tests for SetupActivity. Each test builds the screen through arrancar and reaches
 * its controls through control, which matches their labels by prefix. The tests cover saving the
 * gamertag and writing the last crash report, and searching for an ISO. They also cover exporting
 * and importing saves with and without all-files access, the host switch that starts and stops
 * ServidorLanService, searching for LAN servers, and choosing the locale. Dialogs and toasts come
 * from background work, so each test waits on them through dialogoNuevo and esperarAviso.
 */
package io.github.ixtafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its views exist when the
     * method returns.
     */
    private SetupActivity arrancar() {
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /** El control de la pantalla cuyo texto empieza por ese recurso. */
    private static View control(Activity pantalla, int texto) {
        ViewGroup lista = (ViewGroup) ((ViewGroup) ((ViewGroup) pantalla.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        String buscado = pantalla.getString(texto);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView vista = (TextView) lista.getChildAt(i);
            CharSequence rotulo = vista instanceof EditText ? vista.getHint() : vista.getText();
            if (rotulo.toString().startsWith(buscado)) return vista;
        }
        throw new AssertionError("sin control " + buscado);
    }

    /**
     * Waits until the latest dialog is a different object from anterior. Passing null accepts any
     * dialog; passing the earlier dialog keeps it from being taken as the new one.
     */
    private static AlertDialog dialogoNuevo(AlertDialog anterior) throws InterruptedException {
        Apoyo.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void esperarAviso(String texto) throws InterruptedException {
        Apoyo.esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Adds an external storage dir and sets the MANAGE_EXTERNAL_STORAGE app op to MODE_IGNORED for
     * this uid and package, so the activity sees storage but no all-files access.
     */
    private void sinAccesoTotal() {
        ShadowEnvironment.addExternalDir("sd");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void arrancaConSusControlesYGuardaElUltimoCierre() throws Exception {
        // Records a native crash of the ":juego" process whose trace has NUL bytes around the
        // text. The report is expected to contain the readable part and the reason rendered as
        // "Motivo: fallo nativo".
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName() + ":juego")
                        .setTimestamp(System.currentTimeMillis())
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                        .setTraceInputStream(new ByteArrayInputStream("\0abort en libjuego.so\0".getBytes()))
                        .build());
        SetupActivity pantalla = arrancar();

        ((EditText) control(pantalla, R.string.gamertag)).setText("Ana");
        // Asserted right after setText without any wait, so the typed value reaches Ajustes
        // synchronously.
        assertEquals("Ana", new Ajustes(app).gamertag());
        for (int texto : new int[] {R.string.elegir_iso, R.string.partidas_exportar, R.string.partidas_importar,
                R.string.servidor_anfitrion, R.string.servidor_buscar}) {
            assertTrue(control(pantalla, texto).isEnabled());
        }
        File cierre = new File(Ajustes.carpetaLogs(app), "cierre.txt");
        // The report is read only after the "cierres" thread finishes, so the file is complete.
        Apoyo.esperarHilos("cierres");
        String informe = new String(Files.readAllBytes(cierre.toPath()), StandardCharsets.UTF_8);
        assertTrue(informe, informe.contains("Motivo: fallo nativo"));
        assertTrue(informe, informe.contains("abort en libjuego.so"));
    }

    @Test
    public void buscaLaIsoYCuentaLaDescartada() throws Exception {
        ShadowEnvironment.addExternalDir("sd");
        File iso = new File(Environment.getExternalStorageDirectory(), "Juegos/juego.iso");
        // The ISO built here has default.xex, and IsoXex.mirar must read back the same huella. The
        // search still reports none found and counts this ISO as one discarded.
        String huella = Apoyo.iso(iso, "default.xex");
        assertEquals(huella, IsoXex.mirar(app, Uri.fromFile(iso)).xex);

        SetupActivity pantalla = arrancar();
        control(pantalla, R.string.elegir_iso).performClick();
        String texto = shadowOf(dialogoNuevo(null)).getMessage().toString();
        assertTrue(texto, texto.contains(app.getString(R.string.iso_ninguna_encontrada, Ediciones.nombres(app))));
        assertTrue(texto, texto.contains(app.getString(R.string.iso_descartadas, 1)));
    }

    @Test
    public void sinAccesoTotalPideElPermisoYPasaPorElSelector() throws Exception {
        sinAccesoTotal();
        File usuario = MotorNativo.carpetaUsuario(app);
        Files.write(new File(usuario, "partida.sav").toPath(), "v1".getBytes());
        Files.write(new File(usuario, "nfsmw.toml").toPath(), "config".getBytes());
        SetupActivity pantalla = arrancar();
        ShadowActivity sombra = shadowOf(pantalla);

        control(pantalla, R.string.elegir_iso).performClick();
        // Without all-files access, choosing an ISO shows a permission dialog first. Its positive
        // button opens the all-files settings screen for a result.
        AlertDialog permiso = dialogoNuevo(null);
        permiso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apoyo.esperar(() -> sombra.peekNextStartedActivityForResult() != null);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                sombra.getNextStartedActivityForResult().intent.getAction());

        control(pantalla, R.string.partidas_exportar).performClick();
        Apoyo.esperar(() -> sombra.peekNextStartedActivityForResult() != null);
        Intent crear = sombra.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, crear.getAction());
        // The EXTRA_TITLE suggested by the activity becomes the file name in the cache dir, and
        // that file's URI is returned as if a document picker had chosen it.
        File zip = new File(app.getCacheDir(), crear.getStringExtra(Intent.EXTRA_TITLE));
        sombra.receiveResult(crear, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        esperarAviso(app.getString(R.string.partidas_exportadas, 1));
        List<String> entradas = new ArrayList<>();
        try (ZipFile leido = new ZipFile(zip)) {
            for (ZipEntry entrada : java.util.Collections.list(leido.entries())) entradas.add(entrada.getName());
        }
        // The order matters: the MARCA entry comes first. nfsmw.toml is left out, so only .sav
        // files are exported.
        assertEquals(Arrays.asList(Partidas.MARCA, "partida.sav"), entradas);

        // Changing partida.sav and adding otra.sav lets the import show that it replaces the
        // saves: partida.sav reverts to v1 and otra.sav is removed. The config file stays
        // untouched, and a backup is made first at the path named in the warning.
        Files.write(new File(usuario, "partida.sav").toPath(), "v2".getBytes());
        Files.write(new File(usuario, "otra.sav").toPath(), "v2".getBytes());
        control(pantalla, R.string.partidas_importar).performClick();
        // The permission dialog is still the latest at this point, so it is passed to be skipped.
        AlertDialog aviso = dialogoNuevo(permiso);
        assertTrue(shadowOf(aviso).getMessage().toString().contains(Partidas.rutaCopiaAntesDeImportar(app)));
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apoyo.esperar(() -> sombra.peekNextStartedActivityForResult() != null);
        Intent abrir = sombra.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, abrir.getAction());
        sombra.receiveResult(abrir, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        esperarAviso(app.getString(R.string.partidas_importadas, 1));
        assertEquals("v1", new String(Files.readAllBytes(new File(usuario, "partida.sav").toPath())));
        assertFalse(new File(usuario, "otra.sav").exists());
        assertEquals("config", new String(Files.readAllBytes(new File(usuario, "nfsmw.toml").toPath())));
        assertTrue(Partidas.copiaAntesDeImportar(app).isFile());
    }

    @Test
    public void conAccesoTotalExportaALaCarpetaVisible() throws Exception {
        ShadowEnvironment.addExternalDir("sd");
        SetupActivity pantalla = arrancar();
        control(pantalla, R.string.partidas_exportar).performClick();
        // With no saves, export ends in the partidas_ninguna toast and no file is written.
        esperarAviso(app.getString(R.string.partidas_ninguna));

        Files.write(new File(MotorNativo.carpetaUsuario(app), "partida.sav").toPath(), "v1".getBytes());
        control(pantalla, R.string.partidas_exportar).performClick();
        // With all-files access, export writes directly into the visible folder without a document
        // picker. The test waits until that folder can be listed, then takes the first name in it
        // as the exported zip.
        Apoyo.esperar(() -> Partidas.carpetaVisible().list() != null);
        String zip = Partidas.carpetaVisible().list()[0];
        esperarAviso(app.getString(R.string.partidas_exportadas_en, Partidas.RUTA_VISIBLE + "/" + zip));
    }

    @Test
    public void elInterruptorArrancaElServicioYSigueAlAjuste() {
        ActivityController<SetupActivity> controlador = Robolectric.buildActivity(SetupActivity.class).setup();
        Switch anfitrion = (Switch) control(controlador.get(), R.string.servidor_anfitrion);
        // The switch label ends with the host address text.
        assertTrue(anfitrion.getText().toString().endsWith(app.getString(R.string.servidor_anfitrion_ip, "10.9.0.1")));

        anfitrion.performClick();
        // The click sets the flag and starts the service.
        assertTrue(new Ajustes(app).anfitrionLan());
        assertEquals(ServidorLanService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // El servicio quita la marca al pararse; al volver, el interruptor la sigue.
        new Ajustes(app).anfitrionLan(false);
        // Pause and resume make the activity read the flag again, so the switch unchecks and the
        // service is stopped.
        controlador.pause().resume();
        assertFalse(anfitrion.isChecked());
        assertEquals(ServidorLanService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void buscaServidoresYCompruebaElGamertagEnElElegido() throws Exception {
        // A real ServidorEa named "Sala", with a no-op callback, is what the search must find. It
        // reports 0 players, and choosing it checks the trimmed gamertag "Ana" against that
        // server.
        ServidorEa servidor = new ServidorEa(new File(app.getFilesDir(), "lan"), app.getCacheDir(), () -> {}, () -> "Sala");
        servidor.arrancar();
        try {
            SetupActivity pantalla = arrancar();
            ((EditText) control(pantalla, R.string.gamertag)).setText(" Ana ");
            control(pantalla, R.string.servidor_buscar).performClick();
            AlertDialog lista = dialogoNuevo(null);
            assertEquals(Arrays.asList(app.getString(R.string.servidor_encontrado_detalle, "Sala", "10.9.0.2", 0)),
                    Arrays.asList(shadowOf(lista).getItems()));
            shadowOf(lista).clickOnItem(0);
            esperarAviso(app.getString(R.string.gamertag_libre, "Ana"));
        } finally {
            // Stopping the server and waiting for its threads in finally frees its ports even when
            // an assertion fails.
            servidor.parar();
            Apoyo.esperarHilos("servidor-ea");
        }
    }

    @Test
    public void usaElIdiomaDeLosAjustesOElDelSistema() {
        // With nothing stored, the activity's first locale equals the application's.
        assertEquals(app.getResources().getConfiguration().getLocales().get(0),
                arrancar().getResources().getConfiguration().getLocales().get(0));
        // commit writes the preference synchronously, so the activity built next reads "de" and
        // uses German.
        app.getSharedPreferences("ajustes", 0).edit().putString("idioma", "de").commit();
        assertEquals("de", arrancar().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
