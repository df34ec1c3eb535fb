// Stand-in for the advertising id client: there is no advertising id here, so lookups always fail.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public final class AdvertisingIdClient {
    private AdvertisingIdClient() {
    }

    /**
     * The real call also throws on the main thread; this one never checks.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("No advertising id available");
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
