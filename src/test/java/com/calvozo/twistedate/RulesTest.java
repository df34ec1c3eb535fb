/*
 * Exercises the model rules of both games on a 4x3 grid that smallBoard sets before each test: the
 * classic Board, the infinity Board from com.calvozo.bpnew, level unlocking and kept positions in
 * LevelProgress, the GameStore batch range and SaveSlotStore paging. Piece lists hold box width,
 * box height and then one shape index per piece, and restore takes one x,y byte pair per piece, so
 * {4, 1, DOMINO, DOMINO} is two flat dominoes that fill a 4x1 box.
 */
package com.calvozo.twistedate;

import static org.junit.Assert.*;

import com.calvozo.bpnew.SaveSlotStore;
import com.calvozo.bpnew.model.Level;
import com.calvozo.twistedate.model.Board;
import com.calvozo.twistedate.model.GameStore;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.twistedate.model.Puzzle;

import org.junit.Before;
import org.junit.Test;

/** Rules the games rest on: board moves, the solved check, unlocking, and the stored progress. */
public class RulesTest extends AppTest {
    /**
     * Shape table index of a one-cell piece, as its use in the 1x3 box below shows.
     */
    private static final int MONO = 0;
    private static final int DOMINO = 1; // shape table row {2, 0, 1}: cells (0,0) and (0,1)
    private static final int UPRIGHT_DOMINO = 2; // row {2, 1, 0}: cells (0,0) and (1,0)

    @Before
    public void smallBoard() {
        // Loads the app resources, among them the shape table; the grid is then shrunk to 4 wide
        // and 3 high so packing lands on row 2.
        App.instance.setupResources();
        App.instance.gridWidth = 4;
        App.instance.gridHeight = 3;
    }

    @Test
    public void classicBoardPacksPushesAndRefusesOverlap() {
        Puzzle puzzle = new Puzzle();
        puzzle.loadPieces(new int[] {4, 1, DOMINO, DOMINO});
        Board board = new Board(puzzle);
        Piece a = board.pieces.get(0), b = board.pieces.get(1);
        // both pieces start at (0,0), overlapping, so they are packed from the bottom row up
        assertArrayEquals(new int[] {0, 2, 2, 2}, new int[] {a.offsetX, a.offsetY, b.offsetX, b.offsetY});

        // pushing b left would push a off the grid: nothing moves
        assertFalse(board.movePiece(b, -1, 0));
        assertEquals(2, b.offsetX);
        // a goes up to row 1, clearing row 2 so b can then slide left to x 1.
        assertTrue(board.movePiece(a, 0, -1));
        // The grid is rebuilt from the offsets before the next move is checked against it.
        board.rebuildGrid();
        assertTrue(board.movePiece(b, -1, 0));
        board.rebuildGrid();
        // b moving up pushes a, which sits above it, up along with it
        assertTrue(board.movePiece(b, 0, -1));
        // b covers x 1 and 2 on row 1 where a covered x 0 and 1, so a went up to row 0; b now lies
        // outside the 4x1 box and fitsBounds fails.
        assertArrayEquals(new int[] {0, 0, 1, 1}, new int[] {a.offsetX, a.offsetY, b.offsetX, b.offsetY});
        assertFalse(puzzle.fitsBounds());

        // Offsets set by hand: b at (2,0) completes the row beside a, while at (1,0) it overlaps a
        // and the board is not full.
        b.offsetX = 2;
        b.offsetY = 0;
        assertTrue(board.isFull());
        assertTrue(puzzle.fitsBounds());
        b.offsetX = 1;
        assertFalse(board.isFull());

        // a move of several steps reads the grid as each step left it: b, pushed right, no longer
        // sits under a when a goes down
        Puzzle mixed = new Puzzle();
        mixed.loadPieces(new int[] {1, 3, MONO, UPRIGHT_DOMINO});
        Board two = new Board(mixed);
        Piece m = two.pieces.get(0), u = two.pieces.get(1);
        // m at (0,0) beside u, which covers (1,0) and (1,1); the grid is rebuilt because the
        // offsets were set directly.
        m.offsetX = 0;
        m.offsetY = 0;
        u.offsetX = 1;
        u.offsetY = 0;
        two.rebuildGrid();
        // m ends at (1,1) only because u was pushed to column 2 on the way; judged against the
        // starting grid, (1,1) would still hold u.
        assertTrue(two.movePiece(m, 1, 1));
        assertArrayEquals(new int[] {1, 1, 2, 0}, new int[] {m.offsetX, m.offsetY, u.offsetX, u.offsetY});
    }

    @Test
    public void infinityBoardRestoresOnlyFreePlacesAndChecksTheBox() {
        Level level = new Level();
        level.loadPieces(new short[] {2, 2, DOMINO, DOMINO});
        com.calvozo.bpnew.model.Board board = new com.calvozo.bpnew.model.Board(level);
        com.calvozo.bpnew.model.Piece a = board.pieces.get(0), b = board.pieces.get(1);

        // a at (0,0) and b at (0,1) fill the 2x2 box.
        board.restore(new byte[] {0, 0, 0, 1});
        assertTrue(level.fillsBox());
        // a shift that leaves the grid is undone
        assertFalse(board.shiftPiece(a, -1, 0));
        assertEquals(0, a.posX);

        // overlapping places are refused and the layout is packed again
        board.restore(new byte[] {0, 0, 1, 0});
        // b's place (1,0) overlaps a, so b is repacked to the bottom row, y 2; the board still
        // reports isFilled while the pieces no longer fill the 2x2 box.
        assertTrue(board.isFilled());
        assertFalse(level.fillsBox());
        assertEquals(2, b.posY);

        // as on the classic board, each step of a shift sees where the last one left the pieces
        Level mixed = new Level();
        mixed.loadPieces(new short[] {1, 3, MONO, UPRIGHT_DOMINO});
        com.calvozo.bpnew.model.Board two = new com.calvozo.bpnew.model.Board(mixed);
        com.calvozo.bpnew.model.Piece m = two.pieces.get(0), u = two.pieces.get(1);
        // Same start as the classic case: m at (0,0), u at (1,0).
        two.restore(new byte[] {0, 0, 1, 0});
        assertTrue(two.shiftPiece(m, 1, 1));
        assertArrayEquals(new int[] {1, 1, 2, 0}, new int[] {m.posX, m.posY, u.posX, u.posY});
    }

