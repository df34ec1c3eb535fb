/*
 * Plays the classic game through its launcher activity. Each test picks a level by feeding a
 * result intent back to Main, as if the picker had returned it, then works on the Panel's board
 * directly, through solveClassic, dragOneCell and hint clicks. It checks the toasts, titles,
 * dialogs and gameMode values that follow, along with the progress that survives when the
 * LevelProgress or GameStore caches are dropped. The timed tests advance the main looper's clock
 * to run out the countdown. Recorder stands in for the view's canvas, so a test can count and
 * locate the bitmaps that a draw call produces.
 */
package com.calvozo.twistedate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calvozo.twistedate.model.Board;
import com.calvozo.twistedate.model.Coordinate;
import com.calvozo.twistedate.model.GameStore;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.twistedate.model.Puzzle;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The classic game played from the launcher. */
public class ClassicGameTest extends AppTest {

    /** A regular level from the classic picker is played, solved, saved and unlocks the next. */
    @Test
    public void regularLevelIsSolvedAndSaved() throws Exception {
        Main main = launcher();
        pick(main, R.id.classic, level(1, 0));
        Board board = panel(main).game;
        // Mode 2 is the value Main holds while a regular level is played; the menu is 1, time
        // attack 4 and never-ending 5, judging by the assertions in these tests.
        assertEquals(2, main.gameMode);
        assertEquals(0, board.puzzle.levelIndex);
        // Every piece cell, shifted by its piece's offset, must map back to that same piece in the
        // grid, and the cells must add up to exactly width × height.
        int cells = 0;
        for (Piece p : board.pieces) {
            for (Coordinate c : p.cells) {
                assertSame(p, board.pieceAt(c.col + p.offsetX, c.row + p.offsetY));
                cells++;
            }
        }
        assertEquals(board.puzzle.width * board.puzzle.height, cells);
        // Moving one piece before solving shows that drags work; the solve then overwrites every
        // position.
        dragOneCell(panel(main));

        solveClassic(panel(main));
        assertEquals("Level 1 completed!", ShadowToast.getTextOfLatestToast());
        assertTrue(LevelProgress.getInstanceFor(main, 1).isSolved(0));
        // Dropping the cache and reading again shows that the solved flag was written to storage,
        // not only kept in memory.
        forgetProgress();
        assertTrue(LevelProgress.getInstanceFor(main, 1).isSolved(0));
        // Item position 1 is the second level; once level 1 is solved it opens and returns
        // levelIndex 1.
        Levels levels = Robolectric.buildActivity(Levels.class, new Intent(main, Levels.class)
                .putExtra("diff", 1).putExtra("pos", 0).putExtra("page", 0)).setup().get();
        ((GridView) levels.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(levels).getResultIntent().getIntExtra("levelIndex", -1));
        // Row 0 of the classic picker shows solved over total for group 1.
        assertEquals("1 / 500", row(Robolectric.buildActivity(DiffActivity.class).setup().get(), 0, R.id.TextView02));
    }

