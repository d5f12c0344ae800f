/*
 * Robolectric tests of the update flow as the cashier sees it, run against a stub server that
 * serves an update manifest from a temporary folder. publicar writes the manifest and starts that
 * server. Each test then drives MainActivity through the shadowed dialogs, DownloadManager and
 * package manager, and parar stops the server after each test.
 */
package com.eltanix.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {

    /**
     * Per-test folder served as the update site.
     */
    @Rule public TemporaryFolder descargas = new TemporaryFolder();
    /**
     * Stays null until publicar runs; Ayuda.parar skips a null process.
     */
    Process servidor;

    @After
    public void parar() {
        Ayuda.parar(servidor);
    }

    void publicar(String version) throws Exception {
        Files.writeString(new File(descargas.getRoot(), "android.json").toPath(),
                "{\"version\":\"" + version + "\",\"path\":\"softexpress-" + version + ".apk\",\"size\":3145728}");
        servidor = Ayuda.actualizaciones(descargas.getRoot());
    }

    @Test
    public void alArrancarOfreceLaVersionNuevaYLaInstala() throws Exception {
        publicar("1.18.0");
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = ctl.get();
        // The check at start runs in the background, so the test polls until the offer dialog
        // exists.
        Ayuda.esperar(() -> MainActivityTest.dialogo() != null);
        assertEquals(act.getString(R.string.act_nueva, "1.18.0", BuildConfig.VERSION_NAME, 3L),
                shadowOf(MainActivityTest.dialogo()).getMessage().toString());

        MainActivityTest.aceptar();
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request pedido = shadowOf(dm).getRequest(0);
        assertEquals(Actualizador.BASE + "softexpress-1.18.0.apk", shadowOf(pedido).getUri().toString());
        shadowOf(pedido).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marks request 0 as successful and broadcasts its completion, as the download service
        // would.
        act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();

        // Sin permiso de instalar: se pide y la instalación queda para la vuelta a la app.
        assertEquals(act.getString(R.string.act_permiso), shadowOf(MainActivityTest.dialogo()).getMessage().toString());
        MainActivityTest.aceptar();
        // Drops the activity opened to ask for install permission, then grants the permission.
        shadowOf(act).getNextStartedActivity();
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming runs onResume, where the waiting install continues and opens the
        // package installer.
        ctl.pause().resume();
        Intent instalador = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
    }

    @Test
    public void manualAlDiaYSinServidor() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        MainActivityTest.elegir(act, R.string.op_actualizar);
        // With no server running yet, the manual check ends in an error dialog that names the
        // refused connection.
        Ayuda.esperar(() -> act.getString(R.string.act_titulo).equals(
                String.valueOf(shadowOf(MainActivityTest.dialogo()).getTitle())));
        assertEquals(act.getString(R.string.act_error, "Connection refused"),
                shadowOf(MainActivityTest.dialogo()).getMessage().toString());

        // Publishing the running version makes the next manual check report "up to date" in a
        // toast instead of a dialog.
        publicar(BuildConfig.VERSION_NAME);
        MainActivityTest.elegir(act, R.string.op_actualizar);
        String alDia = act.getString(R.string.act_al_dia, BuildConfig.VERSION_NAME);
        Ayuda.esperar(() -> alDia.equals(ShadowToast.getTextOfLatestToast()));
    }
}
