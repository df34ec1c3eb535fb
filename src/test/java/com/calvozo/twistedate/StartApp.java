/*
 * Runs the launcher once, waits for the remote config answer, then prints the visible texts and
 * writes a PNG of the whole window so the screen can be checked by eye.
 */
package com.calvozo.twistedate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the launcher under Robolectric as the host, with the game's
 * server stand-in, prints the texts on screen and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        App.instance.refreshAdvertising(0);
        // The "now" key arriving in the config marks the server's answer as loaded.
        waitFor(() -> App.instance.config.values.containsKey("now"));
        View decor = main.getWindow().getDecorView();
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size; drawing real pixels relies on the
        // native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
