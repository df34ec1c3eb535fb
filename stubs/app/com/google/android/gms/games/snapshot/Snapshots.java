// Stand-in for the Play Games saved-games API: keeps snapshot bytes by name in memory for the process.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Snapshots {
    private final Map<String, byte[]> saved = new ConcurrentHashMap<>();

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();
    }

    /**
     * The conflict policy is ignored and no conflict is ever reported, unlike the real service.
     */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name,
            boolean createIfNotFound, int conflictPolicy) {
        byte[] data = saved.get(name);
        final Snapshot snapshot;
        final int code;
        if (data != null) {
            snapshot = new Snapshot(name, data);
            code = 0;
        } else if (createIfNotFound) {
            snapshot = new Snapshot(name, new byte[0]);
            code = 0;
        } else {
            snapshot = null;
            code = 4000; // not found
        }
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult() {
            @Override
            public Status getStatus() {
                return new Status(code);
            }

            @Override
            public Snapshot getSnapshot() {
                return snapshot;
            }

            @Override
            public Snapshot getConflictingSnapshot() {
                return null;
            }
        });
    }

    public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        saved.put(snapshot.name, snapshot.getSnapshotContents().data.clone());
    }
}
