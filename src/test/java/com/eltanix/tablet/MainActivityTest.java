/*
 * Robolectric tests that drive MainActivity as a cashier would: first use, client connection,
 * network search, the till menu, console reports and USB printing. Fake tills are JDK HttpServers
 * on loopback addresses at the till port, and Ayuda.wifi sets the address that ipLocal and buscar
 * see. Static helpers read the latest dialog, press its positive button and pick menu options by
 * text; the updater and report tests reuse them. After each test, the fake tills and any Node
 * process left by a till start are stopped.
 */
package com.eltanix.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreFalso;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Servers started by caja, kept so that parar can stop them.
     */
    final List<HttpServer> cajas = new ArrayList<>();

    @After
    public void parar() {
        cajas.forEach(s -> s.stop(0));
        // Kills any leftover node child process from a till test, found by its command line.
        Ayuda.pararCaja();
    }

    /** Una caja de la red: un servidor HTTP en esa dirección y el puerto de la caja. */
    void caja(String ip) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(ip, NodeService.PUERTO), 0);
        // Answers every path with 200 and no body; since responde accepts any status, that is
        // enough to count as a till.
        s.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        s.start();
        cajas.add(s);
    }

    static AlertDialog dialogo() {
        // Can be null before any dialog has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void aceptar() {
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper, so work posted by the click takes effect before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Elige una opción del menú, como el cajero. */
    static void elegir(MainActivity act, int op) {
        // Opens the options dialog through the single menu item. It then clicks the entry whose
        // text matches, so tests do not depend on the per-mode order.
        shadowOf(act).clickMenuItem(0);
        shadowOf(dialogo()).clickOnItem(Arrays.asList(shadowOf(dialogo()).getItems()).indexOf(act.getString(op)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String modo(MainActivity act) {
        return act.prefs().getString("modo", "");
    }

    @Test
    public void primerUsoEligeSerCajaYMuestraLaCaja() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, act.eleccion.getVisibility());
        act.findViewById(R.id.btnSerCaja).performClick();
        aceptar();
        // The marker exists as soon as the service is asked to start, before Node answers.
        assertTrue(new File(act.getFilesDir(), Informe.INTENTO_CAJA_FLAG).exists());
        Intent servicio = shadowOf((Application) Ayuda.app()).getNextStartedService();
        assertEquals(NodeService.class.getName(), servicio.getComponent().getClassName());

        // Clears the static NodeService.nodeIniciado, which otherwise keeps its value between
        // tests in the same JVM, then runs the service by hand with the captured intent.
        NodeService.nodeIniciado = false;
        Robolectric.buildService(NodeService.class, servicio).create().startCommand(0, 1);
        // Once the server answers, the polling thread loads LOCAL and the marker is removed.
        Ayuda.esperar(() -> MainActivity.LOCAL.equals(shadowOf(act.web).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, act.web.getVisibility());
        assertFalse("caja confirmada", new File(act.getFilesDir(), Informe.INTENTO_CAJA_FLAG).exists());
        // A fresh activity reads the saved mode, which shows the choice was persisted.
        assertEquals(MainActivity.MODO_CAJA, modo(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void cajaQueNoContestaOfreceReintentar() throws Exception {
        // commit writes synchronously, so the activity created next already sees till mode.
        Ayuda.app().getSharedPreferences(MainActivity.PREFS, 0).edit().putString("modo", MainActivity.MODO_CAJA).commit();
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        assertEquals(act.getString(R.string.iniciando_caja), act.estado.getText().toString());
        // No service runs, so all 45 one-second polls fail; together they must fit within the 60 s
        // that Ayuda.esperar allows.
        Ayuda.esperar(() -> act.btnReintentar.getVisibility() == View.VISIBLE);
        assertEquals(act.getString(R.string.caja_no_arranca), act.estado.getText().toString());
    }

    @Test
    public void clienteConectaAUnaDireccionYLaRecuerda() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        act.findViewById(R.id.btnConectar).performClick();
        assertEquals(View.VISIBLE, act.manual.getVisibility());
        act.findViewById(R.id.btnConectarCaja).performClick();
        assertEquals(act.getString(R.string.direccion_hint), act.dir.getError().toString());

        act.dir.setText("127.0.0.3");
        act.findViewById(R.id.btnConectarCaja).performClick();
        // Without a Wi-Fi address, conectar stops before probing.
        assertEquals(act.getString(R.string.sin_conexion), act.estado.getText().toString());

        Ayuda.wifi("127.0.0.9");
        act.findViewById(R.id.btnConectarCaja).performClick();
        Ayuda.esperar(() -> act.getString(R.string.no_responde).equals(act.estado.getText().toString()));

        caja("127.0.0.3");
        act.findViewById(R.id.btnConectarCaja).performClick();
        Ayuda.esperar(() -> "http://127.0.0.3:8080".equals(shadowOf(act.web).getLastLoadedUrl()));

        MainActivity otra = Robolectric.setupActivity(MainActivity.class);
        // A new activity reconnects to the saved address in client mode without any input.
        Ayuda.esperar(() -> "http://127.0.0.3:8080".equals(shadowOf(otra.web).getLastLoadedUrl()));
        assertEquals(MainActivity.MODO_CLIENTE, modo(otra));
    }

    @Test
    public void buscarEncuentraLasCajasDeLaRed() throws Exception {
        Ayuda.wifi("127.0.0.9");
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        act.findViewById(R.id.btnConectar).performClick();
        act.findViewById(R.id.btnBuscar).performClick();
        // The search message shows at once, before the background scan ends.
        assertEquals(act.getString(R.string.buscando), act.estado.getText().toString());
        Ayuda.esperar(() -> act.getString(R.string.no_encontrada).equals(act.estado.getText().toString()));

        caja("127.0.0.3");
        caja("127.0.0.4");
        act.findViewById(R.id.btnBuscar).performClick();
        Ayuda.esperar(() -> dialogo() != null && dialogo().isShowing());
        List<CharSequence> halladas = Arrays.asList(shadowOf(dialogo()).getItems());
        assertEquals(2, halladas.size());
        // Items are found by text because their order follows which connection finished first.
        shadowOf(dialogo()).clickOnItem(halladas.indexOf("127.0.0.4"));
        Ayuda.esperar(() -> "http://127.0.0.4:8080".equals(shadowOf(act.web).getLastLoadedUrl()));

        cajas.remove(0).stop(0);
        // Blanks the WebView, so the next wait can pass only after a new load.
        act.web.loadUrl("about:blank");
        act.findViewById(R.id.btnBuscar).performClick();
        // A single hit skips the picker, fills the field and connects directly.
        Ayuda.esperar(() -> "http://127.0.0.4:8080".equals(shadowOf(act.web).getLastLoadedUrl()));
        assertEquals("127.0.0.4", act.dir.getText().toString());
    }

    @Test
    public void menuDeLaCaja() throws Exception {
        Robolectric.setupContentProvider(MediaStoreFalso.class, "media");
        Ayuda.wifi("127.0.0.9");
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        // Till mode is saved after creation, so the menu offers the till options while the screen
        // stays on the first-use choice.
        act.prefs().edit().putString("modo", MainActivity.MODO_CAJA).commit();

        elegir(act, R.string.op_respaldar);
        // With no database file yet, the backup fails.
        Ayuda.esperar(() -> act.getString(R.string.respaldo_error).equals(ShadowToast.getTextOfLatestToast()));
        File base = NodeService.baseDeDatos(act);
        base.getParentFile().mkdirs();
        // Writes only the 16-byte SQLite header, which is enough for esSqlite when this file is
        // restored later.
        Files.write(base.toPath(), "SQLite format 3\0".getBytes("US-ASCII"));
        elegir(act, R.string.op_respaldar);
        Ayuda.esperar(() -> act.getString(R.string.respaldo_ok).equals(ShadowToast.getTextOfLatestToast()));

        elegir(act, R.string.op_compartir);
        Intent elegido = shadowOf(act).getNextStartedActivity();
        // Share opens a chooser, and the stream URI inside the wrapped intent must carry the app's
        // file provider authority.
        Uri enviado = elegido.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.softexpress.ec.archivos", enviado.getAuthority());

        elegir(act, R.string.op_direccion);
        assertEquals(act.getString(R.string.op_direccion_msg, "127.0.0.9"), shadowOf(dialogo()).getMessage().toString());
        elegir(act, R.string.op_acerca);
        assertTrue(shadowOf(dialogo()).getMessage().toString().contains(BuildConfig.VERSION_NAME));

        File restaurar = new File(NodeService.carpetaDatos(act), "restaurar.db");
        File elegidoMal = new File(act.getCacheDir(), "otro.txt");
        Files.writeString(elegidoMal.toPath(), "no es una base de datos");
        // A text file fails the header check: the invalid dialog shows, and no restaurar.db is
        // left behind.
        restaurarCon(act, elegidoMal);
        assertEquals(act.getString(R.string.restaurar_invalido), shadowOf(dialogo()).getMessage().toString());
        assertFalse(restaurar.exists());
        restaurarCon(act, base);
        assertTrue(restaurar.isFile());
        assertEquals(act.getString(R.string.restaurar_listo), ShadowToast.getTextOfLatestToast());
        // A valid restore stops the service at once; after the 2 s delay, it asks for the service
        // to start again.
        assertEquals(NodeService.class.getName(),
                shadowOf((Application) Ayuda.app()).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(NodeService.class.getName(),
                shadowOf((Application) Ayuda.app()).getNextStartedService().getComponent().getClassName());

        elegir(act, R.string.op_modo_cliente);
        assertEquals(act.getString(R.string.dejar_caja_aviso), shadowOf(dialogo()).getMessage().toString());
        // Switching to client stops the service and shows the address form.
        aceptar();
        assertEquals(MainActivity.MODO_CLIENTE, modo(act));
        assertEquals(View.VISIBLE, act.manual.getVisibility());
        assertTrue(shadowOf((Application) Ayuda.app()).getNextStoppedService() != null);

        elegir(act, R.string.op_modo_caja);
        // Switching back goes through the same confirmation as first use, then saves till mode and
        // starts the service.
        aceptar();
        assertEquals(MainActivity.MODO_CAJA, modo(act));
        assertTrue(shadowOf((Application) Ayuda.app()).getNextStartedService() != null);
    }

    /** Restaurar: aviso, el selector de archivos y el archivo elegido. */
    static void restaurarCon(MainActivity act, File archivo) {
        elegir(act, R.string.op_restaurar);
        aceptar();
        Intent pedido = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        // Delivers the file as if it had been picked in the system picker, so onActivityResult
        // runs with RESULT_OK.
        shadowOf(act).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archivo)));
    }

    @Test
    public void erroresDeLaConsolaQuedanComoInforme() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        shadowOf(act.web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hola", "http://127.0.0.1:8080/", 1, ConsoleMessage.MessageLevel.LOG));
        shadowOf(act.web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("x is not defined", "http://127.0.0.1:8080/", 3, ConsoleMessage.MessageLevel.ERROR));
        File[] informes = InformeTest.informes(act);
        assertEquals(1, informes.length);
        // The report text is the type, the message and source:line, each on its own line.
        assertEquals("jsconsole\nx is not defined\nhttp://127.0.0.1:8080/:3", Files.readString(informes[0].toPath()));
    }

    @Test
    public void elJavaScriptImprimePorUsb() throws Exception {
        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Puente puente = (MainActivity.Puente) shadowOf(act.web).getJavascriptInterface("Android");
        // With no printer attached, imprimir returns false and posts a toast; idling the looper
        // shows it.
        assertFalse(puente.imprimir(Ayuda.PNG));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.no_imprime), ShadowToast.getTextOfLatestToast());
        // Adds a printer with a bulk OUT endpoint whose permission is already granted.
        Ayuda.impresora();
        ShadowToast.reset();
        assertTrue(puente.imprimir(Ayuda.PNG));
        assertNull(ShadowToast.getLatestToast());
        // The diagnostic text includes the vendor and product ids set in Ayuda.impresora, written
        // in hex.
        assertTrue(puente.diagnosticoUsb().contains("0416:5011"));
    }
}
