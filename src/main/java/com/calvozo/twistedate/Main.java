/*
 * Runs the launcher menu and the classic game in one activity, switching between them through
 * gameMode and refreshViews. Picker activities report their choice to onActivityResult, which
 * starts a regular level, a sized puzzle, a time attack round or a never-ending level through
 * play; play sets up the clock and hands the puzzle to show, which builds a Board and wires it
 * into the Panel. Server-backed modes first fetch their levels with the inner Request and start
 * play from its answer. The shared Chronometer counts up in most modes and down in time attack,
 * and saveGame stores regular and sized games on pause or when leaving them.
 */
package com.calvozo.twistedate;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.TextView;

import com.calvozo.bpnew.DiffActivityNew;
import com.calvozo.twistedate.model.Board;
import com.calvozo.twistedate.model.GameStore;
import com.calvozo.twistedate.model.Puzzle;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Launcher and classic game. gameMode 1 is the menu; 2 a regular level of group levelPack, 3 a
 * sized puzzle from LevelsUN, 4 a time attack round and 5 the never-ending levels, the same
 * numbers as bpnew.Main.screenState.
 */
public class Main extends BaseGameActivity {
    /**
     * Indexed by the tadiff extra, 0 to 2; the same index adds minutes to the round, so expert
     * gets 6 minutes.
     */
    private static final String[] TIME_ATTACK_DIFFS = {"novice", "normal", "expert"};

    public Chronometer timer;
    public int gameMode = 1;
    public int levelPack;
    public boolean paused;

    private Panel panel;
    private Board board;
    private TextView title;
    private View menuFrame;
    private View gameFrame;
    private View hintButton;
    private View howToPlay;
    /**
     * Levels of the current round; timeAttackIndex is both the level on the board and the number
     * solved so far.
     */
    private int[][] timeAttackLevels;
    private int timeAttackIndex;
    private int timeAttackMinutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Shared resources are set up once per process and reused by later activities.
        if (!App.instance.ready) {
            App.instance.setupResources();
        }
        setContentView(R.layout.main4);
        panel = (Panel) findViewById(R.id.panel);
        panel.activity = this;
        timer = (Chronometer) findViewById(R.id.timer);
        title = (TextView) findViewById(R.id.title);
        menuFrame = findViewById(R.id.menu_frame);
        gameFrame = findViewById(R.id.game_frame);
        hintButton = findViewById(R.id.hint);
        howToPlay = findViewById(R.id.htp);

