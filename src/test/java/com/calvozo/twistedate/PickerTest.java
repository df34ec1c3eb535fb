/*
 * Exercises the level pickers. The new tabbed picker has Regular, Infinity and Time attack tabs;
 * the classic list picker and the paged Levels grid are tested alongside it. pickerFrom builds the
 * launcher, marks level 1 of group 1 solved and captures the intent its button starts; each test
 * then builds picker activities from that intent. tab switches FragmentTabHost tabs and idles, so
 * the ListFragment exists before its list is read. Each test clicks rows or buttons and checks the
 * activity started next, or the result intent and whether the picker finished.
 */
package com.calvozo.twistedate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.calvozo.bpnew.DiffActivityNew;
import com.calvozo.bpnew.SaveSlotStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class PickerTest extends AppTest {

    /** The launcher with level 1 of group 1 solved; returns the intent its button starts. */
    private static Intent pickerFrom(int button) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Solving level 0 of group 1 first gives the pickers a count of 1 to show and unlocks
        // level 2 in the grid.
        LevelProgress.getInstanceFor(main, 1).onLevelSolved(0, main);
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static String text(AdapterView<?> list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void click(AdapterView<?> list, int row) {
        // Passes the row's own view, so listeners that read the clicked view get a real one.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(getMainLooper()).idle();
    }

    private static AdapterView<?> tab(DiffActivityNew a, String tag) {
        ((FragmentTabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling lets the fragment transaction run before the fragment is looked up by tag.
        shadowOf(getMainLooper()).idle();
        return ((ListFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /** Tabs, remembered tab, progress on rows, and what each tab's rows do. */
    @Test
    public void newPicker() {
        // Infinity slot 2 is set to index 4 and advanced; the infinity tab's third row then shows
        // 5.
        SaveSlotStore slot = new SaveSlotStore(2);
        slot.state.levelIndex = 4;
        slot.advance();
        Intent start = pickerFrom(R.id.play);
        DiffActivityNew a = Robolectric.buildActivity(DiffActivityNew.class, start).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) a.findViewById(android.R.id.tabhost);
        // With no tab remembered yet, the picker opens on tab1.
        assertEquals("tab1", tabs.getCurrentTabTag());
        assertEquals("Regular", shadowOf(shadowOf(tabs).getSpecByTag("tab1")).getIndicatorLabel());
        assertEquals("Infinity ∞", shadowOf(shadowOf(tabs).getSpecByTag("tab2")).getIndicatorLabel());
        assertEquals("Time attack", shadowOf(shadowOf(tabs).getSpecByTag("tab3")).getIndicatorLabel());

        AdapterView<?> regular = tab(a, "tab1");
        assertEquals("1 / 500", text(regular, 0, R.id.TextView02));
        click(regular, 0);
        IntentForResult levels = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Levels.class.getName(), levels.intent.getComponent().getClassName());
        assertEquals(1, levels.intent.getIntExtra("diff", 0));
        // Levels is started for a result with request code 1, and its result comes back through
        // receiveResult below.
        assertEquals(1, levels.requestCode);
        Intent chosen = new Intent().putExtra("levelIndex", 1).putExtra("diff", 1);
        shadowOf(a).receiveResult(levels.intent, Activity.RESULT_OK, chosen);
        // The picker finishes and hands on the very intent Levels returned.
        assertTrue(a.isFinishing());
        assertSame(chosen, shadowOf(a).getResultIntent());

        a = Robolectric.buildActivity(DiffActivityNew.class, start).setup().get();
        AdapterView<?> infinity = tab(a, "tab2");
        assertEquals("5", text(infinity, 2, R.id.TextView02));
        a = Robolectric.buildActivity(DiffActivityNew.class, start).setup().get();
        // Because tab2 was the last tab shown, a newly built picker reopens on it.
        assertEquals("tab2", ((FragmentTabHost) a.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        click(tab(a, "tab2"), 1);
        // An infinity row starts the infinity game directly with its group as diff, and then
        // finishes the picker.
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(com.calvozo.bpnew.Main.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("diff", 0));
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(DiffActivityNew.class, start).setup().get();
        click(tab(a, "tab3"), 2);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A time-attack row returns diff -1 with the row position as tadiff.
        assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("diff", 0));
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("tadiff", 0));
    }

    /** Rows with progress, the ∞ row only when allowed, a group row and the time attack row. */
    @Test
    public void classicPicker() throws Exception {
        Intent start = pickerFrom(R.id.classic);
        DiffActivity a = Robolectric.buildActivity(DiffActivity.class, start).setup().get();
        // Eleven rows while the server does not allow unlimited levels.
        assertEquals(11, a.getListView().getAdapter().getCount());
        assertEquals("1 / 500", text(a.getListView(), 0, R.id.TextView02));

        // Once the app has fetched allowUnlimited, a new picker adds the ∞ row at index 11.
        serverConfig("allowUnlimited", Boolean.TRUE);
        a = Robolectric.buildActivity(DiffActivity.class, start).setup().get();
        assertEquals(12, a.getListView().getAdapter().getCount());
        assertEquals("Twisted Blocks ∞", text(a.getListView(), 11, R.id.TextView01));
        click(a.getListView(), 4);
        IntentForResult levels = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Levels.class.getName(), levels.intent.getComponent().getClassName());
        assertEquals(4, levels.intent.getIntExtra("diff", 0));
        // A group row opens Levels for that group and keeps the picker open for its result.
        assertFalse(a.isFinishing());

        click(a.getListView(), 10);
        assertTrue(a.isFinishing());
        // Row 10 is time attack: it returns diff -1 and finishes.
        assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("diff", 0));
    }

    /** Pages of 100, a locked tile names the level to finish first, an open tile returns. */
    @Test
    public void levelList() {
        // Called only for what it does to state: the app instance exists and level 1 of group 1 is
        // solved.
        pickerFrom(R.id.classic);
        // Page 4 of 100-level pages is levels 401 to 500, the last of 500.
        Intent start = new Intent(App.instance, Levels.class).putExtra("diff", 1).putExtra("pos", 0).putExtra("page", 4);
        Levels a = Robolectric.buildActivity(Levels.class, start).setup().get();
        TextView range = (TextView) a.findViewById(R.id.TextView01);
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        assertEquals("401 - 500", range.getText().toString());
        // Next on the last page and prev on the first leave the range unchanged.
        a.findViewById(R.id.next).performClick();
        assertEquals("401 - 500", range.getText().toString());
        for (int i = 0; i < 4; i++) a.findViewById(R.id.prev).performClick();
        assertEquals("1 - 100", range.getText().toString());
        a.findViewById(R.id.prev).performClick();
        assertEquals("1 - 100", range.getText().toString());
        a.findViewById(R.id.next).performClick();
        assertEquals("101 - 200", range.getText().toString());

        // Tile 0 on page 1 is level 101; with only level 1 solved it stays locked and the dialog
        // names level 100.
        click(grid, 0);
        assertEquals("Complete level 100 first.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.prev).performClick();
        // Tile 1 on page 0 is level 2, open after level 1, so the result carries levelIndex 1 and
        // page 0.
        click(grid, 1);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1, result.getIntExtra("levelIndex", -1));
        assertEquals(1, result.getIntExtra("diff", -1));
        assertEquals(0, result.getIntExtra("page", -1));
        assertTrue(result.hasExtra("pos"));
    }
}
