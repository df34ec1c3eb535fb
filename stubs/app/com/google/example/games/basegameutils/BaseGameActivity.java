// Stand-in for the Play Games base activity: wires a GameHelper and reports sign-in (no automatic first sign-in).
package com.google.example.games.basegameutils;

import android.support.v4.app.FragmentActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends FragmentActivity {
    private final GameHelper gameHelper = new GameHelper();

    protected BaseGameActivity() {
    }

    protected BaseGameActivity(int requestedClients) {
    }

    public GameHelper getGameHelper() {
        return gameHelper;
    }

    protected GoogleApiClient getApiClient() {
        return gameHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return gameHelper.isSignedIn();
    }

    /**
     * Succeeds and calls onSignInSucceeded before returning, with no connection; the real helper
     * connects asynchronously and can fail.
     */
    protected void beginUserInitiatedSignIn() {
        gameHelper.beginUserInitiatedSignIn();
        onSignInSucceeded();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A player signed in earlier in the process reconnects.
        if (gameHelper.isSignedIn()) {
            onSignInSucceeded();
        }
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
