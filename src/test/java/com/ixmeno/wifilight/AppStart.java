/*
 * Runs one app component under Robolectric against local HTTP servers and prints what it ends up
 * showing. standIns starts the servers and publishes their addresses as system properties before
 * the app is created and reads them. start builds the device state: spots files, Play packages, a
 * Wi-Fi scan and connection, and a GPS fix. It then launches the chosen activity, service, widget
 * provider or receiver and advances the main looper for the requested seconds, while download
 * serves queued DownloadManager requests. Afterwards it prints any started activity, showing
 * dialog, view tree, widget views and notifications, and saves a PNG of the activity's window.
 */
package com.ixmeno.wifilight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.speedtest.SpeedTesterService;
import com.ixmeno.server.DataServer;
import com.ixmeno.server.DirectionsServer;
import com.ixmeno.server.GeocodeServer;
import com.ixmeno.server.IxmenoServer;
import com.ixmeno.server.SpeedTestServer;
import com.ixmeno.server.StaticMapServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app under Robolectric, lets it settle, prints what the
 * screen shows and writes target/screen.png. Not a test (surefire runs it only when named):
 * mvn test -Dtest=AppStart [-Dstart=class] [-Dextras=k=v,...] [-Daction=...] [-Dseconds=n]
 * [-Dscan=SSID/BSSID/capabilities/level;...] [-Dlocation=lat,lng] [-Dseed=spots.json]. The server
 * stand-in runs on the app's server port (7799) for the run, the other stand-ins on free loopback
 * ports, with the settings (system properties) not given on the command line pointed at them; the
 * Android log and a showing dialog are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.TableGeocoder.class)
public class AppStart {

    /**
     * server is static so that start can stop it at the end; data is the fresh temporary directory
     * the data server serves from and start fills.
     */
    private static IxmenoServer server;
    private static File data;

    /** runs before the app is created, which reads the settings */
    @BeforeClass
    public static void standIns() throws Exception {
        // The port can be changed with -Dixmeno.server.port, and -Dseed picks the file the server
        // starts from.
        server = IxmenoServer.start(Integer.getInteger("ixmeno.server.port", 7799),
                System.getProperty("seed", "stubs/com/ixmeno/server/seed.json"));
        // Port 0 lets the system pick a free port; the chosen port then goes into both the
        // check-server address and the squares URL.
        int site = server.startSite(0);
        String maps = StaticMapServer.start(0).getUrl();
        data = Files.createTempDirectory("data-server").toFile();
        // Every value goes through setting, so a property already given with -D on the command
        // line wins over the local server's address.
        setting("ixmeno.check.server", "127.0.0.1:" + site);
        setting("ixmeno.map.squares.url", "http://127.0.0.1:" + site + "/wifi");
        setting("ixmeno.map.image.url", maps);
        setting("ixmeno.streetview.url", maps);
        setting("ixmeno.speedtest.site", SpeedTestServer.start(0, 4000000L).getUrl());
        setting("ixmeno.data.url", DataServer.start(0, data.getPath()).getUrl());
        setting("ixmeno.route.url", DirectionsServer.start(0).getUrl());
        setting("ixmeno.geocode.url", GeocodeServer.start(0).getUrl());
        // Sends Robolectric's Android log to standard output, so it appears in the run's console
        // with the printed results.
        setting("robolectric.logging", "stdout");
    }

