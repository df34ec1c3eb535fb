/*
 * Reads the saved-game snapshot named "data" through the Play Games Snapshots API on a worker
 * thread and passes its bytes to LevelProgress.importProfiles on the UI thread. loadSavedDataAsync
 * starts the thread, and fetchSnapshots blocks on await() before collecting zero, one or two
 * payloads depending on the open status. The import is then posted to the UI thread. The local
 * flag pause records whether any exception was caught, and main.paused is set only when none was.
 * circlePoints is a separate geometry helper that shares no state with the loading path.
 */
package com.calvozo.twistedate;

import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.ArrayList;

public class SnapshotLoader {

    /**
     * Returns count points spaced evenly on a circle of the given radius, centred on the origin
     * and starting on the positive x axis. Example: radius 1 and count 4 give about (1,0), (0,1),
     * (-1,0) and (0,-1), give or take float rounding. A count of 0 gives an empty array.
     */
    public static float[][] circlePoints(float radius, int count) {
        float[][] points = new float[count][2];
        for (int i = 0; i < count; i++) {
            double x = radius * Math.cos(i * Math.PI * 2 / count);
            double y = radius * Math.sin(i * Math.PI * 2 / count);
            points[i][0] = (float) x;
            points[i][1] = (float) y;
        }
        return points;
    }

    /**
     * The work goes on a new thread because fetchSnapshots calls await(), which blocks until the
     * open request completes.
     */
    public static void loadSavedDataAsync(final Main main) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchSnapshots(main);
            }
        }).start();
    }

    private static void fetchSnapshots(final Main main) {
        boolean pause = false;
        try {

            final ArrayList<byte[]> payloads = new ArrayList<byte[]>();

            // The true argument asks for the snapshot to be created when it does not exist yet;
            // await() blocks this worker thread until the result arrives.
            Snapshots.OpenSnapshotResult openResult =
                    Games.Snapshots.open(main.getGameHelper().getApiClient(), "data", true,
                            4).await();
            int status = openResult.getStatus().getStatusCode();
            if (status == 0) {
                try {
                    Snapshot snapshot = openResult.getSnapshot();
                    byte[] data = snapshot.getSnapshotContents().readFully();
                    // In this branch an empty array is still added, because only null is filtered.
                    if (data != null) {
                        payloads.add(data);
                    }
                } catch (IOException e) {
                    Log.e("ERROR!", "ERROR!", e);
                    pause=true;
                }
            } else if (status == 4004) {
                // This branch reads both the opened snapshot and its conflicting snapshot. Unlike
                // the branch above, it skips empty arrays, so the import may receive zero, one or
                // two payloads.
                try {
                    Snapshot snapshot = openResult.getSnapshot();
                    Snapshot conflictSnapshot = openResult.getConflictingSnapshot();
                    byte[] resLocal = snapshot.getSnapshotContents().readFully();
                    byte[] resRemote = conflictSnapshot.getSnapshotContents().readFully();
                    if (resLocal != null && resLocal.length > 0) {
                        payloads.add(resLocal);
                    }
                    if (resRemote != null && resRemote.length > 0) {
                        payloads.add(resRemote);
                    }
                } catch (IOException e) {
                    Log.e("ERROR!", "ERROR!", e);
                    pause=true;
                }
            }

            // Posted even when payloads is empty or an IOException was caught; only an exception from
            // the outer block skips the import. payloads is fully filled before posting and is not
            // touched afterwards.
            main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LevelProgress.importProfiles(payloads.toArray(new byte[payloads.size()][]));

                }
            });

        } catch (Exception e2) {
            Log.e("ERROR!", "ERROR SP", e2);
            pause=true;
        }
        // pause becomes true only in a catch block, so main.paused is set only after a run with no
        // caught exception.
        if (!pause) {
            main.paused = true;
        }
    }
}
