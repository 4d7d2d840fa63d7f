// Stand-in for Google Play services' GoogleCloudMessaging (push needs Play services): reads the type of
// a received push message from its intent, and gives out the registration id of the install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** A new registration id for push messages to this install; no Play services here, so it is a random token. */
    public String register(String... senderIds) {
        return java.util.UUID.randomUUID().toString();
    }

    /** The intent's "message_type" extra; a plain message carries none and is "gcm". */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