    @Test
    public void levelsOpenInOrderAndKeepUnsolvedPositions() {
        // Level 0 is always open; as the checks show, a level opens once it or the level before it
        // is solved, so solving level 1 opens 1 and 2 but not 3.
        LevelProgress novice = LevelProgress.getInstanceFor(App.instance, 1);
        assertTrue(novice.isUnlocked(0));
        assertFalse(novice.isUnlocked(1));
        novice.solved.set(1);
        assertTrue(novice.isUnlocked(1));
        assertTrue(novice.isUnlocked(2));
        assertFalse(novice.isUnlocked(3));
        // For LevelProgress 4 even index 300 is open.
        assertTrue(LevelProgress.getInstanceFor(App.instance, 4).isUnlocked(300));

        // Level 5 is unsolved, so its moved piece is stored and comes back when the level is built
        // again.
        Puzzle level = novice.buildLevel(5);
        level.pieces.get(0).offsetX = 3;
        novice.storePositions(level);
        assertEquals(3, novice.buildLevel(5).pieces.get(0).offsetX);
        // a solved level's positions are not stored
        Puzzle solved = novice.buildLevel(1);
        solved.pieces.get(0).offsetX = 7;
        novice.storePositions(solved);
        assertEquals(3, novice.buildLevel(5).pieces.get(0).offsetX);
    }

    @Test
    public void neverEndingBatchRangeIsInclusive() {
        GameStore store = GameStore.getInstance();
        // Before setRange no index is in range, not even 0.
        assertFalse(store.isInRange(0));
        store.setRange(100, 199);
        // Three solutions for the batch starting at 100, so index 102 maps to the third, {3}.
        store.setLevelSolution(new byte[][] {{1}, {2}, {3}});
        store.setProgress(101);
        // The range, solutions and progress below are checked after a save and load round trip.
        store.save();
        GameStore.getInstance().load();
        assertFalse(store.isInRange(99));
        assertTrue(store.isInRange(100));
        assertTrue(store.isInRange(199));
        assertFalse(store.isInRange(200));
        assertArrayEquals(new byte[] {3}, store.getLevelSolutionAt(102));
        assertEquals(101, store.getProgress());
    }

    @Test
    public void infinitySlotMovesOnOnlyPastSolvedLevels() {
        SaveSlotStore slot = new SaveSlotStore(1);
        // Before setPages the slot has no level to build, so createSnapshot gives null.
        assertNull(slot.createSnapshot());
        // Two pages: a 2x2 box of two dominoes with their places, then a 2x1 box of one domino.
        slot.setPages(new short[][] {{2, 2, DOMINO, DOMINO}, {2, 1, DOMINO}}, new byte[][] {{0, 0, 1, 0}, {0, 0}});
        Level level = slot.createSnapshot();
        assertEquals(0, level.count);
        assertArrayEquals(new byte[] {0, 0, 1, 0}, level.extraData);

        // setProgress stores the changed places of the current page without moving on: a new slot
        // object still reads page 0 with posX 5, and page 1 stays out of range.
        level.pieces.get(1).posX = 5;
        slot.setProgress(level.pieces);
        SaveSlotStore again = new SaveSlotStore(1);
        assertEquals(0, again.state.levelIndex);
        assertEquals(5, again.createSnapshot().pieces.get(1).posX);
        assertFalse(again.isInRange(1));

        // Only after advance does the next setProgress carry the slot to page 1, whose level has
        // count 1 and whose piece starts from that page's stored place.
        again.advance();
        assertTrue(again.isBehind(0));
        assertTrue(again.isInRange(1));
        again.setProgress(again.createSnapshot().pieces);
        SaveSlotStore next = new SaveSlotStore(1);
        assertEquals(1, next.state.levelIndex);
        assertEquals(1, next.createSnapshot().count);
        assertEquals(0, next.createSnapshot().pieces.get(0).posX);
        assertEquals(1, next.getProgress());
        // the count a slot holds in memory is not lowered by what is stored
        SaveSlotStore.savedProgress[1] = 40;
        assertEquals(40, new SaveSlotStore(1).getProgress());
    }

    @Test
    public void purchasesWithoutTheAppsKeyNeverVerify() {
        // Every case gives false, whether data or signature is null or empty, or both are present
        // with a signature that does not verify.
        assertFalse(Purchases.verifyPurchase(null, "c2ln"));
        assertFalse(Purchases.verifyPurchase("", "c2ln"));
        assertFalse(Purchases.verifyPurchase("{\"productId\":\"5_hints\"}", null));
        assertFalse(Purchases.verifyPurchase("{\"productId\":\"5_hints\"}", "c2ln"));
    }
}