        // One listener serves every menu button and dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.play) {
                    startActivityForResult(new Intent(Main.this, DiffActivityNew.class), 1);
                } else if (v.getId() == R.id.classic) {
                    startActivityForResult(new Intent(Main.this, DiffActivity.class), 1);
                } else if (v.getId() == R.id.settings) {
                    startActivity(new Intent(Main.this, Pref.class));
                } else if (v.getId() == R.id.how_to_play) {
                    ((HTP) howToPlay).theme = Pref.getTheme(Main.this);
                    howToPlay.setVisibility(View.VISIBLE);
                } else if (v == hintButton) {
                    // The hint button is matched by reference; it advances the board by one
                    // solution step and redraws.
                    board.nextStep();
                    panel.invalidate();
                }
            }
        };
        findViewById(R.id.play).setOnClickListener(listener);
        findViewById(R.id.classic).setOnClickListener(listener);
        findViewById(R.id.settings).setOnClickListener(listener);
        findViewById(R.id.how_to_play).setOnClickListener(listener);
        hintButton.setOnClickListener(listener);

        // A time attack round ends when the countdown reaches its base.
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chronometer) {
                // In countdown mode the base is the end time: a 4-minute round started at t has
                // base t+240000 ms, and the first tick at or after that ends it.
                if (gameMode == 4 && SystemClock.elapsedRealtime() >= timer.getBase()) {
                    endTimeAttack();
                }
            }
        });
        // Shows the menu, since gameMode starts at 1.
        refreshViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.instance.updateBackground();
        findViewById(R.id.bg).invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps progress if the process is killed in the background.
        saveGame();
    }

    @Override
    public void onBackPressed() {
        if (howToPlay.getVisibility() == View.VISIBLE) {
            howToPlay.setVisibility(View.GONE);
        } else if (gameMode != 1) {
            saveGame();
            timer.stop();
            gameMode = 1;
            refreshViews();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Request 1 answers from DiffActivityNew and DiffActivity, request 2 from LevelsUN.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and results without data change nothing.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == 1) {
            int diff = data.getIntExtra("diff", 0);
            // A levelIndex extra means a regular level of group diff; otherwise diff is a negative
            // code: -1 time attack, -2 the sized-puzzle list, -3 never-ending.
            if (data.hasExtra("levelIndex")) {
                levelPack = diff;
                play(2, LevelProgress.getInstanceFor(this, diff).buildLevel(data.getIntExtra("levelIndex", 0)), 0);
            } else if (diff == -1) {
                startTimeAttack(data.getIntExtra("tadiff", 0));
            } else if (diff == -2) {
                startActivityForResult(new Intent(this, LevelsUN.class), 2);
            } else if (diff == -3) {
                startNeverEnding();
            }
        } else if (requestCode == 2) {
            // A saved game resumes with the puzzle's seed passed as the elapsed time; without one,
            // a new puzzle is built from the level data and its solution.
            GameSaver saved = (GameSaver) data.getSerializableExtra("gs");
            if (saved != null) {
                play(3, saved.state.puzzle, saved.state.puzzle.seed);
            } else {
                Puzzle puzzle = new Puzzle();
                puzzle.loadPieces(data.getIntArrayExtra("levelData"));
                puzzle.spare = data.getByteArrayExtra("sol");
                play(3, puzzle, 0);
            }
        }
    }

    private void play(int mode, Puzzle puzzle, long elapsed) {
        gameMode = mode;
        // Time attack keeps the base set by startTimeAttack; other modes count up from now minus
        // elapsed, so an elapsed 30000 shows 00:30 at once.
        timer.setCountDown(mode == 4);
        if (mode != 4) {
            timer.setBase(SystemClock.elapsedRealtime() - elapsed);
        }
        timer.start();
        show(puzzle);
    }

    /**
     * Lays the board out for the puzzle with the current settings.
     */
    private void show(Puzzle puzzle) {
        TileRenderer renderer = App.instance.tileRenderer;
        renderer.configure(Pref.getBoardSize(this), App.instance.paused, Pref.getTheme(this), puzzle.width * puzzle.height);
        board = new Board(puzzle);
        panel.renderer = renderer;
        panel.game = board;
        panel.mode = Pref.defaultBoardSize(this);
        panel.theme = Pref.getTheme(this);
        panel.hideScore = Pref.isRectangleShown(this);
        // Centres the grid across the shorter screen side: with 720 px, 60 px tiles and a grid
        // width of 10, the offset is (720 - 600) / 2 = 60.
        panel.offsetX = (App.instance.minScreenSide - renderer.tileSize * App.instance.gridWidth) / 2;
        panel.offsetY = 3 * App.instance.density;
        refreshViews();
        panel.invalidate();
    }

    private void saveGame() {
        // Only regular and sized games are stored here; time attack and never-ending keep no board
        // state.
        if (gameMode == 2) {
            LevelProgress progress = LevelProgress.getInstanceFor(this, levelPack);
            progress.storePositions(board.puzzle);
            LevelProgress.save(this, progress);
        } else if (gameMode == 3) {
            // The elapsed time is read off the counting-up clock, now minus its base.
            GameSaver.save(board, SystemClock.elapsedRealtime() - timer.getBase());
        }
    }

    private void startTimeAttack(final int diff) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("action", "getTimeAttackLevels");
        request.put("diff", TIME_ATTACK_DIFFS[diff]);
        new Request() {
            @Override
            void onAnswer(Map<String, Object> result) {
                // The round starts only once the answer arrives; the base is set before play,
                // which leaves it untouched in mode 4.
                timeAttackLevels = (int[][]) result.get("data");
                timeAttackIndex = 0;
                timeAttackMinutes = 4 + diff;
                // Novice gets 4 minutes: base = now + 240000 ms.
                timer.setBase(SystemClock.elapsedRealtime() + timeAttackMinutes * 60 * 1000L);
                play(4, timeAttackPuzzle(), 0);
            }
        }.execute(request);
    }

    private Puzzle timeAttackPuzzle() {
        Puzzle puzzle = new Puzzle();
        puzzle.loadPieces(timeAttackLevels[timeAttackIndex]);
        puzzle.levelIndex = timeAttackIndex;
        return puzzle;
    }

    /**
     * Called by Panel when a time attack level is solved: the next one opens, the clock runs on.
     */
    public void onFitSolved() {
        // The index also serves as the solve count shown in the title and in the final message.
        timeAttackIndex++;
        // Solving the last level ends the round early, even with time left.
        if (timeAttackIndex < timeAttackLevels.length) {
            play(4, timeAttackPuzzle(), 0);
        } else {
            endTimeAttack();
        }
    }

    private void endTimeAttack() {
        timer.stop();
        // Returning to mode 1 also keeps later ticks from ending the round a second time.
        gameMode = 1;
        refreshViews();
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.solved_text), timeAttackIndex, timeAttackMinutes))
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Plays the never-ending level at the stored progress, fetching its batch when it is not held.
     */
    private void startNeverEnding() {
        final GameStore store = GameStore.getInstance();
        // A negative stored progress counts as level 0.
        final int id = Math.max(store.getProgress(), 0);
        // A level inside the held batch plays at once; otherwise the batch starting at id is
        // requested.
        if (store.isInRange(id)) {
            playNeverEnding(store, id);
            return;
        }
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("action", "getNE");
        request.put("from", id);
        new Request() {
            @Override
            void onAnswer(Map<String, Object> result) {
                // The answer's data, solutions and its range from m and M are stored and saved
                // before the level is played.
                store.setLevelData((int[][]) result.get("data"));
                store.setLevelSolution((byte[][]) result.get("sol"));
                store.setRange((Integer) result.get("m"), (Integer) result.get("M"));
                store.save();
                playNeverEnding(store, id);
            }
        }.execute(request);
    }

    /**
     * The level played is stored as the progress, so Panel's message counts it from 1.
     */
    private void playNeverEnding(GameStore store, int id) {
        store.setProgress(id);
        Puzzle puzzle = new Puzzle();
        // The row is the id's offset within the batch: id 150 in a batch starting at 100 is row
        // 50.
        puzzle.loadLevel(store.getLevelData(), id - store.getRangeMin(), 0);
        puzzle.spare = store.getLevelSolutionAt(id);
        play(5, puzzle, 0);
    }

    /**
     * Called by Panel when a never-ending level is solved.
     */
    public void onRandomSolved() {
        GameStore store = GameStore.getInstance();
        // Moves to the next id and saves before startNeverEnding, which fetches a new batch once
        // that id leaves the held range.
        store.setProgress(Math.max(store.getProgress(), 0) + 1);
        store.save();
        startNeverEnding();
    }

    /**
     * A server request whose answer goes to onAnswer; a failed one shows the network error.
     */
    private abstract class Request extends ServerSyncTask {
        Request() {
            super(Main.this);
        }

        @Override
        protected void onResult(Map<String, Object> result) {
            super.onResult(result);
            // A null result means the request failed: the error dialog shows and onAnswer is
            // skipped, so subclasses only see real answers.
            if (result == null) {
                new AlertDialog.Builder(Main.this).setMessage(R.string.network_error).setPositiveButton(R.string.close, null).show();
            } else {
                onAnswer(result);
            }
        }

        abstract void onAnswer(Map<String, Object> answer);
    }

    public void refreshViews() {
        menuFrame.setVisibility(gameMode == 1 ? View.VISIBLE : View.GONE);
        gameFrame.setVisibility(gameMode == 1 ? View.GONE : View.VISIBLE);
        timer.setVisibility(gameMode == 1 ? View.GONE : View.VISIBLE);
        // Time attack offers no hints.
        hintButton.setVisibility(gameMode == 4 ? View.GONE : View.VISIBLE);
        switch (gameMode) {
            case 2:
                title.setText("#" + (board.puzzle.levelIndex + 1));
                break;
            case 3:
                title.setText(board.puzzle.width + "x" + board.puzzle.height);
                break;
            case 4:
                title.setText(String.format(getString(R.string.solved), timeAttackIndex));
                break;
            case 5:
                // Shows the stored progress plus one, with a negative progress counting as 0.
                title.setText("#" + (Math.max(GameStore.getInstance().getProgress(), 0) + 1) + " " + getString(R.string.never_ending));
                break;
            default:
                title.setText(R.string.app_name);
        }
    }

    /**
     * Name of the drag mode, counted in the profile for each solved sized puzzle.
     */
    public String getModeName() {
        return String.valueOf(panel.mode);
    }

    public static int getTotalSolved() {
        int total = 0;
        // Sums the solved counts of groups 0 to 8.
        for (int i = 0; i < 9; i++) {
            total += LevelProgress.getSolvedCount(i);
        }
        return total;
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // After sign-in the cloud save is loaded in the background.
        SnapshotLoader.loadSavedDataAsync(this);
    }
}
