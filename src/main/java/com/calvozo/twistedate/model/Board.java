/*
 * Tracks where each piece of a Puzzle sits on the app-wide grid and slides pieces around on it.
 * The constructor lays the pieces out from their stored offsets. If the result is out of bounds or
 * covers the wrong number of cells, packPieces is used instead. movePiece shifts a piece one cell
 * at a time, and shiftGroup pushes every piece in the way along with it. A shift is undone if
 * anything leaves the grid or overlaps. pieceIds and pieceGrid mirror the piece offsets and are
 * rebuilt after each accepted shift. step, order and dirty form a separate counter that nextStep
 * and setStep advance.
 */
package com.calvozo.twistedate.model;

import com.calvozo.twistedate.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Play grid with gridHeight rows and gridWidth columns. pieceIds and pieceGrid are indexed
 * [row][col], and cell keys are row*gridWidth+col.
 */
public class Board implements Serializable {

	/**
	 * This is the same list object as puzzle.pieces, so offsets changed here are also visible
	 * through the puzzle.
	 */
	public ArrayList<Piece> pieces;
	/**
	 * A random permutation of piece indexes 0..pieceCount-1, reshuffled whenever nextStep runs at
	 * step 0.
	 */
	public byte[] order;
	public int step;
	private int pieceCount;
	/**
	 * Equals puzzle.width*puzzle.height, the number of distinct cells the pieces must cover for a
	 * layout to count as full.
	 */
	public int cellCount;
	public int[][] pieceIds;
	public Piece[][] pieceGrid;
	public Puzzle puzzle;
	/**
	 * Set by nextStep and setStep, and cleared by rebuildGrid.
	 */
	public boolean dirty;

	/**
	 * These offsets are static, so each Board construction overwrites them for every instance.
	 */
	public static int rowOffset = 0;
	public static int colOffset = 0;
	
	public Board(Puzzle puzzle) {
		// Centres the puzzle. Example: gridHeight 10 and height 6 give 2.
		rowOffset = (App.instance.gridHeight - puzzle.height) / 2;
		colOffset = (App.instance.gridWidth - puzzle.width) / 2;

		dirty = false;
		this.puzzle = puzzle;
		pieceIds = new int[App.instance.gridHeight][App.instance.gridWidth];
		pieceGrid = new Piece[App.instance.gridHeight][App.instance.gridWidth];
		pieces = puzzle.pieces;
		
		this.pieceCount = pieces.size();
		rebuildGrid();
		this.cellCount = puzzle.width * puzzle.height;
		
		order = new byte[pieceCount];
		shuffleOrder();
				
		HashSet<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < this.pieceCount; i++) {
			Piece p = pieces.get(i);
			int len = p.cells.size();
			ArrayList<Coordinate> cc = p.cells;
			for (int n = 0; n < len; n++) {
				Coordinate c = cc.get(n);
				int px = c.col + p.offsetX;
				int py = c.row + p.offsetY;
				cells.add(py * App.instance.gridWidth + px);
			}
		}
		