    private static void setting(String name, String value) {
        // Only an absent property is set; an empty value given on the command line counts as given
        // and is kept.
        if (System.getProperty(name) == null) System.setProperty(name, value);
    }

    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // the data server's files: the spots database the app ships and an empty reviews archive
        Files.copy(Paths.get("src/main/assets/spots-1000.sqlite"), new File(data, "wifi_spots.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase reviews = SQLiteDatabase.openOrCreateDatabase(new File(data, "wifi_reviews.db"), null);
        // Only the table is created, so the reviews archive the data server offers holds no rows.
        reviews.execSQL("create table if not exists wifi_reviews (ID text primary key, REVIEWS text)");
        reviews.close();
        // Runs before the target is launched, so any check for the Play packages during start-up
        // finds them installed.
        Host.installPlayServices(context);
        List<ScanResult> scan = new ArrayList<>();
        // Each entry reads SSID/BSSID/capabilities/level, for example
        // "Cafe/00:11:22:33:44:55/[WPA2]/-50", and becomes a result at 2412 MHz. Entries without
        // exactly four fields are skipped, including the empty default, which splits to one empty
        // field. A level that is not a number throws NumberFormatException.
        for (String spot : System.getProperty("scan", "").split(";")) {
            String[] f = spot.split("/");
            if (f.length == 4) scan.add(ShadowScanResult.newInstance(f[0], f[1], f[2], Integer.parseInt(f[3]), 2412));
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(scan);
        if (!scan.isEmpty()) {
            // the device is on Wi-Fi, joined to the first network of the scan
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID(scan.get(0).SSID);  // WifiInfo quotes it itself
            shadowOf(joined).setBSSID(scan.get(0).BSSID);
            shadowOf(wifi).setConnectionInfo(joined);
            // Reports a connected Wi-Fi network as active, so connectivity checks agree with the
            // joined WifiInfo.
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        // "48.85,2.29" splits into two fields and gives a fix; any other value, including the
        // empty default, leaves no fix and grants no location permissions.
        String[] fix = System.getProperty("location", "").split(",");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (fix.length == 2) {
            // the device has a GPS fix there, which the app may read
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            here.setLatitude(Double.parseDouble(fix[0]));
            here.setLongitude(Double.parseDouble(fix[1]));
            // The fix is stamped with the current time rather than left at zero.
            here.setTime(System.currentTimeMillis());
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        // A misspelled -Dstart throws ClassNotFoundException here, ending the run before anything
        // is launched.
        Class<?> target = Class.forName(System.getProperty("start", "com.ixmeno.wifilight.ui.MapsActivity"));
        Intent intent = new Intent(context, target);
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        // Extras come as "k=v,k2=v2" and are all put as strings. The limit of 2 keeps later '=' in
        // the value, so "url=a=b" gives url → "a=b", and a pair without '=' is dropped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
        }
        Activity activity = null;
        int widget = 0;
        // Only non-service classes under com.ixmeno.lib get these binders; the service bound is
        // whatever class SettingsCommon.cServiceClass names.
        if (target.getName().startsWith("com.ixmeno.lib") && !Service.class.isAssignableFrom(target)) {
            // the library's screens bind its service: Robolectric hands them the binder of a created one
            Service service = Robolectric.buildService(SettingsCommon.cServiceClass.asSubclass(Service.class)).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(context, SettingsCommon.cServiceClass), service.onBind(new Intent()));
            // and the speed test screen its tester
            Intent tester = new Intent(context, SpeedTesterService.class);
            // Registered by intent, so a bind to SpeedTesterService receives the binder of the
            // tester created here.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(tester, tester.getComponent(),
                    Robolectric.buildService(SpeedTesterService.class, tester).create().get().onBind(tester));
        }
        if (Activity.class.isAssignableFrom(target)) {
            // setup takes the activity through create, start, resume and visible, so its window
            // has a decor view for the later print and screenshot.
            activity = Robolectric.buildActivity(target.asSubclass(Activity.class), intent).setup().get();
        } else if (Service.class.isAssignableFrom(target)) {
            // startCommand(0, 1) delivers the intent with no flags and start id 1, as a first
            // start.
            Robolectric.buildService(target.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else if (AppWidgetProvider.class.isAssignableFrom(target)) {
            // placed on the home screen, in the first layout its provider info names
            ActivityInfo info = context.getPackageManager().getReceiverInfo(new ComponentName(context, target), PackageManager.GET_META_DATA);
            // The receiver's metadata names its widget provider XML. The loop skips to its first
            // start tag so that initialLayout can be read, giving 0 if the attribute is absent.
            XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
            while (xml.getEventType() != XmlResourceParser.START_TAG) xml.next();
            widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(target.asSubclass(AppWidgetProvider.class),
                    xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        } else if (BroadcastReceiver.class.isAssignableFrom(target)) {
            ((BroadcastReceiver) target.getDeclaredConstructor().newInstance()).onReceive(context, intent);
        }
        // The fix is delivered only after launch, so location listeners the launched component
        // registered receive it.
        if (fix.length == 2) shadowOf(locations).simulateLocation(here);
        if (!scan.isEmpty()) {
            // After launch the scan is announced and the service is asked for "get networks"
            // through a ServiceClient; every reply reaching the listener is printed.
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            ServiceClient client = new ServiceClient(context, ServiceClient.ClientType.CUT_GUI);
            client.addListener((action, data, extras) -> System.out.println("== service: " + action + " " + extras));
            client.send("get networks", null, null);
        }
        int seconds = Integer.parseInt(System.getProperty("seconds", "6"));
        // Each pass advances the main looper clock by 100 ms, so the default of 6 seconds gives 60
        // passes and 6 s of app time. The 20 ms real sleep lets background threads run, and each
        // pass serves at most one download.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            download(context);
        }
        // A final idle runs whatever is already due without advancing the clock further.
        ShadowLooper.idleMainLooper();
        // peek leaves the intent queued, and only the next started activity is printed.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null) System.out.println("== started " + next);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle()
                    + (dialog instanceof AlertDialog ? " | " + shadowOf((AlertDialog) dialog).getMessage() : ""));
        }
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen " + target.getName());
            print(root, "  ");
            // A root never laid out has width or height 0, which createBitmap rejects, so each
            // side is at least 1 pixel.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            // Creates the target directory when it does not exist yet, so the write does not fail.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot " + png.getAbsolutePath());
        }
        if (widget != 0) {
            System.out.println("== widget " + target.getName());
            print(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget), "  ");
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        server.stop();
    }

