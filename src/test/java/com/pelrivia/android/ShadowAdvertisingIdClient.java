// Stand-in for Google Play services' advertising id service, for Robolectric: answers
// AdvertisingIdClient.getAdvertisingIdInfo with the id and limit flag that its caller sets.
package com.pelrivia.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    /**
     * Volatile because tests set it on their own thread and UpdateAdvertisingInfo reads it on a
     * worker thread.
     */
    static volatile AdvertisingIdClient.Info info;

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return info;
    }
}
