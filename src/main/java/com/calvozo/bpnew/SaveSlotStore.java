/*
 * Persists one infinity difficulty slot: its place in the level sequence, the held pack of levels
 * with their solutions, and the solved counts. The constructor merges the stored counts and reads
 * the slot state; createSnapshot then builds the current Level from the held pack, reading the
 * pack file only on first use, while setPages installs a freshly downloaded pack. advance,
 * setProgress and saveState write the state and the counts back after each change. savedProgress
 * is static and shared by all three slots, so every instance reads and writes the same array.
 */
package com.calvozo.bpnew;

import android.content.Context;

import com.calvozo.bpnew.model.Level;
import com.calvozo.bpnew.model.Piece;
import com.calvozo.twistedate.App;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * One infinity slot (difficulty 0, 1 or 2): the level being played, the held pack of PAGE levels
 * with their solutions, and the levels solved per slot. Kept in the private files "infprog",
 * "infs" + difficulty and "infp" + difficulty.
 */
public class SaveSlotStore {
    /**
     * Levels per pack: level index 4321 lies in pack 2 at offset 321.
     */
    private static final int PAGE = 2000;
    /**
     * Upper bound handed out by getMaxProgress, five packs or 10000 levels.
     */
    private static final int MAX_LEVELS = 5 * PAGE;

    /**
     * Levels solved per slot. The constructor merges the stored counts in with max, so counts
     * raised in memory (for example from leaderboard scores) are not lowered.
     */
    public static int[] savedProgress = new int[3];

    public static class State implements Serializable {
        public int levelIndex;
        public int savedStep;
        public long lastPlayTime;
        /** posX, posY per piece of the unfinished level, or null. */
        public byte[] positions;
        /** Pack held in the file "infp" + difficulty, -1 for none. */
        int page = -1;
    }

    public State state;
    /** Pack of PAGE levels held, -1 for none. */
    public int loadedPage;
    private short[][] levels;
    private byte[][] solutions;
    private final int difficulty;

    public SaveSlotStore(int difficulty) {
        this.difficulty = difficulty;
        // A missing or unreadable file makes read return null, so a first run keeps the in-memory
        // counts.
        int[] stored = (int[]) read("infprog");
        if (stored != null) {
            for (int i = 0; i < 3; i++) savedProgress[i] = Math.max(savedProgress[i], stored[i]);
        }
        state = (State) read("infs" + difficulty);
        if (state == null) state = new State();
        // Mirrors the stored pack number; levels and solutions stay null until createSnapshot or
        // setPages fills them.
        loadedPage = state.page;
    }

    /**
     * The level at state.levelIndex with its solution as extraData and the saved positions
     * applied, or null when its pack is not held. The pack is read from its file on first use.
     */
    public Level createSnapshot() {
        // With levelIndex 2000 and loadedPage 0 the needed pack is 1, so null is returned and the
        // caller has to download pack 1.
        if (loadedPage != state.levelIndex / PAGE) return null;
        if (levels == null) {
            Object[] pack = (Object[]) read("infp" + difficulty);
            if (pack == null) return null;
            levels = (short[][]) pack[0];
            solutions = (byte[][]) pack[1];
        }
        int i = state.levelIndex % PAGE;
        Level level = new Level();
        level.loadPieces(levels[i]);
        level.count = state.levelIndex;
        level.extraData = solutions[i];
        byte[] pos = state.positions;
        // Positions apply only when there are exactly two bytes per piece, so positions saved for
        // a level with another piece count are ignored.
        if (pos != null && pos.length == level.pieces.size() * 2) {
            for (int n = 0; n < level.pieces.size(); n++) {
                level.pieces.get(n).posX = pos[n * 2];
                level.pieces.get(n).posY = pos[n * 2 + 1];
            }
        }
        return level;
    }

    /**
     * Keeps the downloaded pack that holds state.levelIndex.
     */
    public void setPages(short[][] levels, byte[][] solutions) {
        this.levels = levels;
        this.solutions = solutions;
        // The pack number comes from the current index, so levelIndex must already point into the
        // pack being handed in.
        loadedPage = state.page = state.levelIndex / PAGE;
        // Both files are rewritten so a later constructor sees the same pack and page.
        write("infp" + difficulty, new Object[] {levels, solutions});
        write("infs" + difficulty, state);
    }

    public int getMaxProgress() {
        return MAX_LEVELS;
    }

    public boolean isBehind(int levelIndex) {
        // Strictly below the solved count means the level has been solved already.
        return levelIndex < savedProgress[difficulty];
    }

    public boolean isInRange(int levelIndex) {
        // Also true for the first unsolved level, whose index equals the count.
        return levelIndex <= savedProgress[difficulty];
    }

    /**
     * Counts the current level as solved.
     */
    public void advance() {
        // max keeps a replayed earlier level from lowering the count: solving index 4 with a count
        // of 7 leaves 7.
        savedProgress[difficulty] = Math.max(savedProgress[difficulty], state.levelIndex + 1);
        saveState(null);
    }

    /**
     * A solved current level moves the slot on to the first unsolved one; otherwise the pieces'
     * positions are kept for it.
     */
    public void setProgress(List<Piece> pieces) {
        // With a count of 5 and levelIndex 3 the slot jumps to 5 and drops the saved step and
        // positions.
        if (isBehind(state.levelIndex)) {
            state.levelIndex = savedProgress[difficulty];
            state.savedStep = 0;
            state.positions = null;
            saveState(null);
        } else {
            saveState(pieces);
        }
    }

    /**
     * Writes the slot and the solved counts; null pieces keep the stored positions.
     */
    public void saveState(List<Piece> pieces) {
        if (pieces != null) {
            // Pieces are stored as posX, posY pairs in list order, the layout createSnapshot reads
            // back.
            state.positions = new byte[pieces.size() * 2];
            for (int n = 0; n < pieces.size(); n++) {
                state.positions[n * 2] = pieces.get(n).posX;
                state.positions[n * 2 + 1] = pieces.get(n).posY;
            }
        }
        write("infs" + difficulty, state);
        write("infprog", savedProgress);
    }

    public int getProgress() {
        return savedProgress[difficulty];
    }

    private static Object read(String name) {
        // Any exception, a missing file or a class mismatch alike, yields null.
        try (ObjectInputStream in = new ObjectInputStream(App.instance.openFileInput(name))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String name, Object value) {
        // Exceptions are dropped; callers get no signal whether the file was written.
        try (ObjectOutputStream out = new ObjectOutputStream(App.instance.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(value);
        } catch (Exception e) {
        }
    }
}
