// Generates the level data in src/main/res/raw for the sliding-polyomino puzzle: the shape table `pd`
// and the level groups phit0..phit8 with their solutions phit0sol..phit8sol (each file is one
// Java-serialized array). Also holds the level-generation code shared with the server stand-in.
package gameserver;

import java.io.*;
import java.util.*;

public final class LevelGenerator {
    private LevelGenerator() {}

    public static final int BOARD_W = 10, BOARD_H = 12, MAX_CELLS = 8;
    /** Number of levels in each group g (files phit0..phit8). */
    public static final int[] GROUP_SIZE = {1000, 500, 500, 500, 500, 500, 500, 1000, 1000};
    /** Difficulty rank of each group g, 0 easiest .. 8 hardest (easiest to hardest: 1,4,2,5,3,6,7,0,8). */
    public static final int[] GROUP_RANK = {7, 0, 2, 4, 1, 3, 5, 6, 8};
    public static final long SEED = 20240531L;

    /** A level {width, height, shape indexes...} and its solution {row, col} of each piece's origin cell. */
    public record Level(int[] data, byte[] sol) {}

    // ---------------------------------------------------------------- shape table
    // A normalised shape (min row 0, min col 0) is a 64-bit mask with bit r*8+c per cell.
    private static final Map<Long, Integer> INDEX = new HashMap<>();
    private static final int[][] SHAPES = buildShapes();

    /** The shape table (a copy), identical to the `pd` file: row i = {cellCount, r1, c1, r2, c2, ...}. */
    public static int[][] shapes() {
        int[][] copy = new int[SHAPES.length][];
        for (int i = 0; i < copy.length; i++) copy[i] = SHAPES[i].clone();
        return copy;
    }

    /** Index in the shape table of the normalised cell mask, or -1 (holes, more than 8 cells). */
    public static int shapeIndex(long mask) {
        return INDEX.getOrDefault(mask, -1);
    }

    /** Every fixed polyomino of 1..8 cells without holes, ordered by cell count, then by sorted cell list. */
    private static int[][] buildShapes() {
        List<int[]> rows = new ArrayList<>();
        Set<Long> layer = Set.of(1L);
        for (int n = 1; n <= MAX_CELLS; n++) {
            if (n > 1) {
                Set<Long> next = new HashSet<>();
                for (long m : layer) {
                    int[] rs = new int[n], cs = new int[n];
                    int k = 0;
                    for (int b = 0; b < 64; b++) if ((m >>> b & 1) != 0) { rs[k] = b >> 3; cs[k++] = b & 7; }
                    for (int i = 0; i < n - 1; i++)
                        for (int d = 0; d < 4; d++) {
                            rs[n - 1] = rs[i] + (d == 0 ? -1 : d == 1 ? 1 : 0);
                            cs[n - 1] = cs[i] + (d == 2 ? -1 : d == 3 ? 1 : 0);
                            long nm = normalise(rs, cs, n);
                            if (Long.bitCount(nm) == n) next.add(nm);
                        }
                }
                layer = next;
            }
            List<int[]> codes = new ArrayList<>();
            for (long m : layer) {
                if (hasHole(m)) continue;
                int[] c = new int[n];
                int k = 0;
                for (int b = 0; b < 64; b++) if ((m >>> b & 1) != 0) c[k++] = b;
                codes.add(c);
            }
            codes.sort(Arrays::compare);
            for (int[] c : codes) {
                int[] row = new int[2 * n - 1];
                row[0] = n;
                for (int i = 1; i < n; i++) {
                    row[2 * i - 1] = (c[i] >> 3) - (c[0] >> 3);
                    row[2 * i] = (c[i] & 7) - (c[0] & 7);
                }
                long mask = 0;
                for (int b : c) mask |= 1L << b;
                INDEX.put(mask, rows.size());
                rows.add(row);
            }
        }
        return rows.toArray(new int[0][]);
    }

