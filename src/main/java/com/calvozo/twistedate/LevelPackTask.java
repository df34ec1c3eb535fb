/*
 * Fetches one pack of infinity levels from the sync server on a background thread and returns the
 * level and solution arrays as a two-element array. doInBackground builds the request map, sends
 * it through sendRequest, and returns null when there is no answer or no data.
 */
package com.calvozo.twistedate;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one pack of infinity levels (action "getLP") for a difficulty. onPostExecute gets
 * Object[]{short[][] levels, byte[][] solutions}, or null when the request failed.
 */
public class LevelPackTask extends ServerSyncTask {
    private final int difficulty;
    private final int pack;

    public LevelPackTask(Activity activity, int difficulty, int pack) {
        super(activity);
        this.difficulty = difficulty;
        this.pack = pack;
    }

    @Override
    protected Object doInBackground(Map<String, Object>... params) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("action", "getLP");
        request.put("diff", difficulty);
        request.put("pack", pack);
        Map<String, Object> response = sendRequest(request);
        // An answer that has data but no sol still passes, leaving the second element null.
        if (response == null || response.get("data") == null) return null;
        return new Object[] {response.get("data"), response.get("sol")};
    }

    /**
     * Closes the progress dialog; subclasses read the result.
     */
    @Override
    protected void onPostExecute(Object result) {
        onResult(null);
    }
}
