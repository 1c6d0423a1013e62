/*
 * Robolectric tests that drive MainActivity through registration, foreground and background
 * pushes, the keep-alive alarm and the page's JavaScript interface. start waits for the background
 * registration to load a page. push builds a quoted GCM intent, sends it through the receiver and
 * handles it directly in the service. background makes the process list report the app as cached.
 */
package com.ralrodor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHAT = "http://localhost:8080/chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private String url = CHAT;

    /** Starts MainActivity and waits until its GCM registration has loaded a page */
    private ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper so the
        // registration's runOnUiThread block can run. It returns even if nothing has loaded, and
        // the later assertions then fail.
        for (int i = 0; i < 500 && page(controller.get()).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private static ShadowWebView page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static HB_JavaScriptInterface hb(Activity activity) {
        // The object the activity registered under the JavaScript name HB.
        return (HB_JavaScriptInterface) page(activity).getJavascriptInterface("HB");
    }

    /** A GCM message, each value in quotes as the server sends it */
    private void push(String type, String token) throws Exception {
        Intent intent = new Intent().putExtra("message_type", type);
        String[] extras = {"url", url, "Jscript", "go()", "token", token, "title", "Hi", "message", "m",
                "messageDetail", "d", "notificationSound", "enable"};
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], "\"" + extras[i + 1] + "\"");
        }
        Field cache = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer"); // holds an older test's JobScheduler
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        new GcmBroadcastReceiver().onReceive(app, intent);
        // Checks that the receiver scheduled a job under the service's job id.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(GcmIntentService.SERVICE_JOB_ID));
        // Handles the same intent right away by calling onHandleWork on a newly created service,
        // instead of waiting for the job.
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleWork(intent);
        // Delivers anything posted to the main thread, such as a local broadcast, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void background() {
        // A single process marked IMPORTANCE_CACHED, so code that reads the running-process list
        // sees the app as not in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(process));
    }

    @Test
    public void startRegistersAndLoadsPageWithToken() throws Exception {
        MainActivity activity = start(null).get();
        SharedPreferences prefs = app.getSharedPreferences("MainActivity", 0);
        // The preferences file is named after MainActivity's simple name, and the stored version
        // is expected to be 1.
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals("http://localhost:8080/?token=" + prefs.getString("registration_id", null), page(activity).getLastLoadedUrl());
        assertTrue(((WebView) activity.findViewById(R.id.webView)).getSettings().getJavaScriptEnabled());
        assertNotNull(hb(activity));
    }

    @Test
    public void foregroundPushLoadsItsPageThenRunsItsScript() throws Exception {
        ShadowWebView page = page(start(null).get());
        String home = page.getLastLoadedUrl();
        // A deleted_messages event must not move the page.
        push("deleted_messages", "any");
        assertEquals(home, page.getLastLoadedUrl());
        // A null message_type counts as an ordinary message. The url was sent in quotes, so
        // expecting plain CHAT means the quotes are removed on the way.
        push(null, "any");
        assertEquals(CHAT, page.getLastLoadedUrl());
        // Firing onPageFinished by hand runs the pushed script go() once.
        page.getWebViewClient().onPageFinished(null, CHAT);
        assertEquals("javascript:go()", page.getLastLoadedUrl());
    }

    @Test
    public void backgroundPushNotifiesAndItsTapOpensThePage() throws Exception {
        // A stored registration that matches the push token "me" and version 1, so the push is not
        // treated as stale.
        app.getSharedPreferences("MainActivity", 0).edit().putString("registration_id", "me").putInt("appVersion", 1).commit();
        background();
        push(null, "me");
        PendingIntent first = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent;
        url = CHAT + "/2";
        push(null, "me"); // a newer notification for another page
        // Tapping the older notification must still open CHAT rather than CHAT/2, so each
        // notification keeps its own intent.
        Intent tap = shadowOf(first).getSavedIntent();
        ActivityController<MainActivity> controller = start(tap);
        ShadowWebView page = page(controller.get());
        assertEquals(CHAT, page.getLastLoadedUrl());
        // Uses up the script, so sending the same tap again through onNewIntent only reloads CHAT.
        page.getWebViewClient().onPageFinished(null, CHAT);
        controller.newIntent(tap);
        assertEquals(CHAT, page.getLastLoadedUrl());
    }

    @Test
    public void pushForStaleTokenAsksServerToDropIt() throws Exception {
        String[] asked = new String[1];
        // A loopback server on port 8080 that records each request path and replies 200 with no
        // body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        server.createContext("/", exchange -> {
            asked[0] = exchange.getRequestURI().toString();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        background();
        // Nothing is stored for token old:id, so it is stale; its colon is percent-encoded as %3A
        // in the expected query.
        push(null, "old:id");
        server.stop(0);
        assertEquals("/deleteRegID?token=old%3Aid", asked[0]);
    }

    @Test
    public void keepAliveAlarmSendsHeartbeats() throws Exception {
        start(null);
        // Reads back the intent held by the PendingIntent of the alarm that start scheduled.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(GcmKeepAliveBroadcastReceiver.class.getName(), alarm.getComponent().getClassName());
        // Calls the receiver directly instead of waiting for the alarm, then checks that both
        // heartbeats were sent in order.
        new GcmKeepAliveBroadcastReceiver().onReceive(app, alarm);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.google.android.intent.action.GTALK_HEARTBEAT", sent.get(0).getAction());
        assertEquals("com.google.android.intent.action.MCS_HEARTBEAT", sent.get(1).getAction());
    }

    @Test
    public void pagePlaysInAppNotificationSound() throws Exception {
        MainActivity activity = start(null).get();
        Uri sound = Uri.parse("android.resource://com.ralrodor/" + R.raw.notification);
        // Registers the raw sound URI with a 200 ms duration and no preparation delay so the
        // shadow player accepts it; the listener captures that player's shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        hb(activity).playInAppNotificationSound();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    }

    @Test
    public void pageSharesAndPlaysVideo() throws Exception {
        MainActivity activity = start(null).get();
        hb(activity).androidShare(CHAT, "Look");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps a share intent whose text is the title, a space, then the url.
        assertEquals("Look " + CHAT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        hb(activity).playVideo(CHAT);
        assertEquals(Uri.parse(CHAT), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pageScansBarcodeOnceCameraIsGranted() throws Exception {
        MainActivity activity = start(null).get();
        ShadowActivity shadow = shadowOf(activity);
        hb(activity).scanBarcode();
        // Without camera permission, the first call is expected to start a request under code 2.
        assertEquals(2, shadow.getNextStartedActivityForResult().requestCode);
        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadow.getNextStartedActivityForResult());

        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        // Registers a package that handles the zxing SCAN intent, so a scanner appears to be
        // installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(scanner.activityInfo.packageName + ".SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        shadowOf(app).grantPermissions(camera);
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
        assertEquals("javascript:scanBarcodeResult('4711')", page(activity).getLastLoadedUrl());
        // A cancelled result with no data must leave the last loaded URL unchanged.
        shadow.receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:scanBarcodeResult('4711')", page(activity).getLastLoadedUrl());
    }
}
