/*
 * Handles incoming GCM push messages as queued background work. enqueueWork queues an intent under
 * a fixed job ID, and onHandleWork passes it to onHandleIntent. That method trims one character
 * from each end of every extra and then routes the message. When this app's process is in the
 * foreground, the message goes to the running UI by local broadcast. Otherwise its token is
 * compared with the stored registration ID, and either a notification that opens MainActivity is
 * posted or the server is asked to delete the token. The stored ID counts only when it was saved
 * with the current app versionCode.
 */
package com.ralrodor;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class GcmIntentService extends JobIntentService {
    public static final String PROPERTY_REG_ID = "registration_id";
    static final String PROPERTY_APP_VERSION = "appVersion";
    static final String TAG = "GcmIntentService";
    // Job-ID
    static final int SERVICE_JOB_ID = 50;

    /**
     * Entry point for callers; the queued intent is later delivered to onHandleWork on a
     * background worker thread, not the main thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    // Receive
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // getMessageType classifies the intent; only the MESSAGE_TYPE_GCM kind is acted on below,
        // while other kinds just reach the completion call at the end.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                try {
                    if(isAppForeground()){
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
                        // The action name comes from a string resource, so any receiver registered
                        // locally for that action gets the url, Jscript and token extras.
                        Intent intentJS = new Intent(getString(R.string.JS_action_intent));
                        // substring(1, length - 1) drops the first and last character, e.g. a
                        // 5-character value "abc" with a wrapping mark at each end yields abc; a
                        // missing extra makes getString return null, which throws here and lands
                        // in the catch below, so nothing is sent.
                        intentJS.putExtra("url", extras.getString("url").substring(1, extras.getString("url").length() - 1));
                        intentJS.putExtra("Jscript", extras.getString("Jscript").substring(1, extras.getString("Jscript").length() - 1));
                        intentJS.putExtra("token", extras.getString("token").substring(1, extras.getString("token").length() - 1));
                        broadcaster.sendBroadcast(intentJS);
                    }else{
                        // getRegistrationId gives no ID when none is stored or it was saved under
                        // another app version, so a non-empty token then falls through to
                        // deleteDuplicateRegID.
                        String regid = getRegistrationId(getApplicationContext());
                        // Only messages addressed to this device's current registration ID are
                        // shown; a token for any other ID is treated as stale.
                        if(regid.equals(extras.getString("token").substring(1, extras.getString("token").length() - 1))){
                            sendNotification(extras.getString("url").substring(1, extras.getString("url").length() - 1),
                                    extras.getString("Jscript").substring(1, extras.getString("Jscript").length() - 1),
                                    extras.getString("title").substring(1, extras.getString("title").length() - 1),
                                    extras.getString("message").substring(1, extras.getString("message").length() - 1),
                                    extras.getString("messageDetail").substring(1, extras.getString("messageDetail").length() - 1),
                                    extras.getString("token").substring(1, extras.getString("token").length() - 1),
                                    extras.getString("notificationSound").substring(1, extras.getString("notificationSound").length() - 1));
                        }else{
                            // This network call runs synchronously on the worker thread, which is
                            // allowed because onHandleWork is not on the main thread.
                            deleteDuplicateRegID(extras.getString("token").substring(1, extras.getString("token").length() - 1));
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from a missing extra, is only printed, so the
                    // log line and completion call below still run.
                    e.printStackTrace();
                }
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Reached whether the message was shown, broadcast, skipped or failed inside the try block
        // above.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Scans running processes for one with this app's uid at IMPORTANCE_FOREGROUND; a process with
     * the same uid at lower importance, such as a background service, gives false.
     */
    private boolean isAppForeground() {

        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = mActivityManager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = i.next();
            if (info.uid == getApplicationInfo().uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    // Notification
    private void sendNotification(String url, String Jscript, String title, String msg, String messageDetail, String token, String soundEnable) {

        // Builds a notification that reopens MainActivity; the url, Jscript and token extras are
        // added only when url is non-empty, so a message without a url just brings the app up.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent_redirect = new Intent(this, MainActivity.class);

        if (url != null && !url.isEmpty()) {
            intent_redirect.putExtra("url", url);
            intent_redirect.putExtra("Jscript", Jscript);
            intent_redirect.putExtra("token", token);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the stack, which then
        // receives the extras through onNewIntent rather than as a new instance.
        intent_redirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent_redirect.addCategory(Intent.CATEGORY_LAUNCHER);
        // The request code is the hash of url plus Jscript, so different pairs get separate
        // PendingIntents, while a repeated pair reuses one and FLAG_UPDATE_CURRENT overwrites its
        // extras with the newest token.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (url + Jscript).hashCode(),
                intent_redirect, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri sound = Uri.parse("android.resource://" + getPackageName()+ "/" + R.raw.notification);

        String channelId = "channelChat";
        // Notification channels exist from Android 8.0; creating one again with the same ID on
        // every message does not reset its importance or settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, "Chat", importance);
            mChannel.setDescription("對話");
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder;
        // Only the exact string "enable" adds the custom sound; the two builders are otherwise
        // identical, and the vibration pattern {10, 1000} waits 10 ms then vibrates for 1000 ms.
        if(soundEnable.equals("enable")) {
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.notify))
                    .setContentText(messageDetail)
                    .setTicker(msg)
                    .setAutoCancel(true).setVibrate(new long[]{10, 1000})
                    .setSound(sound)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        } else {
            mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.notify))
                    .setContentText(messageDetail)
                    .setTicker(msg)
                    .setAutoCancel(true).setVibrate(new long[]{10, 1000})
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }
        mBuilder.setContentIntent(contentIntent);
        Random rand = new Random();
        // A random ID from 0 to Integer.MAX_VALUE - 1 makes each message its own notification
        // instead of replacing the previous one.
        int NOTIFICATION_ID = rand.nextInt(Integer.MAX_VALUE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    // Ask the app server to drop a stale Registration ID
    public void deleteDuplicateRegID(String token) {
        // Requests the server base URL from resources plus deleteRegID with the URL-encoded token,
        // e.g. a token a+b is sent as a%2Bb; getResponseCode is what actually performs the
        // request, and failures are only logged.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.url)
                    + "deleteRegID?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
            Log.i(TAG, "deleteRegID: " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            Log.e(TAG, "deleteRegID failed", e);
        }
    }

    // Preferences holding the registration ID
    private SharedPreferences getGCMPreferences(Context context) {
        // Reads the preferences file named after MainActivity's simple name through this service
        // rather than the passed context, so it sees the ID stored under that name.
        return getSharedPreferences(MainActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    // Get Registration ID
    private String getRegistrationId(Context context) {

        SharedPreferences prefs = getGCMPreferences(context);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // A missing version reads as Integer.MIN_VALUE and so never matches; a stored version of 3
        // against an installed 4 also returns no ID.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Returns the installed versionCode; failure to find the app's own package is rethrown
     * unchecked, so callers handle no checked exception.
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
