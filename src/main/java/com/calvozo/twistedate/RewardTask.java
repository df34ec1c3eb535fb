/*
 * Sends a serialized request map to the config server on a background thread and returns the HTTP
 * status code, or null when anything fails.
 */
package com.calvozo.twistedate;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts its map (action "consumeRewards" with the granted "rewardsIDs") to the config server, as
 * App's config request does. The answer is not read.
 */
public class RewardTask extends AsyncTask<Map<String, Object>, Void, Integer> {

    @Override
    protected Integer doInBackground(Map<String, Object>... params) {
        HttpURLConnection conn = null;
        try {
            URL url = App.configUrl();
            conn = (HttpURLConnection) url.openConnection();
            // Bypasses caches so every post reaches the server.
            conn.addRequestProperty("Cache-Control", "no-cache");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            // The map is Java-serialized straight into the request body; closing the stream
            // finishes the body before the response code is read.
            ObjectOutputStream oos = new ObjectOutputStream(conn.getOutputStream());
            oos.writeObject(params[0]);
            oos.close();
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.e("EE", "e", e);
            return null;
        } finally {
            // The connection is released on success and on failure.
            if (conn != null) conn.disconnect();
        }
    }
}
