/*
 * Keeps a LAN game server running as a foreground service, with an ongoing notification that shows
 * the local IP and player count. Every start command promotes the service to the foreground. Only
 * the first one takes a multicast lock and opens the server on its own thread, and abrir hands the
 * running server back to the main thread. The fields are read and written on the main thread
 * through Handlers on its looper, and enMarcha tells late callbacks whether the service still
 * lives. The notification's stop action comes back through onStartCommand.
 */
package io.github.ixtafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Servicio en primer plano, con notificación, que mantiene en marcha el servidor EA de LAN.
 */
public class ServidorLanService extends Service
{
    private static final String CANAL = "servidor_lan";
    /**
     * One id for both startForeground and notify, so updates replace the foreground notification
     * instead of adding a second one.
     */
    private static final int NOTIFICACION = 1;
    private static final String PARAR = "io.github.ixtafen.PARAR_SERVIDOR";

    private final Handler hiloPrincipal = new Handler(Looper.getMainLooper());
    private WifiManager.MulticastLock bloqueoMulticast;
    private ServidorEa servidor;
    /**
     * Set on the first start and cleared in onDestroy, so repeated start commands never open a
     * second server.
     */
    private boolean enMarcha;

    /** Arranca el servicio o, si ya funciona, repinta la notificación. */
    static void arrancar(Context contexto)
    {
        // startForegroundService obliges the service to call startForeground soon, which
        // onStartCommand does on every start, including repeated ones.
        contexto.startForegroundService(new Intent(contexto, ServidorLanService.class));
    }

    static void parar(Context contexto)
    {
        contexto.stopService(new Intent(contexto, ServidorLanService.class));
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wrapping the base context makes every getString in this service follow the app's chosen
        // language.
        super.attachBaseContext(Idioma.envolver(base));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        NotificationManager administrador = getSystemService(NotificationManager.class);
        NotificationChannel canal = new NotificationChannel(CANAL,
                getString(R.string.servidor_notificacion_canal), NotificationManager.IMPORTANCE_LOW);
        canal.setShowBadge(false);
        administrador.createNotificationChannel(canal);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id)
    {
        // El botón de "Detener" de la notificación vuelve aquí para parar y quitar la marca de anfitrión a la vez.
        if (intent != null && PARAR.equals(intent.getAction()))
        {
            new Ajustes(this).anfitrionLan(false);
            stopSelf();
            // Not sticky, so the system does not recreate a service the user chose to stop.
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            // UPSIDE_DOWN_CAKE es la API 34, donde FOREGROUND_SERVICE_TYPE_SPECIAL_USE entró en escena.
            startForeground(NOTIFICACION, notificacion(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else
            startForeground(NOTIFICACION, notificacion());

        if (!enMarcha)
        {
            enMarcha = true;
            WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
            if (wifi != null)
            {
                bloqueoMulticast = wifi.createMulticastLock("servidor_lan");
                // Not reference counted, so the single release in onDestroy frees it however many
                // times it was acquired.
                bloqueoMulticast.setReferenceCounted(false);
                bloqueoMulticast.acquire();
            }
            // Opening the server runs off the main thread so its I/O cannot block the UI.
            new Thread(this::abrir, "servidor-ea").start();
        }
        return START_STICKY;
    }

    private void abrir()
    {
        try
        {
            // The server gets a folder under the app's files, the log folder, a callback that
            // refreshes the notification on the main thread, and a supplier of the name it
            // advertises.
            ServidorEa ea = new ServidorEa(new File(getFilesDir(), "servidor_lan"), Ajustes.carpetaLogs(this),
                    () -> hiloPrincipal.post(this::actualizar), this::nombreServidor);
            ea.arrancar();
            // Handing over on the main thread keeps servidor confined there; if the service was
            // destroyed meanwhile, the new server is stopped instead of kept. It goes through its
            // own Handler, so onDestroy, which drops what hiloPrincipal holds, leaves it queued.
            new Handler(Looper.getMainLooper()).post(() ->
            {
                if (enMarcha)
                {
                    servidor = ea;
                    actualizar();
                }
                else
                    ea.parar();
            });
        }
        catch (IOException error)
        {
            hiloPrincipal.post(() ->
            {
                Toast.makeText(this, getString(R.string.servidor_error, error.getMessage()), Toast.LENGTH_LONG).show();
                // Clearing the host setting keeps it from saying a server runs when opening
                // failed.
                new Ajustes(this).anfitrionLan(false);
                stopSelf();
            });
        }
    }

    private String nombreServidor()
    {
        String gamertag = new Ajustes(this).gamertag().trim();
        // A gamertag of only spaces trims to empty, so the device model is used as the name.
        return gamertag.isEmpty() ? Build.MODEL : gamertag;
    }

    private void actualizar()
    {
        // Callbacks that arrive after onDestroy must not post a notification for a stopped
        // service.
        if (!enMarcha)
            return;
        getSystemService(NotificationManager.class).notify(NOTIFICACION, notificacion());
    }

    private Notification notificacion()
    {
        String ip = ServidorEa.ipLocal();
        // Until abrir hands over the server, the count shows 0.
        int jugadores = servidor != null ? servidor.jugadores() : 0;
        String texto = ip == null ? getString(R.string.servidor_anfitrion_sin_red)
                : getString(R.string.servidor_notificacion_texto, ip, jugadores);

        // Distinct request codes 0 and 1 keep the open and stop PendingIntents from colliding.
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, SetupActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent parar = PendingIntent.getService(this, 1,
                new Intent(this, ServidorLanService.class).setAction(PARAR), PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_servidor)
                .setContentTitle(getString(R.string.servidor_notificacion_titulo))
                .setContentText(texto)
                .setContentIntent(abrir)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, getString(R.string.servidor_detener), parar).build())
                .build();
    }

    @Override
    public void onDestroy()
    {
        enMarcha = false;
        if (bloqueoMulticast != null)
        {
            bloqueoMulticast.release();
            bloqueoMulticast = null;
        }
        // Drops any updates the server thread already posted.
        hiloPrincipal.removeCallbacksAndMessages(null);
        if (servidor != null)
        {
            // The field is cleared first, so nothing on the main thread reaches a server that is
            // closing.
            ServidorEa ea = servidor;
            servidor = null;
            // El cierre se hace fuera del hilo principal.
            new Thread(ea::parar, "servidor-ea-parar").start();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Only started, never bound.
        return null;
    }
}
