/*
 * Tracks which puzzle levels of nine level groups the player has solved, keeps the piece positions
 * of one unfinished level per group, and builds Puzzle objects from serialized layout and solution
 * resources. getInstanceFor maps a group index to a raw resource and returns one cached instance
 * per group, whose constructor reads the saved bitset, count and positions from app-private files;
 * layouts and solutions are only read on the first buildLevel. onLevelSolved records a solve,
 * saves, and reports leaderboard scores and achievements. exportProfile and importProfiles pack
 * every group's progress plus other stores into one serialized map, and merge such maps back by
 * union or maximum.
 */
package com.calvozo.twistedate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.calvozo.bpnew.SaveSlotStore;
import com.calvozo.twistedate.model.GameStore;
import com.calvozo.twistedate.model.Piece;
import com.calvozo.twistedate.model.Puzzle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;

public class LevelProgress {
    /**
     * Floor for each group's score, indexed by group 0 to 8; setScore and getScore never go below
     * the entry for their group.
     */
    public static int minimums[] = new int[9];

    /**
     * Bare instance with no resource or save loaded; hasProgress uses it only to probe a save key.
     */
    private LevelProgress() {

    }

    /**
     * Builds progress around layouts passed in directly, so levelCount returns their length
     * instead of the fixed per-group count; no save is read and group keeps its default of 0.
     */
    public LevelProgress(int[][] layouts) {
        this.layouts = layouts;
    }

    /**
     * Cache keyed by save key ("n0" to "n8"), so each group is loaded from disk once per process
     * and every caller shares the same object.
     */
    private static HashMap<String, LevelProgress> instances = new HashMap<String, LevelProgress>();

    /**
     * Per-level solution bytes read from the group's solution resource; null until buildLevel
     * first triggers loadSolution.
     */
    private byte solutions[][];

    /**
     * Loaded layouts decide the count when present; otherwise the fixed size of the group is used,
     * e.g. group 5 gives 500 and groups 0, 7 and 8 give 1000.
     */
    public int levelCount() {
        if (layouts != null) {
            return layouts.length;
        }
        switch (group) {
            case 0:
            case 7:
            case 8:
                return 1000;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 500;
            default:
                return 100;
        }
    }

    /**
     * Reads a single serialized int[][] from the raw resource; an I/O failure becomes an unchecked
     * exception, while an unknown class leaves layouts null through readLayouts.
     */
    private void loadLayout(Context context, int resid) {
        ObjectInputStream ois = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resid);
            ois = new ObjectInputStream(is);

