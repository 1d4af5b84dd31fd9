/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves here.
 * Only the members StoreList calls: register hands out a fresh registration token.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Sender IDs are ignored; Google's real call registers over the network.
     */
    public String register(String... senderIds) throws IOException {
        return UUID.randomUUID().toString();
    }
}
