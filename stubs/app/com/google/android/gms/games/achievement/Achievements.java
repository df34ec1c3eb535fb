// Stand-in for the Play Games achievements API: records unlocked ids in memory for the process.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Achievements {
    /** Ids of the achievements unlocked so far. */
    public final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /**
     * The client is ignored; the real API needs it connected.
     */
    public void unlock(GoogleApiClient client, String id) {
        unlocked.add(id);
    }
}
