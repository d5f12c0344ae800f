package com.eltanix.tablet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Lo que comparten las pruebas: esperar a los hilos, la red, la impresora y los servidores. */
final class Ayuda {

    /** PNG de 16x2: fila 0 con los 8 primeros puntos negros, fila 1 con el último. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAIAAADej8umAAAAFElEQVR4XmNgwAH+4wA4JbACoEEATKJEvNDcLe0AAAAASUVORK5CYII=";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Corre el hilo principal hasta que se cumpla, o falla a los 60 s. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) return;
            Thread.sleep(50);
        }
        assertTrue("no llegó a tiempo", listo.getAsBoolean());
    }

    /** La tableta en una wifi con esa dirección. */
    static void wifi(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Una impresora USB con un endpoint BULK OUT, ya con permiso. */
    static UsbDevice impresora() {
        UsbInterface iface = new UsbInterface(0, 0, "impresora", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        iface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration conf = new UsbConfiguration(1, "conf", 0, 50);
        conf.setInterfaces(new UsbInterface[]{ iface });
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0,
                "Fabricante", "Impresora", "1.0", new UsbConfiguration[]{ conf }, "123",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        return dev;
    }

    /** stubs/actualizaciones.js sirviendo esa carpeta en el puerto 443. */
    static Process actualizaciones(File carpeta) throws Exception {
        Process p = new ProcessBuilder("node", "stubs/actualizaciones.js", carpeta.getPath(), "target/actualizaciones.p12")
                .redirectErrorStream(true).redirectOutput(new File("target/actualizaciones.log")).start();
        esperar(() -> {
            try (Socket s = new Socket("127.0.0.1", 443)) { return true; } catch (Exception e) { return false; }
        });
        return p;
    }

    /** Termina ese servidor, si se arrancó. */
    static void parar(Process servidor) {
        if (servidor == null) return;
        servidor.destroy();
        servidor.onExit().join();
    }

    /** Termina el node de la caja, si quedó uno. */
    static void pararCaja() {
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("nodejs-project"))
                .forEach(p -> { p.destroy(); p.onExit().join(); });
    }
}
