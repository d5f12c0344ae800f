package com.eltanix.tablet;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Impresión directa a una impresora conectada por USB, con UsbManager.
 *
 * La imagen llega como PNG en base64; se convierte a raster ESC/POS y se manda
 * por el primer endpoint BULK OUT encontrado. Si no hay impresora, falta el
 * permiso o algo falla, devuelve false.
 */
class UsbImpresora {

    static final String ACTION_PERMISO = "com.eltanix.tablet.USB_PERMISO";
    static final int ANCHO_MAX = 576;
    static final int ALTO_BLOQUE = 200; // filas por bloque raster

    static boolean imprimir(Context ctx, String base64) {
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um == null) return false;

            UsbDevice dev = buscar(um);
            UsbEndpoint out = dev == null ? null : endpointSalida(dev);
            if (dev == null || out == null) return false;

            if (!um.hasPermission(dev) && !pedirPermiso(ctx, um, dev)) return false;
            UsbInterface iface = interfazDe(dev, out);
            if (iface == null) return false;

            UsbDeviceConnection conn = um.openDevice(dev);
            if (conn == null) return false;
            try {
                if (!conn.claimInterface(iface, true)) return false;
                byte[] png = Base64.decode(base64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (bmp == null) return false;
                byte[] datos = armarEscPos(bmp);
                return enviar(conn, out, datos);
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    static UsbDevice buscar(UsbManager um) {
        // Primer dispositivo con un endpoint BULK OUT
        for (UsbDevice dev : um.getDeviceList().values()) {
            if (endpointSalida(dev) != null) return dev;
        }
        return null;
    }

    static UsbEndpoint endpointSalida(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
            }
        }
        return null;
    }

    static UsbInterface interfazDe(UsbDevice dev, UsbEndpoint ep) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                if (iface.getEndpoint(j).equals(ep)) return iface;
            }
        }
        return null;
    }

    static boolean pedirPermiso(Context ctx, UsbManager um, UsbDevice dev) {
        final CountDownLatch espera = new CountDownLatch(1);
        final boolean[] concedido = {false};
        BroadcastReceiver receptor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (ACTION_PERMISO.equals(intent.getAction())) {
                    concedido[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    espera.countDown();
                }
            }
        };
        IntentFilter filtro = new IntentFilter(ACTION_PERMISO);
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receptor, filtro);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        // Paquete explícito: solo esta app recibe el resultado del permiso
        Intent pending = new Intent(ACTION_PERMISO).setPackage(ctx.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, pending, flags);
        um.requestPermission(dev, pi);
        try {
            espera.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {}
        try { ctx.unregisterReceiver(receptor); } catch (Exception ignore) {}
        return concedido[0];
    }

    static byte[] armarEscPos(Bitmap src) throws Exception {
        Bitmap w = src.getWidth() > ANCHO_MAX
                ? Bitmap.createScaledBitmap(src, ANCHO_MAX,
                Math.max(1, Math.round(src.getHeight() * (ANCHO_MAX / (float) src.getWidth()))), true)
                : src;
        int width = w.getWidth();
        int height = w.getHeight();
        int[] pixels = new int[width * height];
        w.getPixels(pixels, 0, width, 0, 0, width, height);
        int bpl = (width + 7) / 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40}); // ESC @: inicializar

        byte[] linea = new byte[bpl];
        for (int y = 0; y < height; y += ALTO_BLOQUE) {
            int bloqueAlto = Math.min(ALTO_BLOQUE, height - y);
            out.write(new byte[]{0x1D, 0x76, 0x30, 0x00}); // GS v 0, modo normal
            out.write(bpl & 0xFF);
            out.write((bpl >> 8) & 0xFF);
            out.write(bloqueAlto & 0xFF);
            out.write((bloqueAlto >> 8) & 0xFF);
            for (int fila = 0; fila < bloqueAlto; fila++) {
                Arrays.fill(linea, (byte) 0);
                int base = (y + fila) * width;
                for (int x = 0; x < width; x++) {
                    int px = pixels[base + x];
                    int a = (px >>> 24) & 0xFF;
                    int g = ((px >> 16) & 0xFF) + ((px >> 8) & 0xFF) + (px & 0xFF);
                    g = (g * a + 3 * 255 * (255 - a)) / 255; // sobre papel blanco según alfa
                    if (g / 3 < 128) linea[x / 8] |= (byte) (0x80 >> (x % 8)); // negro -> bit en 1
                }
                out.write(linea);
            }
        }
        out.write(new byte[]{0x1B, 0x64, 0x04}); // ESC d 4: avanzar 4 líneas
        out.write(new byte[]{0x1D, 0x56, 0x01}); // GS V 1: corte parcial
        return out.toByteArray();
    }

    /**
     * Diagnóstico de lo que ve Android en el bus USB: cada dispositivo con sus
     * interfaces y si tiene un endpoint BULK OUT que buscar() aceptaría.
     */
    static String diagnostico(Context ctx) {
        try {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (um == null) return "UsbManager no disponible en este dispositivo.";
            Collection<UsbDevice> lista = um.getDeviceList().values();
            if (lista.isEmpty()) {
                return "Android no detecta NINGÚN dispositivo USB conectado (ni interno ni externo).\n\n" +
                       "Si la impresora es integrada, probablemente va por un puerto serial " +
                       "interno y no por USB Host — hace falta el SDK del fabricante, no basta " +
                       "con buscar por USB.";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(lista.size()).append(" dispositivo(s) USB detectado(s):\n\n");
            int i = 0;
            for (UsbDevice d : lista) {
                i++;
                sb.append(i).append(") ").append(d.getDeviceName()).append("\n");
                sb.append("   Fabricante/Producto (VID:PID): ")
                        .append(String.format("%04X:%04X", d.getVendorId(), d.getProductId()))
                        .append("\n");
                sb.append("   Clase dispositivo: ").append(d.getDeviceClass()).append("\n");
                sb.append("   Interfaces: ").append(d.getInterfaceCount());
                boolean tieneSalida = false;
                for (int ii = 0; ii < d.getInterfaceCount(); ii++) {
                    UsbInterface u = d.getInterface(ii);
                    sb.append("\n     - Interfaz ").append(ii)
                            .append(": clase=").append(u.getInterfaceClass())
                            .append(" subclase=").append(u.getInterfaceSubclass())
                            .append(", endpoints=").append(u.getEndpointCount());
                    for (int e = 0; e < u.getEndpointCount(); e++) {
                        UsbEndpoint ep = u.getEndpoint(e);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && ep.getDirection() == UsbConstants.USB_DIR_OUT) tieneSalida = true;
                    }
                }
                sb.append("\n   ¿Sirve para imprimir con buscar()?: ").append(tieneSalida ? "sí" : "no")
                        .append("\n\n");
            }
            return sb.toString();
        } catch (Exception e) {
            return "Error al listar USB: " + e.getMessage();
        }
    }

    static boolean enviar(UsbDeviceConnection conn, UsbEndpoint out, byte[] datos) {
        int max = 16384; // tamaño máximo de cada transferencia
        for (int off = 0; off < datos.length; ) {
            int len = Math.min(max, datos.length - off);
            int escrito = conn.bulkTransfer(out, datos, off, len, 8000);
            if (escrito < 0) return false;
            off += escrito;
        }
        return true;
    }
}
