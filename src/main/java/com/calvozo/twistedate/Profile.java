/*
 * Keeps a lazily created singleton map of named counters, loaded from a private file on first
 * access and rewritten after every increment. The add methods prefix their keys ("mode ", "pieces
 * ") so the three kinds share one map, and addCount also triggers a cloud sync when the player is
 * signed in. sync opens the snapshot, merges its contents into the local level progress and writes
 * the merged export back.
 */
package com.calvozo.twistedate;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Solve counts of the sized puzzles: per size key ("6x4x5"), per drag mode and per piece count,
 * kept in the private file "prof" and synced into the cloud "data" snapshot.
 */
public class Profile {
    private static Profile instance;

    public HashMap<String, Integer> counts = new HashMap<String, Integer>();

    public static Profile getInstance() {
        // load runs once, for the first caller; a missing file leaves the empty map.
        if (instance == null) {
            instance = new Profile();
            instance.load();
        }
        return instance;
    }

    /**
     * The count under key, -1 when there is none.
     */
    public int getScore(String key) {
        Integer count = counts.get(key);
        // -1 lets callers tell an absent key from a zero count.
        return count == null ? -1 : count;
    }

    public void addSize(String key) {
        add(key);
    }

    public void addMode(String name) {
        add("mode " + name);
    }

    /**
     * Also syncs the cloud profile when the player is signed in.
     */
    public void addCount(Main main, int pieces) {
        add("pieces " + pieces);
        if (main.getGameHelper().isSignedIn()) sync(main.getGameHelper());
    }

    public void attachClient(GameHelper helper) {
        sync(helper);
    }

    /**
     * Merges the "data" snapshot into the local progress (LevelProgress.importProfiles never
     * lowers anything), then writes all progress (LevelProgress.exportProfile) back into it.
     */
    public void sync(GameHelper helper) {
        final GoogleApiClient client = helper.getApiClient();
        // The true flag creates the snapshot when it does not exist yet.
        Games.Snapshots.open(client, "data", true, 4).setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
            @Override
            public void onResult(Snapshots.OpenSnapshotResult result) {
                // Any non-zero status abandons the sync without writing.
                if (result.getStatus().getStatusCode() != 0) return;
                Snapshot snapshot = result.getSnapshot();
                try {
                    // Import comes before export so the written bytes hold both cloud and local
                    // progress; a read failure returns before anything is written.
                    LevelProgress.importProfiles(snapshot.getSnapshotContents().readFully());
                } catch (IOException e) {
                    return;
                }
                snapshot.getSnapshotContents().writeBytes(LevelProgress.exportProfile());
                Games.Snapshots.commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
            }
        });
    }

    private void add(String key) {
        // An absent key (-1) becomes 1 and an existing count n becomes n + 1.
        counts.put(key, Math.max(getScore(key), 0) + 1);
        save();
    }

    /**
     * Writes counts to the file "prof".
     */
    public void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(App.instance.openFileOutput("prof", Context.MODE_PRIVATE))) {
            out.writeObject(counts);
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try (ObjectInputStream in = new ObjectInputStream(App.instance.openFileInput("prof"))) {
            // A failed read keeps the empty map from the field initializer.
            counts = (HashMap<String, Integer>) in.readObject();
        } catch (Exception e) {
        }
    }
}
