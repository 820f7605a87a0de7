// Stand-in for Google Play services' advertising ID client, which needs Play services on the
// device. It answers the ID a device gives when ad tracking is limited: all zeros.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    /**
     * Context is ignored and main-thread calls succeed, unlike Play services, which throws there.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return "00000000-0000-0000-0000-000000000000";
        }
    }
}
