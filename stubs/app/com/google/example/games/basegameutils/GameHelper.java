// Stand-in for the Play Games sign-in helper: signs a local player in at once; the signed-in state is process-wide.
package com.google.example.games.basegameutils;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    private static volatile boolean signedIn;

    private final GoogleApiClient apiClient = new GoogleApiClient();
    private int maxAutoSignInAttempts;

    GameHelper() {
    }

    public void setMaxAutoSignInAttempts(int max) {
        maxAutoSignInAttempts = max;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void beginUserInitiatedSignIn() {
        signedIn = true;
    }
}
