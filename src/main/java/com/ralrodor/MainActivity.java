/*
 * Shows a JavaScript-enabled WebView, registers with GCM on a background thread, then loads either
 * the home page carrying the token or a page named by a push. Pushes arrive as the launch intent,
 * through onNewIntent, or as a local broadcast, and all of them go through loadPush. loadPush
 * stores a script that the WebViewClient runs once that page finishes. Permission and barcode-scan
 * results are passed back to the page.
 */
package com.ralrodor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;

public class MainActivity extends Activity {
    static final String TAG = "MainActivity";
    /**
     * Four minutes in milliseconds: 4 * 60 * 1000 = 240000.
     */
    static final long KEEP_ALIVE_INTERVAL = 4 * 60 * 1000;

    private WebView webView;
    private HB_JavaScriptInterface hb;
    // Script of a push, run once its page has finished
    private String Jscript;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPush(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        hb = new HB_JavaScriptInterface(this);
        webView.addJavascriptInterface(hb, "HB");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs the pending script only once and then clears it, so later page loads run
                // nothing.
                if (Jscript != null) {
                    webView.loadUrl("javascript:" + Jscript);
                    Jscript = null;
                }
            }
        });
        // Paired with the unregister in onDestroy, so a destroyed activity stops receiving pushes.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(getString(R.string.JS_action_intent)));

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every onCreate,
        // so setRepeating replaces the earlier alarm instead of adding one. It fires one interval
        // from now and then every interval.
        PendingIntent keepAlive = PendingIntent.getBroadcast(this, 0,
                new Intent(this, GcmKeepAliveBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, keepAlive);

        // Started only after the WebView exists, because the thread later posts page loads into
        // it.
        new Thread(this::registerInBackground).start();
    }

    // Register with GCM, store the Registration ID, then load the page (or the push that opened the app)
    private void registerInBackground() {
        try {
            // A blocking network call, so it runs off the main thread; on IOException only a log
            // is written and no page ever loads.
            String regid = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_sender_id));
            getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).edit()
                    .putString(GcmIntentService.PROPERTY_REG_ID, regid)
                    .putInt(GcmIntentService.PROPERTY_APP_VERSION, GcmIntentService.getAppVersion(this))
                    .apply();
            runOnUiThread(() -> {
                if (!loadPush(getIntent())) {
                    webView.loadUrl(getString(R.string.url) + "?token=" + regid);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "Registration failed", e);
        }
    }

    // Load the page of a push, if it names one
    private boolean loadPush(Intent intent) {
        String url = intent.getStringExtra("url");
        // A null or empty url returns false and leaves any earlier Jscript in place.
        if (url == null || url.isEmpty()) {
            return false;
        }
        // May be null, in which case onPageFinished runs nothing.
        Jscript = intent.getStringExtra("Jscript");
        webView.loadUrl(url);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadPush(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, is ignored rather than
        // indexed.
        if (requestCode == HB_JavaScriptInterface.Permission_ScanBarcode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hb.scanBarcode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null for request codes that are not the scanner's; contents are null when the scan is
        // cancelled. Either case leaves the page alone.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && scan.getContents() != null) {
            webView.loadUrl("javascript:scanBarcodeResult('" + scan.getContents() + "')");
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }
}
