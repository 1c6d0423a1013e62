/*
 * Exposes methods to JavaScript in a WebView, each acting through the Activity passed in. The
 * methods play the bundled notification sound, open a share chooser, start a barcode scan after a
 * camera permission check, and open a video URL in whichever app handles it.
 */
package com.ralrodor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.google.zxing.integration.android.IntentIntegrator;

public class HB_JavaScriptInterface {

    /**
     * Request code passed to requestPermissions; the activity's permission result callback
     * receives this value for the camera request.
     */
    static final int Permission_ScanBarcode = 2;

    private Activity activity;

    /** Instantiate the interface and set the activity */
    public HB_JavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    /** play in app notification sound*/
    @JavascriptInterface
    public void playInAppNotificationSound() {
        Uri sound = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.notification);
        MediaPlayer mediaPlayer = MediaPlayer.create(activity, sound);
        mediaPlayer.setLooping(false);
        // Each call creates a new MediaPlayer, so it is released when playback completes.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    @JavascriptInterface
    public void androidShare(String url, String text){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Text and URL are joined with one space, e.g. "Look" and "page" become "Look page".
        sendIntent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    @JavascriptInterface
    public void scanBarcode(){
        // On these versions without camera permission, the call only asks for it and returns; no
        // scan starts, so scanning must be triggered again after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, Permission_ScanBarcode);
        } else {
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.initiateScan();
        }

    }

    @JavascriptInterface
    public void playVideo(String videoUrl){
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
    }
}