            layouts = readLayouts(ois);
        } catch (IOException e) {
            throw new RuntimeException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same pattern as loadLayout, but fills solutions with the byte[][] read from the given
     * resource.
     */
    private void loadSolutions(Context context, int resid) {
        ObjectInputStream ois = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resid);
            ois = new ObjectInputStream(is);

            this.solutions = readSolutions(ois);
        } catch (IOException e) {
            throw new RuntimeException();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Picks the solution resource matching the group, then loads the layouts from the resource
     * this instance was created with; both are needed before buildLevel can index them.
     */
    private void loadSolution() {

        switch (group) {
            case 0:
                loadSolutions(App.instance, R.raw.phit0sol);
                break;
            case 1:
                loadSolutions(App.instance, R.raw.phit1sol);
                break;
            case 2:
                loadSolutions(App.instance, R.raw.phit2sol);
                break;
            case 3:
                loadSolutions(App.instance, R.raw.phit3sol);
                break;
            case 4:
                loadSolutions(App.instance, R.raw.phit4sol);
                break;
            case 5:
                loadSolutions(App.instance, R.raw.phit5sol);
                break;
            case 6:
                loadSolutions(App.instance, R.raw.phit6sol);
                break;
            case 7:
                loadSolutions(App.instance, R.raw.phit7sol);
                break;
            case 8:
                loadSolutions(App.instance, R.raw.phit8sol);
                break;
            default:
                throw new RuntimeException();
        }

        // Zero makes the five-second throttle in save pass on the next call.
        lastSaveMillis = 0;

        loadLayout(App.instance, this.resId);
    }

    /**
     * Maps a layout resource id to its group index and save key; any id outside the nine known
     * resources throws. Layouts are not read here, only the saved progress.
     */
    private LevelProgress(Context context, int resid) {
        this.resId = resid;
        switch (resid) {
            case R.raw.phit0:
                this.saveKey = keyForIndex(0);
                this.group = 0;
                break;
            case R.raw.phit1:
                this.saveKey = keyForIndex(1);
                this.group = 1;
                break;
            case R.raw.phit2:
                this.saveKey = keyForIndex(2);
                this.group = 2;
                break;
            case R.raw.phit3:
                this.saveKey = keyForIndex(3);
                this.group = 3;
                break;
            case R.raw.phit4:
                this.saveKey = keyForIndex(4);
                this.group = 4;
                break;
            case R.raw.phit5:
                this.saveKey = keyForIndex(5);
                this.group = 5;
                break;
            case R.raw.phit6:
                this.saveKey = keyForIndex(6);
                this.group = 6;
                break;
            case R.raw.phit7:
                this.saveKey = keyForIndex(7);
                this.group = 7;
                break;
            case R.raw.phit8:
                this.saveKey = keyForIndex(8);
                this.group = 8;
                break;
            default:
                throw new RuntimeException();
        }
        loadSave(context);
        // fall back to the temporary file if the main save held nothing
        if (solved.isEmpty() && placements.length == 0) {
            loadState(context);
        }
    }

    /**
     * Reads the temporary file written by save, in the same layout as the main save: placements,
     * then the solved count, then the solved bitset.
     */
    private void loadState(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        // Empty defaults first, so a missing or unreadable file leaves a clean state; a read that
        // fails part way keeps whatever was assigned before the failure.
        this.placements = new byte[0];
        solvedCount = 0;
        solved = new BitSet(500);
        try {
            fis = context.openFileInput("sh.dat2" + this.saveKey + "tmp");
            ois = new ObjectInputStream(fis);

            placements = ((byte[]) ois.readObject());

            solvedCount = ois.readInt();

            solved = (BitSet) ois.readObject();
        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        } catch (ClassCastException e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Save keys are "n" plus the group index, e.g. group 3 gives "n3"; the same strings key the
     * instance cache and the exported profile.
     */
    private static String keyForIndex(int index) {
        return "n" + index;
    }

    /**
     * Checks each of the nine save files for a positive solved count without building full
     * instances, and stops at the first group that has one.
     */
    public static boolean hasProgress() {
        boolean hasProgress = false;
        for (int i = 0; i < 9; ++i) {
            LevelProgress progress = new LevelProgress();
            progress.saveKey = keyForIndex(i);
            progress.loadSolvedCount();
            if (progress.solvedCount > 0) {
                hasProgress = true;
                break;
            }
        }
        return hasProgress;
    }

    /**
     * Reads only the placements and count from the main save and skips the bitset, which is all
     * hasProgress needs; any failure leaves the count at 0.
     */
    private void loadSolvedCount() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        solvedCount = 0;
        try {
            fis = App.instance.openFileInput("sh.dat2" + saveKey);
            if (fis != null) {

                ois = new ObjectInputStream(fis);

                byte[] placements = ((byte[]) ois.readObject());

                solvedCount = ois.readInt();
            }

        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        } catch (ClassCastException e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads the main save file for this key; the constructor runs it before loadState, which is
     * tried only when this yields no solved levels and no placements.
     */
    private void loadSave(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        this.placements = new byte[0];
        solvedCount = 0;
        solved = new BitSet(500);
        try {
            fis = App.instance.openFileInput("sh.dat2" + this.saveKey);
            ois = new ObjectInputStream(fis);

            placements = ((byte[]) ois.readObject());

            solvedCount = ois.readInt();

            solved = (BitSet) ois.readObject();
        } catch (IOException e) {

        } catch (ClassNotFoundException e) {

        } catch (ClassCastException e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Raw resource of this group's layouts, used again by loadSolution.
     */
    private int resId;
    /**
     * Cached number of solved levels, refreshed from the bitset's cardinality after each solve or
     * import.
     */
    private int solvedCount;
    public BitSet solved;
    private String saveKey;
    /**
     * Time of the last write accepted by save, for its five-second throttle.
     */
    private long lastSaveMillis;
    /**
     * Piece positions of the unfinished level as x,y byte pairs, e.g. three pieces take six bytes
     * x0,y0,x1,y1,x2,y2; empty when nothing is stored.
     */
    private byte placements[];
    private int group;
    private int layouts[][];

    /**
     * Loads the group's instance if it is not cached yet, so this can read a save file on first
     * use.
     */
    public static int getSolvedCount(int which) {
        return getInstanceFor(App.instance, which).solvedCount;
    }

    /**
     * Only indexes 0 to 8 are valid; anything else throws.
     */
    public static LevelProgress getInstanceFor(Context context, int which) {
        switch (which) {
            case 0:
                return loadInstance(context, R.raw.phit0);
            case 1:
                return loadInstance(context, R.raw.phit1);
            case 2:
                return loadInstance(context, R.raw.phit2);
            case 3:
                return loadInstance(context, R.raw.phit3);
            case 4:
                return loadInstance(context, R.raw.phit4);
            case 5:
                return loadInstance(context, R.raw.phit5);
            case 6:
                return loadInstance(context, R.raw.phit6);
            case 7:
                return loadInstance(context, R.raw.phit7);
            case 8:
                return loadInstance(context, R.raw.phit8);
            default:
                throw new RuntimeException();
        }
    }

    private static String keyForResource(int resId) {
        switch (resId) {
            case R.raw.phit0:
                return keyForIndex(0);
            case R.raw.phit1:
                return keyForIndex(1);
            case R.raw.phit2:
                return keyForIndex(2);
            case R.raw.phit3:
                return keyForIndex(3);
            case R.raw.phit4:
                return keyForIndex(4);
            case R.raw.phit5:
                return keyForIndex(5);
            case R.raw.phit6:
                return keyForIndex(6);
            case R.raw.phit7:
                return keyForIndex(7);
            case R.raw.phit8:
                return keyForIndex(8);
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Looks up the cache by the key derived from the resource, which equals the saveKey the
     * constructor sets, so the put and the get use the same key.
     */
    private static LevelProgress loadInstance(Context context, int resId) {
        String key = keyForResource(resId);
        LevelProgress rv = instances.get(key);
        if (rv == null) {
            rv = new LevelProgress(context, resId);
            instances.put(rv.saveKey, rv);
        }
        return rv;
    }

    /**
     * A score below the group's floor is raised to it, e.g. with floor 40, setScore(12) stores 40.
     */
    public void setScore(int score) {
        solvedCount = Math.max(score, minimums[group]);
    }

    public int getScore() {
        return Math.max(solvedCount, minimums[group]);
    }

    /**
     * Levels past the bitset's highest set bit report false.
     */
    public boolean isSolved(int which) {
        return solved.get(which);
    }

    /**
     * Only the first solve of a level logs the analytics event, sets its bit, syncs the profile
     * when signed in and saves; the save is skipped if this group was saved less than five seconds
     * ago. The leaderboard and achievement part below runs on every call, repeated solves
     * included.
     */
    public void onLevelSolved(int which, Main main) {
        if (!solved.get(which)) {
            Bundle params = new Bundle();
            params.putInt("level", which);
            params.putString("group_id", "regular_" + group);
            App.instance.firebaseAnalytics.logEvent("level_up", params);

            solved.set(which);
            solvedCount = solved.cardinality();

            if (main.getGameHelper().isSignedIn()) {
                Profile.getInstance().sync(main.getGameHelper());
            }
            save(App.instance, this);
        }

        // The total is fetched before the local count is refreshed, and is the value submitted to
        // the leaderboard and compared against the overall thresholds.
        int total = Main.getTotalSolved();
        solvedCount = solved.cardinality();

        if (main.getGameHelper().isSignedIn()) {
            Games.Leaderboards.submitScore(main.getGameHelper().getApiClient(), main.getString(R.string.leaderboard_regular), total);
            // Groups 0 to 7 each have one achievement unlocked when the count equals the group's
            // full size (500 or 1000); group 8 also has graded ones at 10, 20, 100, 200 and 500.
            switch (group) {
                case 8:
                    if (solvedCount == 1000) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_hardest));
                    }
                    if (solvedCount >= 10) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_complete_10_hardest_levels));
                    }
                    if (solvedCount >= 20) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_complete_20_hardest_levels));
                    }
                    if (solvedCount >= 100) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_compete_100_hardest_levels));
                    }
                    if (solvedCount >= 200) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_complete_200_hardest_levels));
                    }
                    if (solvedCount >= 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_complete_500_hardest_levels));
                    }
                    break;
                case 7:
                    if (solvedCount == 1000) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_exceptional));
                    }
                    break;
                case 6:
                    if (solvedCount == 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_hard_2));
                    }
                    break;
                case 5:
                    if (solvedCount == 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_medium_2));
                    }
                    break;
                case 4:
                    if (solvedCount == 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_easy_2));
                    }
                    break;
                case 3:
                    if (solvedCount == 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_hard));
                    }
                    break;
                case 2:
                    if (solvedCount == 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_medium));
                    }
                    break;
                case 1:
                    if (solvedCount == 500) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_easy));
                    }
                    break;
                case 0:
                    if (solvedCount == 1000) {
                        Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_bonus));
                    }
                    break;
            }

            // Overall milestones are checked independently, so a total of 1200 unlocks the 100 to
            // 1000 ones in the same call; unlock is repeated for thresholds already reached.
            if (total >= 100) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_100_levels));
            }
            if (total >= 200) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_200_levels));
            }
            if (total >= 300) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_300_levels));
            }
            if (total >= 400) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_400_levels));
            }
            if (total >= 500) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_500_levels));
            }
            if (total >= 1000) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_1000_levels));
            }
            if (total >= 1500) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_1500_levels));
            }
            if (total >= 2000) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_2000_levels));
            }
            if (total >= 2500) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_2500_levels));
            }
            if (total >= 3000) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_3000_levels));
            }
            if (total >= 3500) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_3500_levels));
            }
            if (total >= 4000) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_4000_levels));
            }
            if (total >= 5000) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_5000_levels));
            }
            if (total >= 6000) {
                Games.Achievements.unlock(main.getGameHelper().getApiClient(), main.getString(R.string.achievement_6000_levels));
            }
        }
    }

    // groups 0-3, 7 and 8 unlock levels in order; the others are always open
    public boolean isUnlocked(int which) {
        // In a sequential group a level is open if it is the first, if the one before it is
        // solved, or if it is solved itself, e.g. level 5 needs level 4 or level 5 solved; groups
        // 4 to 6 return true for any level.
        return !((group >= 1 && group <= 3) || group == 0 || group == 7 || group == 8) || which == 0 || isSolved(which - 1) || isSolved(which);
    }

    // writes to a temporary file first, then swaps it in for the real save
    public static void save(Context context, LevelProgress progress) {
        // Writes at most once per five seconds per instance; a call inside that window returns
        // without writing anything.
        if (System.currentTimeMillis() - progress.lastSaveMillis > 5 * 1000L) {
            progress.lastSaveMillis = System.currentTimeMillis();
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                fos = App.instance.openFileOutput("sh.dat2" + progress.saveKey + "tmp", Context.MODE_PRIVATE);

                oos = new ObjectOutputStream(fos);

                oos.writeObject(progress.placements);
                oos.writeInt(progress.solvedCount);
                oos.writeObject(progress.solved);

                oos.flush();

                oos.close();
                fos.close();

                // The old save is deleted and the temporary file renamed over it; if the rename
                // does not happen, the temporary file still holds the data and the constructor's
                // fallback can read it.
                File tmpFile = App.instance.getFileStreamPath("sh.dat2" + progress.saveKey + "tmp");
                File actualFile = App.instance.getFileStreamPath("sh.dat2" + progress.saveKey);
                App.instance.deleteFile("sh.dat2" + progress.saveKey);
                tmpFile.renameTo(actualFile);
            } catch (Exception e) {
            } finally {
                // Both streams were already closed in the try block; closing again here covers the
                // path where an exception skipped those calls.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        Log.e("ee", "", e);
                    }
                }
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                        Log.e("ee", "", e);
                    }
                }
            }
        }

    }

    /**
     * First use loads solutions and layouts. The spare gets this level's solution bytes, and
     * stored placements are applied when they hold at least two bytes per piece, e.g. four pieces
     * need eight bytes; shorter arrays leave the positions from loadLevel.
     */
    public Puzzle buildLevel(int which) {
        if (this.solutions == null || this.layouts == null) {
            loadSolution();
        }
        Puzzle rv = new Puzzle();
        rv.spare = this.solutions[which];
        rv.loadLevel(this.layouts, which, this.group);
        // Placements carry no level index, so any level whose piece count fits the stored length
        // receives them.
        if (this.placements.length >= rv.pieces.size() * 2) {
            int offset = 0;
            for (Piece p : rv.pieces) {
                p.offsetX = this.placements[offset++];
                p.offsetY = this.placements[offset++];
            }
        }
        return rv;
    }

    /**
     * Uses group 0 for loadLevel regardless of this instance's group, reads the layouts without
     * loading them, and applies no saved positions.
     */
    public Puzzle buildBlankLevel(int which) {
        Puzzle rv = new Puzzle();

        rv.loadLevel(this.layouts, which, 0);

        return rv;
    }

    public Puzzle buildLevelLayout(int which) {
        Puzzle rv = new Puzzle();

        rv.loadLevel(this.layouts, which, 0);

        return rv;
    }

    /**
     * Places every piece at its solution position shifted by the given offsets. Solution bytes are
     * stored y first, e.g. piece 1 takes x from byte 3 and y from byte 2; sums are cast back to
     * byte.
     */
    public void applyOffsets(Puzzle puzzle, int offsetX, int offsetY) {
        int index = puzzle.levelIndex;

        int n = 0;
        for (Piece p : puzzle.pieces) {
            p.offsetX = (byte) (this.solutions[index][n * 2 + 1] + offsetX);
            p.offsetY = (byte) (this.solutions[index][n * 2] + offsetY);
            ++n;
        }

    }

    /**
     * Records the current positions only while the level is unsolved, replacing any earlier
     * placements; solved levels leave the stored array unchanged.
     */
    public void storePositions(Puzzle puzzle) {
        if (!isSolved(puzzle.levelIndex)) {
            this.placements = new byte[puzzle.pieces.size() * 2];
            int offset = 0;
            for (Piece p : puzzle.pieces) {
                this.placements[offset++] = p.offsetX;
                this.placements[offset++] = p.offsetY;
            }
        }
    }

    /**
     * Copies each piece's x and y into its own two-element array, in piece order, so later changes
     * to the pieces do not alter the result.
     */
    public byte[][] getPositions(Puzzle puzzle) {
        byte[][] rv = new byte[puzzle.pieces.size()][];

        for (int i = 0; i < rv.length; ++i) {
            Piece p = puzzle.pieces.get(i);
            rv[i] = new byte[]{p.offsetX, p.offsetY};
        }
        return rv;
    }

    /**
     * Iterates over the given array, so a shorter array leaves the remaining pieces where they are
     * and a longer one fails on the missing piece.
     */
    public void setPositions(Puzzle puzzle, byte[][] positions) {
        for (int i = 0; i < positions.length; ++i) {
            Piece p = puzzle.pieces.get(i);
            p.offsetX = positions[i][0];
            p.offsetY = positions[i][1];
        }
    }

    /**
     * Returns null when the stream's class cannot be resolved; I/O errors go to the caller.
     */
    private static int[][] readLayouts(ObjectInputStream ois) throws IOException {
        int[][] rv = null;
        try {
            rv = ((int[][]) ois.readObject());
        } catch (ClassNotFoundException e) {
        }

        return rv;
    }

    private static byte[][] readSolutions(ObjectInputStream ois) throws IOException {
        byte[][] rv = null;
        try {
            rv = ((byte[][]) ois.readObject());
        } catch (ClassNotFoundException e) {
        }

        return rv;
    }

    /**
     * Loads all nine groups, then stores their solved bitsets under "n0" to "n8" next to the
     * profile counts ("un"), the store progress ("ne") and the three saved slot values ("inf")
     * before serializing.
     */
    public static byte[] exportProfile() {
        HashMap<String, Object> profile = new HashMap<String, Object>();
        for (int i = 0; i < 9; ++i) {
            LevelProgress rv = LevelProgress.getInstanceFor(App.instance, i);
            profile.put(keyForIndex(i), rv.solved);
        }
        profile.put("un", Profile.getInstance().counts);
        profile.put("ne", GameStore.getInstance().getProgress());
        profile.put("inf", SaveSlotStore.savedProgress);
        return MtoyProfile.serialize(profile);
    }

    /**
     * Sources that deserialize to null are skipped. Solved levels are merged as a union, so a
     * level solved in any source stays solved, and each group is then recounted and saved, subject
     * to the five-second throttle.
     */
    public static void importProfiles(byte[]... profileSources) {
        HashMap<String, Object> profiles[] = new HashMap[profileSources.length];

        for (int i = 0; i < profileSources.length; ++i) {
            profiles[i] = (HashMap<String, Object>) MtoyProfile.deserialize(profileSources[i]);
        }

        for (int i = 0; i < 9; ++i) {
            LevelProgress rv = LevelProgress.getInstanceFor(App.instance, i);
            for (int j = 0; j < profileSources.length; ++j) {
                if (profiles[j] != null && profiles[j].containsKey(keyForIndex(i))) {
                    BitSet bits = (BitSet) profiles[j].get(keyForIndex(i));
                    rv.solved.or(bits);
                }
            }
            rv.solvedCount = rv.solved.cardinality();
            save(App.instance, rv);
        }

        // The local counts go first in the merge list, so keys present only locally are kept.
        ArrayList<HashMap<String, Integer>> mergeList = new ArrayList<HashMap<String, Integer>>();
        mergeList.add((HashMap<String, Integer>) Profile.getInstance().counts);
        for (int i = 0; i < profileSources.length; ++i) {
            if (profiles[i] != null && profiles[i].containsKey("un")) {
                mergeList.add((HashMap<String, Integer>) profiles[i].get("un"));
            }
        }

        Profile.getInstance().counts = mergeCounts(mergeList);
        Profile.getInstance().save();

        // Store progress takes the highest value across the current one and all sources.
        for (int i = 0; i < profileSources.length; ++i) {
            if (profiles[i] != null && profiles[i].containsKey("ne")) {
                int temp = ((Integer) profiles[i].get("ne")).intValue();
                if (GameStore.getInstance().getProgress() < temp) {
                    GameStore.getInstance().setProgress(temp);
                }
            }
        }
        GameStore.getInstance().save();
        // Each of the three slot entries takes its own maximum, e.g. local {2,0,5} and import
        // {1,4,3} give {2,4,5}.
        for (int i = 0; i < profileSources.length; ++i) {
            if (profiles[i] != null && profiles[i].containsKey("inf")) {
                int temp[] = (int[]) profiles[i].get("inf");
                SaveSlotStore.savedProgress[0] = Math.max(SaveSlotStore.savedProgress[0], temp[0]);
                SaveSlotStore.savedProgress[1] = Math.max(SaveSlotStore.savedProgress[1], temp[1]);
                SaveSlotStore.savedProgress[2] = Math.max(SaveSlotStore.savedProgress[2], temp[2]);
            }
        }
        // Each of the three slots is saved after the merge so the raised values reach storage.
        for (int i = 0; i < 3; ++i) {
            (new SaveSlotStore(i)).saveState(null);
        }
    }

    /**
     * Takes the union of all keys and keeps the largest value for each, e.g. {a:3} and {a:5,b:2}
     * give {a:5,b:2}. The running value starts at 0, so a key whose values are all negative ends
     * up as 0.
     */
    public static HashMap<String, Integer> mergeCounts(ArrayList<HashMap<String, Integer>> counts) {
        HashMap<String, Integer> rv = new HashMap<String, Integer>();

        HashSet<String> keys = new HashSet<String>();

        for (HashMap<String, Integer> map : counts) {
            keys.addAll(map.keySet());
        }

        for (String key : keys) {
            Integer c = 0;

            for (HashMap<String, Integer> map : counts) {
                Integer v = map.get(key);
                if (v != null) {
                    c = Math.max(c, v);
                }
            }

            rv.put(key, c);
        }
        return rv;
    }
}
