package com.eltanix.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Recoge los errores de la app (Java, consola JS y crashes tempranos del
 * cajero) en archivos locales y los manda en segundo plano a error.php.
 * Al próximo arranque, un marcador de intento de caja sin confirmar se
 * registra como crash temprano junto con la cola de logcat de ese pid.
 */
public class Informe {

    static final String URL_ERRORES = "https://actualizaciones.example/api/error.php";
    static final String INTENTO_CAJA_FLAG = "intento-caja.flag"; // en filesDir
    static final String CRASH_NATIVO = "informe-nativo.txt";     // en filesDir
    static final String NODE_LOG = "node.log";                   // en la carpeta de datos de Node

    /** Antes de entrar al cajero se graba el pid en el marcador. */
    static void marcarIntentoCaja(Context app) {
        try {
            File f = new File(app.getFilesDir(), INTENTO_CAJA_FLAG);
            try (OutputStream os = new FileOutputStream(f)) {
                os.write(String.valueOf(android.os.Process.myPid()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignore) { }
    }

    static void confirmarCajaOk(Context app) {
        new File(app.getFilesDir(), INTENTO_CAJA_FLAG).delete();
    }

    /**
     * Si quedó el marcador de un cajero, el proceso murió sin poder
     * confirmar. Se guarda como informe la cola de logcat de ESE pid (o un
     * texto que dice por qué no se pudo). Siempre consume el marcador.
     */
    static void revisarCrashSucio(Context app) {
        File flag = new File(app.getFilesDir(), INTENTO_CAJA_FLAG);
        if (!flag.isFile()) return;
        String pid = cola(flag, 20).trim();
        String cuerpo;
        try {
            Process logcat = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "--pid=" + pid)
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = logcat.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            }
            logcat.waitFor();
            cuerpo = bos.toString("UTF-8");
            if (cuerpo.length() > 30000) cuerpo = cuerpo.substring(cuerpo.length() - 30000);
            if (cuerpo.trim().isEmpty())
                cuerpo = "(logcat para pid " + pid + " volvi\u00f3 vac\u00edo)";
        } catch (Exception e) {
            cuerpo = "(logcat fall\u00f3: " + e + ")";
        }
        guardar(app, "caja-crash-temprano", cuerpo);
        flag.delete();
    }

    /** Instala la red de seguridad Java para excepciones no capturadas. */
    static void instalar(Context ctx) {
        Context app = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler anterior =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, ex) -> {
            try {
                guardar(app, "java:" + hilo.getName(), trazar(ex));
            } catch (Throwable ignore) { }
            if (anterior != null) anterior.uncaughtException(hilo, ex);
            else System.exit(2);
        });
    }

    static String trazar(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Un archivo local por informe: primera línea el tipo, luego el cuerpo. */
    static synchronized void guardar(Context app, String tipo, String cuerpo) {
        try {
            long t = System.currentTimeMillis();
            File f;
            // Otro informe del mismo milisegundo toma el número siguiente y no pisa el anterior.
            while ((f = new File(app.getFilesDir(), "informe-" + t++ + ".txt")).exists()) { }
            try (OutputStream os = new FileOutputStream(f)) {
                os.write((tipo + "\n" + cuerpo).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignore) { }
    }

    /** Últimos `max` bytes de un archivo, o "" si no se puede leer. */
    static String cola(File f, int max) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            int tomar = (int) Math.min(len, max);
            byte[] buf = new byte[tomar];
            raf.seek(len - tomar);
            raf.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Manda los informes guardados y los borra si tuvieron éxito.
     *  Si alguno no era de la consola JS, avisa si quedó enviado al
     *  servidor o guardado para el próximo intento. */
    static void enviarPendientes(Context ctx) {
        Context app = ctx.getApplicationContext();
        File[] pend = app.getFilesDir().listFiles((d, n) -> n.startsWith("informe-") && n.endsWith(".txt"));
        if (pend == null || pend.length == 0) return;
        new Thread(() -> {
            boolean hayNoJs = false, algunoEnviado = false;
            String motivo = null;
            for (File f : pend) {
                String cuerpo = cola(f, 60000);
                if (cuerpo.isEmpty()) { f.delete(); continue; }
                String tipo = cuerpo.contains("\n")
                        ? cuerpo.substring(0, cuerpo.indexOf('\n')) : cuerpo;
                String texto = cuerpo.substring(tipo.length()).trim();
                if (!"jsconsole".equals(tipo)) hayNoJs = true;
                // Líneas recientes del registro de Node, si hay.
                String log = cola(new File(NodeService.carpetaDatos(app), NODE_LOG),
                        12000);
                if (!log.isEmpty())
                    texto += "\n\n---- registro de Node (\u00faltimas l\u00edneas) ----\n" + log;
                String[] detalle = new String[1];
                if (enviar(app, tipo, texto, detalle)) {
                    f.delete();
                    algunoEnviado = true;
                } else {
                    motivo = detalle[0];
                }
            }
            boolean seEnvio = algunoEnviado;
            String razon = motivo;
            boolean alerta = hayNoJs;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!alerta || !(ctx instanceof MainActivity)
                        || ((MainActivity) ctx).isFinishing())
                    return;
                String msg = ctx.getString(seEnvio ? R.string.informe_enviado
                        : R.string.informe_pendiente);
                if (!seEnvio && razon != null) msg += "\n\nMotivo: " + razon;
                new AlertDialog.Builder(ctx)
                        .setTitle(R.string.informe_titulo)
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .show();
            });
        }).start();
    }

    /** POST a error.php. El 3er parámetro recibe el motivo si falló
     *  (código HTTP o excepción), para poder decirle al cliente por qué. */
    static boolean enviar(Context app, String tipo, String texto, String[] razonFallo) {
        HttpURLConnection con = null;
        try {
            JSONObject p = new JSONObject();
            p.put("app", "android");
            p.put("version", BuildConfig.VERSION_NAME);
            p.put("modelo", Build.MANUFACTURER + " " + Build.MODEL
                    + " (" + String.join(",", Build.SUPPORTED_ABIS) + ")");
            p.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            p.put("tipo", tipo);
            p.put("texto", texto);
            con = (HttpURLConnection) new URL(URL_ERRORES).openConnection();
            Tls.aplicar(con, app);
            con.setConnectTimeout(8000);
            con.setReadTimeout(15000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("User-Agent", Actualizador.UA);
            try (OutputStream os = con.getOutputStream()) {
                os.write(p.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            if (code != 200) {
                if (razonFallo != null) razonFallo[0] = "HTTP " + code;
                return false;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            boolean ok = new JSONObject(bos.toString("UTF-8")).optBoolean("ok", false);
            if (!ok && razonFallo != null) razonFallo[0] = "el servidor respondi\u00f3 ok:false";
            return ok;
        } catch (Exception e) {
            if (razonFallo != null)
                razonFallo[0] = e.getClass().getSimpleName() + ": " + e.getMessage();
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
