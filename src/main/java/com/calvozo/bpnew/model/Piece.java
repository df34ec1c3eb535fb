/*
 * A piece is a list of cell offsets placed at (posX, posY) on a board, with a bounding box, shape
 * id and colorId.
 */
package com.calvozo.bpnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Piece implements Serializable {
	public ArrayList<Coordinate> cells;
	public byte minX;
	public byte maxX;
	public byte minY;
	public byte maxY;
	public byte posX;
	public byte posY;
	public byte spanX;
	public byte spanY;
	public ShapeId shape;
	public int colorId;

	public Piece() {
		cells = new ArrayList<Coordinate>();
	}

	// Lazy init
	public HashMap<Coordinate, Coordinate> reverseEdges = null;
	public HashMap<Coordinate, Coordinate> forwardEdges = null;

	/**
	 * Traces the piece's outline on cell-corner points: for each distinct cell, every side without
	 * a neighbor cell becomes an edge, taken top left to right, right top to bottom, bottom right
	 * to left, left bottom to top. forwardEdges maps an edge's start corner to its end,
	 * reverseEdges the end back to its start. A lone cell (0,0) yields
	 * (0,0)->(1,0)->(1,1)->(0,1)->(0,0).
	 */
	public void buildEdges() {
		if (reverseEdges == null || forwardEdges == null) {
			reverseEdges = new HashMap<Coordinate, Coordinate>();
			forwardEdges = new HashMap<Coordinate, Coordinate>();
			HashSet<Coordinate> all = new HashSet<Coordinate>();
			for (Coordinate c : cells) {
				all.add(new Coordinate(c.x, c.y));
			}
			for (Coordinate c : all) {
				if (!all.contains(new Coordinate(c.x, c.y - 1))) {
					Coordinate from = c;
					Coordinate to = new Coordinate(c.x + 1, c.y);
					forwardEdges.put(from, to);
					reverseEdges.put(to, from);
				}
				if (!all.contains(new Coordinate(c.x + 1, c.y))) {
					Coordinate from = new Coordinate(c.x + 1, c.y);
					Coordinate to = new Coordinate(c.x + 1, c.y + 1);
					forwardEdges.put(from, to);
					reverseEdges.put(to, from);
				}
				if (!all.contains(new Coordinate(c.x, c.y + 1))) {
					Coordinate from = new Coordinate(c.x + 1, c.y + 1);
					Coordinate to = new Coordinate(c.x, c.y + 1);
					forwardEdges.put(from, to);
					reverseEdges.put(to, from);
				}
				if (!all.contains(new Coordinate(c.x - 1, c.y))) {
					Coordinate from = new Coordinate(c.x, c.y + 1);
					Coordinate to = new Coordinate(c.x, c.y);					
					forwardEdges.put(from, to);
					reverseEdges.put(to, from);
				}
			}			
		}
	}
}
