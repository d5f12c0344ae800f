/*
 * Robolectric tests of error reporting at app start. With the stub server running, a saved report
 * is sent and deleted. Without it, an unconfirmed till start becomes a pending report, and a
 * dialog explains why. Reports are files in the app's files folder whose names start with
 * "informe-".
 */
package com.eltanix.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformeTest {

    @Rule public TemporaryFolder servidorCarpeta = new TemporaryFolder();
    Process servidor;

    @After
    public void parar() {
        Ayuda.parar(servidor);
    }

    static File[] informes(Context app) {
        return app.getFilesDir().listFiles((d, n) -> n.startsWith("informe-"));
    }

    /**
     * Polls until the latest dialog carries the report title, then returns that dialog's message.
     */
    static String avisoDeInforme(Context app) throws Exception {
        Ayuda.esperar(() -> MainActivityTest.dialogo() != null && app.getString(R.string.informe_titulo)
                .equals(String.valueOf(shadowOf(MainActivityTest.dialogo()).getTitle())));
        return shadowOf(MainActivityTest.dialogo()).getMessage().toString();
    }

    @Test
    public void alArrancarEnviaLosInformesYLosBorra() throws Exception {
        servidor = Ayuda.actualizaciones(servidorCarpeta.getRoot());
        // Saved before the activity exists, so onCreate finds it pending and sends it.
        Informe.guardar(Ayuda.app(), "java:main", "traza del fallo");
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        assertEquals(act.getString(R.string.informe_enviado), avisoDeInforme(act));
        assertEquals(0, informes(act).length);
        // The stub stores each received report as a file under "errores"; exactly one arrives, as
        // JSON holding the type and the text.
        File[] recibidos = new File(servidorCarpeta.getRoot(), "errores").listFiles();
        assertEquals(1, recibidos.length);
        String json = Files.readString(recibidos[0].toPath());
        assertTrue(json, json.contains("\"tipo\":\"java:main\"") && json.contains("traza del fallo"));
    }

    @Test
    public void sinServidorGuardaElCrashDeLaCajaYAvisaElMotivo() throws Exception {
        Context app = Ayuda.app();
        // Leaves the till-start marker set, as a start that never confirmed would, and no server
        // is running.
        Informe.marcarIntentoCaja(app);
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        String aviso = avisoDeInforme(act);
        // The message ends with the failure's exception name, here the ConnectException from the
        // missing server.
        assertTrue(aviso, aviso.startsWith(act.getString(R.string.informe_pendiente) + "\n\nMotivo: ConnectException"));
        assertFalse("marcador consumido", new File(app.getFilesDir(), Informe.INTENTO_CAJA_FLAG).exists());
        File[] quedan = informes(app);
        assertEquals(1, quedan.length);
        // A report file's first line holds its type.
        assertTrue(Arrays.toString(quedan), Files.readString(quedan[0].toPath()).startsWith("caja-crash-temprano\n"));
    }
}
