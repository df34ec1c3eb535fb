/*
 * Holds a puzzle's pieces on a fixed-size grid and moves them. Each piece's posX/posY is the
 * source of truth: rebuildGrid and tryPlace write it into occupancy (the piece's colorId, 0 for an
 * empty cell) and pieceGrid (the owning piece), and both grids are cleared and rewritten after
 * moves. A drag goes through shiftPiece, tryShift and collectConnected, which push any pieces in
 * the way, then either rebuild the grids or undo the move. Positions that are out of range or
 * overlapping are replaced by resetLayout's repack. hasNextStep walks step through a shuffled
 * piece order, setting changed, which rebuildGrid clears.
 */
package com.calvozo.bpnew.model;

import com.calvozo.twistedate.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Board implements Serializable {
	public ArrayList<Piece> pieces;
	public int[][] occupancy;
	public Piece[][] pieceGrid;
	public Level level;
	public int step;
	public byte[] order;
	public boolean changed;
	/**
	 * Static, so every Board shares one pair of offsets and each new Board overwrites them.
	 */
	public static int rowOffset = 0;
	public static int colOffset = 0;
	/**
	 * Number of cells a full layout covers, width * height of the level; the overlap checks
	 * compare distinct occupied cells against it.
	 */
	public int cellTarget;
	private int pieceTotal;

	public Board(Level l) {
		// Half of the spare rows or columns, so gridHeight 10 with height 6 gives 2.
		rowOffset = (App.instance.gridHeight - l.height) / 2;
		colOffset = (App.instance.gridWidth - l.width) / 2;
		changed = false;
		this.level = l;
		// Grids are indexed [y][x]: gridHeight rows by gridWidth columns.
		this.occupancy = new int[App.instance.gridHeight][App.instance.gridWidth];
		this.pieceGrid = new Piece[App.instance.gridHeight][App.instance.gridWidth];
		this.pieces = l.pieces;
		this.pieceTotal = pieces.size();
		rebuildGrid();

		cellTarget = l.width * l.height;
		order = new byte[pieceTotal];
		shuffleOrder();

		// Quick integrity check to make sure none of the moves were illegal
		HashSet<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < pieceTotal; i++) {
			Piece p = pieces.get(i);
			List<Coordinate> list = p.cells;
			int size = list.size();
			for (int j = 0; j < size; j++) {
				Coordinate c = list.get(j);
				int x = c.x + p.posX;
				int y = c.y + p.posY;

				// Each cell is keyed as y * gridWidth + x. Overlapping cells share a key, so fewer
				// distinct keys than cellTarget means pieces overlap.
				cells.add(y * App.instance.gridWidth + x);
			}
		}
		// Runs after rebuildGrid has already placed pieces from their stored positions, so overlap
		// found here discards those positions in favor of a fresh packing.
		if (cells.size() != cellTarget) {
			// Pieces overlap
			// Set the board back
			resetLayout();
		}
		// Recounts filled pieceGrid cells after any repack; a count other than cellTarget, such as
		// a piece resetLayout found no room for, or an indexing error, triggers resetLayout again.
		int count = 0;
        try {
            for (int i = 0; i < App.instance.gridHeight; i++) {
                for (int j = 0; j < App.instance.gridWidth; j++) {
                    if (pieceGrid[i][j] != null) {
                        count++;
                    }
                }
            }
            if (count != cellTarget) {
                resetLayout();
            }
        }
        catch(Exception ex) {
            resetLayout();
        }
	}

	/**
	 * Fills order with a random permutation of 0..pieceTotal-1, e.g. 3 pieces may give {2, 0, 1}.
	 */
	private void shuffleOrder() {
		ArrayList<Byte> tmp = new ArrayList<Byte>();
		for (byte i = 0; i < pieceTotal; i++) {
			tmp.add(i);
		}
		Collections.shuffle(tmp);
		for (int i = 0; i < pieceTotal; i++) {
			order[i] = tmp.get(i);
		}
	}

	/**
	 * Packs pieces in list order, each at the first free spot scanning from the bottom row up and
	 * left to right within a row. A piece that fits nowhere keeps its old posX/posY but is not
	 * written to the grids.
	 */
	public void resetLayout() {
		for (int i = 0; i < App.instance.gridHeight; i++) {
			for (int j = 0; j < App.instance.gridWidth; j++) {
				occupancy[i][j] = 0;
				pieceGrid[i][j] = null;
			}
		}
		for (int i = 0; i < pieceTotal; i++) {
			Piece p = pieces.get(i);
			outer: for (int y = App.instance.gridHeight - 1; y >= 0; y--) {
				for (int x = 0; x < App.instance.gridWidth; x++) {
					if (tryPlace(p, x, y)) {
						break outer;
					}
				}
			}
		}
	}

	/**
	 * sol holds one (x, y) byte pair per piece in list order; a null or wrong-length array leaves
	 * the board untouched.
	 */
	public void restore(byte[] sol) {
		if (sol == null || sol.length != pieces.size() * 2) {
			return;
		}
		for (int i = 0; i < App.instance.gridHeight; i++) {
			for (int j = 0; j < App.instance.gridWidth; j++) {
				occupancy[i][j] = 0;
				pieceGrid[i][j] = null;
			}
		}
		for (int i = 0; i < sol.length / 2; i++) {
			// A failed placement leaves earlier pieces half restored, so the whole layout is
			// repacked instead.
			if (!tryPlace(pieces.get(i), sol[i * 2], sol[i * 2 + 1])) {
				resetLayout();
				break;
			}
		}
	}

	/**
	 * Checks every cell for bounds and emptiness before writing any, so a failed attempt leaves
	 * the grids and the piece's position unchanged.
	 */
	private boolean tryPlace(Piece p, int oX, int oY) {
		List<Coordinate> cells = p.cells;
		int size = p.cells.size();
		for (int j = 0; j < size; j++) {
			Coordinate c = cells.get(j);
			if (c.x + oX < 0 || c.x + oX >= App.instance.gridWidth
					|| c.y + oY < 0 || c.y + oY >= App.instance.gridHeight) {
				return false;
			}
			if (occupancy[c.y + oY][c.x + oX] != 0) {
				return false;
			}
		}
		for (int j = 0; j < size; j++) {
			Coordinate c = cells.get(j);
			occupancy[c.y + oY][c.x + oX] = p.colorId;
			pieceGrid[c.y + oY][c.x + oX] = p;
		}
		p.posX = (byte) oX;
		p.posY = (byte) oY;
		return true;
	}

	/**
	 * A later piece overwrites an earlier one where they overlap; any cell outside the grid aborts
	 * the rebuild and repacks instead.
	 */
	public void rebuildGrid() {
		changed = false;
        try {
            for (int i = 0; i < App.instance.gridHeight; i++) {
                for (int j = 0; j < App.instance.gridWidth; j++) {
                    occupancy[i][j] = 0;
                    pieceGrid[i][j] = null;
                }
            }
            for (int i = 0; i < pieceTotal; i++) {
                Piece p = pieces.get(i);
                List<Coordinate> cells = p.cells;
                int size = p.cells.size();
                for (int j = 0; j < size; j++) {
                    Coordinate c = cells.get(j);
                    occupancy[c.y + p.posY][c.x + p.posX] = p.colorId;
                    pieceGrid[c.y + p.posY][c.x + p.posX] = p;
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException ex) {
                resetLayout();
        }
	}

	/**
	 * The first call, with step 0, reshuffles order. Each call advances step by one until it
	 * equals the piece count, then returns false; changed is set either way.
	 */
	public boolean hasNextStep() {
		if (step == 0) {
			shuffleOrder();
		}
		if (step < pieces.size()) {
			step++;
			markChanged();
			return true;
		}
		markChanged();
		return false;
	}

	public void setStep(int s) {
		step = s;
		markChanged();
	}

	private void markChanged() {
		changed = true;
	}

	/**
	 * i is the column (x) and j the row (y); coordinates outside the grid give null instead of
	 * throwing.
	 */
	public Piece pieceAt(int i, int j) {
		if(i < 0 || i >= App.instance.gridWidth || j < 0 || j >= App.instance.gridHeight) {
			return null;
		}
		return pieceGrid[j][i];
	}

	/**
	 * Moves one cell at a time, all horizontal steps before vertical ones, so shiftPiece(p, -2, 1)
	 * makes two tryShift(p, -1, 0) calls, then one tryShift(p, 0, 1). Returns true if any single
	 * step succeeded, so a partly blocked drag still moves.
	 */
	public boolean shiftPiece(Piece dragging, int i, int j) {
		int sx = (int) Math.signum(i);
		int x = Math.abs(i);
		boolean moved = false;
		for (int c = 0; c < x; c++) {
			moved |= tryShift(dragging, sx, 0);
		}
		int sy = (int) Math.signum(j);
		int y = Math.abs(j);
		for (int c = 0; c < y; c++) {
			moved |= tryShift(dragging, 0, sy);
		}
		return moved;
	}

	private boolean tryShift(Piece dragging, int i, int j) {
		boolean ret = false;
		HashSet<Piece> set = new HashSet<Piece>();
		// collectConnected reads pieceGrid, which still shows the positions from before this step
		// because the grid is rebuilt only on success.
		set = collectConnected(dragging, i, j, set);
		for (Piece p : set) {
			p.posX += i;
			p.posY += j;
		}
		HashSet<Integer> cells = new HashSet<Integer>();
		for (int k = 0; k < pieceTotal; k++) {
			Piece p = pieces.get(k);
			List<Coordinate> list = p.cells;
			int size = list.size();
			for (int o = 0; o < size; o++) {
				Coordinate c = list.get(o);
				int x = c.x + p.posX;
				int y = c.y + p.posY;
				if (x < 0 || x >= App.instance.gridWidth || y < 0 || y >= App.instance.gridHeight) {
					// Any cell off the grid cancels the whole push, reverting every moved piece.
					undoShift(set, i, j);
					return ret;
				}
				cells.add(y * App.instance.gridWidth + x);
			}
		}
		// Overlapping cells share a key, so fewer distinct keys than cellTarget means the push
		// made pieces overlap.
		if (cells.size() < cellTarget) {
			undoShift(set, i, j);
		} else {
			ret = true;
			rebuildGrid();
		}
		return ret;
	}

	/**
	 * True when the pieces cover at least cellTarget distinct cell keys, i.e. no two overlap.
	 */
	public boolean isFilled() {
		// Quick integrity check to make sure none of the moves were illegal
		HashSet<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < pieceTotal; i++) {
			Piece p = pieces.get(i);
			List<Coordinate> list = p.cells;
			int size = list.size();
			for (int j = 0; j < size; j++) {
				Coordinate c = list.get(j);
				int x = c.x + p.posX;
				int y = c.y + p.posY;
				cells.add(y * App.instance.gridWidth + x);
			}
		}
		if (cells.size() >= cellTarget) {
			return true;
		}
		return false;
	}

	private void undoShift(HashSet<Piece> set, int i, int j) {
		for (Piece p : set) {
			p.posX -= i;
			p.posY -= j;
		}
	}

	/**
	 * Gathers p and, transitively, every piece that occupies a cell one of the gathered pieces
	 * would move into by (m, n), so pushing one piece pushes the whole chain in front of it.
	 * returner is shared across the recursion and stops revisits.
	 */
	private HashSet<Piece> collectConnected(Piece p, int m, int n,
			HashSet<Piece> returner) {
		int size = p.cells.size();
		returner.add(p);
		for (int i = 0; i < size; i++) {
			Coordinate c = p.cells.get(i);
			Piece other = pieceAt(c.x + p.posX + m, c.y + p.posY + n);
			if (other == null || other == p) {
				continue;
			}
			if (!returner.contains(other)) {
				returner.addAll(collectConnected(other, m, n, returner));
			}
		}
		return returner;
	}

}
