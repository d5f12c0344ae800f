/*
 * Tests UsbImpresora: imprimir returns false with no printer and true once Ayuda.impresora()
 * supplies one. armarEscPos must turn a bitmap into an exact ESC/POS raster command, where only
 * opaque dark pixels print. When permission is missing, printing asks for it and succeeds only if
 * a broadcast grants it. diagnostico must report the device's ids and a yes for buscar().
 */
package com.eltanix.tablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbImpresoraTest {

    @Test
    public void imprimeElPngComoRasterEscPos() throws Exception {
        Context app = Ayuda.app();
        assertFalse("sin impresora no imprime", UsbImpresora.imprimir(app, Ayuda.PNG));
        Ayuda.impresora();
        assertTrue(UsbImpresora.imprimir(app, Ayuda.PNG));

        byte[] png = Base64.decode(Ayuda.PNG, Base64.DEFAULT);
        // The same PNG that imprimir receives as Base64, decoded here so its command bytes can be
        // checked directly.
        byte[] datos = UsbImpresora.armarEscPos(BitmapFactory.decodeByteArray(png, 0, png.length));
        // The GS v 0 header gives mode 0, then width in bytes and height in dots, each as low byte
        // then high byte, so 2,0 means 2. Each raster byte packs eight dots with the leftmost in
        // the high bit, so 0x01 is the last dot of a 16-dot row.
        assertArrayEquals(new byte[]{
                0x1B, 0x40,                         // ESC @
                0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, // GS v 0: 2 bytes por fila, 2 filas
                (byte) 0xFF, 0x00,                  // fila 0: 8 puntos negros
                0x00, 0x01,                         // fila 1: el último punto
                0x1B, 0x64, 0x04,                   // avance
                0x1D, 0x56, 0x01 }, datos);         // corte

        // Lo transparente es papel: solo el segundo punto, negro opaco, se imprime.
        datos = UsbImpresora.armarEscPos(Bitmap.createBitmap(
                new int[]{ 0x00000000, 0xFF000000 }, 2, 1, Bitmap.Config.ARGB_8888));
        // The 2-byte ESC @ and the 8-byte GS v 0 header put the first raster byte at index 10.
        // Only dot 1 of the 2x1 bitmap is opaque black, so bit 6 is set: 0x40.
        assertArrayEquals(new byte[]{ 0x40 }, java.util.Arrays.copyOfRange(datos, 10, 11));
    }

    @Test
    public void pidePermisoYSoloImprimeSiSeConcede() throws Exception {
        UsbDevice dev = Ayuda.impresora();
        // Revoking access makes imprimir take the permission-request path for both calls below.
        shadowOf((UsbManager) Ayuda.app().getSystemService(Context.USB_SERVICE))
                .revokePermission(dev, Ayuda.app().getPackageName());
        assertFalse(imprimirRespondiendo(false));
        assertTrue(imprimirRespondiendo(true));
    }

    /** Imprime en otro hilo mientras el sistema contesta el pedido de permiso. */
    static boolean imprimirRespondiendo(boolean concedido) throws Exception {
        // imprimir runs on its own thread because it waits for the permission answer, which this
        // thread must send.
        FutureTask<Boolean> impresion = new FutureTask<>(() -> UsbImpresora.imprimir(Ayuda.app(), Ayuda.PNG));
        new Thread(impresion).start();
        // The broadcast is sent inside the polled condition, so it is repeated on every check
        // until the print task finishes, not sent just once.
        Ayuda.esperar(() -> {
            Ayuda.app().sendBroadcast(new Intent(UsbImpresora.ACTION_PERMISO)
                    .setPackage(Ayuda.app().getPackageName())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, concedido));
            return impresion.isDone();
        });
        // Returns imprimir's result; an exception thrown there comes back wrapped in an
        // ExecutionException.
        return impresion.get();
    }

    @Test
    public void diagnosticoDaIdsYSiSirve() {
        Ayuda.impresora();
        String texto = UsbImpresora.diagnostico(Ayuda.app());
        // The text must carry the vendor and product ids of the device that Ayuda.impresora() sets
        // up; on failure the whole text is the assertion message.
        assertTrue(texto, texto.contains("(VID:PID): 0416:5011"));
        assertTrue(texto, texto.contains("buscar()?: sí"));
    }
}
