/*
 * Builds a level's pieces from a packed array: data[0] and data[1] are the board width and height,
 * and each later entry is an index into the shared static shapes table, which must be set before
 * loading. Each index becomes one Piece with its cell offsets, bounding box and a colorId counting
 * up from 1. Both loadPieces overloads run the same steps on short[] and int[] input.
 */
package com.calvozo.bpnew.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Level implements Serializable {
	public byte width;
	public byte height;
    public int count;
	public ArrayList<Piece> pieces;
    public boolean solved;
    public byte[] extraData;
    public long seed;

	public Level() {
		pieces = new ArrayList<Piece>();
	}

	public static int[][] shapes;

	public void loadPieces(short[] data) {
		int nextColor = 1;
		width = (byte) data[0];
		height = (byte) data[1];
		int n = data.length - 2;
		int i = 2;
		while (i < n + 2) {
			Piece p = new Piece();
			// Starting min at the byte maximum and max at the byte minimum lets the first cell set
			// all four bounds.
			p.minX = 127;
			p.minY = 127;
			p.maxX = -128;
			p.maxY = -128;
			p.shape = new ShapeId(data[i]);
			pieces.add(p);
			p.spanX = 5;
			p.spanY = 5;
			p.colorId = shapes[data[i]][0];
			p.colorId = nextColor;
			// A shape row gives one implicit origin cell plus pairs read with y at 2j-1 and x at
			// 2j; a row of length 7 gives (7-1)/2+1 = 4 cells: (0,0), (row[2],row[1]),
			// (row[4],row[3]), (row[6],row[5]).
			int pCount = (shapes[data[i]].length - 1) / 2 + 1;
			nextColor++;
			byte color = (byte) nextColor;
			for (int j = 0; j < pCount; j++) {
				byte x = 0;
				byte y = 0;
				if (j > 0) {
					x = (byte) shapes[data[i]][j * 2];
					y = (byte) shapes[data[i]][j * 2 - 1];
				}

				// Update the bounds of the piece
				if (x < p.minX) {
					p.minX = x;
				}
				if (y < p.minY) {
					p.minY = y;
				}
				if (x > p.maxX) {
					p.maxX = x;
				}
				if (y > p.maxY) {
					p.maxY = y;
				}
				// Add the cell to the piece
				Coordinate c = new Coordinate(x, y);
				p.cells.add(c);
			}
			i++;
			nextColor = color;
		}

	}

	public void loadPieces(int[] data) {
		int nextColor = 1;
		width = (byte) data[0];
		height = (byte) data[1];
		int n = data.length - 2;
		int i = 2;
		while (i < n + 2) {
			Piece p = new Piece();
			p.minX = 127;
			p.minY = 127;
			p.maxX = -128;
			p.maxY = -128;
			p.shape = new ShapeId(data[i]);
			pieces.add(p);
			p.spanX = 5;
			p.spanY = 5;
			p.colorId = shapes[data[i]][0];
			p.colorId = nextColor;
			int pCount = (shapes[data[i]].length - 1) / 2 + 1;
			nextColor++;
			byte color = (byte) nextColor;
			for (int j = 0; j < pCount; j++) {
				byte x = 0;
				byte y = 0;
				if (j > 0) {
					x = (byte) shapes[data[i]][j * 2];
					y = (byte) shapes[data[i]][j * 2 - 1];
				}

				// Update the bounds of the piece
				if (x < p.minX) {
					p.minX = x;
				}
				if (y < p.minY) {
					p.minY = y;
				}
				if (x > p.maxX) {
					p.maxX = x;
				}
				if (y > p.maxY) {
					p.maxY = y;
				}
				// Add the cell to the piece
				Coordinate c = new Coordinate(x, y);
				p.cells.add(c);
			}
			i++;
			nextColor = color;
		}
	}

	/**
	 * Tracks the bounding box of all placed cells, checking its area after each piece so an
	 * oversized layout fails early: with width 3 and height 2, a 3x3 box of 9 cells exceeds 6 and
	 * returns false. The final test requires exact width and height.
	 */
	public boolean fillsBox() {
		int count = width * height;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		for (Piece p : pieces) {
			for (Coordinate c : p.cells) {
				int real_x = c.x + p.posX;
				int real_y = c.y + p.posY;
				if (real_x < minX) {
					minX = real_x;
				}
				if (real_x > maxX) {
					maxX = real_x;
				}
				if (real_y < minY) {
					minY = real_y;
				}
				if (real_y > maxY) {
					maxY = real_y;
				}
			}
			if ((maxX - minX + 1) * (maxY - minY + 1) > count) {
				return false;
			}
		}
		return maxX - minX + 1 == width && maxY - minY + 1 == height;
	}
}
