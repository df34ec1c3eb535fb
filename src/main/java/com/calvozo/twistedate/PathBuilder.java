/*
 * Wraps one android Path; callers add corners and then read path, which is never closed here.
 */
package com.calvozo.twistedate;

import android.graphics.Path;

/**
 * Builds a piece outline: path starts at the point given to the constructor and each lineTo adds
 * the next corner.
 */
public class PathBuilder {
    public Path path = new Path();

    public PathBuilder(float x, float y) {
        path.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }
}
