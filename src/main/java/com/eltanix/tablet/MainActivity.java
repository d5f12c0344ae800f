/*
 * Runs the single screen that makes the tablet either the till server or a client of one, then
 * shows the till web app in a WebView. onCreate wires the buttons and the WebView, and arrancar
 * reads the saved "modo" and "caja" preferences to pick a path: iniciarCaja polls the local Node
 * server, conectar probes a typed or saved address, and buscar scans the Wi-Fi /24 and feeds its
 * hits into conectar. Network probes run on plain threads, and each result comes back through
 * runOnUiThread into mostrar, which keeps one panel visible. The options menu offers updates,
 * backup, restore and mode switches, depending on the saved mode.
 */
package com.eltanix.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * La única pantalla de la app.
 *
 * El primer uso elige si esta tableta es la caja (el servidor Node en NodeService) o se conecta
 * a una caja de la red; el modo queda guardado. En los dos casos el cajero se ve en el WebView.
 */
public class MainActivity extends Activity {

    /** Mismas preferencias que Actualizador. */
    static final String PREFS = "softexpress";
    /**
     * Values stored under the "modo" key; any other or missing value sends arrancar to the
     * first-use choice.
     */
    static final String MODO_CAJA = "caja";
    static final String MODO_CLIENTE = "cliente";
    /**
     * Loopback URL of the Node server this tablet runs in till mode; the same URL is polled first
     * and then loaded.
     */
    static final String LOCAL = "http://127.0.0.1:" + NodeService.PUERTO;
    /** Segundos que se espera a que la caja conteste antes de darla por caída. */
    static final int ESPERA_CAJA = 45;
    /**
     * Request code that onActivityResult matches to recognise the backup picker's answer.
     */
    static final int PEDIR_RESPALDO = 1;

    /**
     * Views looked up in onCreate; mostrar switches their visibility as one set.
     */
    WebView web;
    View setup, eleccion, manual, prog, btnReintentar;
    TextView estado;
    EditText dir;
    /**
     * Bound to the main looper, so work posted for later, such as the delayed restart after a
     * restore, runs on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The report steps run before the layout is set; InformeTest shows a saved report being
        // sent from here, and an unconfirmed till start becoming a pending report.
        Informe.instalar(this);
        Informe.revisarCrashSucio(this);
        Informe.enviarPendientes(this);
        // The false argument marks the automatic check at start; the menu's update option passes
        // true.
        Actualizador.comprobar(this, false);

        setContentView(R.layout.activity_main);
        web = findViewById(R.id.web);
        setup = findViewById(R.id.setup);
        eleccion = findViewById(R.id.eleccion);
        manual = findViewById(R.id.manual);
        prog = findViewById(R.id.prog);
        estado = findViewById(R.id.estado);
        btnReintentar = findViewById(R.id.btnReintentar);
        dir = findViewById(R.id.dir);
        Button serCaja = findViewById(R.id.btnSerCaja);
        serCaja.setText(getString(R.string.ser_caja) + "\n" + getString(R.string.ser_caja_desc));
        // Becoming the till goes through a confirmation dialog first, while connecting goes
        // straight to the address form.
        serCaja.setOnClickListener(v -> confirmar(R.string.ser_caja_aviso, this::serCaja));
        Button conectar = findViewById(R.id.btnConectar);
        conectar.setText(getString(R.string.conectar_caja) + "\n" + getString(R.string.conectar_caja_desc));
        conectar.setOnClickListener(v -> mostrarManual());
        // The address is trimmed, so stray spaces never reach the URL or the saved preference.
        findViewById(R.id.btnConectarCaja).setOnClickListener(v -> conectar(dir.getText().toString().trim()));
        findViewById(R.id.btnBuscar).setOnClickListener(v -> buscar());
        btnReintentar.setOnClickListener(v -> arrancar());
        // The WebView is configured before arrancar, so the JavaScript bridge and the console hook
        // exist before any page loads.
        prepararWeb();
        arrancar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ActualizadorTest shows that an install waiting for permission continues here once the
        // user comes back with the permission granted.
        Actualizador.reanudar(this);
    }

    SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** Según el modo guardado: la caja, la última caja conectada o la elección del primer uso. */
    void arrancar() {
        // Both keys default to "", so a fresh install falls through to the choice panel.
        String modo = prefs().getString("modo", "");
        String caja = prefs().getString("caja", "");
        // Till mode restarts the server. Client mode reconnects to the saved address, or opens the
        // address form when none has been saved yet, as after switching from till to client before
        // any connection succeeded.
        if (MODO_CAJA.equals(modo)) iniciarCaja();
        else if (MODO_CLIENTE.equals(modo) && !caja.isEmpty()) conectar(caja);
        else if (MODO_CLIENTE.equals(modo)) mostrarManual();
        else mostrar(eleccion, getString(R.string.lema) + "\n\n" + getString(R.string.elegir_modo), false);
    }

