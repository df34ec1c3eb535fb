/*
 * Application subclass that holds process-wide state, reached through the static instance: screen
 * metrics measured at startup, a themed background bitmap, the shared shape table, renderer
 * singletons and a RemoteConfig map. On start it restores the cached config from a private file
 * and may send a config request on a single background thread. The reply is read through a stream
 * that only admits java.lang and java.util classes, then applied, saved and used to grant rewards
 * on the thread that created the Handler. Reward counts and ad identifiers live in the "app_adv"
 * preferences. setupResources depends on onCreate having run first, because it needs the measured
 * screen sides.
 */
package com.calvozo.twistedate;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvozo.bpnew.BoardRenderer;
import com.calvozo.bpnew.model.Level;
import com.calvozo.twistedate.model.Puzzle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {
    /**
     * Set in onCreate and read by Bg, DiffActivity and RemoteConfig; it stays null until onCreate
     * runs.
     */
    public static App instance;
    private static Boolean cachedFlag = null;
    /**
     * Shorter and longer display sides in pixels, whatever the rotation; the background bitmap and
     * the renderers are sized portrait, min by max.
     */
    public int minScreenSide;
    public int maxScreenSide;
    public boolean loaded = false;
    public boolean ready = false;
    public boolean paused = false;
    public float density;
    public float screenHeightDp;
    public float screenWidthDp;

    public Bitmap background;
    public FirebaseAnalytics firebaseAnalytics;
    private String lastTheme;
    public String[] difficultyNames;
    public TileRenderer tileRenderer;
    public BoardRenderer boardRenderer;
    private ExecutorService executor;
    private Handler handler;
    public RemoteConfig config;
    /**
     * Holds the advertising ID once a config request has run, or the stored random client ID when
     * that lookup throws.
     */
    public String advertisingId = "";

    public boolean hardUnlocked = false;
    public boolean hardestUnlocked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // A single worker thread, so config requests run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        // A Handler built with no Looper binds to the calling thread's looper;
        // Application.onCreate runs on the main thread, so the posted reply handling runs there.
        handler = new Handler();
        // Must be set before loadFromDisk, which opens its file through App.instance.
        instance = this;
        config = new RemoteConfig();
        // Restores the previous reply so the getters work before the network answers; the
        // request's "e" flag reports whether this left the map empty.
        config.loadFromDisk();
        // Needs the executor, handler and config created above; it sends only if more than 10 s
        // have passed since the last request or ad IDs are still stored.
        refreshAdvertising(10000);


        final android.view.Display d = ((android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Taking min and max makes the sides independent of rotation: 1080x2340 and 2340x1080 both
        // give 1080 and 2340.
        minScreenSide = Math.min(d.getWidth(), d.getHeight());
        maxScreenSide = Math.max(d.getWidth(), d.getHeight());

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;

        // dp is pixels divided by density; for example, 1080 px at density 2.625 gives about 411.4
        // dp.
        screenHeightDp = dm.heightPixels / dm.density;
        screenWidthDp = dm.widthPixels / dm.density;
    }

    public int gridWidth = 8;
    public int gridHeight = 10;

    /**
     * Loads the shape table first, where a failure aborts with an unchecked exception, then builds
     * the difficulty names, gets the renderer singletons for the measured sides and draws the
     * background; ready is set only after all of that.
     */
    public void setupResources() {
        try {
            loadPdTable();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        difficultyNames = new String[] {getString(R.string.novice), getString(R.string.normal), getString(R.string.expert), getString(R.string.master), getString(R.string.insane), getString(R.string.impossible)};

        App.instance = this;
        tileRenderer = TileRenderer.getInstance(this, minScreenSide, maxScreenSide);
        boardRenderer = BoardRenderer.getInstance(this, minScreenSide, maxScreenSide);
        onScreenSizeChanged(minScreenSide, maxScreenSide);
        ready = true;
    }

    /**
     * Reads one serialized int[][] from the raw resource; Puzzle.shapes and Level.shapes get the
     * same array reference, so a change made through one is seen through the other.
     */
    private void loadPdTable() throws IOException, ClassNotFoundException {
        InputStream is = getResources().openRawResource(R.raw.pd);
        ObjectInputStream ois = new ObjectInputStream(is);
        final int[][] tmp = (int[][])ois.readObject();
        ois.close();
        is.close();
        Puzzle.shapes = tmp;
        Level.shapes = tmp;
    }

    public void updateBackground() {
        int imgId = R.drawable.bg5;
        final String theme = Pref.getTheme(this);
        // Skips redrawing when the theme matches the last one drawn; the first call always draws
        // because lastTheme starts null.
        if (lastTheme != null && theme.equals(lastTheme)) return;

        lastTheme = theme;

        // Any theme other than "light" and "light2" uses the black drawable.
        if (!theme.equals("light") && !theme.equals("light2"))imgId = R.drawable.black;

        // A new bitmap replaces background each time the theme changes.
        final Bitmap myBitmap = Bitmap.createBitmap(minScreenSide, maxScreenSide, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(myBitmap);

        final Drawable foreImageDrawable = getResources().getDrawable(imgId);
        foreImageDrawable.setBounds(0, 0, minScreenSide, maxScreenSide);
        foreImageDrawable.draw(canvas);

        // Both fills use alpha 255 and cover the whole canvas, so "dark" and "light2" end as one
        // solid color over the drawn image.
        if (theme.equals("dark"))canvas.drawARGB(255, 0, 0, 0);
        else if (theme.equals("light2"))canvas.drawARGB(255, 238, 204, 153);
        background = myBitmap;
    }

    /**
     * The parameters are unused; it only redraws the background, and the theme check can skip even
     * that.
     */
    private void onScreenSizeChanged(int minScreenSide, int maxScreenSide) {
        updateBackground();
    }

    /**
     * Stamps lastUpdateTime before sending. For example, with the last update at t, a call at t +
     * 4000 with delay 10000 and no stored id1 sends nothing.
     */
    public void refreshAdvertising(long delay_ms) {
        final SharedPreferences p = getSharedPreferences("app_adv", Context.MODE_PRIVATE);
        final boolean hasId = !p.getString("id1", "").equals("");

        // Refresh when the delay has passed or when stored ad ids are still pending
        if (p.getLong("lastUpdateTime", 0l) + delay_ms < System.currentTimeMillis() || hasId) {
            final long now = System.currentTimeMillis();
            p.edit().putLong("lastUpdateTime", now).commit();
            Log.e("", "UPDATE ADV");
            sendConfigRequest();
        }
    }

    /**
     * Returns the random UUID stored under "caid", creating and committing one on first use so
     * later calls return the same value.
     */
    private String getOrCreateClientId() {
        final SharedPreferences p = getSharedPreferences("app_adv", Context.MODE_PRIVATE);
        String h = p.getString("caid", "");
        if (h.equals("")) {
            h = UUID.randomUUID().toString();
            p.edit().putString("caid", h).commit();
        }
        return h;
    }

    private void sendConfigRequest() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                String advId;
                try {
                    // The Play services lookup must not run on the main thread, which is why it
                    // runs inside this executor task.
                    advId = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                    advertisingId = advId;
                } catch (Exception e) {
                    // Any failure, including missing Play services, falls back to the persisted
                    // client ID.
                    advertisingId = advId = getOrCreateClientId();
                }
                // Stays 0 if the package lookup throws.
                int versionCode = 0;
                try {
                    final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    versionCode = packageInfo.versionCode;
                } catch (Exception e) {

                }

                HttpURLConnection conn = null;
                OutputStream os = null;
                InputStream is = null;
                ObjectOutputStream oos = null;
                ObjectInputStream ois = null;
                try {
                    final boolean empty = config.values.isEmpty();
                    final String locale = Locale.getDefault().getCountry();
                    // An empty country code is sent as "NULL", the same token isFreeHintCountry
                    // checks for.
                    final String cntr = locale == null || locale.isEmpty() ? "NULL" : locale;
                    URL url = configUrl();
                    final Map<String, Object> data = new HashMap<String, Object>();
                    data.put("action", "cfg");
                    data.put("e", String.valueOf(empty));
                    data.put("c", cntr);
                    data.put("v", versionCode);
                    data.put("app", getPackageName());

                    // Read before the request, so the handler clears the IDs only if one was
                    // stored when this request began.
                    final String savedId = getSharedPreferences("app_adv", Context.MODE_PRIVATE).getString("id1", "");

                    // An effectively final copy of advId for the inner Runnable.
                    final String t = advId;

                    conn = (HttpURLConnection) url.openConnection();
                    conn.addRequestProperty("Cache-Control", "no-cache");
                    // Connect and read each time out after 15 s; the exception lands in the catch
                    // below and the current config is kept.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    os = conn.getOutputStream();
                    oos = new ObjectOutputStream(os);
                    // The request body is the map in Java serialization form, not form or JSON
                    // data.
                    oos.writeObject(data);
                    oos.flush();
                    os.flush();
                    // Only a 200 reply is read; any other code leaves the config unchanged.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        // The restricted stream refuses classes outside java.lang and java.util
                        // before any object of them is built.
                        ois = openConfigStream(is);
                        final Map<String, Object> response = (Map)ois.readObject();
                        if (response.containsKey("now")) {
                            // The cast needs "now" to be a Long. If the device clock is 2 h behind
                            // the server, diff is -7,200,000 and tdiff is stored as 7,200,000.
                            long serverTime = (long)response.get("now");
                            final long diff = System.currentTimeMillis() - serverTime;
                            response.put("tdiff", Math.abs(diff));
                        }
                        // On the handler thread, values is replaced and saved, ad IDs are cleared
                        // when both the stored and the new ID are non-empty, and pending rewards
                        // are granted.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                config.values = response;
                                config.saveToDisk();
                                if (!savedId.equals("") && !t.equals("")) clearAdIds();
                                config.grantPendingRewards();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Network, serialization and cast failures are only logged.
                    Log.e("EE", "e", e);
                } finally {
                    if (conn != null)conn.disconnect();
                    if (is != null) try {is.close();} catch (Exception ee) {}
                    if (ois != null) try {ois.close();} catch (Exception ee) {}
                    if (os != null) try {os.close();} catch (Exception ee) {}
                    if (oos != null) try {oos.close();} catch (Exception ee) {}
                }
            }
        };
        executor.submit(r);
    }

    /**
     * The config server. The system property "twistedate.config.url" points it elsewhere.
     */
    static URL configUrl() throws java.net.MalformedURLException {
        return new URL(System.getProperty("twistedate.config.url", "https://config.example/app/"));
    }

    /**
     * The returned stream admits only classes whose package is exactly java.lang or java.util;
     * subpackages such as java.util.concurrent are rejected, as are all proxy classes.
     */
    static ObjectInputStream openConfigStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Counts leading '[' to unwrap array names: "[[Ljava.lang.String;" has 2, and
                // substring(3, length - 1) yields "java.lang.String".
                int dims = 0;
                while (dims < name.length() && name.charAt(dims) == '[') dims++;
                if (dims > 0) {
                    // Primitive arrays such as "[I", the type getLossPenalties casts to, are
                    // resolved directly with no package check.
                    if (dims >= name.length() || name.charAt(dims) != 'L') return super.resolveClass(desc);
                    name = name.substring(dims + 1, name.length() - 1);
                }
                final int dot = name.lastIndexOf('.');
                // A class name with no dot gets an empty package and is rejected.
                final String pkg = dot < 0 ? "" : name.substring(0, dot);
                if (!pkg.equals("java.lang") && !pkg.equals("java.util")) {
                    throw new InvalidClassException(desc.getName(), "Unsupported class in config data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unsupported proxy class in config data");
            }
        };
    }

    /**
     * Adds only positive amounts to the "rAm" counter in the "app_adv" preferences.
     */
    private void addRewards(int rewards) {
        if (rewards > 0) {
            final SharedPreferences p = getSharedPreferences("app_adv", Context.MODE_PRIVATE);
            final int r = p.getInt("rAm", 0);
            p.edit().putInt("rAm", r + rewards).commit();
        }
    }

    /**
     * Subtracts only positive amounts from "rAm"; no lower bound is applied to the result.
     */
    public void spendRewards(int rewards) {
        if (rewards > 0) {
            final SharedPreferences p = getSharedPreferences("app_adv", Context.MODE_PRIVATE);
            final int r = p.getInt("rAm", 0);
            p.edit().putInt("rAm", r - rewards).commit();
        }
    }

    /**
     * Returns 0 when nothing has been granted yet.
     */
    public int getRewards() {
        return getSharedPreferences("app_adv", Context.MODE_PRIVATE).getInt("rAm", 0);
    }

    /**
     * Wraps the server's reply map; each getter returns a fixed default when its key is absent.
     */
    public static class RemoteConfig {
        /**
         * Replaced whole by loadFromDisk and by the reply handler, never merged.
         */
        public Map<String, Object> values = new HashMap<String, Object>();

        public RemoteConfig() {
            values = new HashMap<String, Object>();
        }

        /**
         * Only "1", "2" or "3" are kept: "2" gives 2, while "5" or any other value gives 1.
         */
        public int getAdType() {
            if (!values.isEmpty() && values.containsKey("ad")) {
                final String s = values.get("ad").toString();
                return s.equals("1") ? 1 : s.equals("2") ? 2 : s.equals("3") ? 3: 1;
            }
            return 1;
        }

        public String getAdUrl() {
            return !values.isEmpty() && values.containsKey("adUrl") ? values.get("adUrl").toString() : "market://details?id=com.example.promo";
        }

        public String getBannerId() {
            return !values.isEmpty() && values.containsKey("bid") ? values.get("bid").toString() : "YOUR_BANNER_AD_UNIT_ID";
        }

        public String getBannerIdNew() {
            return !values.isEmpty() && values.containsKey("bidnew") ? values.get("bidnew").toString() : "YOUR_BANNER_AD_UNIT_ID";
        }

        public String getInterstitialIdNew() {
            return !values.isEmpty() && values.containsKey("iidnew") ? values.get("iidnew").toString() : "YOUR_INTERSTITIAL_AD_UNIT_ID";
        }

        public String getInterstitialId() {
            return !values.isEmpty() && values.containsKey("iid") ? values.get("iid").toString() : "YOUR_INTERSTITIAL_AD_UNIT_ID";
        }

        /**
         * The cast unboxes a Long, and any other stored type throws ClassCastException; the
         * default of 300000 ms is 5 minutes.
         */
        public long getInterstitialPeriod() {
            return !values.isEmpty() && values.containsKey("InterstitialP") ? (long)values.get("InterstitialP") : 300000;
        }

        public String getSmartFlag() {
            return !values.isEmpty() && values.containsKey("smart") ? values.get("smart").toString(): "0";
        }

        public boolean isFreeHintCountry() {
            if (!values.isEmpty() && values.containsKey("freeHints")) {
                // Matches "ALL" or the device country code, with an empty code checked as "NULL",
                // just as the request sends it.
                final Set<String> ll = (Set)values.get("freeHints");
                if (ll.contains("ALL")) return true;
                final String locale = Locale.getDefault().getCountry();
                final String cntr = locale == null || locale.isEmpty() ? "NULL" : locale;
                if (ll.contains(cntr)) return true;
            }
            return false;
        }

        public int[] getLossPenalties() {
            return (!values.isEmpty() && values.containsKey("LPML")) ? (int[]) values.get("LPML") : new int[]{100 * 1000, 30 * 1000, 30 * 1000};
        }

        public boolean isAdsDisabled() {
            return false;
        }

        public String getFreeHintsFlag() {
            return (!values.isEmpty() && values.containsKey("FH")) ? values.get("FH").toString() : "false";
        }

        public long getFreeHintPeriod() {
            // The default of 24 * 3600000 ms is one day.
            return (!values.isEmpty() && values.containsKey("FHP")) ? (long)values.get("FHP") : 24 * 3600000;
        }

        public String getHfsFlag() {
            return (!values.isEmpty() && values.containsKey("HFS")) ? values.get("HFS").toString() : "true";
        }

        public boolean isTimeSkewed() {
            // True when the stored skew exceeds 6 h (21,600,000 ms): a skew of 7 h gives
            // 25,200,000, so it returns true.
            return (!values.isEmpty() && values.containsKey("tdiff")) ? ((long)values.get("tdiff") > 6 * 3600 * 1000) : false;
        }

        public int getDiffActOrder() {
            // The cast requires the stored value to be an Integer.
            return (!values.isEmpty() && values.containsKey("diff_act_order")) ? (int)values.get("diff_act_order") : 0;
        }

        public boolean isUnlimitedAllowed() {
            return (!values.isEmpty() && values.containsKey("allowUnlimited")) ? (boolean)values.get("allowUnlimited") : false;
        }

        /**
         * Any failure, including a missing file or a rejected class, leaves values as it was.
         */
        public void loadFromDisk() {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = App.instance.openFileInput("adv");
                ois = openConfigStream(fis);
                values = (Map)ois.readObject();
            } catch (Exception ex) {
            } finally {
                if (fis != null) try {fis.close();} catch (Exception e) {}
                if (ois != null) try {ois.close();} catch (Exception e) {}
            }
        }

        /**
         * Write errors are swallowed, so callers cannot tell whether the file was updated.
         */
        public void saveToDisk() {
            ObjectOutputStream oos = null;
            FileOutputStream fos = null;
            try {
                fos = App.instance.openFileOutput("adv", MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(values);
                oos.flush();
            } catch (Exception ex) {
            } finally {
                if (fos != null) try {fos.close();} catch (Exception e) {}
                if (oos != null) try {oos.close();} catch (Exception e) {}
            }
            Log.e("YYY", "YYY " + getLossPenalties()[0] + " " + getLossPenalties()[1] + " " + getLossPenalties()[2]);
        }

        /**
         * Grants 5 per row of rewardsIDs, so 3 rows add 15. The key is removed and saved before
         * the consume request is sent, so a restart that reads the file does not grant the same
         * rows again.
         */
        public void grantPendingRewards() {
            if (values.containsKey("rewardsIDs")) {
                final String[][] arr = (String[][])values.get("rewardsIDs");
                if (arr != null) {
                    App.instance.addRewards(5 * arr.length);
                    values.remove("rewardsIDs");
                    saveToDisk();

                    final Map<String, Object> data = new HashMap<String, Object>();
                    data.put("rewardsIDs", arr);
                    data.put("action", "consumeRewards");
                    new RewardTask() {
                    }.execute(data);
                }
            }
        }
    }

    /**
     * Both removals go through one Editor, so the single commit applies them together.
     */
    public void clearAdIds() {
        final SharedPreferences.Editor edit = getSharedPreferences("app_adv", Context.MODE_PRIVATE).edit();
        edit.remove("id1");
        edit.remove("id2").commit();
    }
}
