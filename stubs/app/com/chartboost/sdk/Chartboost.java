// Stand-in for the Chartboost ads SDK: lifecycle hooks do nothing and no ad is ever shown.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
    private Chartboost() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static boolean onBackPressed() {
        // Always false; Chartboost returns true when it closes an ad.
        return false;
    }
}
