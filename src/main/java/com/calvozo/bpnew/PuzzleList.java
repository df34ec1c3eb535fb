/*
 * Wraps the raw rows of a time attack round and turns row i into a Level whose count is that row's
 * index.
 */
package com.calvozo.bpnew;

import com.calvozo.bpnew.model.Level;

/**
 * Levels of a time attack round, one {width, height, shape...} row each.
 */
public class PuzzleList {
    private final int[][] levels;

    public PuzzleList(int[][] levels) {
        this.levels = levels;
    }

    public int size() {
        return levels.length;
    }

    public Level createLevel(int i) {
        Level level = new Level();
        level.loadPieces(levels[i]);
        level.count = i;
        return level;
    }
}
