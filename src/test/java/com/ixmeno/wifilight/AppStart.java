package com.ixmeno.wifilight;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric, lets it settle, prints what the
 * screen shows and writes target/screen.png. Not a test (surefire runs it only when named):
 * mvn test -Dtest=AppStart [-Dstart=class] [-Dextras=k=v,...] [-Daction=...] [-Dseconds=n]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Class<?> target = Class.forName(System.getProperty("start", "com.ixmeno.wifilight.ui.MapsActivity"));
        Intent intent = new Intent(context, target);
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = null;
        if (Activity.class.isAssignableFrom(target)) {
            activity = Robolectric.buildActivity(target.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(target)) {
            Robolectric.buildService(target.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (BroadcastReceiver.class.isAssignableFrom(target)) {
            ((BroadcastReceiver) target.getDeclaredConstructor().newInstance()).onReceive(context, intent);
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "6"));
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        if (activity == null && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null) {
            System.out.println("== no screen started");
        }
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
