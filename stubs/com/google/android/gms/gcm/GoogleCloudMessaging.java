// Stand-in for the GCM client of play-services-gcm, which no registry serves: only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_GCM = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_GCM : type;
    }

    /** A fresh registration id */
    public String register(String... senderIds) throws IOException {
        // Ignores senderIds and never fails, unlike the real client.
        return UUID.randomUUID().toString();
    }
}
