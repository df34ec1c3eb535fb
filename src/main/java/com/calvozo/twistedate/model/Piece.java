/*
 * Represents a puzzle piece as cells relative to its own origin, plus a board offset, bounds and
 * an id. buildEdges traces the outline as directed edges between cell corners. A corner is named
 * by the cell whose top-left it is, and the outline runs top, right, bottom, left around each
 * cell. Example: a single cell (0,0) gives edgeNext (0,0)→(1,0)→(1,1)→(0,1)→(0,0), and edgePrev
 * holds each step reversed.
 */
package com.calvozo.twistedate.model;

import com.calvozo.bpnew.model.ShapeId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Piece implements Serializable {
	public int pieceId;
	public ArrayList<Coordinate> cells;
	public byte spanX;
	public byte spanY;
	public byte minX;
	public byte minY;
	public byte maxX;
	public byte maxY;
	public byte offsetX;
	public byte offsetY;
	public ShapeId shape;

	/**
	 * These stay null until buildEdges fills them. They map each outline corner to the previous or
	 * next corner along the outline.
	 */
	public HashMap<Coordinate, Coordinate> edgePrev = null;
	public HashMap<Coordinate, Coordinate> edgeNext = null;

	public Piece() {
		cells = new ArrayList<Coordinate>();
	}

	public void buildEdges() {
		// The maps are built only once, so later changes to cells do not reach them.
		if (edgePrev != null && edgeNext != null) return;
        edgePrev = new HashMap<Coordinate, Coordinate>();
        edgeNext = new HashMap<Coordinate, Coordinate>();

        // Copies the cells into a set so that neighbour lookups hash, and a duplicate cell counts
        // once.
        HashSet<Coordinate> cellSet = new HashSet<Coordinate>();
        for (Coordinate c : cells) {
            cellSet.add(new Coordinate(c.col, c.row));
        }
			
        for (Coordinate c : cellSet) {
			// Top Left
			if (!cellSet.contains(new Coordinate(c.col,     c.row - 1))) { edgeNext.put(c, new Coordinate(c.col+1, c.row)); edgePrev.put(new Coordinate(c.col+1, c.row), c); }
			// Top Right
			if (!cellSet.contains(new Coordinate(c.col + 1, c.row)))     { edgeNext.put(new Coordinate(c.col+1, c.row), new Coordinate(c.col+1, c.row+1)); edgePrev.put(new Coordinate(c.col+1, c.row+1), new Coordinate(c.col+1, c.row)); }
			// Bottom Right
			if (!cellSet.contains(new Coordinate(c.col,     c.row + 1))) { edgeNext.put(new Coordinate(c.col+1, c.row+1), new Coordinate(c.col, c.row+1)); edgePrev.put(new Coordinate(c.col, c.row+1), new Coordinate(c.col+1, c.row+1)); }
			// Bottom Left
			if (!cellSet.contains(new Coordinate(c.col - 1, c.row)))     { edgeNext.put(new Coordinate(c.col, c.row+1), new Coordinate(c.col, c.row)); edgePrev.put(new Coordinate(c.col, c.row), new Coordinate(c.col, c.row+1)); }
		}
	}

}
