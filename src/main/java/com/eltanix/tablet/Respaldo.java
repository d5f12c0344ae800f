package com.eltanix.tablet;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Respaldo de la base del cajero.
 *
 * Guarda una copia de la base a la vista de quien use el equipo, en Descargas/Softexpress.
 */
public class Respaldo {

    static final String CARPETA = "Softexpress";
    static final String PREFIJO = "softexpress-respaldo-";
    /** Una copia por día; no acumulamos más de esto. */
    static final int CONSERVAR = 7;

    /**
     * US locale keeps the digits ASCII. yyyy-MM-dd sorts by date as plain text, which rotation
     * relies on.
     */
    static String nombreHoy() {
        return PREFIJO + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".db";
    }

    /**
     * Guarda la base ahora, a Descargas/Softexpress. Rotación: se borra lo que sobra.
     */
    static synchronized boolean guardar(Context ctx) {
        File origen = NodeService.baseDeDatos(ctx);
        // With no database yet there is nothing to copy, and the result is false.
        if (!origen.isFile()) return false;

        String nombre = nombreHoy();
        try {
            // From API 29 the copy goes through MediaStore. Older versions write to the public
            // folder directly.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = ctx.getContentResolver();
                Uri tabla = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                String rel = Environment.DIRECTORY_DOWNLOADS + "/" + CARPETA + "/";

                // Rotación: se borra la copia de hoy y las que pasan de CONSERVAR-1 en la lista.
                try (Cursor c = cr.query(tabla, new String[]{ MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME },
                        MediaStore.Downloads.RELATIVE_PATH + " = ? AND "
                            + MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                        new String[]{ rel, PREFIJO + "%" },
                        MediaStore.Downloads.DISPLAY_NAME + " DESC")) {
                    int n = 0;
                    while (c != null && c.moveToNext()) {
                        String viejo = c.getString(1);
                        if (!viejo.equals(nombre)) n++;
                        // Rows come newest first. Today's copy is removed so the fresh one
                        // replaces it, and is not counted. n starts at 1, so 6 older copies survive plus the new one
                        // makes 7; with 9 older copies, 3 are deleted.
                        if (viejo.equals(nombre) || n > CONSERVAR - 1) {
                            // The id appended to the table URI addresses a single row.
                            cr.delete(Uri.withAppendedPath(tabla, c.getString(0)), null, null);
                        }
                    }
                }

                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
                v.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                v.put(MediaStore.Downloads.RELATIVE_PATH, rel);
                Uri dest = cr.insert(tabla, v);
                // A failed insert returns false before any copy.
                if (dest == null) return false;
                try (InputStream in = new FileInputStream(origen);
                     OutputStream out = cr.openOutputStream(dest)) {
                    NodeService.copiar(in, out);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), CARPETA);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    // Si no se puede crear la carpeta pública, se usa la de la app.
                    dir = new File(ctx.getExternalFilesDir(null), "respaldos");
                }
                dir.mkdirs();
                try (InputStream in = new FileInputStream(origen);
                     OutputStream out = new FileOutputStream(new File(dir, nombre))) {
                    NodeService.copiar(in, out);
                }
                // Rotación a mano en la carpeta.
                File[] viejos = dir.listFiles((d, n) -> n.startsWith(PREFIJO));
                // This rotation runs after the copy, so today's file counts among the 7. A second
                // run on the same day overwrites it by name.
                if (viejos != null && viejos.length > CONSERVAR) {
                    Arrays.sort(viejos, (a, b) -> b.getName().compareTo(a.getName()));
                    for (int i = CONSERVAR; i < viejos.length; i++) viejos[i].delete();
                }
            }
            android.util.Log.i(NodeService.TAG, "Respaldo guardado: " + nombreHoy());
            return true;
        } catch (Exception e) {
            android.util.Log.e(NodeService.TAG, "No se pudo respaldar", e);
            return false;
        }
    }

    /**
     * Manda una copia de la base por el menú para compartir del sistema.
     */
    static void compartir(Activity ctx) {
        try {
            File dir = new File(ctx.getCacheDir(), "respaldos");
            dir.mkdirs();
            // Hour and minute in the name keep several shares in one day apart.
            String nombre = PREFIJO + new SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(new Date()) + ".db";
            File out = new File(dir, nombre);
            try (InputStream in = new FileInputStream(NodeService.baseDeDatos(ctx));
                 OutputStream o = new FileOutputStream(out)) {
                NodeService.copiar(in, o);
            }
            // The authority must match the FileProvider declared for this package.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".archivos", out);
            Intent i = new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "Respaldo de Softexpress " + out.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.compartir_respaldo)));
        } catch (Exception e) {
            android.util.Log.e(NodeService.TAG, "No se pudo compartir el respaldo", e);
            Toast.makeText(ctx, R.string.compartir_error, Toast.LENGTH_LONG).show();
        }
    }

}