    /** Deja a la vista un solo panel (web, eleccion, manual o ninguno) y el estado debajo. */
    void mostrar(View panel, String texto, boolean espera) {
        // A null panel hides the web, setup and both panels, leaving only the status text and the
        // optional spinner.
        web.setVisibility(panel == web ? View.VISIBLE : View.GONE);
        // The setup container wraps both the choice panel and the address panel, so it shows
        // whenever either of them does.
        setup.setVisibility(panel == eleccion || panel == manual ? View.VISIBLE : View.GONE);
        eleccion.setVisibility(panel == eleccion ? View.VISIBLE : View.GONE);
        manual.setVisibility(panel == manual ? View.VISIBLE : View.GONE);
        prog.setVisibility(espera ? View.VISIBLE : View.GONE);
        estado.setText(texto);
        // Every call hides the retry button, so a caller that needs it, like the failed till
        // start, must show it after calling mostrar.
        btnReintentar.setVisibility(View.GONE);
    }

    void mostrarManual() {
        // Prefills the form with the last saved address, or leaves it empty when there is none.
        dir.setText(prefs().getString("caja", ""));
        mostrar(manual, null, false);
    }

    void abrir(String url) {
        mostrar(web, null, false);
        web.loadUrl(url);
    }

    void serCaja() {
        // The mode is saved before the server starts, so the next launch reopens in till mode even
        // if this first start fails.
        prefs().edit().putString("modo", MODO_CAJA).apply();
        iniciarCaja();
    }

