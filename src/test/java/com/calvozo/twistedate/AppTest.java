/*
 * Gives the app's Robolectric tests a shared host and shared helpers. Before each test it starts a
 * local GameServer (once per JVM), points the app's config and sync URLs at it, and registers the
 * notification sound with the MediaPlayer shadow. It also clears, through reflection, the static
 * caches, singletons and fake Games state that would otherwise carry over between tests. The
 * helpers then drive the app: waitFor pumps the main looper until background work shows its
 * result, serverConfig pushes a value and waits for the app to read it, and drag sends a touch
 * gesture. solveClassic and solveInfinity use the backtracking solve/place pair to tile the board,
 * write the piece positions into it and touch a piece.
 */
package com.calvozo.twistedate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calvozo.bpnew.SaveSlotStore;
import com.google.android.gms.games.Games;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test host: the game's server stand-in on this machine with the app pointed at it, the device's
 * notification sound, and the app's process-wide state cleared between tests (Robolectric keeps
 * static fields across tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test in the JVM; its per-test collections are emptied in
     * setUpHost instead of restarting it.
     */
    protected static GameServer server;

    @Before
    public void setUpHost() throws Exception {
        // Port 0 asks the OS for any free port; server.url() then carries the chosen port.
        if (server == null) server = GameServer.start(0, new HashMap<String, Object>());
        // Emptied so that config values and consumed entries recorded by an earlier test cannot
        // change this test's results.
        server.config.clear();
        server.consumed.clear();
        // Set before the test builds any activity, so code that reads these properties sees this
        // server's address; a test may still override one afterwards, as the no-server test does.
        System.setProperty("twistedate.config.url", server.url());
        System.setProperty("twistedate.sync.url", server.url());
        // System properties outlive a test, so this is cleared and only a test that sets it again
        // gets windows marked visible.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        // The MediaPlayer shadow rejects a data source it has no MediaInfo for; this registers the
        // default notification sound with a 500 ms duration and no preparation delay.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ((Map<?, ?>) staticField(LevelProgress.class, "instances").get(null)).clear();
        // Nulling the singletons makes the next getInstance build a fresh one instead of returning
        // state from the previous test.
        staticField(com.calvozo.twistedate.model.GameStore.class, "instance").set(null, null);
        staticField(com.calvozo.bpnew.model.ProgressStore.class, "instance").set(null, null);
        staticField(Profile.class, "instance").set(null, null);
        // Zeroes every saved infinity slot, so progress starts empty.
        Arrays.fill(SaveSlotStore.savedProgress, 0);
        Games.Achievements.unlocked.clear();
        Games.Leaderboards.scores.clear();
        ((Map<?, ?>) field(Games.Snapshots.getClass(), "saved").get(Games.Snapshots)).clear();
        // Sign-in is reset to false so no test starts out signed in.
        staticField(com.google.example.games.basegameutils.GameHelper.class, "signedIn").set(null, false);
    }

    /**
     * Same lookup as field; a static field is then read or written with a null receiver, as in
     * setUpHost.
     */
    static Field staticField(Class<?> c, String name) throws Exception {
        return field(c, name);
    }

    /**
     * getDeclaredField sees only fields declared on c itself, not inherited ones; setAccessible
     * lets private fields be read and written.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // A 20-second budget, measured on the wall clock because the background threads run in
        // real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once the budget is spent while the condition is
            // still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks that background threads have posted to the main looper, so their
            // callbacks take effect on this thread.
            shadowOf(getMainLooper()).idle();
            try {
                // Yields real time to the background threads between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the condition holds, so tasks posted along with the awaited change
        // have run before the test continues.
        shadowOf(getMainLooper()).idle();
    }

    /** Sets a value in the server's config and waits until the app has fetched it. */
    public static void serverConfig(final String key, final Object value) throws Exception {
        server.config.put(key, value);
        Thread.sleep(2);
        // The wait below relies on this call leading the app to fetch config from the server.
        App.instance.refreshAdvertising(0);
        // Both sides go through String.valueOf, so Boolean.TRUE matches a stored "true" or true,
        // and a null value matches a missing key.
        waitFor(() -> String.valueOf(value).equals(String.valueOf(App.instance.config.values.get(key))));
    }

    /** Touches down at (x, y) of the view, moves by (dx, dy) and lifts. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        // All four events share down time t and are spaced 10 ms apart; with dx = dy = 0 the
        // gesture is a tap in place.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The midway move lets a view that tracks motion see progress before the final position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** Puts the classic board's pieces where they fill the rectangle, then touches one. */
    public static void solveClassic(Panel panel) {
        com.calvozo.twistedate.model.Board board = panel.game;
        List<int[][]> shapes = new ArrayList<int[][]>();
        for (com.calvozo.twistedate.model.Piece p : board.pieces) {
            // Each cell is copied as {col, row}; solve needs the piece's first cell to be its
            // origin and first in row-major order.
            int[][] cells = new int[p.cells.size()][];
            for (int i = 0; i < cells.length; i++) cells[i] = new int[] {p.cells.get(i).col, p.cells.get(i).row};
            shapes.add(cells);
        }
        // The pieces' current offsets are ignored: only their shapes and the puzzle's width and
        // height are used, and origins[i] belongs to board.pieces.get(i).
        int[][] origins = solve(shapes, board.puzzle.width, board.puzzle.height);
        for (int i = 0; i < origins.length; i++) {
            board.pieces.get(i).offsetX = (byte) origins[i][0];
            board.pieces.get(i).offsetY = (byte) origins[i][1];
        }
        // The grid is rebuilt from the new offsets before the touch, so the hit test below finds
        // piece 0 where it now lies.
        board.rebuildGrid();
        int tile = panel.renderer.tileSize;
        com.calvozo.twistedate.model.Piece p = board.pieces.get(0);
        // A zero-length drag at the centre of piece 0's origin tile; e.g. panel offsetX 10, piece
        // offsetX 2, tile 40 gives x = 10 + 2.5 * 40 = 110.
        drag(panel, panel.offsetX + (p.offsetX + 0.5f) * tile, panel.offsetY + (p.offsetY + 0.5f) * tile, 0, 0);
    }

    /** Puts the infinity board's pieces where they fill the rectangle, then touches one. */
    public static void solveInfinity(com.calvozo.bpnew.Panel panel) {
        com.calvozo.bpnew.model.Board board = panel.board;
        List<int[][]> shapes = new ArrayList<int[][]>();
        for (com.calvozo.bpnew.model.Piece p : board.pieces) {
            int[][] cells = new int[p.cells.size()][];
            for (int i = 0; i < cells.length; i++) cells[i] = new int[] {p.cells.get(i).x, p.cells.get(i).y};
            shapes.add(cells);
        }
        // Same procedure as solveClassic, but this board's cells are read as {x, y} and the
        // level's size is used.
        int[][] origins = solve(shapes, board.level.width, board.level.height);
        for (int i = 0; i < origins.length; i++) {
            board.pieces.get(i).posX = (byte) origins[i][0];
            board.pieces.get(i).posY = (byte) origins[i][1];
        }
        board.rebuildGrid();
        int cell = panel.metrics.cellSize;
        com.calvozo.bpnew.model.Piece p = board.pieces.get(0);
        drag(panel, panel.offsetX + (p.posX + 0.5f) * cell, panel.offsetY + (p.posY + 0.5f) * cell, 0, 0);
    }

    /**
     * Tiles a width x height rectangle with the pieces (each a list of {col, row} cells whose first
     * cell is the origin and comes first in row-major order). Returns each piece's origin {col, row},
     * or null.
     */
    public static int[][] solve(List<int[][]> pieces, int width, int height) {
        // A null entry in origins marks a piece that is not placed yet; place fills the array as
        // it recurses.
        int[][] origins = new int[pieces.size()][];
        return place(pieces, new boolean[height][width], origins) ? origins : null;
    }

    /**
     * Each call fills the first empty cell in row-major order. Because a piece's first cell comes
     * first in row-major order, only that first cell can land on the empty cell. For example, a
     * 2x1 rectangle with two one-cell pieces puts piece 0 at {0,0}, then piece 1 at {1,0}, and the
     * next call finds cell == 2 and returns true.
     */
    private static boolean place(List<int[][]> pieces, boolean[][] filled, int[][] origins) {
        int cell = 0;
        int h = filled.length, w = filled[0].length;
        while (cell < w * h && filled[cell / w][cell % w]) cell++;
        // Succeeds as soon as every cell is filled, whether or not every piece has been placed.
        if (cell == w * h) return true;
        int row = cell / w, col = cell % w;
        for (int p = 0; p < pieces.size(); p++) {
            if (origins[p] != null) continue;
            List<int[]> cells = new ArrayList<int[]>();
            for (int[] c : pieces.get(p)) {
                int x = col + c[0], y = row + c[1];
                // Stops at the first cell that falls outside the rectangle or overlaps, so the
                // count check below rejects this piece at this cell.
                if (x < 0 || x >= w || y < 0 || y >= h || filled[y][x]) break;
                cells.add(new int[] {x, y});
            }
            if (cells.size() < pieces.get(p).length) continue;
            for (int[] c : cells) filled[c[1]][c[0]] = true;
            origins[p] = new int[] {col, row};
            if (place(pieces, filled, origins)) return true;
            // Undoing the origin and the filled cells restores the state, so the next piece is
            // tried from the same starting point.
            origins[p] = null;
            for (int[] c : cells) filled[c[1]][c[0]] = false;
        }
        return false;
    }
}