    /** the system's downloader: fetches the next request not done yet to its destination and announces it */
    private static void download(Context context) throws Exception {
        // Robolectric's DownloadManager only records requests, so this loop does the fetching. Ids
        // are tried from 0 while seen counts the requests found, so ids with gaps are passed over.
        // For example, requests at ids 1 and 3 give a count of 2 and end the loop after id 3.
        ShadowDownloadManager downloads = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0, seen = 0; seen < downloads.getRequestCount(); id++) {
            DownloadManager.Request r = downloads.getRequest(id);
            if (r != null) seen++;
            // Requests already marked successful are skipped, so each request is fetched once
            // across the many calls from start.
            if (r == null || shadowOf(r).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            // A failing URL throws out of download and ends the run.
            try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(shadowOf(r).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("== downloaded " + shadowOf(r).getUri());
            // The completion broadcast carries the request id so a receiver can match it, and the
            // return limits each call to one download.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            return;
        }
    }

    /**
     * Prints the view tree depth first, one line per view, indented two spaces per level. A view
     * that is not VISIBLE is left out together with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only views with a positive id get a resource name, and a TextView's text is added in
        // quotes.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // osmdroid markers are overlays rather than child views, so they are printed as pin lines
        // under their map view.
        if (view instanceof MapView) {
            for (Overlay overlay : ((MapView) view).getOverlays()) {
                if (overlay instanceof Marker) {
                    Marker m = (Marker) overlay;
                    System.out.println(indent + "  pin " + m.getPosition() + " " + m.getSnippet());
                }
            }
        }
        if (view.getContext() instanceof FragmentActivity) {
            // the Google Maps stand-in draws no markers: its map's markers as the pins above
            for (Fragment f : ((FragmentActivity) view.getContext()).getSupportFragmentManager().getFragments()) {
                // The fragment is matched by its view being this view, so its pins are printed
                // under the map fragment's own line.
                if (f instanceof SupportMapFragment && f.getView() == view) {
                    for (com.google.android.gms.maps.model.Marker m : ((SupportMapFragment) f).getMap().getMarkers()) {
                        System.out.println(indent + "  pin " + m.getPosition().latitude + "," + m.getPosition().longitude + " "
                                + (m.getTitle() != null ? m.getTitle() + " " : "") + m.getSnippet());
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws for ids that do not come from resources, such as generated ones;
     * those views print without a name rather than ending the run.
     */
    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
