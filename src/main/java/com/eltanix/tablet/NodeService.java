package com.eltanix.tablet;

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
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Caja del cajero.
 *
 * Arranca el servidor Node embebido dentro del proceso de esta app y lo mantiene en primer plano
 * para que siga vivo aunque la app pase a segundo plano.
 */
public class NodeService extends Service {

    /**
     * Shared log tag. Respaldo and Actualizador also log under it.
     */
    static final String TAG = "Softexpress";
    static final int PUERTO = 8080;
    static final String CANAL = "caja";
    static final int NOTIF = 1;

    /** Cada cuánto se guarda la base en su carpeta (6h). */
    static final long CADA_RESPALDO = 6L * 60 * 60 * 1000;

    /**
     * Main-looper handler. The backup timer and the delayed process kills run here, so
     * removeCallbacks can cancel the backup.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    static {
        // Catching Throwable keeps an UnsatisfiedLinkError from failing class initialization,
        // which would make the whole class unusable. The error is kept for onStartCommand to
        // report.
        try {
            // Orden: la STL primero, después libnode, y al final el puente que nos enlaza.
            System.loadLibrary("c++_shared");
            System.loadLibrary("node");
            System.loadLibrary("eltanix-node");
        } catch (Throwable t) {
            // No se lanza acá: onStartCommand lo informa y baja el servicio.
            errorCarga = t;
        }
    }

    /** Por qué libnode no cargó, si no cargó. */
    static Throwable errorCarga;
    /** Respaldo periódico de la base mientras viva el servicio. */
    final Runnable respaldo = new Runnable() {
        // The copy runs on its own thread so file I/O never blocks the main looper. The task
        // reschedules itself every CADA_RESPALDO (21,600,000 ms) until it is removed.
        public void run() {
            new Thread(() -> Respaldo.guardar(NodeService.this)).start();
            ui.postDelayed(this, CADA_RESPALDO);
        }
    };

    static native int arrancarNode(String[] argv);
    static native void ponerEnv(String key, String value);
    static native void prepararInforme(String path, String reportPath);

    /** En true mientras el servicio está en marcha. */
    static volatile boolean activo;
    /**
     * Set once and never reset, so repeated onStartCommand calls in the same process never launch
     * a second Node. Only a new process starts from false.
     */
    static volatile boolean nodeIniciado;
    PowerManager.WakeLock wake;
    WifiManager.WifiLock wifi;

    /** Carpeta de datos del negocio. */
    static File carpetaDatos(Context ctx) {
        return new File(ctx.getFilesDir(), "datos");
    }

    static File baseDeDatos(Context ctx) {
        return new File(carpetaDatos(ctx), "softexpress.db");
    }

