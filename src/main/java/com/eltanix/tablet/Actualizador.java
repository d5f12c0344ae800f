/*
 * Checks a JSON manifest on the update server for a newer build, offers to download the APK
 * through DownloadManager and hands it to the system package installer. comprobar fetches the
 * manifest on a background thread and shows its dialogs on the UI thread. Accepting the dialog
 * runs descargar, which listens for completion and calls instalar. When install permission is
 * missing, instalar stores the APK URI under "apk_pendiente" so reanudar can finish later. The
 * "upd_revisado" preference throttles automatic checks, and abrirWeb is the browser fallback on
 * every failure path.
 */
package com.eltanix.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Aviso de actualización: baja el android.json del servidor y, si hay
 * versión nueva, la descarga con DownloadManager e invoca el instalador.
 */
public class Actualizador {

    /**
     * Shared prefix for the manifest URL, the APK URL built from the manifest's path, and the
     * browser fallback page.
     */
    static final String BASE = "https://actualizaciones.example/descargas/";
    /**
     * Sent on the manifest request and as a DownloadManager header; Informe.enviar reuses it for
     * error reports.
     */
    static final String UA = "Mozilla/5.0 (Linux; Android 13; Tablet) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36 SoftexpressApp/1.17.76";

    // Intervalo mínimo entre revisiones automáticas (12 horas).
    static final long CADA = 12 * 60 * 60 * 1000L;
    // Si la descarga no termina en este tiempo se ofrece bajarla desde el
    // navegador.
    static final long DESCARGA_LIMITE_MS = 90 * 1000L;

    /** "1.17.76" -> 11776 (misma convención que el versionCode) */
    static int codigo(String version) {
        // Weights the three dotted parts, so "1.17.76" gives 1*10000 + 17*100 + 76 = 11776.
        // Ordering holds only while the second and third parts stay below 100.
        try {
            String[] p = version.split("\\.");
            return Integer.parseInt(p[0]) * 10000
                    + Integer.parseInt(p[1]) * 100
                    + Integer.parseInt(p[2]);
        } catch (Exception e) {
            // Covers null, fewer than three parts and non-numeric parts. Zero is below the build's
            // positive VERSION_CODE, so a bad version never triggers a prompt.
            return 0;
        }
    }

