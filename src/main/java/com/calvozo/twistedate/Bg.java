/*
 * View that paints the shared App background bitmap, or a solid color while that bitmap does not
 * exist yet.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class Bg extends View {
    public Integer color = 0x00;

    public Bg(Context context) {
        super(context);
    }

    public Bg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Bg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       if (canvas != null) {
            if (App.instance != null && App.instance.background != null) {
                final Paint p = new Paint();
                canvas.drawBitmap(App.instance.background, 0, 0, p);
            } else {
                // Splits the packed RGB int into channels: 0x3366CC gives 51, 102 and 204, and the
                // default of 0 paints black.
                canvas.drawRGB((color & 0xff0000) >> 16, (color & 0x00ff00) >> 8, (color & 0x0000ff));
            }
        }
    }
}
