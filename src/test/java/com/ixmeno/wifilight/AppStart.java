package com.ixmeno.wifilight;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.server.IxmenoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric, lets it settle, prints what the
 * screen shows and writes target/screen.png. Not a test (surefire runs it only when named):
 * mvn test -Dtest=AppStart [-Dstart=class] [-Dextras=k=v,...] [-Daction=...] [-Dseconds=n]
 * [-Dscan=SSID/BSSID/capabilities/level;...] [-Dseed=spots.json]. The server stand-in runs on the
 * app's server port (7799) for the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IxmenoServer server = IxmenoServer.start(Integer.getInteger("ixmeno.server.port", 7799),
                System.getProperty("seed", "stubs/com/ixmeno/server/seed.json"));
        List<ScanResult> scan = new ArrayList<>();
        for (String spot : System.getProperty("scan", "").split(";")) {
            String[] f = spot.split("/");
            if (f.length == 4) scan.add(ShadowScanResult.newInstance(f[0], f[1], f[2], Integer.parseInt(f[3]), 2412));
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(scan);
        Class<?> target = Class.forName(System.getProperty("start", "com.ixmeno.wifilight.ui.MapsActivity"));
        Intent intent = new Intent(context, target);
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = null;
        if (target.getName().startsWith("com.ixmeno.lib") && !Service.class.isAssignableFrom(target)) {
            // the library's screens bind its service: Robolectric hands them the binder of a created one
            Service service = Robolectric.buildService(SettingsCommon.cServiceClass.asSubclass(Service.class)).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, SettingsCommon.cServiceClass), service.onBind(new Intent()));
        }
        if (Activity.class.isAssignableFrom(target)) {
            activity = Robolectric.buildActivity(target.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(target)) {
            Robolectric.buildService(target.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(target)) {
            ((BroadcastReceiver) target.getDeclaredConstructor().newInstance()).onReceive(context, intent);
        }
        if (!scan.isEmpty()) {
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            ServiceClient client = new ServiceClient(context, ServiceClient.ClientType.CUT_GUI);
            client.addListener((action, data, extras) -> System.out.println("== service: " + action + " " + extras));
            client.send("get networks", null, null);
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "6"));
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null) System.out.println("== started " + next);
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + target.getName());
            print(root, "  ");
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + png.getAbsolutePath());
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof MapView) {
            for (Overlay overlay : ((MapView) view).getOverlays()) {
                if (overlay instanceof Marker) {
                    Marker m = (Marker) overlay;
                    System.out.println(indent + "  pin " + m.getPosition() + " " + m.getSnippet());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
