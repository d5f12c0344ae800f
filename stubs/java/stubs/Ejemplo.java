package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltanix.tablet.MainActivity;
import com.eltanix.tablet.NodeService;
import com.eltanix.tablet.R;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for Android's host part of the start (run by stubs/arrancar.sh, not a test): launches
 * the real MainActivity on a wifi at 127.0.0.1, chooses "ser caja" as the cashier would, runs the
 * NodeService that the app starts and keeps the main looper going in real time, so the till
 * answers on http://127.0.0.1:8080 until stopped. Prints what the screen shows as it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    @Test
    public void arrancar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreFalso.class, "media");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        MainActivity act = Robolectric.setupActivity(MainActivity.class);
        act.findViewById(R.id.btnSerCaja).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(NodeService.class, servicio).create().startCommand(0, 1);

        TextView estado = act.findViewById(R.id.estado);
        WebView web = act.findViewById(R.id.web);
        String visto = "";
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String ahora = "estado: " + estado.getText() + " | página: " + shadowOf(web).getLastLoadedUrl()
                    + " | aviso: " + ShadowToast.getTextOfLatestToast();
            if (!ahora.equals(visto)) System.out.println(visto = ahora);
            Thread.sleep(1000);
        }
    }
}