    private static long normalise(int[] rs, int[] cs, int n) {
        int minR = Integer.MAX_VALUE, minC = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) { minR = Math.min(minR, rs[i]); minC = Math.min(minC, cs[i]); }
        long m = 0;
        for (int i = 0; i < n; i++) m |= 1L << ((rs[i] - minR) * 8 + cs[i] - minC);
        return m;
    }

    /** True when the shape's empty cells are not all reachable from outside its bounding box. */
    private static boolean hasHole(long m) {
        boolean[] seen = new boolean[100]; // 10x10 grid, shape at offset (1,1)
        for (int b = 0; b < 64; b++) if ((m >>> b & 1) != 0) seen[((b >> 3) + 1) * 10 + (b & 7) + 1] = true;
        int[] stack = new int[100];
        int sp = 0, reached = Long.bitCount(m) + 1;
        seen[0] = true;
        stack[sp++] = 0;
        while (sp > 0) {
            int p = stack[--sp], r = p / 10, c = p % 10;
            for (int d = 0; d < 4; d++) {
                int nr = r + (d == 0 ? -1 : d == 1 ? 1 : 0), nc = c + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (nr < 0 || nr >= 10 || nc < 0 || nc >= 10 || seen[nr * 10 + nc]) continue;
                seen[nr * 10 + nc] = true;
                reached++;
                stack[sp++] = nr * 10 + nc;
            }
        }
        return reached < 100;
    }

    // ---------------------------------------------------------------- tiling
    /** Size of the next piece: rem cells left for p pieces of minS..8 cells (1-2 cell pieces are rare). */
    private static int pickSize(Random rnd, int rem, int p, int minS) {
        if (p == 1) return rem;
        int lo = Math.max(minS, rem - (p - 1) * MAX_CELLS), hi = Math.min(MAX_CELLS, rem - (p - 1) * minS);
        if (rnd.nextInt(100) == 0) {
            int s = 1 + rnd.nextInt(2);
            if (rem - s >= (p - 1) * minS && rem - s <= (p - 1) * MAX_CELLS) return s;
        }
        int s = (int) Math.round((double) rem / p + rnd.nextGaussian() * 1.3);
        return Math.max(lo, Math.min(hi, s));
    }

    /** Random tiling of a w x h rectangle into n pieces grown from seeds: piece-id grid (row-major), or null. */
    static int[] growTiling(Random rnd, int w, int h, int n, int minS) {
        int area = w * h, start = 0, rem = area;
        int[] g = new int[area], front = new int[area], inFront = new int[area], stack = new int[area];
        Arrays.fill(g, -1);
        for (int k = 0; k < n; k++) {
            while (g[start] >= 0) start++;
            int s = pickSize(rnd, rem, n - k, minS), nf = 0, cell = start;
            if (s < 1 || s > MAX_CELLS) return null;
            for (int size = 1; ; size++) {
                g[cell] = k;
                if (size == s) break;
                int r = cell / w, c = cell % w;
                for (int d = 0; d < 4; d++) { // add the cell's empty neighbours to the frontier
                    int nr = r + (d == 0 ? -1 : d == 1 ? 1 : 0), nc = c + (d == 2 ? -1 : d == 3 ? 1 : 0), q = nr * w + nc;
                    if (nr < 0 || nr >= h || nc < 0 || nc >= w || g[q] >= 0 || inFront[q] == k + 1) continue;
                    inFront[q] = k + 1;
                    front[nf++] = q;
                }
                if (nf == 0) return null;
                int pick = rnd.nextInt(nf);
                if (rnd.nextInt(3) == 0) for (int i = 0; i < nf; i++) if (front[i] < front[pick]) pick = i;
                cell = front[pick];
                front[pick] = front[--nf];
            }
            rem -= s;
            // the empty cells left must split into components that the remaining pieces can fill
            int left = n - k - 1, needMin = 0, canMax = 0, mark = -2;
            for (int q = start; q < area && left > 0; q++) {
                if (g[q] != -1) continue;
                int sp = 0, comp = 0;
                g[q] = mark;
                stack[sp++] = q;
                while (sp > 0) {
                    int p = stack[--sp], r = p / w, c = p % w;
                    comp++;
                    for (int d = 0; d < 4; d++) {
                        int nr = r + (d == 0 ? -1 : d == 1 ? 1 : 0), nc = c + (d == 2 ? -1 : d == 3 ? 1 : 0), x = nr * w + nc;
                        if (nr < 0 || nr >= h || nc < 0 || nc >= w || g[x] != -1) continue;
                        g[x] = mark;
                        stack[sp++] = x;
                    }
                }
                if (comp < minS) return null;
                needMin += (comp + MAX_CELLS - 1) / MAX_CELLS;
                canMax += comp / minS;
            }
            for (int q = start; q < area; q++) if (g[q] == mark) g[q] = -1;
            if (left > 0 && (needMin > left || canMax < left)) return null;
        }
        return g;
    }

    /** Fallback tiling that always works when minS*n <= w*h <= 8n: a snake path through the rows cut into pieces. */
    static int[] snakeTiling(Random rnd, int w, int h, int n, int minS) {
        int[] g = new int[w * h];
        int k = 0, left = 0, rem = w * h;
        for (int i = 0; i < w * h; i++) {
            if (left == 0) { left = pickSize(rnd, rem, n - k++, minS); rem -= left; }
            int r = i / w, c = r % 2 == 0 ? i % w : w - 1 - i % w;
            g[r * w + c] = k - 1;
            left--;
        }
        return g;
    }

    /** Turns a piece-id grid into a level in random piece order; null if a piece is not in the shape table. */
    static Level fromGrid(Random rnd, int[] g, int w, int h, int n) {
        int[] orR = new int[n], orC = new int[n], minC = new int[n], idx = new int[n];
        long[] mask = new long[n];
        Arrays.fill(orR, -1);
        Arrays.fill(minC, Integer.MAX_VALUE);
        for (int q = 0; q < w * h; q++) {
            int k = g[q];
            if (orR[k] < 0) { orR[k] = q / w; orC[k] = q % w; }
            minC[k] = Math.min(minC[k], q % w);
        }
        for (int q = 0; q < w * h; q++) {
            int k = g[q], r = q / w - orR[k], c = q % w - minC[k];
            if (r >= 8 || c >= 8) return null;
            mask[k] |= 1L << (r * 8 + c);
        }
        for (int k = 0; k < n; k++) if ((idx[k] = shapeIndex(mask[k])) < 0) return null;
        int[] data = new int[n + 2];
        byte[] sol = new byte[2 * n];
        data[0] = w;
        data[1] = h;
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < n; k++) order.add(k);
        Collections.shuffle(order, rnd);
        for (int i = 0; i < n; i++) {
            int k = order.get(i);
            data[i + 2] = idx[k];
            sol[2 * i] = (byte) orR[k];
            sol[2 * i + 1] = (byte) orC[k];
        }
        return new Level(data, sol);
    }

    /** The app's greedy layout: each piece in order goes at the first free spot scanning rows 11..0, cols 0..9. */
    public static boolean packable(int[] level) {
        boolean[] board = new boolean[BOARD_W * BOARD_H];
        for (int i = 2; i < level.length; i++) {
            int[] s = SHAPES[level[i]];
            boolean placed = false;
            search:
            for (int y = BOARD_H - 1; y >= 0; y--)
                for (int x = 0; x < BOARD_W; x++) {
                    if (board[y * BOARD_W + x]) continue;
                    boolean fits = true;
                    for (int j = 1; j < s.length && fits; j += 2) {
                        int r = y + s[j], c = x + s[j + 1];
                        fits = r < BOARD_H && c >= 0 && c < BOARD_W && !board[r * BOARD_W + c];
                    }
                    if (!fits) continue;
                    board[y * BOARD_W + x] = true;
                    for (int j = 1; j < s.length; j += 2) board[(y + s[j]) * BOARD_W + x + s[j + 1]] = true;
                    placed = true;
                    break search;
                }
            if (!placed) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- levels
    /**
     * A random greedy-packable level for difficulty t in [0,1]: about 3 pieces of ~4.4 cells at 0, up to
     * 12 pieces of ~6 cells at 1. pieces > 0 forces the piece count.
     */
    public static Level level(Random rnd, double t, int pieces) {
        t = Math.max(0, Math.min(1, t));
        int n = pieces > 0 ? pieces : Math.max(3, Math.min(12, 3 + (int) Math.round(t * 9 + rnd.nextDouble() - 0.5)));
        while (true) {
            double area = n * (4.4 + 1.6 * t + (rnd.nextDouble() - 0.5) * 0.8), best = Double.MAX_VALUE;
            int w = 0, h = 0;
            for (int cw = 3; cw <= BOARD_W; cw++)
                for (int ch = 3; ch <= BOARD_H; ch++) {
                    if (cw * ch < 3 * n || cw * ch > 7 * n) continue;
                    double score = Math.abs(cw * ch - area) + 0.3 * Math.abs(cw - ch) + rnd.nextDouble() * 2;
                    if (score < best) { best = score; w = cw; h = ch; }
                }
            for (int a = 0; a < 30; a++) {
                int[] g = growTiling(rnd, w, h, n, 3);
                Level l = g == null ? null : fromGrid(rnd, g, w, h, n);
                if (l != null && packable(l.data())) return l;
            }
        }
    }

    /**
     * A level of exactly w x h with n pieces of at most 8 cells, greedy-packable when one was found (large
     * areas are not); null when impossible (w*h > 8n or w*h < n).
     */
    public static Level exact(Random rnd, int w, int h, int n) {
        if (w < 1 || h < 1 || n < 1 || w * h > MAX_CELLS * n || w * h < n) return null;
        int minS = Math.min(3, w * h / n), valid = 0;
        Level first = null;
        for (int a = 0; a < 3000 && valid < 200; a++) {
            int[] g = growTiling(rnd, w, h, n, minS);
            Level l = g == null ? null : fromGrid(rnd, g, w, h, n);
            if (l == null) continue;
            if (packable(l.data())) return l;
            if (valid++ == 0) first = l;
        }
        return first != null ? first : fromGrid(rnd, snakeTiling(rnd, w, h, n, minS), w, h, n);
    }

    // ---------------------------------------------------------------- files
    /** Writes pd, phit0..phit8 and phit0sol..phit8sol into args[0] (default src/main/res/raw). */
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/res/raw");
        dir.mkdirs();
        write(new File(dir, "pd"), shapes());
        for (int g = 0; g < 9; g++) {
            Random rnd = new Random(SEED + g);
            int count = GROUP_SIZE[g];
            int[][] levels = new int[count][];
            byte[][] sols = new byte[count][];
            for (int i = 0; i < count; i++) {
                double t = (GROUP_RANK[g] + (double) i / count) / 9;
                // phit0[135] is drawn by the how-to-play screen: keep it small
                Level l = g == 0 && i == 135 ? level(rnd, 0.1, 5) : level(rnd, t, 0);
                levels[i] = l.data();
                sols[i] = l.sol();
            }
            write(new File(dir, "phit" + g), levels);
            write(new File(dir, "phit" + g + "sol"), sols);
        }
        System.out.println("wrote " + SHAPES.length + " shapes and 9 level groups to " + dir);
    }

    private static void write(File f, Object array) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeObject(array);
        }
    }
}