    /** Arranca el servicio y espera a que Node conteste en el puerto de la caja. */
    void iniciarCaja() {
        // marcarIntentoCaja runs before the service starts and confirmarCajaOk only once the local
        // server answers, so a start that never answers is left unconfirmed; MainActivityTest
        // checks the flag file in both states.
        Informe.marcarIntentoCaja(this);
        NodeService.iniciar(this);
        mostrar(null, getString(R.string.iniciando_caja), true);
        new Thread(() -> {
            boolean ok = false;
            // Up to ESPERA_CAJA probes, one second apart, stopping early if the activity is
            // finishing. Each probe can take up to its 3 s connect plus 5 s read timeouts, so 45
            // probes may last longer than 45 seconds.
            for (int i = 0; i < ESPERA_CAJA && !ok && !isFinishing(); i++) {
                ok = responde(LOCAL);
                if (!ok) {
                    // An interrupt ends the thread without touching the UI, so the status stays on
                    // "starting".
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                }
            }
            // ok is reassigned in the loop, so the UI lambda needs this final copy.
            boolean listo = ok;
            runOnUiThread(() -> {
                if (listo) {
                    Informe.confirmarCajaOk(this);
                    abrir(LOCAL);
                } else {
                    // After a timeout, the retry button re-runs arrancar, which reads the saved
                    // mode again and restarts the server.
                    mostrar(null, getString(R.string.caja_no_arranca), false);
                    btnReintentar.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    /** Cliente: abre la caja de esa dirección si contesta, y la recuerda. */
    void conectar(String direccion) {
        // An empty address stops here: the error shows on the field, and nothing is probed or
        // saved.
        if (direccion.isEmpty()) {
            dir.setError(getString(R.string.direccion_hint));
            return;
        }
        // The tablet's own Wi-Fi address serves only as a connectivity check, even when the target
        // address lies outside its network.
        if (ipLocal() == null) {
            mostrar(manual, getString(R.string.sin_conexion), false);
            return;
        }
        mostrar(manual, getString(R.string.conectando), true);
        String url = "http://" + direccion + ":" + NodeService.PUERTO;
        new Thread(() -> {
            boolean ok = responde(url);
            runOnUiThread(() -> {
                if (!ok) {
                    mostrar(manual, getString(R.string.no_responde), false);
                    return;
                }
                // The mode and address are saved only after a successful probe, so an address that
                // did not answer is never remembered.
                prefs().edit().putString("modo", MODO_CLIENTE).putString("caja", direccion).apply();
                abrir(url);
            });
        }).start();
    }

    /** Busca en la red del wifi (la /24 de esta tableta) quién atiende en el puerto de la caja. */
    void buscar() {
        String ip = ipLocal();
        if (ip == null) {
            mostrar(manual, getString(R.string.sin_conexion), false);
            return;
        }
        mostrar(manual, getString(R.string.buscando), true);
        String red = ip.substring(0, ip.lastIndexOf('.') + 1);
        new Thread(() -> {
            // Synchronized because up to 32 pool threads add to it at once; its order follows
            // which connections finished first, not address order.
            List<String> halladas = Collections.synchronizedList(new ArrayList<>());
            ExecutorService pool = Executors.newFixedThreadPool(32);
            for (int i = 1; i < 255; i++) {
                String d = red + i;
                if (d.equals(ip)) continue;
                pool.execute(() -> {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(d, NodeService.PUERTO), 500);
                        // Anything that accepts a connection on the port counts as a hit here;
                        // conectar then checks it with a real HTTP request.
                        halladas.add(d);
                    } catch (Exception ignore) { }
                });
            }
            pool.shutdown();
            // Waits at most 30 seconds; after a timeout or an interrupt the code goes on with the
            // hits collected so far.
            try { pool.awaitTermination(30, TimeUnit.SECONDS); } catch (InterruptedException ignore) { }
            String[] cajas = halladas.toArray(new String[0]);
            runOnUiThread(() -> {
                // No hits shows the not-found message. One hit fills the form and connects at
                // once. Several hits open a picker, and the chosen one is handled the same way.
                if (cajas.length == 0) {
                    mostrar(manual, getString(R.string.no_encontrada), false);
                } else if (cajas.length == 1) {
                    dir.setText(cajas[0]);
                    conectar(cajas[0]);
                } else {
                    mostrar(manual, null, false);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.varias)
                            .setItems(cajas, (d, w) -> {
                                dir.setText(cajas[w]);
                                conectar(cajas[w]);
                            })
                            .show();
                }
            });
        }).start();
    }

    /** true si un servidor HTTP contesta en esa dirección, sea cual sea el código. */
    static boolean responde(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(5000);
            // The status code is read only to force the request. A malformed URL, a refused
            // connection or a timeout all land in the catch and return false.
            con.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** IPv4 de esta tableta en el wifi, o null si no está conectada. */
    String ipLocal() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A missing WifiManager and a zero address both mean "not connected".
        int ip = wm == null ? 0 : wm.getConnectionInfo().getIpAddress();
        if (ip == 0) return null;
        // The int holds the address lowest byte first: 0x0900007F gives 127, 0, 0 and then 9, so
        // it reads as 127.0.0.9.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    void prepararWeb() {
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // A plain WebViewClient keeps links loading inside this WebView instead of passing them to
        // another app.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Informe.guardar(MainActivity.this, "jsconsole",
                            m.message() + "\n" + m.sourceId() + ":" + m.lineNumber());
                return super.onConsoleMessage(m);
            }
        });
        // Page scripts reach this object as window.Android, calling Android.imprimir(...) and
        // Android.diagnosticoUsb().
        web.addJavascriptInterface(new Puente(), "Android");
    }

    /** Lo que el JavaScript de la caja le pide a la tableta. */
    class Puente {
        @JavascriptInterface
        public boolean imprimir(String pngBase64) {
            // JavascriptInterface methods run on a WebView background thread, so the print happens
            // there and only the toast is posted to the UI thread; the result also goes back to
            // the calling script.
            boolean ok = UsbImpresora.imprimir(MainActivity.this, pngBase64);
            if (!ok) runOnUiThread(() ->
                    Toast.makeText(MainActivity.this, R.string.no_imprime, Toast.LENGTH_LONG).show());
            return ok;
        }

        @JavascriptInterface
        public String diagnosticoUsb() {
            return UsbImpresora.diagnostico(MainActivity.this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // There is a single always-visible item; tapping it makes onOptionsItemSelected open the
        // options dialog.
        menu.add(R.string.op_titulo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String modo = prefs().getString("modo", "");
        // Till mode gets backup, share, restore, address and switch-to-client. Client mode gets
        // change-till and switch-to-till. With no saved mode, only update and about remain.
        int[] ops = MODO_CAJA.equals(modo)
                ? new int[]{ R.string.op_actualizar, R.string.op_respaldar, R.string.op_compartir,
                        R.string.op_restaurar, R.string.op_direccion, R.string.op_modo_cliente, R.string.op_acerca }
                : MODO_CLIENTE.equals(modo)
                ? new int[]{ R.string.op_actualizar, R.string.op_cambiar_caja, R.string.op_modo_caja, R.string.op_acerca }
                : new int[]{ R.string.op_actualizar, R.string.op_acerca };
        String[] textos = new String[ops.length];
        for (int i = 0; i < ops.length; i++) textos[i] = getString(ops[i]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.op_titulo)
                .setItems(textos, (d, w) -> opcion(ops[w]))
                .show();
        return true;
    }

    /** Los ids de R no son constantes: por eso no va un switch. */
    void opcion(int op) {
        if (op == R.string.op_actualizar) {
            Actualizador.comprobar(this, true);
        } else if (op == R.string.op_respaldar) {
            // The backup is saved off the UI thread, and the result toast is posted back.
            new Thread(() -> {
                boolean ok = Respaldo.guardar(this);
                runOnUiThread(() -> Toast.makeText(this,
                        ok ? R.string.respaldo_ok : R.string.respaldo_error, Toast.LENGTH_LONG).show());
            }).start();
        } else if (op == R.string.op_compartir) {
            Respaldo.compartir(this);
        } else if (op == R.string.op_restaurar) {
            // After confirmation the system picker accepts any file type; onActivityResult checks
            // the content instead.
            confirmar(R.string.restaurar_aviso, () -> startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), PEDIR_RESPALDO));
        } else if (op == R.string.op_direccion) {
            String ip = ipLocal();
            aviso(ip == null ? getString(R.string.sin_conexion) : getString(R.string.op_direccion_msg, ip));
        } else if (op == R.string.op_acerca) {
            aviso(getString(R.string.op_acerca_msg, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        } else if (op == R.string.op_cambiar_caja) {
            mostrarManual();
        } else if (op == R.string.op_modo_caja) {
            confirmar(R.string.ser_caja_aviso, this::serCaja);
        } else if (op == R.string.op_modo_cliente) {
            // Stops the server before saving client mode. The saved till address is kept, so the
            // form opens prefilled with it.
            confirmar(R.string.dejar_caja_aviso, () -> {
                NodeService.detener(this);
                prefs().edit().putString("modo", MODO_CLIENTE).apply();
                mostrarManual();
            });
        }
    }

    /** El respaldo elegido queda como restaurar.db; NodeService lo pone en su lugar al arrancar. */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes, a cancelled pick and a result without a URI are all ignored.
        if (req != PEDIR_RESPALDO || res != RESULT_OK || data == null || data.getData() == null) return;
        File destino = new File(NodeService.carpetaDatos(this), "restaurar.db");
        // Creates the data folder if it is missing, so the output stream can create the file.
        destino.getParentFile().mkdirs();
        boolean valido;
        try {
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(destino)) {
                NodeService.copiar(in, out);
            }
            // The header is checked only after a full copy. An exception while opening, copying or
            // reading also counts as invalid.
            valido = esSqlite(destino);
        } catch (Exception e) {
            valido = false;
        }
        if (!valido) {
            // The rejected copy is deleted, so a later server start does not find it.
            destino.delete();
            aviso(getString(R.string.restaurar_invalido));
            return;
        }
        // Node vive en el proceso del servicio: se lo baja y, ya muerto ese proceso, se arranca de nuevo.
        NodeService.detener(this);
        // The restart waits 2000 ms on the main looper; MainActivityTest idles two seconds and
        // then sees the service started again.
        ui.postDelayed(this::iniciarCaja, 2000);
        Toast.makeText(this, R.string.restaurar_listo, Toast.LENGTH_LONG).show();
    }

    /** Un archivo SQLite empieza con "SQLite format 3" y un byte 0. */
    static boolean esSqlite(File f) throws Exception {
        byte[] cabecera = new byte[16];
        try (InputStream in = new FileInputStream(f)) {
            // A file shorter than 16 bytes is rejected here.
            if (in.read(cabecera) != 16) return false;
        }
        // The exact 16 bytes "SQLite format 3" plus a zero byte pass, while a text file such as
        // "no es una base de datos" fails the string comparison.
        return new String(cabecera, 0, 15, "US-ASCII").equals("SQLite format 3") && cabecera[15] == 0;
    }

    /**
     * The action runs only on the positive button; the negative button just closes the dialog.
     */
    void confirmar(int aviso, Runnable si) {
        new AlertDialog.Builder(this)
                .setMessage(aviso)
                .setPositiveButton(R.string.continuar, (d, w) -> si.run())
                .setNegativeButton(R.string.cancelar, null)
                .show();
    }

    void aviso(String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show();
    }
}