    /** Automática: como mucho una vez cada 12 horas y en silencio si no hay novedad. */
    static void comprobar(Activity act, boolean manual) {
        // Only automatic checks are throttled. The timestamp is written after a successful fetch,
        // so a failed check is retried on the next call.
        if (!manual && System.currentTimeMillis()
                - act.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                        .getLong("upd_revisado", 0) < CADA) return;
        // Network work cannot run on the main thread. Results come back through runOnUiThread,
        // which is the only place dialogs are built.
        new Thread(() -> {
            JSONObject info = null;
            String error = null;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection)
                        new URL(BASE + "android.json?t=" + System.currentTimeMillis()).openConnection();
                Tls.aplicar(con, act);
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                con.setUseCaches(false);
                con.setRequestProperty("User-Agent", UA);
                con.setRequestProperty("Accept", "application/json,*/*");
                // Only 200 is parsed. Any other status becomes an error text such as "HTTP 404"
                // for the log and the manual dialog.
                int code = con.getResponseCode();
                if (code == 200) {
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    info = new JSONObject(bos.toString("UTF-8"));
                } else {
                    error = "HTTP " + code;
                }
            } catch (Exception e) {
                error = e.getMessage();
            } finally {
                if (con != null) con.disconnect();
            }
            // Copies into effectively final locals so the UI lambda can capture them.
            final JSONObject fin = info;
            final String err = error;
            act.runOnUiThread(() -> {
                // Skips any dialog or toast once the Activity is closing, because building a
                // dialog on a finishing window can fail.
                if (act.isFinishing()) return;
                if (fin == null) {
                    Log.w(NodeService.TAG, "No se pudo revisar actualizaciones: " + err);
                    // Automatic checks fail silently apart from the log. Only a manual check shows
                    // the error with a link to the site.
                    if (manual) {
                        new AlertDialog.Builder(act)
                                .setTitle(R.string.act_titulo)
                                .setMessage(act.getString(R.string.act_error, err))
                                .setPositiveButton(R.string.act_abrir_web,
                                        (d, w) -> abrirWeb(act, Actualizador.BASE))
                                .setNegativeButton(R.string.cancelar, null)
                                .show();
                    }
                    return;
                }
                act.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                        .putLong("upd_revisado", System.currentTimeMillis()).apply();
                String version = fin.optString("version", "");
                String ruta = fin.optString("path", "");
                // Solo avisamos si hay algo nuevo.
                if (codigo(version) > BuildConfig.VERSION_CODE && !ruta.isEmpty()) {
                    // Converts bytes to rounded megabytes with a floor of 1. For example,
                    // 3,670,016 bytes is 3.5 MB, which rounds to 4, and a missing size gives 0,
                    // shown as 1.
                    long mb = Math.max(1, Math.round(fin.optLong("size", 0) / (1024.0 * 1024.0)));
                    new AlertDialog.Builder(act)
                            .setTitle(R.string.act_titulo)
                            .setMessage(act.getString(R.string.act_nueva,
                                    version, BuildConfig.VERSION_NAME, mb))
                            .setPositiveButton(R.string.act_descargar,
                                    (d, w) -> descargar(act, version, ruta))
                            .setNegativeButton(R.string.act_despues, null)
                            .show();
                } else if (manual) {
                    Toast.makeText(act, act.getString(R.string.act_al_dia,
                            BuildConfig.VERSION_NAME), Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /** Descarga la APK con DownloadManager y al terminar abre el instalador.
     *  Si tarda demasiado, ofrece bajarla desde el navegador. */
    static void descargar(Activity act, String version, String nombre) {
        try {
            Context app = act.getApplicationContext();
            // Limpiar bajadas previas para que Descargas no crezca sin tope.
            File viejos = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (viejos != null) {
                // Deletes every .apk in the app-specific downloads folder. Failed deletes and a
                // null listing are ignored.
                File[] vs = viejos.listFiles((d, n) -> n.endsWith(".apk"));
                if (vs != null) for (File f : vs) f.delete();
            }
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(
                    Uri.parse(BASE + nombre))
                    .setTitle("Softexpress " + version)
                    .setDescription(act.getString(R.string.act_descargando))
                    .setMimeType("application/vnd.android.package-archive")
                    .addRequestHeader("User-Agent", UA)
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(act,
                            Environment.DIRECTORY_DOWNLOADS, nombre);
            // This id is the only link between the enqueue, the completion broadcast, the status
            // query and the later remove.
            long id = dm.enqueue(req);
            Toast.makeText(act, R.string.act_descargando, Toast.LENGTH_LONG).show();
            // A one-element array lets both the receiver and the timeout runnable share a mutable
            // flag. Both run on the main thread, so the flag needs no locking.
            final boolean[] llego = {false};
            // Escuchar lo que baja va por el contexto de aplicación: el
            // Activity puede cerrarse mientras la descarga sigue su curso.
            // El diálogo y el instalador van por `act` y se saltan si ya
            // no existe.
            ContextCompat.registerReceiver(app, new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // ACTION_DOWNLOAD_COMPLETE arrives for any download in the system, so
                    // broadcasts for other ids are ignored.
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    // Set before the finishing check so the timeout stays quiet even if the
                    // Activity is gone.
                    llego[0] = true;
                    // Unregisters on the first matching broadcast. The catch covers a receiver
                    // that is already unregistered.
                    try { app.unregisterReceiver(this); } catch (Exception ignore) { }
                    if (act.isFinishing()) return;
                    // Stays FAILED when the query returns no row, for example if the download was
                    // removed.
                    int status = DownloadManager.STATUS_FAILED;
                    try (Cursor cur = dm.query(new DownloadManager.Query().setFilterById(id))) {
                        if (cur != null && cur.moveToFirst()) {
                            status = cur.getInt(cur.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS));
                        }
                    }
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // getUriForDownloadedFile can return null, and instalar then falls back to
                        // the website.
                        instalar(act, dm.getUriForDownloadedFile(id));
                    } else {
                        new AlertDialog.Builder(act)
                                .setTitle(R.string.act_titulo)
                                .setMessage(R.string.act_fallo_descarga)
                                .setPositiveButton(R.string.act_abrir_web,
                                        (d, w) -> abrirWeb(act, BASE + nombre))
                                .setNegativeButton(R.string.cancelar, null)
                                .show();
                    }
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
            // Si a los 90 s no terminó, ofrecer bajarla desde el navegador.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs once, 90 s after enqueue. It does nothing if the completion broadcast
                // already arrived.
                if (llego[0] || act.isFinishing()) return;
                new AlertDialog.Builder(act)
                        .setTitle(R.string.act_titulo)
                        .setMessage(R.string.act_tardando)
                        .setPositiveButton(R.string.act_abrir_web, (d, w) -> {
                            // Cancels the queued download before sending the user to the browser,
                            // so the two copies do not compete.
                            try { dm.remove(id); } catch (Exception ignore) { }
                            abrirWeb(act, BASE + nombre);
                        })
                        .setNegativeButton(R.string.act_seguir_esperando, null)
                        .show();
            }, DESCARGA_LIMITE_MS);
        } catch (Exception e) {
            // Any failure while preparing or enqueuing the download falls back to opening the APK
            // URL in the browser.
            Log.e(NodeService.TAG, "No se pudo descargar la actualizaci\u00f3n", e);
            abrirWeb(act, BASE + nombre);
        }
    }

    /** Abre el instalador del sistema para la APK ya descargada. */
    static void instalar(Activity act, Uri apk) {
        // A null URI means DownloadManager had no file to return, so the site's base page is
        // opened instead.
        if (apk == null) {
            abrirWeb(act, BASE);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apk, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // From API 26, each app needs its own "install unknown apps" permission before it can
        // launch the installer.
        if (Build.VERSION.SDK_INT >= 26
                && !act.getPackageManager().canRequestPackageInstalls()) {
            // Primer uso: hay que autorizar "instalar de esta fuente".
            // La URI queda guardada para instalar sola al volver a la app.
            new AlertDialog.Builder(act)
                    .setTitle(R.string.act_titulo)
                    .setMessage(R.string.act_permiso)
                    .setPositiveButton(R.string.continuar, (d, w) -> {
                        try {
                            act.startActivity(new Intent(
                                    android.provider.Settings
                                            .ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName())));
                        } catch (Exception ignore) { }
                        // Saves the URI even if the settings screen failed to open, so reanudar
                        // can still retry once permission exists.
                        act.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                                .putString("apk_pendiente", apk.toString()).apply();
                    })
                    .setNegativeButton(R.string.cancelar, null)
                    .show();
            return;
        }
        try {
            act.startActivity(i);
        } catch (Exception e) {
            abrirWeb(act, BASE);
        }
    }

    /** Al volver a la app: si quedaba una instalación pendiente y ya hay
     *  permiso de instalar, abrir el instalador sin que el cajero repita el
     *  botón. */
    static void reanudar(Activity act) {
        // Acts only when a URI is pending and the permission is now granted. Otherwise the key
        // stays for a later call.
        String u = act.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .getString("apk_pendiente", null);
        if (u != null && Build.VERSION.SDK_INT >= 26
                && act.getPackageManager().canRequestPackageInstalls()) {
            // Clears the key before installing so a repeated call cannot open the installer twice.
            act.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                    .remove("apk_pendiente").apply();
            instalar(act, Uri.parse(u));
        }
    }

    /**
     * Failures are swallowed, for example when no app can handle the URL, so the fallbacks never
     * throw.
     */
    static void abrirWeb(Activity act, String url) {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignore) { }
    }
}
