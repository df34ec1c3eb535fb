/*
 * Starts the launcher with the server set to answer diff_act_order 1, then checks that the App
 * reports ready, holds its shape table, renderers and background, and shows the menu frame with
 * the game frame hidden.
 */
package com.calvozo.twistedate;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.calvozo.bpnew.model.Level;
import com.calvozo.twistedate.model.Puzzle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    /** The launcher opens under the App, which fetches its config and builds its resources. */
    @Test
    public void launcherStartsTheApp() throws Exception {
        server.config.put("diff_act_order", 1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        App.instance.refreshAdvertising(0);
        // Seeing that value shows the config was fetched after refreshAdvertising.
        waitFor(() -> App.instance.config.getDiffActOrder() == 1);

        assertTrue(App.instance.ready);
        assertEquals(3747, Puzzle.shapes.length);
        // Both games read one shared shape table, the same array object.
        assertSame(Puzzle.shapes, Level.shapes);
        assertNotNull(App.instance.tileRenderer);
        assertNotNull(App.instance.boardRenderer);
        assertNotNull(App.instance.background);
        assertEquals(main.getString(R.string.app_name), ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.game_frame).getVisibility());
    }
}
