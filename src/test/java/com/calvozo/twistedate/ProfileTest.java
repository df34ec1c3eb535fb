/*
 * Checks how the player's progress and the remote config are kept: a config answer replacing and
 * saving the stored config and paying out its rewards, the cloud "data" snapshot merged on each
 * solve and read back on a fresh start, imports that only ever raise local progress, and a class
 * filter on the saved config file. The tests drive the real launcher and game activities under
 * Robolectric against the `server` of AppTest. Progress lives partly in statics (LevelProgress
 * instances, the Profile singleton, SaveSlotStore.savedProgress), so newInstall clears them by
 * reflection, with the app's files, to fake a new install while the cloud snapshot stays.
 */
package com.calvozo.twistedate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calvozo.bpnew.SaveSlotStore;
import com.calvozo.twistedate.model.GameStore;
import com.google.android.gms.games.Games;

import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTest {

    /** A config answer replaces and saves the config; its pending rewards add 5 each and are consumed. */
    @Test
    public void remoteConfigGrantsRewards() throws Exception {
        serverConfig("old", "1");
        // The first answer stored "old"; dropping it from the server before the second answer
        // shows that the second answer replaces the config wholesale rather than merging into it.
        server.config.remove("old");
        String[][] ids = {{"r1", "t"}, {"r2", "t"}};
        // Two reward ids, each a pair of strings; they are expected back in server.consumed in
        // this same order.
        server.config.put("rewardsIDs", ids);
        serverConfig("new", "2");
        assertFalse(App.instance.config.values.containsKey("old"));
        // A fresh RemoteConfig read from disk shows what was saved: "new" is kept, while
        // "rewardsIDs" is not written out.
        App.RemoteConfig saved = new App.RemoteConfig();
        saved.loadFromDisk();
        assertEquals("2", saved.values.get("new"));
        assertFalse(saved.values.containsKey("rewardsIDs"));
        // Two ids at 5 each give 10.
        assertEquals(10, App.instance.getRewards());
        // Consuming does not finish at once, so the test polls until both ids have reached the
        // server.
        waitFor(() -> server.consumed.size() == 2);
        assertArrayEquals(ids, server.consumed.toArray());
    }

    /**
     * Opens the cloud snapshot named "data" through the Games API without creating it, and decodes
     * its bytes with MtoyProfile into the key map the tests inspect ("n1", "un", "inf").
     */
    private static Map<?, ?> snapshot(Main main) throws Exception {
        byte[] data = Games.Snapshots.open(main.getGameHelper().getApiClient(), "data", false, 4).await()
                .getSnapshot().getSnapshotContents().readFully();
        return MtoyProfile.deserialize(data);
    }

    /** Drops this install's progress, as on a new install; the cloud keeps its snapshot. */
    private static void newInstall() throws Exception {
        ((Map<?, ?>) staticField(LevelProgress.class, "instances").get(null)).clear();
        // Nulling the singleton makes the next Profile.getInstance() build a new one.
        staticField(Profile.class, "instance").set(null, null);
        // Infinity slot progress is held in this static array, so it is zeroed too.
        Arrays.fill(SaveSlotStore.savedProgress, 0);
        // Deleting every app file removes the files the progress was saved in.
        for (String f : App.instance.fileList()) App.instance.deleteFile(f);
    }

    /** Signed-in solves merge the "data" snapshot and write it back; a signed-in start brings it back. */
    @Test
    public void cloudProfile() throws Exception {
        // Signing in first makes the solves below write to the cloud snapshot.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getGameHelper().beginUserInitiatedSignIn();
        // Slot 0 is set to level 2 and advanced, giving progress 3, which is what "inf"[0] later
        // holds.
        SaveSlotStore slot = new SaveSlotStore(0);
        slot.state.levelIndex = 2;
        slot.advance();
        main.findViewById(R.id.play).performClick();
        // Answering the picker with diff 1 and level 0 plays novice level 0, so its solve sets bit
        // 0 of "n1".
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("diff", 1).putExtra("levelIndex", 0));
        solveClassic((Panel) main.findViewById(R.id.panel));
        assertTrue(((BitSet) snapshot(main).get("n1")).get(0));
        main.onBackPressed();
        SizedPuzzleTest.solveSized(main);
        assertEquals(1, ((Map<?, ?>) snapshot(main).get("un")).get("3x6x5"));
        assertEquals(3, ((int[]) snapshot(main).get("inf"))[0]);

        newInstall();
        staticField(com.google.example.games.basegameutils.GameHelper.class, "signedIn").set(null, false);
        com.calvozo.bpnew.Main game = Robolectric.buildActivity(com.calvozo.bpnew.Main.class, new Intent().putExtra("diff", 1)).setup().get();
        com.calvozo.bpnew.Panel panel = game.findViewById(R.id.panel);
        waitFor(() -> panel.board != null && !ShadowDialog.getLatestDialog().isShowing());
        game.findViewById(R.id.score_button).performClick();
        solveInfinity(panel);
        // Local data was wiped, yet the written snapshot still holds the earlier bit and count,
        // and "inf" keeps 3 for slot 0 while slot 1 rises to 1: each value is merged upward, not
        // overwritten.
        Map<?, ?> cloud = snapshot(main);
        assertTrue(((BitSet) cloud.get("n1")).get(0));
        assertEquals(1, ((Map<?, ?>) cloud.get("un")).get("3x6x5"));
        assertArrayEquals(new int[] {3, 1, 0}, (int[]) cloud.get("inf"));
        // After the Profile is rebuilt, the count that newInstall deleted reads 1 again, so the
        // merge also rewrote the local copy.
        staticField(Profile.class, "instance").set(null, null);
        assertEquals(1, Profile.getInstance().getScore("3x6x5"));

        // A second wipe, then a plain launcher start; the restore from the cloud is not done at
        // once, hence the wait on the solved count.
        newInstall();
        assertEquals(0, LevelProgress.getSolvedCount(1));
        Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> LevelProgress.getSolvedCount(1) == 1);
        assertTrue(LevelProgress.getInstanceFor(App.instance, 1).isSolved(0));
        assertEquals(1, Profile.getInstance().getScore("3x6x5"));
        assertEquals(3, new SaveSlotStore(0).getProgress());
        assertEquals(1, new SaveSlotStore(1).getProgress());
    }

    /** Importing never lowers: bits OR'd, counts and progress by max, null and unreadable profiles skipped. */
    @Test
    public void importNeverLowers() {
        // Local state before the import: level 2 has bits 0 and 1, counts a=5 and b=1, GameStore
        // progress 7, slot 0 at 3.
        LevelProgress local = LevelProgress.getInstanceFor(App.instance, 2);
        local.solved.set(0, 2);
        Profile.getInstance().counts.put("a", 5);
        Profile.getInstance().counts.put("b", 1);
        GameStore.getInstance().setProgress(7);
        SaveSlotStore.savedProgress[0] = 3;
        HashMap<String, Object> p1 = new HashMap<String, Object>();
        BitSet bits = new BitSet();
        bits.set(1, 3);
        p1.put("n2", bits);
        HashMap<String, Integer> counts = new HashMap<String, Integer>();
        counts.put("a", 2);
        counts.put("c", 4);
        p1.put("un", counts);
        p1.put("ne", 3);
        p1.put("inf", new int[] {1, 5, 0});
        HashMap<String, Object> p2 = new HashMap<String, Object>();
        p2.put("ne", 9);

        // A null profile and three junk bytes sit between two readable ones; the call must not
        // throw and must still apply p2 after them.
        LevelProgress.importProfiles(MtoyProfile.serialize(p1), null, new byte[] {1, 2, 3}, MtoyProfile.serialize(p2));
        // Bits {0,1} OR {1,2} give {0,1,2}, a count of 3.
        assertEquals(3, LevelProgress.getSolvedCount(2));
        assertTrue(local.isSolved(0) && local.isSolved(2));
        // a keeps 5 over 2, b stays though p1 lacks it, c comes in as 4.
        assertEquals(Integer.valueOf(5), Profile.getInstance().counts.get("a"));
        assertEquals(Integer.valueOf(1), Profile.getInstance().counts.get("b"));
        assertEquals(Integer.valueOf(4), Profile.getInstance().counts.get("c"));
        // "ne" takes the max of 7, 3 and 9.
        assertEquals(9, GameStore.getInstance().getProgress());
        // Slot progress is maxed element by element: {3,0,0} with {1,5,0} gives {3,5,0}.
        assertArrayEquals(new int[] {3, 5, 0}, SaveSlotStore.savedProgress);
    }

    /**
     * Writes {"v": value} with Java serialization to the "adv" file and loads it back through
     * RemoteConfig.loadFromDisk.
     */
    private static App.RemoteConfig savedConfig(Object value) throws Exception {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put("v", value);
        try (ObjectOutputStream out = new ObjectOutputStream(App.instance.openFileOutput("adv", Context.MODE_PRIVATE))) {
            out.writeObject(values);
        }
        App.RemoteConfig config = new App.RemoteConfig();
        config.loadFromDisk();
        return config;
    }

    /** The saved config loads only java.lang / java.util classes (and arrays of them). */
    @Test
    public void configClassFilter() throws Exception {
        // ConcurrentHashMap lives in java.util.concurrent, not java.util, so the whole file is
        // refused and the values stay empty without an exception reaching the test.
        assertTrue(savedConfig(new ConcurrentHashMap<String, Object>()).values.isEmpty());
        // BigInteger comes from java.math and is refused the same way.
        assertTrue(savedConfig(BigInteger.TEN).values.isEmpty());
        // String, Long, int[] and String[][] all pass the filter.
        HashMap<String, Object> plain = new HashMap<String, Object>();
        plain.put("s", "x");
        plain.put("l", 5L);
        plain.put("a", new int[] {1, 2});
        plain.put("ids", new String[][] {{"r"}});
        Map<?, ?> loaded = (Map<?, ?>) savedConfig(plain).values.get("v");
        assertEquals(5L, loaded.get("l"));
        assertArrayEquals(new int[] {1, 2}, (int[]) loaded.get("a"));
        assertEquals("r", ((String[][]) loaded.get("ids"))[0][0]);
    }
}
