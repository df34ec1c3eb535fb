/*
 * Robolectric tests that drive the infinity game through the real activities: downloading a pack,
 * solving, resuming from saved state, crossing into the next pack, hints, time attack, sign-in
 * scores, purchase verification and a failed download. Each test starts a Main through start or
 * the picker, waits on background work with waitFor, and inspects views, dialogs and the
 * SaveSlotStore files. The helpers at the end open the infinity tab, move a piece by a simulated
 * drag, read piece positions and build fake purchase intents. SaveSlotStore.savedProgress is
 * static, so tests set or clear it where a restart or a preset count is needed.
 */
package com.calvozo.bpnew;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.calvozo.bpnew.model.Piece;
import com.calvozo.twistedate.App;
import com.calvozo.twistedate.AppTest;
import com.calvozo.twistedate.DiffActivity;
import com.calvozo.twistedate.R;
import com.google.android.gms.games.Games;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class InfinityGameTest extends AppTest {

    /** The Infinity tab starts the game, whose pack is downloaded; solves and positions are kept. */
    @Test
    public void infinityGameDownloadsPlaysAndResumes() throws Exception {
        DiffActivityNew picker = Robolectric.buildActivity(DiffActivityNew.class).setup().get();
        // Clicking the first infinity row yields the start intent, which is reused below to
        // simulate a restart.
        infinityTab(picker).getListView().performItemClick(null, 0, 0);
        Intent start = shadowOf(picker).getNextStartedActivity();
        ActivityController<Main> game = Robolectric.buildActivity(Main.class, start).setup();
        Panel panel = game.get().findViewById(R.id.panel);
        // The pack downloads in the background, so the board only appears once it arrives.
        waitFor(() -> panel.board != null);
        // A fresh store reads the files, showing that pack 0 was written to disk.
        assertEquals(0, new SaveSlotStore(0).loadedPage);
        assertEquals("#1 Novice", text(game.get(), R.id.msg));

        solveInfinity(panel);
        // Solving level index 0 moves the slot to index 1, displayed as #2.
        assertEquals("#2 Novice", text(game.get(), R.id.msg));
        assertEquals(1, panel.board.level.count);
        // A moved piece gives positions that differ from the level's start, to check after the
        // restart.
        moveAPiece(panel);
        byte[] positions = positions(panel.board.pieces);
        game.pause().stop().destroy();
        Arrays.fill(SaveSlotStore.savedProgress, 0); // a new process reads the progress back

        Main again = Robolectric.buildActivity(Main.class, start).setup().get();
        Panel panel2 = again.findViewById(R.id.panel);
        assertEquals("#2 Novice", text(again, R.id.msg));
        // Positions restore only when their byte count matches the pieces, so equal arrays show
        // both the level and the moves came back from the files.
        assertArrayEquals(positions, positions(panel2.board.pieces));
        ListFragment tab = infinityTab(Robolectric.buildActivity(DiffActivityNew.class).setup().get());
        // The novice row of the picker now shows one solved level.
        assertEquals("1", text(tab.getListAdapter().getView(0, null, tab.getListView()), R.id.TextView02));
    }

    /** Solving the last level of the held pack downloads the next pack and shows its first level. */
    @Test
    public void lastLevelOfAPackLoadsTheNext() throws Exception {
        start(0).pause().stop().destroy();
        SaveSlotStore slot = new SaveSlotStore(0);
        // Places the slot on the last level of pack 0, offset 1999, with 1999 solved, and writes
        // it so the next start resumes there.
        slot.state.levelIndex = 1999;
        SaveSlotStore.savedProgress[0] = 1999;
        slot.saveState(null);
        Main main = start(0).get();
        Panel panel = main.findViewById(R.id.panel);
        // Index 1999 is displayed as #2000.
        assertEquals("#2000 Novice", text(main, R.id.msg));

        solveInfinity(panel);
        // Index 2000 falls into pack 1 (2000 / 2000), so a download has to finish before the board
        // changes.
        waitFor(() -> panel.board.level.count == 2000);
        assertEquals("#2001 Novice", text(main, R.id.msg));
        // loadedPage read back from the file confirms pack 1 was kept.
        assertEquals(1, new SaveSlotStore(0).loadedPage);
    }

    /** Free hint per period, stored hints, earning by sharing, and the unpaid purchase flow. */
    @Test
    public void hintsAreFreeStoredEarnedOrBought() throws Exception {
        ActivityController<Main> game = start(0);
        Main main = game.get();
        Panel panel = main.findViewById(R.id.panel);

        // With the default config the help button offers to earn hints, and confirming opens a
        // share chooser.
        main.findViewById(R.id.help_img).performClick();
        AlertDialog earn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.earn_hints), shadowOf(earn).getTitle().toString());
        earn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());

        // With HFS set to false the button starts the billing flow instead, with request code
        // 1001.
        serverConfig("HFS", "false");
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1001, shadowOf(main).getLastIntentSenderRequest().requestCode);
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(App.instance).getNextStartedActivity().getAction());
        // A cancelled purchase credits nothing: the counter stays "+" and the board has taken no
        // step.
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        game.pause().resume(); // restorePurchases with the bound store
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("+", text(main, R.id.help_counter));
        assertEquals(0, panel.board.step);

        // With FH true one press gives a hint; a second press within the period only shows the
        // wait message and leaves the step at 1.
        serverConfig("FH", "true");
        main.findViewById(R.id.help_img).performClick();
        assertEquals(1, panel.board.step);
        main.findViewById(R.id.help_img).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Next free hint in "));
        assertEquals(1, panel.board.step);

        // The server grants reward r1; refreshAdvertising picks it up, the app then holds 5 hints,
        // and the counter shows them after a resume.
        server.config.put("rewardsIDs", new String[][] {{"r1"}});
        Thread.sleep(2);
        App.instance.refreshAdvertising(0);
        waitFor(() -> App.instance.getRewards() == 5);
        game.pause().resume();
        assertEquals("5", text(main, R.id.help_counter));
        // Spending one stored hint drops the counter to 4 and advances the board to step 2.
        main.findViewById(R.id.help_img).performClick();
        assertEquals("4", text(main, R.id.help_counter));
        assertEquals(2, panel.board.step);
    }

    /** Time attack from the dialog: levels, countdown, solves counted, result at time out. */
    @Test
    public void timeAttackCountsSolvesUntilTimeOut() throws Exception {
        Main main = start(0).get();
        Panel panel = main.findViewById(R.id.panel);
        main.findViewById(R.id.button_time_attack).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.time_attack_novice_button).performClick();
        // The round starts once its levels arrive, which the "Solved: 0" label signals.
        waitFor(() -> "Solved: 0".equals(text(main, R.id.msg2)));
        assertEquals("04:00", text(main, R.id.msg));
        // Idling the main looper advances the countdown: one minute off 04:00 shows 03:00.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("03:00", text(main, R.id.msg));

        solveInfinity(panel);
        assertEquals("Solved: 1", text(main, R.id.msg2));
        assertEquals(1, panel.board.level.count);
        // The last three minutes run out; the dialog reports the one solve over the round's 4
        // minutes and the clock stops at 00:00.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("You solved 1 levels in 4 minutes.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("00:00", text(main, R.id.msg));
    }

    /** Signing in loads slot scores, the icons open their screens, a solve submits and unlocks. */
    @Test
    public void signInLoadsScoresAndSolvesSubmit() throws Exception {
        // A preset score of 49 on the hard leaderboard becomes slot 2's solved count at the first
        // score button press, which opens no screen.
        Games.Leaderboards.submitScore(null, App.instance.getString(R.string.leaderboard_hard_), 49);
        Main main = start(0).get();
        main.findViewById(R.id.score_button).performClick();
        assertEquals(49, SaveSlotStore.savedProgress[2]);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Once the scores are loaded, the same button opens the leaderboards screen.
        main.findViewById(R.id.score_button).performClick();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.ach_button).performClick();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(main).getNextStartedActivity().getAction());

        // The slots then hold 1, 50 and 49 solved after this solve in slot 0, which submits 1 to
        // the easy leaderboard and is expected to unlock the 100-levels achievement.
        SaveSlotStore.savedProgress[1] = 50;
        solveInfinity((Panel) main.findViewById(R.id.panel));
        assertEquals(Long.valueOf(1), Games.Leaderboards.scores.get(main.getString(R.string.leaderboard_easy_)));
        assertEquals(Arrays.asList(main.getString(R.string.achievement_100_levels)), new ArrayList<>(Games.Achievements.unlocked));
    }

    /** Purchase results are verified before anything is credited or unlocked. */
    @Test
    public void unverifiedPurchasesCreditNothing() throws Exception {
        Main main = start(0).get();
        // A purchase result whose signature does not verify credits nothing; the app re-reads the
        // purchases behind a progress dialog and the counter stays "+".
        shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, purchase("5_hints"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // re-reads the purchases
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("+", text(main, R.id.help_counter));

        AtomicInteger reads = new AtomicInteger(), consumed = new AtomicInteger();
        // A fake billing service counts purchase reads and consumes and reports one owned 5_hints
        // purchase under the same signature string.
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
                return null;
            }

            public Bundle getPurchases(int v, String p, String t, String token) {
                reads.incrementAndGet();
                Bundle owned = new Bundle();
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(json("5_hints"))));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("bWFkZSB1cA==")));
                return owned;
            }

            public int consumePurchase(int v, String p, String token) {
                consumed.incrementAndGet();
                return 0;
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(App.instance).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), store);
        // This Main binds to the fake store registered above.
        Main paid = start(0).get();
        int before = reads.get(); // the restore on resume may or may not have found the store bound yet
        shadowOf(paid).callOnActivityResult(1001, Activity.RESULT_OK, purchase("5_hints"));
        // Waits for exactly one extra read, the one caused by the purchase result.
        waitFor(() -> reads.get() == before + 1 && !ShadowDialog.getLatestDialog().isShowing());
        // An owned purchase that fails verification is never consumed.
        assertEquals(0, consumed.get());
        assertEquals("+", text(paid, R.id.help_counter));

        // The classic picker's hardest-level purchase is checked too: nothing unlocks and no
        // activity opens.
        DiffActivity picker = Robolectric.buildActivity(DiffActivity.class).setup().get();
        shadowOf(picker).callOnActivityResult(1001, Activity.RESULT_OK, purchase("hardest"));
        assertFalse(App.instance.hardestUnlocked);
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    /** A pack that cannot be downloaded shows network_error; its button closes the game. */
    @Test
    public void failedDownloadClosesTheGame() throws Exception {
        // Opening and closing a socket yields a local port with nothing listening, so requests to
        // it are refused at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("twistedate.sync.url", "http://127.0.0.1:" + closed.getLocalPort() + "/app/");
        }
        Main main = Robolectric.buildActivity(Main.class, new Intent().putExtra("diff", 1)).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.network_error), shadowOf(error).getMessage().toString());
        // The error dialog leaves the activity open until its button is pressed.
        assertFalse(main.isFinishing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    private static ActivityController<Main> start(int diff) {
        // Starts Main for a slot and waits until a board exists and no dialog, such as the
        // download progress, is still showing.
        ActivityController<Main> game = Robolectric.buildActivity(Main.class, new Intent().putExtra("diff", diff)).setup();
        Panel panel = game.get().findViewById(R.id.panel);
        waitFor(() -> panel.board != null && !ShadowDialog.getLatestDialog().isShowing());
        return game;
    }

    private static ListFragment infinityTab(DiffActivityNew picker) {
        ((FragmentTabHost) picker.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tab2");
        shadowOf(getMainLooper()).idle();
        return (ListFragment) picker.getSupportFragmentManager().findFragmentByTag("tab2");
    }

    /** Drags a piece one cell to a side where it does not run into another piece. */
    private static void moveAPiece(Panel panel) {
        int cell = panel.metrics.cellSize;
        // Tries the pieces in order, each to the right, left, down and up, and drags the first one
        // that fits by one cell from the centre of its posX, posY cell.
        for (Piece p : panel.board.pieces) {
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                if (!fits(panel, p, d)) continue;
                int x = p.posX + d[0], y = p.posY + d[1];
                drag(panel, panel.offsetX + (p.posX + 0.5f) * cell, panel.offsetY + (p.posY + 0.5f) * cell, d[0] * cell, d[1] * cell);
                // The drag must land exactly one cell over.
                assertEquals(x, p.posX);
                assertEquals(y, p.posY);
                return;
            }
        }
        fail("no piece can move");
    }

    /**
     * A cell off the grid fails, while a cell covered by the piece itself is allowed since that
     * piece moves away.
     */
    private static boolean fits(Panel panel, Piece p, int[] d) {
        for (com.calvozo.bpnew.model.Coordinate c : p.cells) {
            int x = p.posX + c.x + d[0], y = p.posY + c.y + d[1];
            if (x < 0 || y < 0 || x >= App.instance.gridWidth || y >= App.instance.gridHeight) return false;
            Piece there = panel.board.pieceAt(x, y);
            if (there != null && there != p) return false;
        }
        return true;
    }

    /**
     * Same posX, posY pair layout as SaveSlotStore's positions, so the arrays compare directly.
     */
    private static byte[] positions(java.util.List<Piece> pieces) {
        byte[] pos = new byte[pieces.size() * 2];
        for (int i = 0; i < pieces.size(); i++) {
            pos[2 * i] = pieces.get(i).posX;
            pos[2 * i + 1] = pieces.get(i).posY;
        }
        return pos;
    }

    private static String json(String sku) {
        // Minimal purchase JSON with the product id and a token built from the sku.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t-" + sku + "\"}";
    }

    private static Intent purchase(String sku) {
        // A billing result intent with response code 0, the purchase JSON and the fixed signature
        // string.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json(sku))
                .putExtra("INAPP_DATA_SIGNATURE", "bWFkZSB1cA==");
    }

    private static String text(Object view, int id) {
        // Reads a TextView's text from either an activity or a plain view such as a list row.
        TextView t = view instanceof Activity ? ((Activity) view).findViewById(id) : ((android.view.View) view).findViewById(id);
        return t.getText().toString();
    }
}