    static void iniciar(Context ctx) {
        Intent i = new Intent(ctx, NodeService.class);
        // From API 26 a service started this way must call startForeground quickly. onStartCommand
        // does that first.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /** Apagado voluntario del servicio. */
    static void detener(Context ctx) {
        ctx.stopService(new Intent(ctx, NodeService.class));
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Antes que nada: instalar el informe de fallos.
        Informe.instalar(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set first, so the delayed kill after Node exits applies to this start.
        activo = true;
        try {
            // En Android 14+ el servicio en primer plano necesita un tipo declarado.
            int tipo = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            // A failure here is logged and not fatal. The service keeps running without foreground
            // status.
            ServiceCompat.startForeground(this, NOTIF, notificacion(), tipo);
        } catch (Throwable t) {
            // Se registra y se sigue adelante.
            Informe.guardar(this, "startForeground", Informe.trazar(t));
            android.util.Log.e(TAG, "startForeground", t);
        }

        // Si libnode no cargó, no hay nada más que intentar: reportar una vez y bajar el servicio.
        if (errorCarga != null) {
            Informe.guardar(this, "libnode", Informe.trazar(errorCarga));
            stopSelf();
            return START_NOT_STICKY;
        }

        // CPU y wifi encendidos: sin esto, con la pantalla apagada la caja se duerme y se cae.
        if (wake == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "softexpress:caja");
            wake.acquire();
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // Low-latency mode exists only from API 29. Older versions use high-performance mode.
            wifi = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "softexpress:caja");
            wifi.acquire();
        }

        if (!nodeIniciado) {
            nodeIniciado = true;
            Thread t = new Thread(() -> {
                try {
                    String proyecto = prepararProyecto().getAbsolutePath();
                    File data = carpetaDatos(NodeService.this);
                    data.mkdirs();

                    // Si hay una base pendiente de restaurar, reemplaza a la actual.
                    File restaurar = new File(data, "restaurar.db");
                    // The restore happens before Node starts, while nothing holds the database
                    // open.
                    if (restaurar.isFile()) {
                        File actual = baseDeDatos(NodeService.this);
                        actual.delete();
                        if (restaurar.renameTo(actual))
                            android.util.Log.i(TAG, "Respaldo restaurado");
                        else
                            android.util.Log.e(TAG, "No se pudo restaurar el respaldo");
                    }

                    // Node reads its environment when it starts, so all variables must be set
                    // before arrancarNode.
                    ponerEnv("HOME", getFilesDir().getAbsolutePath());
                    ponerEnv("TMPDIR", getCacheDir().getAbsolutePath());
                    ponerEnv("SOFTEXPRESS_DATA", data.getAbsolutePath());
                    String serial = "and-" + Settings.Secure.getString(
                        getContentResolver(), Settings.Secure.ANDROID_ID);
                    ponerEnv("SOFTEXPRESS_MACHINE_ID", serial);
                    ponerEnv("PORT", String.valueOf(PUERTO));
                    ponerEnv("SOFTEXPRESS_ANDROID", "1");
                    // Log de Node, rotado por tamaño.
                    File log = new File(data, Informe.NODE_LOG);
                    // 409_600 bytes is 400 KiB. A larger log is removed whole rather than trimmed.
                    if (log.length() > 409_600) log.delete();
                    // Tiene que ir antes de arrancar Node.
                    prepararInforme(log.getAbsolutePath(),
                        new File(getFilesDir(), Informe.CRASH_NATIVO).getAbsolutePath());

                    // The arguments mirror a node command line: argv[0] "node", then the entry
                    // script. The call blocks this thread until Node ends and returns its exit
                    // code.
                    int code = arrancarNode(new String[] {
                        "node",
                        new File(proyecto, "main.js").getAbsolutePath()
                    });
                    android.util.Log.e(TAG, "Node terminó (" + code + ")");
                    Informe.guardar(NodeService.this, "node-termino", "Node terminó con código " + code);
                } catch (Throwable e) {
                    android.util.Log.e(TAG, "No se pudo iniciar la caja", e);
                    Informe.guardar(NodeService.this, "iniciar-caja", Informe.trazar(e));
                }
                // Node vive en este proceso: si terminó, se baja el proceso para que el servicio
                // vuelva a arrancar limpio.
                ui.postDelayed(() -> {
                    // The kill runs only while the service is still active. After onDestroy, that
                    // method has already scheduled its own kill.
                    if (activo) { stopSelf(); android.os.Process.killProcess(android.os.Process.myPid()); }
                }, 3000);
            }, "eltanix-node");
            t.start();

            // Y un respaldo cada 6h mientras viva el proceso.
            ui.removeCallbacks(respaldo);
            // The first backup runs 90 s after start, then every 6 h. Removing first keeps the
            // chain from doubling.
            ui.postDelayed(respaldo, 90_000); // el primero a los 90s
        }

        // After being killed, the system recreates the service with a null intent. The intent is
        // unused here.
        return START_STICKY; // si nos mata Android, nos revive
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the callback posted after Node exits will not call stopSelf.
        activo = false;
        ui.removeCallbacks(respaldo);
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        super.onDestroy();
        // Node vive en este proceso: se lo termina junto con el servicio.
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    Notification notificacion() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once. Android keeps an existing channel's importance, so later
        // changes here won't apply to it.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL,
                getString(R.string.canal_caja), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // FLAG_IMMUTABLE is required for apps targeting API 31 and up.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.notif_titulo))
            .setContentText(getString(R.string.notif_texto))
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    /** Descomprime el servidor a filesDir la primera vez (o tras una actualización). */
    File prepararProyecto() throws Exception {
        File dir = new File(getFilesDir(), "nodejs-project");
        File marca = new File(dir, ".version");
        // The marker's content is compared as text with this value. Any difference triggers a full
        // re-extraction.
        String version = "11303";

        if (marca.isFile()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(marca)) { copiar(in, bo); }
            if (version.equals(bo.toString("UTF-8").trim())) return dir;
        }

        // Versión distinta => borrar y re-extraer todo.
        borrar(dir);
        dir.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(getAssets().open("nodejs-project.zip"))) {
            ZipEntry e;
            byte[] buf = new byte[64 * 1024];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(dir, e.getName());
                // Evitar zip-slip
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new Exception("ruta inválida en el zip: " + e.getName());
                }
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // Parent folders are created because a zip may list files without their directory
                // entries.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        }
        // The marker is written last. An interrupted extraction leaves no marker, so the next
        // start extracts everything again.
        try (OutputStream os = new FileOutputStream(marca)) {
            os.write(version.getBytes(StandardCharsets.UTF_8));
        }
        android.util.Log.i(TAG, "Servidor descomprimido en " + dir);
        return dir;
    }

    /**
     * Recursive delete. A null listing is skipped and failed deletes are ignored.
     */
    static void borrar(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) borrar(k);
        }
        f.delete();
    }

    /**
     * Copies until end of stream and never closes either stream. The caller owns both.
     */
    static void copiar(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