    /** Time attack levels from the server, a 4-minute countdown, the count at time out. */
    @Test
    public void timeAttackCountsDownAndReportsSolved() {
        // a Chronometer ticks only in a window that counts as visible; lists drawn in such windows
        // keep fading their scroll bars, which idle() never finishes, so only this test asks for it
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        Main main = launcher();
        pick(main, R.id.play, new Intent().putExtra("diff", -1).putExtra("tadiff", 0));
        // Time-attack levels come from the server on a background thread, so the mode changes only
        // after the fetch.
        waitFor(() -> main.gameMode == 4);
        assertTrue(main.timer.isCountDown());
        // The countdown base lies 240000 ms (4 minutes) ahead; a little real time has passed by
        // now, so the check accepts anything in (239000, 240000].
        long left = main.timer.getBase() - SystemClock.elapsedRealtime();
        assertTrue(left > 239000 && left <= 240000);
        Puzzle first = panel(main).game.puzzle;

        solveClassic(panel(main));
        // A solve in time attack loads the next puzzle, with index 1, in place of the solved one
        // instead of leaving the mode.
        assertNotSame(first, panel(main).game.puzzle);
        assertEquals(1, panel(main).game.puzzle.levelIndex);
        assertEquals("Solved: 1", title(main));
        // After 238 simulated seconds the countdown still runs; 3 more seconds make 241, past the
        // 240-second limit, and the game returns to the menu.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(238));
        assertEquals(4, main.gameMode);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, main.gameMode);
        assertEquals("You solved 1 levels in 4 minutes.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Never-ending levels come in batches; a solve raises, saves and shows the progress. */
    @Test
    public void neverEndingSolveRaisesProgress() throws Exception {
        Main main = launcher();
        pick(main, R.id.classic, new Intent().putExtra("diff", -3));
        // Never-ending mode starts only after a batch has been fetched in the background.
        waitFor(() -> main.gameMode == 5);
        GameStore store = GameStore.getInstance();
        // One batch covers indices 0 to 99.
        assertTrue(store.isInRange(0) && store.isInRange(99) && !store.isInRange(100));
        // A level's data row holds two entries besides the pieces, as this count shows.
        assertEquals(store.getLevelData()[0].length - 2, panel(main).game.pieces.size());

        solveClassic(panel(main));
        assertEquals("Level 1 completed!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, panel(main).game.puzzle.levelIndex);
        assertEquals("#2 Never ending", title(main));
        // Nulling the singleton makes getInstance read the progress back from storage.
        staticField(GameStore.class, "instance").set(null, null);
        assertEquals(1, GameStore.getInstance().getProgress());
        DiffActivity picker = Robolectric.buildActivity(DiffActivity.class).setup().get();
        // Row 3 of the classic picker belongs to never-ending mode and shows its saved progress.
        assertEquals("Never ending", row(picker, 3, R.id.TextView01));
        assertEquals("1", row(picker, 3, R.id.TextView02));
    }

    /** The hint control outlines the next piece's place inside the target rectangle. */
    @Test
    public void hintOutlinesNextPiece() {
        Main main = launcher();
        pick(main, R.id.classic, level(1, 0));
        Panel panel = panel(main);
        Recorder before = new Recorder();
        panel.draw(before);

        main.findViewById(R.id.hint).performClick();
        // One hint click moves the board's step from 0 to 1.
        assertEquals(1, panel.game.step);
        Recorder after = new Recorder();
        panel.draw(after);
        // The hint adds exactly one bitmap, and it is drawn last.
        assertEquals(before.drawn.size() + 1, after.drawn.size());
        float[] at = after.drawn.get(after.drawn.size() - 1);
        Piece p = panel.game.pieces.get(panel.game.order[0]);
        int t = panel.renderer.tileSize;
        // The recorded left plus 6, and that point plus the piece's width in tiles, must lie
        // between colOffset and colOffset + puzzle width, all in tiles; e.g. t = 40, colOffset 1
        // and width 5 allow 40 to 240 pixels.
        assertTrue(at[0] + 6 >= Board.colOffset * t
                && at[0] + 6 + (p.maxX - p.minX + 1) * t <= (Board.colOffset + panel.game.puzzle.width) * t);
        assertTrue(at[1] + 6 >= Board.rowOffset * t
                && at[1] + 6 + (p.maxY - p.minY + 1) * t <= (Board.rowOffset + panel.game.puzzle.height) * t);
    }

    /** Values set in Settings are what the next level is laid out with. */
    @Test
    public void settingsAreReadByTheGame() {
        Main main = launcher();
        main.findViewById(R.id.settings).performClick();
        // Builds the settings activity from the intent the Settings button started, so the values
        // land in the same preferences the game reads.
        Pref pref = Robolectric.buildActivity(Pref.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListPreference) pref.findPreference("theme")).setValue("dark");
        ((ListPreference) pref.findPreference("board_size")).setValue("2");
        ((CheckBoxPreference) pref.findPreference("always_show_rectangle")).setChecked(false);

        // The settings are read when a level is laid out, so a level is opened only after they are
        // changed.
        pick(main, R.id.classic, level(1, 0));
        assertEquals("dark", panel(main).theme);
        assertFalse(panel(main).hideScore);
        assertEquals(15, App.instance.gridWidth);
    }

    /** How to play draws level 136 of group 0 twice per piece. */
    @Test
    public void howToPlayDrawsEachPieceTwice() {
        Main main = launcher();
        main.findViewById(R.id.how_to_play).performClick();
        HTP htp = (HTP) main.findViewById(R.id.htp);
        assertEquals(View.VISIBLE, htp.getVisibility());
        Recorder canvas = new Recorder();
        htp.onDraw(canvas);
        // Index 135 is level 136; its piece count must stay at 5 or fewer for this test.
        int pieces = LevelProgress.getInstanceFor(main, 0).buildLevel(135).pieces.size();
        assertTrue(pieces <= 5);
        // Each piece is drawn as two bitmaps.
        assertEquals(2 * pieces, canvas.drawn.size());
        // Back while the help view is shown hides it.
        main.onBackPressed();
        assertEquals(View.GONE, htp.getVisibility());
    }

    /** Back from a regular level saves the piece positions; the level reopens with them. */
    @Test
    public void backSavesPiecePositions() throws Exception {
        Main main = launcher();
        pick(main, R.id.classic, level(1, 0));
        // moved holds {piece index, new offsetX, new offsetY}.
        int[] moved = dragOneCell(panel(main));
        main.onBackPressed();
        assertEquals(1, main.gameMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());

        // Drops the cache so the reopened level reads the piece positions saved on back.
        forgetProgress();
        pick(main, R.id.classic, level(1, 0));
        Piece p = panel(main).game.pieces.get(moved[0]);
        assertEquals(moved[1], p.offsetX);
        assertEquals(moved[2], p.offsetY);
    }

    /** A time attack that cannot reach the server shows the network error and stays in the menu. */
    @Test
    public void timeAttackWithoutServerShowsError() throws Exception {
        int port;
        // The socket is bound to a free port and closed at once, so nothing listens there and
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Only the sync URL is moved; config still comes from the test server.
        System.setProperty("twistedate.sync.url", "http://127.0.0.1:" + port + "/");
        Main main = launcher();
        pick(main, R.id.play, new Intent().putExtra("diff", -1));
        String error = main.getString(R.string.network_error);
        // Waits until the latest dialog shows the network-error string, since the failed fetch
        // reports back asynchronously.
        waitFor(() -> error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(1, main.gameMode);
    }

    private static Main launcher() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private static Intent level(int diff, int index) {
        return new Intent().putExtra("levelIndex", index).putExtra("diff", diff);
    }

    /** Opens a picker from the menu button and hands its result back to the launcher. */
    private static void pick(Main main, int button, Intent result) {
        main.findViewById(button).performClick();
        // Feeds result to Main as the answer to the activity the button started; the picker itself
        // is never built.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        shadowOf(getMainLooper()).idle();
    }

    private static Panel panel(Main main) {
        return (Panel) main.findViewById(R.id.panel);
    }

    private static String title(Main main) {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    private static String row(DiffActivity picker, int position, int id) {
        // Passing a null convertView makes the adapter inflate a fresh row, so the text comes from
        // the adapter's current data.
        View row = picker.getListAdapter().getView(position, null, picker.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Drops the cached LevelProgress instances, so the next read comes from the saved files. */
    private static void forgetProgress() throws Exception {
        ((Map<?, ?>) staticField(LevelProgress.class, "instances").get(null)).clear();
    }

    /** Drags a piece that has a free neighbouring cell by one cell; returns {piece, x, y}. */
    private static int[] dragOneCell(Panel panel) {
        // Tries pieces in list order and directions up, right, left, down; the first move where
        // every shifted cell stays inside the grid and is empty or part of the same piece is made.
        Board board = panel.game;
        int t = panel.renderer.tileSize;
        for (int i = 0; i < board.pieces.size(); i++) {
            Piece p = board.pieces.get(i);
            for (int[] d : new int[][] {{0, -1}, {1, 0}, {-1, 0}, {0, 1}}) {
                boolean free = true;
                for (Coordinate c : p.cells) {
                    int x = c.col + p.offsetX + d[0], y = c.row + p.offsetY + d[1];
                    Piece there = board.pieceAt(x, y);
                    free &= x >= 0 && y >= 0 && x < App.instance.gridWidth && y < App.instance.gridHeight
                            && (there == null || there == p);
                }
                if (!free) continue;
                int x = p.offsetX + d[0], y = p.offsetY + d[1];
                Coordinate c = p.cells.get(0);
                // Drags from the centre of the piece's first cell by exactly one tile, then
                // asserts that the offsets followed.
                drag(panel, panel.offsetX + (c.col + p.offsetX + 0.5f) * t,
                        panel.offsetY + (c.row + p.offsetY + 0.5f) * t, d[0] * t, d[1] * t);
                assertEquals(x, p.offsetX);
                assertEquals(y, p.offsetY);
                return new int[] {i, x, y};
            }
        }
        // Reached only when no piece has any free move.
        throw new AssertionError("no piece can move");
    }

    /** A canvas that records where bitmaps are drawn. */
    private static class Recorder extends Canvas {
        final List<float[]> drawn = new ArrayList<float[]>();

        Recorder() {
            // A 320 × 470 ARGB bitmap gives the canvas a real surface to draw on.
            super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Records the position first, then still draws, so drawing behaves as on a plain
            // canvas.
            drawn.add(new float[] {left, top});
            super.drawBitmap(bitmap, left, top, paint);
        }
    }
}
