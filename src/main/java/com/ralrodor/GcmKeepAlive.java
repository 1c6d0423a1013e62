/*
 * Holds a Context and, on each call to broadcastIntents, sends two broadcasts that carry only an
 * action, always in the same order.
 */
package com.ralrodor;

import android.content.Context;
import android.content.Intent;

public class GcmKeepAlive {

    private Context context;

    public GcmKeepAlive(Context context) {
        this.context = context;
    }

    /** Heartbeats that keep the GCM connection open */
    public void broadcastIntents() {
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }
}
