/*
 * Holds a puzzle's size and its pieces, built from shape numbers looked up in the static shapes
 * table, which must be filled before loading. loadPieces and loadLevel build pieces in the same
 * way and append them to pieces. loadLevel also reads its data from a row of a level table and
 * records that row's index. fitsBounds checks whether the placed pieces together span exactly
 * width by height.
 */
package com.calvozo.twistedate.model;

import com.calvozo.bpnew.model.ShapeId;

import java.io.Serializable;
import java.util.ArrayList;

public class Puzzle implements Serializable {
	public ArrayList<Piece> pieces;
	public byte[] spare;
	public byte width;
	public byte height;
	public boolean fitted;
	public long seed;
	/**
	 * Each shape row starts with an entry that is not a coordinate, followed by one (row, col)
	 * pair for every cell after the implicit origin cell.
	 */
	public static int shapes[][];
	public int levelIndex;

	public Puzzle() {
		pieces = new ArrayList<Piece>();
	}

	/**
	 * data is {width, height, shape...}, and each shape number adds one piece. Pieces are appended
	 * to the existing list, not replacing it.
	 */
	public void loadPieces(int[] data) {

		// The first two entries set the size, and each later entry is a shape number indexing
		// shapes.
		width = (byte)data[0];
		height = (byte)data[1];
		int pieceCount = data.length - 2;
		int nextId = 1;
		for (int i = 2; i < pieceCount + 2; i++) {
			Piece piece = new Piece();
			piece.minX = 127;
			piece.minY = 127;
			piece.maxX = -128;
			piece.maxY = -128;

			piece.shape = new ShapeId(data[i]);

			pieces.add(piece);

			piece.spanX = 5;
			piece.spanY = 5;

			// The value read from the shape row is replaced on the next line by the running id,
			// which starts at 1.
			piece.pieceId = shapes[data[i]][0];
			piece.pieceId = nextId;
			nextId++;

			// nextId passes through a byte here, so ids past 127 wrap to negative.
			byte wrappedId = (byte) nextId;

			byte px;
			byte py;

			int len = shapes[data[i]].length;

			// Counts the origin cell plus one cell per pair. Example: a row of length 5 gives 3
			// cells.
			len = (len - 1) / 2 + 1;

			for (int n = 0; n < len; n++) {
				px = 0;
				py = 0;

				// Cell 0 is always (0,0), so min stays at or below 0 and max at or above 0.
				if (n > 0) {
					px = (byte) shapes[data[i]][2 * n];
					py = (byte) shapes[data[i]][2 * n - 1];
				}

				if (px < piece.minX)
					piece.minX = px;
				if (py < piece.minY)
					piece.minY = py;
				if (px > piece.maxX)
					piece.maxX = px;
				if (py > piece.maxY)
					piece.maxY = py;

				Coordinate cc = new Coordinate(px, py);

				piece.cells.add(cc);
			}

			nextId = wrappedId;
		}
	}

	/**
	 * Builds pieces from levelData[level_id] exactly as loadPieces builds them from data,
	 * including the id wrap.
	 */
	public void loadLevel(int[][] levelData, int level_id, int solCount) {

		levelIndex = level_id;

		int[] data = levelData[level_id];

		width = (byte) data[0];
		height = (byte) data[1];

		int pieceCount = data.length - 2;

		int nextId = 1;
		for (int i = 2; i < pieceCount + 2; i++) {
			Piece piece = new Piece();
			piece.minX = 127;
			piece.minY = 127;
			piece.maxX = -128;
			piece.maxY = -128;

			pieces.add(piece);

			piece.shape = new ShapeId(data[i]);

			piece.spanX = 5;
			piece.spanY = 5;

			piece.pieceId = shapes[data[i]][0];
			piece.pieceId = nextId;
			nextId++;

			byte wrappedId = (byte) nextId;

			int len = shapes[data[i]].length;

			byte px;
			byte py;

			len = (len - 1) / 2 + 1;

			for (int n = 0; n < len; n++) {
				px = 0;
				py = 0;

				if (n > 0) {
					px = (byte) shapes[data[i]][2 * n];
					py = (byte) shapes[data[i]][2 * n - 1];
				}

				if (px < piece.minX)
					piece.minX = px;
				if (py < piece.minY)
					piece.minY = py;
				if (px > piece.maxX)
					piece.maxX = px;
				if (py > piece.maxY)
					piece.maxY = py;

				Coordinate cc = new Coordinate(px, py);

				piece.cells.add(cc);
			}

			nextId = wrappedId;
		}

	}

	/**
	 * Tracks the running bounding box of all cells at their offsets. It fails early once the box
	 * area exceeds width*height, and otherwise requires the final span to equal width and height
	 * exactly. Example: width 3 and height 2 with cells at cols 1..3 and rows 0..1 give spans 3
	 * and 2, which is true. Only the span is checked, not whether every cell is filled.
	 */
	public boolean fitsBounds() {
		int cells = width * height;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		for (Piece piece : pieces) {
			for (Coordinate c : piece.cells) {
				int ox = c.col + piece.offsetX;
				int oy = c.row + piece.offsetY;
				if (ox < minX) minX = ox;
				if (ox > maxX) maxX = ox;
				if (oy < minY) minY = oy;
				if (oy > maxY) maxY = oy;
			}
			// The spans are measured over all pieces seen so far, not just the current one.
			int sx = (maxX - minX) + 1;
			int sy = (maxY - minY) + 1;
			if ((sx * sy) > cells) return false;
		}
		return ((maxX - minX) + 1) == width && ((maxY - minY) + 1) == height;
	}
}
