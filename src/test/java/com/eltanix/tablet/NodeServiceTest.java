/*
 * Checks that starting NodeService under Robolectric, with the fake MediaStore provider
 * registered, brings an outdated Node project up to version 11303 and moves a pending restaurar.db
 * into the database path. It also checks that the service posts a foreground notification on
 * NodeService.CANAL. Then, after 90 seconds of main-looper time, exactly one backup row appears in
 * Downloads.
 */
package com.eltanix.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaStoreFalso;

@RunWith(RobolectricTestRunner.class)
public class NodeServiceTest {

    /**
     * Runs after each test, even when an assertion fails.
     */
    @After
    public void pararCaja() {
        Ayuda.pararCaja();
    }

    @Test
    public void descomprimeRestauraArrancaNodeYRespalda() throws Exception {
        Context app = Ayuda.app();
        Robolectric.setupContentProvider(MediaStoreFalso.class, "media");
        File proyecto = new File(app.getFilesDir(), "nodejs-project");
        proyecto.mkdirs();
        // Stored version 11000 differs from the 11303 expected afterwards, so the service must
        // treat the extracted project as stale.
        Files.writeString(new File(proyecto, ".version").toPath(), "11000");
        // An empty marker file that only the old project has; if it is gone, the folder was
        // replaced rather than written over.
        File viejo = new File(proyecto, "viejo.js");
        Files.writeString(viejo.toPath(), "");
        File datos = NodeService.carpetaDatos(app);
        datos.mkdirs();
        // ISO-8859-1 maps each char to exactly one byte, so the embedded NUL stays a single 0 byte
        // and the comparison below is byte for byte.
        byte[] respaldo = "SQLite format 3\0respaldo".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(datos, "restaurar.db").toPath(), respaldo);

        // The field is static and keeps its value across tests in the same JVM, so it is reset
        // before the service is built.
        NodeService.nodeIniciado = false;
        NodeService servicio = Robolectric.buildService(NodeService.class).create().startCommand(0, 1).get();
        // The assertions below read files that startup writes, so they must wait until the local
        // address answers.
        Ayuda.esperar(() -> MainActivity.responde(MainActivity.LOCAL));

        assertEquals("11303", Files.readString(new File(proyecto, ".version").toPath()));
        assertFalse("otra versión: se extrae todo de nuevo", viejo.exists());
        assertArrayEquals(respaldo, Files.readAllBytes(NodeService.baseDeDatos(app).toPath()));
        // Restoring moves the file rather than copying it, so the source must be gone.
        assertFalse(new File(datos, "restaurar.db").exists());
        Notification n = shadowOf(servicio).getLastForegroundNotification();
        assertEquals(NodeService.CANAL, n.getChannelId());

        // El primer respaldo periódico, a los 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Ayuda.esperar(() -> {
            try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    null, null, null, null)) {
                return c.getCount() == 1;
            }
        });
    }
}
