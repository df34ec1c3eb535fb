/*
 * Holds the puzzle's own piece list rather than a copy, so changes to either show in both.
 */
package com.calvozo.twistedate.model;

import java.util.ArrayList;

/**
 * Board of the how-to-play screen: the puzzle's pieces, shown at their own offsets.
 */
public class Board2 {
    public ArrayList<Piece> pieces;

    public Board2(Puzzle p, int width, int height) {
        pieces = p.pieces;
    }
}