		// Fewer distinct cells than cellCount means some pieces overlap at their stored offsets,
		// so they are re-laid out from scratch.
		if (cells.size() != cellCount) {
			packPieces();
		}
		// A second check counts occupied grid cells, which catches a layout that rebuildGrid
		// already replaced by packPieces.
		int c = 0;
		try {
			for (int y = 0; y < App.instance.gridHeight; y++) {
				for (int x = 0; x < App.instance.gridWidth; x++) {
					if (pieceGrid[y][x] != null) c++;
				}
			}
			if (c != cellCount) packPieces();
		} catch (Exception e) {
			packPieces();
		}
	}
	
	private void shuffleOrder() {
		ArrayList<Byte> nums = new ArrayList<Byte>();
		for (byte b = 0; b < pieceCount; b++) {
			nums.add(b);
		}
		Collections.shuffle(nums);
		for (byte b = 0; b < pieceCount; b++) {
			order[b] = nums.get(b);
		}
	}

	/**
	 * Lays out pieces first-fit in list order. Candidate anchors run from the bottom row up, and
	 * left to right within each row. A piece that fits nowhere keeps its old offsets and stays off
	 * the grid.
	 */
	public void packPieces() {
		for (int y = 0; y < App.instance.gridHeight; y++) {
			for (int x = 0; x < App.instance.gridWidth;x++){pieceIds[y][x]=0;pieceGrid[y][x] = null;}
		}
		iter : for (int pci = 0; pci < pieceCount; pci++) {
	        Piece p = pieces.get(pci);
	        for (int y = App.instance.gridHeight - 1; y >= 0; y--) {
	            for (int x = 0; x < App.instance.gridWidth; x++) {
	                if (tryPlace(p, x, y)) {
	                	continue iter;
	                }
	            }
	        }
		}
	}
	
	/**
	 * Later pieces overwrite earlier ones on shared cells. An out-of-range cell throws, and
	 * packPieces then clears the partly written grids and repacks.
	 */
	public void rebuildGrid() {
		dirty = false;
		try {
			for (int y = 0; y < App.instance.gridHeight; y++) {
				for (int x = 0; x < App.instance.gridWidth; x++) {
					pieceIds[y][x] = 0;
					pieceGrid[y][x] = null;
				}
			}
			for (int pci = 0; pci < this.pieceCount; pci++) {
				Piece p = pieces.get(pci);
				List<Coordinate> c = p.cells;
				int len = p.cells.size();
				for (int n = 0; n < len; n++) {
					Coordinate cell = c.get(n);
					pieceIds[cell.row + p.offsetY][cell.col + p.offsetX] = p.pieceId;
					pieceGrid[cell.row + p.offsetY][cell.col + p.offsetX] = p;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			packPieces();
		}
	}

	/**
	 * Example with 3 pieces: successive calls from step 0 return true, true, true, then false.
	 * dirty is set on every call.
	 */
	public boolean nextStep() {
		if (step == 0) shuffleOrder(); 
		if (step < pieces.size()) {
			step++;
			markDirty();
			return true;
		}
		markDirty();
		return false;
	}
	
	public void setStep(int step) {
		this.step = step;
		markDirty();
	}

	private void markDirty() {
		dirty = true;
	}
	
    /**
     * Returns null outside the grid, so neighbour probes past an edge are safe for callers such as
     * collectConnected.
     */
    public Piece pieceAt(int tx, int ty) {
        return (tx >= 0 && tx < App.instance.gridWidth && ty >= 0 && ty < App.instance.gridHeight) ? pieceGrid[ty][tx] : null;
    }
    
    /**
     * All horizontal unit steps run before the vertical ones. A blocked step is undone, but the
     * later steps still run. Example: px -2 and py 1 give two shifts by (-1,0) and then one by
     * (0,1). The method returns true if any step was kept.
     */
    public boolean movePiece (Piece piece, int px, int py) {
    	boolean moved = false;
    	int mx = (int)Math.signum(px);
    	int mmx = Math.abs(px);
        for (int i = 0; i < mmx; i++) {
        	moved |= shiftGroup(piece, mx, 0);
        }
    	int my = (int)Math.signum(py);
    	int mmy = Math.abs(py);
        for (int i = 0; i < mmy; i++) {
        	moved |= shiftGroup(piece, 0, my);
        }
    	return moved;
    }
    
    /**
     * Moves the piece and every piece it would bump into by one cell. Any cell leaving the grid
     * undoes the whole shift at once.
     */
    private boolean shiftGroup(Piece piece, int px, int py) {
    	boolean moved = false;
        // This reads pieceIds and pieceGrid, which are rebuilt after each step that sticks.
        HashSet<Piece> group = collectConnected(piece, px, py, new HashSet<Piece>());
        for (Piece p : group) { p.offsetX += px; p.offsetY += py; }
        HashSet<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < this.pieceCount; i++) {
			Piece p = pieces.get(i);
			int len = p.cells.size();
			ArrayList<Coordinate> cc = p.cells;
			for (int n = 0; n < len; n++) {
				Coordinate c = cc.get(n);
				int px2 = c.col + p.offsetX;
				int py2 = c.row + p.offsetY;
				if (px2 < 0 || px2 >= App.instance.gridWidth || py2 < 0 || py2 >= App.instance.gridHeight) {
					undoShift(group, px, py);
					return moved;
				}
				cells.add(py2 * App.instance.gridWidth + px2);
			}
		}
		// A moved cell that lands on an unmoved piece lowers the distinct count below cellCount,
		// so the shift is undone.
		if (cells.size() < cellCount) {
			undoShift(group, px, py);
		}
		else {
			moved = true;
			rebuildGrid();
		}
		return moved;
    }
    
    /**
     * Returns true when the distinct cells covered by all pieces number at least cellCount. Unlike
     * shiftGroup, it does not check the grid bounds.
     */
    public boolean isFull() {

		
		HashSet<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < this.pieceCount; i++) {
			Piece p = pieces.get(i);
			int len = p.cells.size();
			ArrayList<Coordinate> cc = p.cells;
			for (int n = 0; n < len; n++) {
				Coordinate c = cc.get(n);
				int px = c.col + p.offsetX;
				int py = c.row + p.offsetY;
				cells.add(py * App.instance.gridWidth + px);
			}
		}
		
		if (cells.size() < cellCount) {
			return false;
		}

    	return true;
    }

    
    private void undoShift(HashSet<Piece> group, int px, int py) {
        for (Piece p : group) {p.offsetX -= px; p.offsetY -= py;}
    }
    
    /**
     * Depth-first walk that starts from initial and adds every piece occupying a cell one step
     * (px,py) ahead of any cell already collected. It reads pieceGrid, so it sees the layout from
     * the last rebuildGrid. The contains check stops revisits, and the same set is shared down the
     * recursion and returned.
     */
    private HashSet<Piece> collectConnected(Piece initial, int px, int py, HashSet<Piece> collected) {
        collected.add(initial);
        int len = initial.cells.size();
        ArrayList<Coordinate> cc = initial.cells;
        for (int n = 0; n < len; n++) {
            Coordinate cell = cc.get(n);
            int tx = cell.col + initial.offsetX + px;
            int ty = cell.row + initial.offsetY + py;
            Piece p = pieceAt(tx, ty);
            if (p != null && p != initial && !(collected.contains(p))) {
                collected.addAll(collectConnected(p, px, py, collected));
            }
        }
        return collected;
    }

	/**
	 * Every cell is checked before anything is written, so a failed attempt leaves the grids
	 * untouched. A pieceIds value of 0 marks an empty cell.
	 */
	private boolean tryPlace(Piece piece, int tx, int ty) {
		List<Coordinate> cc = piece.cells;
		int len = piece.cells.size();
		for (int n = 0; n < len; n++) {
			Coordinate cell = cc.get(n);
			if (cell.col + tx < 0 || cell.col + tx >= App.instance.gridWidth || cell.row + ty < 0
					|| cell.row + ty >= App.instance.gridHeight)
				return false;
			if (pieceIds[cell.row + ty][cell.col + tx] != 0)
				return false;
		}
		for (int n = 0; n < len; n++) {
			Coordinate cell = cc.get(n);
			pieceIds[cell.row + ty][cell.col + tx] = piece.pieceId;
			pieceGrid[cell.row + ty][cell.col + tx] = piece;
		}
		// The anchor becomes the piece's offset, narrowed to a byte.
		piece.offsetX = (byte) tx;
		piece.offsetY = (byte) ty;
		return true;
	}

}
