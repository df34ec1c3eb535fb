/*
 * Drives the sized puzzles end to end: the launcher's classic picker hands off to LevelsUN, a size
 * button there fetches a puzzle from the server, LevelsUN finishes with the puzzle as its result,
 * and the launcher plays it in mode 3. The static helpers are shared with ProfileTest, which calls
 * solveSized to get a "3x6x5" count into the cloud snapshot. Robolectric does not deliver activity
 * results by itself, so each hop is passed by hand with receiveResult, and the main looper is
 * idled where fragments or dialog clicks need it.
 */
package com.calvozo.twistedate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.calvozo.twistedate.model.Piece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class SizedPuzzleTest extends AppTest {

    /** The launcher's classic picker answers diff -2: the launcher opens LevelsUN (request 2). */
    static LevelsUN openSizes(Main main) {
        main.findViewById(R.id.classic).performClick();
        // The picker is only recorded as started; its answer, diff -2, is fed back as if sizes
        // were chosen.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("diff", -2));
        IntentForResult sizes = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, sizes.requestCode);
        // LevelsUN is built from the intent the launcher started, so its result later goes back
        // through that same intent.
        return Robolectric.buildActivity(LevelsUN.class, sizes.intent).setup().get();
    }

    /** The first size button of the tab (tab_test5: 3x6 with 5 pieces). */
    static Button sizeButton(LevelsUN levels, String tag) {
        ((FragmentTabHost) levels.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets the tab's fragment create its GridView before it is read.
        shadowOf(getMainLooper()).idle();
        GridView grid = (GridView) levels.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // A fresh view for position 0 is made from the adapter, with no view to reuse.
        return (Button) grid.getAdapter().getView(0, null, grid);
    }

    /** Hands LevelsUN's result to the launcher, which plays it in mode 3. */
    static void play(Main main, LevelsUN levels) {
        // Polls until LevelsUN finishes, since that only follows the puzzle load.
        waitFor(levels::isFinishing);
        // The original request intent plus LevelsUN's result intent make up the finished
        // activity's answer.
        shadowOf(main).receiveResult(levels.getIntent(), Activity.RESULT_OK, shadowOf(levels).getResultIntent());
        assertEquals(3, main.gameMode);
    }

    /** A sized puzzle solved from the launcher. */
    static void solveSized(Main main) {
        LevelsUN levels = openSizes(main);
        sizeButton(levels, "tab_test5").performClick();
        play(main, levels);
        solveClassic((Panel) main.findViewById(R.id.panel));
    }

    private static List<String> pieces(Main main) {
        List<String> rv = new ArrayList<String>();
        // Each piece as shape@x,y, so two layouts compare as plain lists.
        for (Piece p : ((Panel) main.findViewById(R.id.panel)).game.pieces) rv.add(p.shape + "@" + p.offsetX + "," + p.offsetY);
        return rv;
    }

    /** Size tabs, a puzzle from the server played and counted, an unfinished one resumed. */
    @Test
    public void sizedPuzzles() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        LevelsUN levels = openSizes(main);
        // Every size tab from 5 to 10 has a labelled first button.
        for (int n = 5; n <= 10; n++) assertTrue(sizeButton(levels, "tab_test" + n).getText().length() > 0);
        Button button = sizeButton(levels, "tab_test5");
        assertEquals("3x6", button.getText().toString());
        button.performClick();
        play(main, levels);
        Intent result = shadowOf(levels).getResultIntent();
        // levelData starts with the 3x6 size; seven values and a ten-byte solution fit five pieces
        // at one value and two bytes each.
        assertArrayEquals(new int[] {3, 6}, Arrays.copyOf(result.getIntArrayExtra("levelData"), 2));
        assertEquals(7, result.getIntArrayExtra("levelData").length);
        assertEquals(10, result.getByteArrayExtra("sol").length);
        assertEquals("3x6", ((TextView) main.findViewById(R.id.title)).getText().toString());

        solveClassic((Panel) main.findViewById(R.id.panel));
        assertEquals(1, Profile.getInstance().getScore("3x6x5"));
        main.onBackPressed();
        levels = openSizes(main);
        button = sizeButton(levels, "tab_test5");
        // The button label gains the solve count on a second line.
        assertEquals("3x6\n1", button.getText().toString());

        button.performClick(); // the solved puzzle saved on back asks nothing
        play(main, levels);
        // Pieces as left when backing out; leaving returns the launcher to mode 1 and keeps this
        // puzzle as unfinished.
        List<String> left = pieces(main);
        main.onBackPressed();
        assertEquals(1, main.gameMode);

        levels = openSizes(main);
        sizeButton(levels, "tab_test5").performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The kept puzzle is unsolved, so the click asks first; the negative button continues it
        // rather than starting a new one.
        assertTrue(shadowOf(choice).getMessage().toString().startsWith("There is an unfinished puzzle 3x6x5"));
        assertEquals("New", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the button's click handler, which sets the result with the saved game state
        // under "gs".
        shadowOf(getMainLooper()).idle();
        assertNotNull(shadowOf(levels).getResultIntent().getSerializableExtra("gs"));
        play(main, levels);
        // The resumed puzzle has the same pieces in the same places.
        assertEquals(left, pieces(main));
    }

    /** Server unreachable: LevelsUN shows the network error and stays open. */
    @Test
    public void networkError() {
        // Nothing listens on port 1 of the loopback address, so the fetch fails.
        System.setProperty("twistedate.sync.url", "http://127.0.0.1:1/app/");
        LevelsUN levels = openSizes(Robolectric.buildActivity(Main.class).setup().get());
        sizeButton(levels, "tab_test5").performClick();
        // A ProgressDialog is also an AlertDialog, so the wait skips it and holds out for the
        // error box.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals(levels.getString(R.string.network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(levels.isFinishing());
    }
}
