// Stand-in for the Play Games leaderboards API: keeps the best score per leaderboard in memory for the process.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Leaderboards {
    /** Best submitted score per leaderboard id. */
    public final Map<String, Long> scores = new ConcurrentHashMap<>();

    public interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        // Keeps the highest score, even for leaderboards where the real service ranks lower scores
        // first.
        scores.merge(leaderboardId, score, Math::max);
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
            GoogleApiClient client, String leaderboardId, int timeSpan, int collection) {
        // Time span and collection are ignored: every variant gives the same best score.
        Long best = scores.get(leaderboardId);
        final LeaderboardScore score = best == null ? null : new LeaderboardScore(best);
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public LeaderboardScore getScore() {
                return score;
            }
        });
    }
}
