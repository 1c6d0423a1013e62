/*
 * On each broadcast it logs a heartbeat line, creates a new GcmKeepAlive for the given context and
 * calls its broadcastIntents.
 */
package com.ralrodor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmKeepAliveBroadcastReceiver extends BroadcastReceiver {

    private GcmKeepAlive gcmKeepAlive;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("heart beat","inside gcm keep alive receiver");
        gcmKeepAlive=new GcmKeepAlive(context);
        gcmKeepAlive.broadcastIntents();
    }

}
