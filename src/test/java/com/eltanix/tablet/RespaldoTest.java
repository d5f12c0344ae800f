/*
 * Exercises Respaldo.guardar against the fake MediaStore provider. With no database file it
 * returns false. Nine dated backups are then seeded into Downloads and a database file is written.
 * After that, two saves on the same day both return true, replace today's copy instead of adding a
 * second one, and leave seven copies in total. The test also checks that today's copy holds the
 * database's exact bytes.
 */
package com.eltanix.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MediaStoreFalso;

@RunWith(RobolectricTestRunner.class)
public class RespaldoTest {

    @Test
    public void guardaLaCopiaDeHoyYConservaSiete() throws Exception {
        Context app = Ayuda.app();
        Robolectric.setupContentProvider(MediaStoreFalso.class, "media");
        assertFalse("sin base no hay respaldo", Respaldo.guardar(app));

        ContentResolver cr = app.getContentResolver();
        Uri tabla = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // ISO dates sort as text in the same order as in time, which the descending query below
        // relies on.
        for (String nombre : new String[]{ "2025-01-01", "2025-01-02", "2025-01-03", "2025-01-04",
                "2025-01-05", "2025-01-06", "2025-01-07", "2025-01-08", "2025-01-09" }) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, Respaldo.PREFIJO + nombre + ".db");
            v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Softexpress/");
            cr.insert(tabla, v);
        }
        File base = NodeService.baseDeDatos(app);
        base.getParentFile().mkdirs();
        Files.writeString(base.toPath(), "SQLite format 3");

        // First save: adds today's copy and prunes the list.
        assertTrue(Respaldo.guardar(app));
        // Second save on the same day; the expected list below has today's name only once.
        assertTrue("la copia de hoy se reemplaza", Respaldo.guardar(app));

        List<String> quedan = new ArrayList<>();
        Uri hoy = null;
        // Sorting by display name DESC makes the newest copy first; the expected list puts today's
        // copy at the head, so its name must sort after every seeded one.
        try (Cursor c = cr.query(tabla, new String[]{ "_id", "_display_name" }, null, null, "_display_name DESC")) {
            while (c.moveToNext()) {
                quedan.add(c.getString(1).substring(Respaldo.PREFIJO.length()));
                // A row's content URI is the table URI plus its _id, the same form the fake
                // provider's insert returns.
                if (c.getString(1).equals(Respaldo.nombreHoy())) hoy = Uri.withAppendedPath(tabla, c.getString(0));
            }
        }
        // Nine seeded names plus today's make ten; keeping seven drops 2025-01-01, 01-02 and
        // 01-03.
        assertEquals(List.of(Respaldo.nombreHoy().substring(Respaldo.PREFIJO.length()), "2025-01-09.db", "2025-01-08.db",
                "2025-01-07.db", "2025-01-06.db", "2025-01-05.db", "2025-01-04.db"), quedan);
        try (InputStream in = cr.openInputStream(hoy)) {
            assertArrayEquals(Files.readAllBytes(base.toPath()), in.readAllBytes());
        }
    }
}
