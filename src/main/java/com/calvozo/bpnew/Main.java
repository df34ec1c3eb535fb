/*
 * Drives the puzzle screen: it builds a Board from a Level, assigns it to the Panel view's board
 * field and invalidates the view. It switches between the menu, level-pack play, a single timed
 * game and timed rounds through the integer screenState, which updateScreenVisibility and
 * updateHud turn into widget visibility and text. Pack levels come from a SaveSlotStore per
 * difficulty, downloaded by LevelPackTask when the slot returns no level, while time-attack rounds
 * fetch their level list through ServerSyncTask and run against the CountdownTimer inner class.
 * Lifecycle order matters: onResume calls restoreGameState to rebuild the board, create the banner
 * and restore purchases, and onPause saves progress or a snapshot. Hints come from a counter in
 * the activity's preferences, a timed free hint, or an in-app purchase through the bound billing
 * service, whose owned items restorePurchases reads on a worker thread and posts back through
 * uiHandler.
 */
package com.calvozo.bpnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.calvozo.bpnew.model.Board;
import com.calvozo.bpnew.model.Level;
import com.calvozo.bpnew.model.ProgressStore;
import com.calvozo.twistedate.App;
import com.calvozo.twistedate.Bg;
import com.calvozo.twistedate.LevelPackTask;
import com.calvozo.twistedate.Pref;
import com.calvozo.twistedate.Profile;
import com.calvozo.twistedate.Purchases;
import com.calvozo.twistedate.R;
import com.calvozo.twistedate.ServerSyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is read and written on the main thread; the worker started by restorePurchases reads
 * billingService and sets purchasesRestored, billingUnavailable and App.instance flags directly,
 * posting only the hint count and HUD work back through uiHandler.
 */
public class Main extends BaseGameActivity {
    /**
     * Screen selector read by updateScreenVisibility, updateHud, restoreGameState, onPause and
     * onBackPressed: 1 is the menu, 2 a level from a difficulty slot, 3 a single game timed by
     * elapsedTimer, 4 a time-attack round, and 5 a mode whose HUD counts against ProgressStore.
     */
    public int screenState;
    /**
     * Runs during time-attack rounds; startTimeAttackLevel arms it, and updateScreenVisibility
     * pauses it when switching to states 1, 2 or 3.
     */
    public CountdownTimer countdownTimer;
    /**
     * Boards passed in the current round, reset to 0 when a round is requested; goToNextLevel sets
     * it to levelIndex + 1 and showTimeAttackResult submits it only when above zero.
     */
    public int timeAttackScore;
    /**
     * Slot index 0, 1 or 2 (novice, normal, expert) that picks the SaveSlotStore, the leaderboard,
     * the HUD label and the pack to download; a launch result may carry -1, which onActivityResult
     * turns into the time-attack dialog.
     */
    public int difficulty;
    /**
     * Static copy of the difficulty taken from a launch result in onActivityResult, so it outlives
     * this activity instance.
     */
    public static int sessionDifficulty;

    final int lowRequestCode;
    /**
     * Request code for the leaderboard and achievement screens; their results fall into the
     * default branch of onActivityResult and only refresh the screen.
     */
    final int achievementRequestCode;

    public boolean adFree;
    public ElapsedTimer elapsedTimer;
    /**
     * True from onPause until restoreGameState clears it; adLoadTask requests no banner while it
     * is set.
     */
    private boolean paused;
    /**
     * Set just before a banner load is requested, and by onAdLoaded or a failure with code 3, so
     * adLoadTask requests at most one load per AdView while it stays true.
     */
    private boolean bannerLoaded;
    private Panel panel;
    private Display display;
    private InterstitialAd interstitialAd;
    private Bg bgView;
    /**
     * Current Board, rebuilt from level on each start, resume and advance, and assigned to
     * panel.board after each rebuild.
     */
    private Board gameState;
    private BoardRenderer boardRenderer;
    private FrameLayout gameFrame;
    private FrameLayout menuFrame;
    private LinearLayout signInFrame;
    private LinearLayout signOutFrame;
    private ImageButton logoutButton;
    private ImageView scoreIcon;
    private ImageView achievementIcon;
    private SignInButton signInButton;
    /**
     * Main-thread handler for helpAlphaTask and adLoadTask; onPause removes both callbacks so
     * neither keeps running in the background.
     */
    private Handler handler = new Handler();
    /**
     * Created in onCreate on the main thread so the purchase worker can post UI updates through
     * it.
     */
    private Handler uiHandler;
    /**
     * Zero-based index into the current slot or time-attack list; the HUD shows it plus one.
     */
    private int levelIndex;
    /**
     * Level the board is built from; the slot path leaves it null while a pack download for it is
     * pending.
     */
    private Level level;
    private LinearLayout helpLayout;
    private TextView messageText;
    private TextView messageText2;
    private TextView helpCounter;
    private TextView infoText;
    private TextView helpText;
    private ImageView nextImage;
    private ImageView helpImage;
    private ImageView marketIconA;
    private ImageView marketIconB;
    private ImageView hitBallImage;
    private Button noviceButton;
    private Button normalButton;
    private Button expertButton;
    private Button timeAttackButton;
    private Button previousVersionButton;
    private Button timeAttackNoviceButton;
    private Button timeAttackNormalButton;
    private Button timeAttackExpertButton;
    Button howToPlayButton;
    private Button moreGamesButton;
    private Button prmButton;
    private Button earnHintButton;
    private Button colorisButton;
    private Button shotButton;
    Button profileButton;
    Button settingsButton;
    private AdView bannerAd;
    /**
     * Null until billingConnection connects and again after a disconnect; restorePurchases checks
     * for null before using it.
     */
    IInAppBillingService billingService;
    public Ringtone solveEffect;

    /**
     * Binding is asynchronous, so billingService may still be null during the first onResume;
     * restorePurchases then marks billing unavailable and leaves purchasesRestored false for a
     * later retry.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            billingService = IInAppBillingService.Stub.asInterface(binder);
        }
    };
    /**
     * Set by recordInterstitialShown; the spacing check itself reads the "lsi" preference.
     */
    private boolean interstitialShown;
    private String pendingText;
    /**
     * Board order captured each time a hint is applied; restoreGameState copies it into the
     * rebuilt board only when the lengths match, then replays hintCount steps.
     */
    private byte[] savedMarks;
    private Button tyfButton;
    private boolean previousVersionHidden;
    int startPage;
    int startPos;
    /**
     * Hints used on the current board, distinct from the stored balance; it decides how many steps
     * restoreGameState replays and is reset when a new level starts.
     */
    private int hintCount;
    /**
     * Formats the free-hint wait as minutes and seconds; the UTC zone lets a Date built from a
     * duration print that duration without a local offset.
     */
    SimpleDateFormat timeFormat;
    /**
     * Read from the launch extra "diff" in onCreate with default 0, so a launch without that extra
     * starts a novice level right away; values other than 0, 1 and 2 stay on the menu.
     */
    int startMode;
    /**
     * True when the current game came from a launch result carrying a saved position; cleared for
     * every result except request codes 3, 1001 and 1002.
     */
    boolean loadedFromSave;
    /**
     * Set when restorePurchases runs before any billing connection exists.
     */
    boolean billingUnavailable;
    /**
     * Set by the purchase worker after a full pass over owned items; while false, each
     * restoreGameState calls restorePurchases again.
     */
    boolean purchasesRestored;
    /**
     * Banner loader built in the constructor; in this class it is first run when restorePurchases
     * finishes, and re-posted 20 seconds after some load failures.
     */
    private Runnable adLoadTask;
    /**
     * Five-character mm:ss buffer shared by both timers, each of which rewrites all five
     * characters before pushing it into messageText.
     */
    private StringBuilder timerText = new StringBuilder(5);

    /**
     * Only plain defaults are set here; views, ads, timers and billing are created in onCreate
     * once the window exists.
     */
    public Main() {
        super(9);

        this.lowRequestCode = 5000;
        this.achievementRequestCode = 5001;
        this.adFree = false;
        this.interstitialShown = false;
        this.previousVersionHidden = false;
        this.pendingText = "";
        this.startMode = -1;
        this.timeFormat = new SimpleDateFormat("mm:ss");
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.billingUnavailable = false;
        this.purchasesRestored = false;
        // Runs on the main thread, either posted by handler or called from the purchase worker's
        // final UI post. It loads the banner once: bannerLoaded is set before the request, and the
        // request is skipped while this activity or App.instance is paused.
        this.adLoadTask = new Runnable() {
            public void run() {
                if (bannerAd != null && !bannerLoaded) {
                    if (bannerAd != null && !paused) {
                        bannerLoaded = true;
                        AdRequest request = new AdRequest.Builder()
                                .addTestDevice("86548DC7A197F436745758CCA08BFD46")
                                .addTestDevice("7DF219E0CF1C1E999E278D096CED9D19")
                                .addTestDevice("1E5C6730E62A2FBA56CF377A6588193C").build();
                        Log.e("", "LOAD AD");
                        if (!App.instance.paused)
                            bannerAd.loadAd(request);
                    }
                }
                // Covers App.instance.paused becoming true after the banner exists, hiding it
                // instead of loading.
                if (App.instance.paused && bannerAd != null) {
                    bannerAd.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Prompt used when no hints remain and the hfs flag is "true"; both the OK button and
     * cancelling open the share chooser, so dismissing the prompt still reaches it.
     */
    private void showEarnHintDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.earn_hints));
        alertBuilder.setMessage(String.format(getString(R.string.earn_msg)));
        alertBuilder.setIcon(R.mipmap.ic_launcher);
        final Runnable shareAction = new Runnable() {
            public void run() {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.earn_msg_title));
                // Kept percent-encoded because it travels as the value of the referrer parameter
                // inside the store link's own query string.
                String postData = "id%3D" + App.instance.advertisingId + "%26s%3Dgamesite";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.calvozo.twistedate&referrer=" + postData);
                sharingIntent.setType("text/plain");
                // Wrapping the intent in a chooser lets the user pick the sharing app each time.
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
            }
        };
        alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                shareAction.run();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                shareAction.run();
            }
        });
        alertBuilder.show();
    }

    /**
     * Window flags are set before the content view exists and the three SaveSlotStore
     * constructions run before super.onCreate; the interstitial, sign-in limits, timers and
     * billing binding follow, and setupViews comes last.
     */
    public void onCreate(Bundle bundle) {
        // The no-title feature must be requested before setupViews calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // created only for their side effects
        new SaveSlotStore(0);
        new SaveSlotStore(1);
        new SaveSlotStore(2);
        super.onCreate(bundle);
        // An absent "diff" extra yields 0, which setupViews turns into an immediate novice start.
        this.startMode = getIntent().getIntExtra("diff", 0);
        // The interstitial is created and loaded up front so one can be ready when a level or
        // round ends.
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(App.instance.config.getInterstitialIdNew());
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("86548DC7A197F436745758CCA08BFD46")
                .addTestDevice("7DF219E0CF1C1E999E278D096CED9D19")
                .addTestDevice("1E5C6730E62A2FBA56CF377A6588193C")
                .build();
        // Each closed interstitial triggers a reload, keeping one loaded for the next
        // maybeShowInterstitial check.
        this.interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                loadInterstitialIfNeeded();
            }

            public void onAdOpened() {
            }
        });
        this.interstitialAd.loadAd(adRequest);
        // With zero automatic attempts, sign-in in this class is started from the score and
        // achievement icon taps.
        this.getGameHelper().setMaxAutoSignInAttempts(0);
        this.elapsedTimer = new ElapsedTimer();
        this.countdownTimer = new CountdownTimer();
        this.uiHandler = new Handler();
        this.solveEffect = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Binds the store's billing service; the explicit package is set because newer Android
        // releases reject implicit service intents. onDestroy unbinds the same connection.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);
        // Runs last because a start from here reaches updateScreenVisibility, which pauses
        // countdownTimer, so the timers and handlers must exist first.
        setupViews();
    }

    /**
     * Binds every view field after setLayout inflates the layout, sizes and tints the menu
     * buttons, wires one shared click listener, and finally honours startMode. screenState starts
     * at 1 so the first updateScreenVisibility shows the menu.
     */
    private void setupViews() {
        this.screenState = 1;
        this.display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        setLayout();
        this.bgView = (Bg) findViewById(R.id.bg);
        this.helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        this.helpCounter = (TextView) findViewById(R.id.help_counter);
        this.helpImage = (ImageView) findViewById(R.id.help_img);
        this.helpText = (TextView) findViewById(R.id.htp_text);
        this.gameFrame = (FrameLayout) findViewById(R.id.game_frame);
        this.menuFrame = (FrameLayout) findViewById(R.id.menu_frame);
        // Both frames start invisible; updateScreenVisibility gives them their real state on
        // resume.
        this.gameFrame.setVisibility(View.INVISIBLE);
        this.menuFrame.setVisibility(View.INVISIBLE);
        this.signInFrame = (LinearLayout) findViewById(R.id.sign_in_frame);
        this.signOutFrame = (LinearLayout) findViewById(R.id.sign_out_frame);
        this.signInButton = (SignInButton) findViewById(R.id.g_sign_in_button);
        this.logoutButton = (ImageButton) findViewById(R.id.logout_button);
        this.earnHintButton = (Button) findViewById(R.id.earn_hint_button);
        this.messageText = (TextView) findViewById(R.id.msg);
        this.messageText2 = (TextView) findViewById(R.id.msg2);
        this.panel = (Panel) findViewById(R.id.panel);
        this.panel.setKeepScreenOn(true);
        // The panel is handed this activity here and again in restoreGameState.
        this.panel.activity = this;
        this.noviceButton = (Button) findViewById(R.id.novice_button);
        this.normalButton = (Button) findViewById(R.id.normal_button);
        this.expertButton = (Button) findViewById(R.id.expert_button);
        this.timeAttackNoviceButton = (Button) findViewById(R.id.ta_novice_button);
        this.timeAttackNormalButton = (Button) findViewById(R.id.ta_normal_button);
        this.timeAttackExpertButton = (Button) findViewById(R.id.ta_expert_button);
        this.timeAttackButton = (Button) findViewById(R.id.button_time_attack);
        this.howToPlayButton = (Button) findViewById(R.id.how_to_play);
        this.moreGamesButton = (Button) findViewById(R.id.more_games);
        this.profileButton = (Button) findViewById(R.id.profile_button);
        this.previousVersionButton = (Button) findViewById(R.id.button_previous_version);
        this.scoreIcon = (ImageView) findViewById(R.id.score_button);
        this.achievementIcon = (ImageView) findViewById(R.id.ach_button);
        // Menu sizes derive from the shorter screen side: with minScreenSide 1080 the two wide
        // buttons get 540 px and the icons 216 by 216 px.
        this.timeAttackButton.setWidth(App.instance.minScreenSide / 2);
        this.previousVersionButton.setWidth(App.instance.minScreenSide / 2);
        this.scoreIcon.getLayoutParams().width = App.instance.minScreenSide / 5;
        this.achievementIcon.getLayoutParams().width = App.instance.minScreenSide / 5;
        this.scoreIcon.getLayoutParams().height = App.instance.minScreenSide / 5;
        this.achievementIcon.getLayoutParams().height = App.instance.minScreenSide / 5;
        this.noviceButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.normalButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.expertButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.timeAttackNoviceButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.timeAttackNormalButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.timeAttackExpertButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.timeAttackButton.getBackground().setColorFilter(0x9977DDDD, PorterDuff.Mode.MULTIPLY);
        this.previousVersionButton.getBackground().setColorFilter(0x99DD7777, PorterDuff.Mode.MULTIPLY);
        // The profile button may be absent from this layout, hence the null check; when present it
        // is hidden.
        if (this.profileButton != null) {
            this.profileButton.setVisibility(View.GONE);
        }
        this.tyfButton = (Button) findViewById(R.id.tyf);
        this.shotButton = (Button) findViewById(R.id.button_shot);
        this.colorisButton = (Button) findViewById(R.id.button_coloris);
        this.settingsButton = (Button) findViewById(R.id.settings);
        this.prmButton = (Button) findViewById(R.id.prm);
        this.infoText = (TextView) findViewById(R.id.TextView01);
        this.nextImage = (ImageView) findViewById(R.id.next_img);

        this.hitBallImage = (ImageView) findViewById(R.id.hit_ball_img);
        new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v == Main.this.marketIconA) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calvozo.twistedate"));
                        startActivity(marketIntent);
                    } else if (v == Main.this.marketIconB) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=hp.tahmkench.malzaha"));
                        startActivity(marketIntent);
                    } else if (v == Main.this.hitBallImage) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gamesite.example/bp.jsp"));
                        startActivity(marketIntent);
                    }
                    return true;
                }
                return false;
            }
        };
        // One listener serves every button by comparing the clicked view with the fields; the
        // first chain starts a difficulty slot, and the second covers time attack, navigation,
        // hints and the Play Games screens.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(final View v) {
                if (v == Main.this.noviceButton) {
                    startNovice();
                } else if (v == Main.this.normalButton) {
                    startNormal();
                } else if (v == Main.this.expertButton) {
                    startExpert();
                }
                // A separate chain, so a difficulty button still runs through these checks but
                // matches none of them.
                if (v == Main.this.timeAttackNoviceButton) {
                    startTimeAttack("novice");
                } else if (v == Main.this.timeAttackNormalButton) {
                    startTimeAttack("normal");
                } else if (v == Main.this.timeAttackExpertButton) {
                    startTimeAttack("expert");
                } else if (v == Main.this.timeAttackButton) {
                    showTimeAttackDialog();
                } else if (v == Main.this.previousVersionButton) {
                    // Starts the other package's Main activity on top of this one without
                    // finishing it.
                    openMainMenu();
                } else if (v == Main.this.nextImage) {
                    goToNextLevel();
                } else if (v == Main.this.helpImage) {
                    useHint();
                } else if (v == Main.this.scoreIcon) {
                    // Signed-in players get the combined leaderboards screen; otherwise the tap
                    // begins a user-initiated sign-in, and onSignInSucceeded does not open the
                    // screen afterwards, so a second tap is needed.
                    if (isSignedIn()) {
                        startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getGameHelper().getApiClient()), achievementRequestCode);
                    } else {
                        beginUserInitiatedSignIn();
                    }
                } else if (v == Main.this.achievementIcon) {
                    if (isSignedIn()) {
                        startActivityForResult(Games.Achievements.getAchievementsIntent(getGameHelper().getApiClient()), achievementRequestCode);
                    } else {
                        beginUserInitiatedSignIn();
                    }
                }
            }
        };
        this.noviceButton.setOnClickListener(listener);
        this.normalButton.setOnClickListener(listener);
        this.expertButton.setOnClickListener(listener);
        this.timeAttackNoviceButton.setOnClickListener(listener);
        this.timeAttackNormalButton.setOnClickListener(listener);
        this.timeAttackExpertButton.setOnClickListener(listener);
        this.timeAttackButton.setOnClickListener(listener);
        this.nextImage.setOnClickListener(listener);
        this.helpImage.setOnClickListener(listener);
        this.timeAttackButton.setOnClickListener(listener);
        this.previousVersionButton.setOnClickListener(listener);
        this.scoreIcon.setOnClickListener(listener);
        this.achievementIcon.setOnClickListener(listener);
        // Marks the app as loaded; restoreGameState clears the flag on the next resume.
        App.instance.loaded = true;
        // Auto-start for a launch that named a difficulty; any other value leaves the menu up.
        switch (this.startMode) {
            case 0:
                this.startNovice();
                break;
            case 1:
                this.startNormal();
                break;
            case 2:
                this.startExpert();
                break;
        }
    }

    private void openMainMenu() {
        startActivity(new Intent(this, com.calvozo.twistedate.Main.class));
    }

    /**
     * All three starters reset levelIndex to 0, but loadAndStartLevel then replaces it with the
     * slot's saved index, so play resumes where the slot left off.
     */
    private void startNovice() {
        this.difficulty = 0;
        this.levelIndex = 0;
        this.loadAndStartLevel();
    }

    private void startNormal() {
        this.difficulty = 1;
        this.levelIndex = 0;
        this.loadAndStartLevel();
    }

    private void startExpert() {
        this.difficulty = 2;
        this.levelIndex = 0;
        this.loadAndStartLevel();
    }

    /**
     * Applies one hint through one of three paths: unlimited hints in state 2 for difficulties 4
     * to 7 in a free-hint country, a timed free hint when free hints are on, or the stored
     * balance, which falls back to earning or buying hints when empty. A hint increments hintCount
     * and captures gameState.order so restoreGameState can replay it.
     */
    private void useHint() {
        if (gameState != null) {
            if (screenState == 2 && difficulty >= 4 && difficulty <= 7 && App.instance.config.isFreeHintCountry()) {
                // hasNextStep guards each path, so a fully stepped board consumes neither a hint
                // nor the free-hint timer.
                if (gameState.hasNextStep()) {
                    hintCount++;
                    // Kept so a rebuild after resume can restore the marked order.
                    savedMarks = gameState.order;
                    this.panel.invalidate();
                    updateHud();
                }
            } else if (App.instance.config.getFreeHintsFlag().equals("true") &&
                       !App.instance.config.isTimeSkewed() && getHintCount() < 1) {
                // Timed free hints apply only while the stored balance is below 1 and the clock is
                // not flagged as skewed; the wait is measured from the slot's lastPlayTime.
                long time_since_hint = getTimeSinceLastHint();
                if (time_since_hint >= App.instance.config.getFreeHintPeriod()) {
                    if (gameState.hasNextStep()) {
                        // Recording the time restarts the free-hint wait, and helpAlphaTask then
                        // fades the hint icon back in over the period.
                        saveHintTime();
                        hintCount++;
                        savedMarks = gameState.order;
                        panel.invalidate();
                        updateHud();
                        handler.post(helpAlphaTask);
                    }
                } else {
                    // The remaining wait as a duration: with a period of 600000 ms and 450000 ms
                    // elapsed, the Date is 150000 ms and timeFormat prints 02:30.
                    Date date = new Date(App.instance.config.getFreeHintPeriod() - time_since_hint);
                    String waitString = getString(R.string.next_hint, timeFormat.format(date));
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(waitString);
                    alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog actualDialog = alertDialog.create();
                    actualDialog.show();
                }
            } else {
                // Paid path: the balance is read from preferences, and it is decremented and saved
                // only when a step was actually applied.
                int hint_count = getHintCount();
                if (hint_count > 0) {
                    if (gameState.hasNextStep()) {
                        hintCount++;
                        savedMarks = gameState.order;
                        this.panel.invalidate();
                        --hint_count;
                        setHintCount(hint_count);
                        updateHud();
                    }
                } else {
                    // With no balance left, the hfs flag chooses between the share-to-earn prompt
                    // and a purchase of the 5_hints item.
                    if (App.instance.config.getHfsFlag().equals("true")) {
                        showEarnHintDialog();
                    } else {
                        Bundle buyIntentBundle;
                        try {

                            buyIntentBundle = this.billingService.getBuyIntent(3, this.getPackageName(), "5_hints", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                            // Response code 7 is the billing API's item-already-owned answer;
                            // restorePurchases then consumes the owned item and credits its hints.
                            if (buyIntentBundle.getInt("RESPONSE_CODE") == 7) {
                                this.restorePurchases();
                            } else {
                                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");

                                try {
                                    // Request code 1001 routes the purchase result to the billing
                                    // branch of onActivityResult.
                                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0)

                                            .intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                                } catch (IntentSender.SendIntentException e) {
                                    Log.e("", "" + e.getMessage());
                                    e.printStackTrace();
                                }

                            }
                        } catch (RemoteException e) {
                            Log.e("", "" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the interstitial when one is loaded and more than the configured period has passed
     * since the "lsi" time; if none is loaded it requests one instead, and a loaded ad inside the
     * period is kept for later. Nothing happens while App.instance.paused is set.
     */
    public void maybeShowInterstitial() {
        if (!App.instance.paused) {
            long currentTime = System.currentTimeMillis();
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            // Default 0 lets the first check pass as soon as the period is shorter than the
            // current epoch time.
            long lastShowTime = prefs.getLong("lsi", 0L);
            if (this.interstitialAd.isLoaded()) {
                if (currentTime - lastShowTime > App.instance.config.getInterstitialPeriod()) {
                    this.interstitialAd.show();
                    this.recordInterstitialShown();
                }
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                this.interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Same rule as maybeShowInterstitial; goToNextLevel calls this one after a solved slot level,
     * while the time-attack result calls the other.
     */
    public void maybeShowInterstitialAgain() {
        if (!App.instance.paused) {
            long currentTime = System.currentTimeMillis();
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            long lastShowTime = prefs.getLong("lsi", 0L);
            if (this.interstitialAd.isLoaded()) {
                if (currentTime - lastShowTime > App.instance.config.getInterstitialPeriod()) {
                    this.interstitialAd.show();
                    this.recordInterstitialShown();
                }
            } else {
                AdRequest adRequest = new AdRequest.Builder().build();
                this.interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Requests an interstitial only when none is loaded; called before time-attack rounds and
     * after each ad closes.
     */
    public void loadInterstitialIfNeeded() {
        if (!this.interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            this.interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Maps screenState onto the two frames, the hint widgets and both message lines. States 1 to 3
     * pause the countdown while 4 and 5 leave it running; a value outside 1 to 5 changes no view.
     */
    private void updateScreenVisibility() {
        // Passes one hour in milliseconds; onResume passes three minutes.
        App.instance.refreshAdvertising(3600 * 1000);
        switch (screenState) {
            case 1:
                countdownTimer.pause();
                gameFrame.setVisibility(View.GONE);
                menuFrame.setVisibility(View.GONE);
                messageText2.setVisibility(View.GONE);

                if (previousVersionHidden) {
                    previousVersionButton.setVisibility(View.GONE);
                } else {
                    previousVersionButton.setVisibility(View.GONE);
                }
                break;
            case 2:
                countdownTimer.pause();
                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.VISIBLE);
                // The hint counter is shown here unless free hints are on and the stored balance
                // is 0; updateHud sets its visibility again.
                if (!App.instance.config.getFreeHintsFlag().equals("true") || getHintCount() > 0) {
                    helpCounter.setVisibility(View.VISIBLE);
                }
                messageText2.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                break;
            case 3:
                countdownTimer.pause();
                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.GONE);
                helpCounter.setVisibility(View.GONE);
                nextImage.setVisibility(View.GONE);
                messageText2.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                break;
            // Time-attack screen: the countdown keeps running, and messageText2 is shown for the
            // solved count.
            case 4:
                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.GONE);
                helpCounter.setVisibility(View.GONE);
                nextImage.setVisibility(View.GONE);
                messageText2.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                break;
            case 5:
                gameFrame.setVisibility(View.VISIBLE);
                menuFrame.setVisibility(View.GONE);
                helpImage.setVisibility(View.VISIBLE);
                if (!App.instance.config.getFreeHintsFlag().equals("true") || getHintCount() > 0) {
                    helpCounter.setVisibility(View.VISIBLE);
                }
                messageText2.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Queries the billing service for owned in-app items on a worker thread behind a
     * non-cancelable progress dialog, credits verified ones, then dismisses the dialog, refreshes
     * the HUD and runs adLoadTask on the main thread.
     */
    private void restorePurchases() {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.please_wait));
        progress.setCancelable(false);
        Thread thread = new Thread() {
            public void run() {
                try {
                    if (billingService != null) {
                        // A null continuation token asks for the first page of owned items.
                        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                        // Data and signature lists are matched by position; a null list throws
                        // inside the try, and the finally block still closes the dialog.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            final String rawData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);

                            // Entries that fail verification are skipped; verified ones are
                            // dispatched on productId.
                            final boolean verified = Purchases.verifyPurchase(rawData, signature);
                            try {
                                if (verified) {
                                    JSONObject json = new JSONObject(rawData);
                                    String sku = json.getString("productId");
                                    String token = json.getString("purchaseToken");
                                    if (sku.equals("5_hints")) {
                                        // The hint item is consumed so it can be bought again; the
                                        // balance is set to 10 only when consumption returns 0,
                                        // and the write is posted to the main thread.
                                        int response = billingService.consumePurchase(3, getPackageName(), token);
                                        if (response == 0)
                                            uiHandler.post(new Runnable() {
                                                public void run() {
                                                    setHintCount(10);
                                                }
                                            });
                                    } else if (sku.equals("pdma")) {
                                        // Owning pdma sets App.instance.paused, which this class
                                        // uses to hide the banner and the tyf button and to skip
                                        // interstitials.
                                        App.instance.paused = true;
                                    }

                                    // These checks stand apart from the hint and pdma branch, so
                                    // every verified item is tested against them.
                                    if (sku.equals("elp")) {
                                        App.instance.hardUnlocked = true;
                                    }

                                    if (sku.equals("hardest")) {
                                        App.instance.hardestUnlocked = true;
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reached only after the whole list was processed; an exception before
                        // this line leaves it false, so the next resume retries.
                        purchasesRestored = true;
                    } else {
                        billingUnavailable = true;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs whether the query succeeded, found no service or threw, so the progress
                    // dialog does not stay open.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (progress != null) {
                                try {
                                    // Dismiss can throw if the window is already gone; the
                                    // exception is dropped and the HUD update below still runs.
                                    progress.dismiss();
                                } catch (Exception ignored) {
                                }
                                updateHud();
                                // In this class this is the first call that requests the banner.
                                adLoadTask.run();
                            }
                        }
                    });
                }
            }
        };
        thread.start();

    }

    /**
     * Loads the signed-in player's all-time public score on one leaderboard and passes the raw
     * score to the callback. The callback is skipped when the result is null, its status code is
     * not 0 (success), or the player has no score.
     */
    private static void loadLeaderboardScore(GoogleApiClient gameClient, String leaderboard, final ScoreCallback callback) {
        PendingResult<Leaderboards.LoadPlayerScoreResult> pendingResult =
              Games.Leaderboards.loadCurrentPlayerLeaderboardScore(gameClient, leaderboard, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC);
        ResultCallback<Leaderboards.LoadPlayerScoreResult> testCallback = new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                if (loadPlayerScoreResult != null) {
                    if (loadPlayerScoreResult.getStatus().getStatusCode() == 0) {
                        if (loadPlayerScoreResult.getScore() != null) {
                            long score = loadPlayerScoreResult.getScore().getRawScore();
                            callback.onScore(score);
                        }
                    }
                }
            }
        };
        pendingResult.setResultCallback(testCallback);
    }

    /**
     * Routes activity results: request codes 1001 and 1002 are purchases, 3 is ignored, and every
     * other code is a launch result that may start a level (1) or restore a saved game (2) before
     * the screen is refreshed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 1001 && requestCode != 1002) {
            switch (requestCode) {
                case 3:
                    break;
                default:
                    // Cleared before the result is read; only the successful codes 1 and 2 set it
                    // back to true.
                    this.loadedFromSave = false;
                    switch (resultCode) {
                        case RESULT_OK:
                            switch (requestCode) {
                                case 1:
                                    this.difficulty = intent.getIntExtra("diff", 0);
                                    // A difficulty of -1 opens the time-attack difficulty dialog
                                    // instead of a slot level.
                                    if (this.difficulty == -1) {
                                        updatePanelLayout();
                                        showTimeAttackDialog();
                                    } else {
                                        updatePanelLayout();
                                        this.startPos = intent.getIntExtra("pos", 0);
                                        this.startPage = intent.getIntExtra("page", 0);
                                        sessionDifficulty = this.difficulty;
                                        this.loadedFromSave = true;
                                        this.levelIndex = intent.getIntExtra("levelIndex", 0);
                                        // loadAndStartLevel rebuilds the slot and replaces
                                        // levelIndex with the slot's saved index.
                                        this.loadAndStartLevel();
                                    }
                                    break;
                                case 2:
                                    this.difficulty = intent.getIntExtra("diff", 0);
                                    this.startPos = intent.getIntExtra("pos", 0);
                                    this.startPage = intent.getIntExtra("page", 0);
                                    // The serialised snapshot, when present, brings its own Board
                                    // and level; without it the level is built from raw piece data
                                    // and a solution array.
                                    SnapshotSaver snapshot = (SnapshotSaver) intent.getExtras().getSerializable("gs");
                                    sessionDifficulty = this.difficulty;
                                    this.loadedFromSave = true;
                                    this.levelIndex = intent.getIntExtra("levelIndex", 0);
                                    if (snapshot == null) {
                                        int[] levelData = intent.getExtras().getIntArray("levelData");
                                        byte[] solution = intent.getExtras().getByteArray("sol");
                                        this.level = new Level();
                                        this.level.loadPieces(levelData);
                                        this.level.extraData = solution;
                                        this.hintCount = 0;
                                        // A fresh level starts with no hints used and a zeroed
                                        // stopwatch.
                                        this.elapsedTimer.reset();
                                    } else {
                                        this.gameState = snapshot.puzzle;
                                        this.level = this.gameState.level;
                                        // The level's seed field carries the stored elapsed
                                        // milliseconds here, as startGame also reads it for a
                                        // solved level.
                                        this.elapsedTimer.elapsedMillis = this.level.seed;
                                    }
                                    this.startGame();
                                    break;
                            }
                            break;
                        default:
                            // A cancelled launch for request code 1 returns to the menu; other
                            // cancelled results keep the current screen.
                            if (requestCode == 1) {
                                this.screenState = 1;
                            }
                    }

                    this.updateScreenVisibility();
                    break;
            }
        } else if (intent != null) {
            // Purchase result: on RESULT_OK the payload is parsed and crediting is left to
            // restorePurchases, which re-reads owned items; a malformed payload is logged and
            // restorePurchases still runs. A null intent does nothing.
            int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
            StringBuilder test = new StringBuilder();
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String purchaseToken = jo.getString("purchaseToken");
                    test.append(purchaseToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                restorePurchases();
            }
        }
    }

    /**
     * Starts a single game timed by elapsedTimer: the renderer is configured for the level area
     * before updatePanelLayout reads its metrics, the board is built, and state 3 is shown.
     */
    private void startGame() {
        if (App.instance.boardRenderer != null) {
            App.instance.boardRenderer.clearCache();
        }

        App.instance.boardRenderer
                .configure(Pref.getBoardSize(App.instance), App.instance.paused,
                           Pref.getTheme(App.instance), this.level.width * this.level.height);
        this.updatePanelLayout();
        try {
            // Construction is tried a second time if the first throws
            // ArrayIndexOutOfBoundsException; a second failure propagates to the caller.
            this.gameState = new Board(this.level);
        } catch (ArrayIndexOutOfBoundsException e) {
            this.gameState = new Board(this.level);
        }

        // An unsolved level runs the stopwatch; a solved one shows its stored time without
        // starting it.
        if (!this.level.solved) {
            this.elapsedTimer.start();
        } else {
            this.elapsedTimer.elapsedMillis = this.level.seed;
        }

        this.screenState = 3;
        this.updateScreenVisibility();
        this.updateHud();
        this.panel = (Panel) this.findViewById(R.id.panel);
        this.panel.board = this.gameState;
    }

    /**
     * Receives a leaderboard raw score from loadLeaderboardScore.
     */
    private interface ScoreCallback {
        void onScore(long score);
    }

    /**
     * Round length in milliseconds: 240000, 300000 or 360000 for modes 1, 2 and 3.
     */
    private long timeAttackLimitMillis;
    private PuzzleList timeAttackLevelSet;
    /**
     * 1, 2 or 3 for novice, normal and expert; picks the leaderboard and the minutes figure in
     * showTimeAttackResult.
     */
    private int timeAttackMode;
    private int[][] timeAttackLevelArray;

    /**
     * Fetches the round's level list from the server for the named difficulty and starts the first
     * board when it arrives; a null result shows the network error. A name other than novice,
     * normal or expert sends no request.
     */
    private void startTimeAttack(String diff) {
        this.loadInterstitialIfNeeded();
        this.timeAttackScore = 0;
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getTimeAttackLevels");
        // onPostExecute hands the map to onResult, which runs the base handler before reading
        // "data".
        ServerSyncTask task = new ServerSyncTask(Main.this) {
            protected void onPostExecute(Object result) {
                onResult((Map) result);
            }

            protected void onResult(Map<String, Object> resultMap) {
                super.onResult(resultMap);
                if (resultMap != null) {
                    // The "data" entry is cast to int[][] and wrapped in a PuzzleList that later
                    // supplies each board through createLevel.
                    int[][] levelSet = (int[][]) resultMap.get("data");
                    Main.this.timeAttackLevelSet = new PuzzleList(levelSet);
                    timeAttackLevelArray = levelSet;
                    startTimeAttackLevel();
                } else {
                    showErrorDialog(getString(R.string.network_error));
                }
            }
        };

        // Limits grow by a minute per step: 4, 5 and 6 minutes.
        if (diff.equals("novice")) {
            params.put("diff", "novice");
            Main.this.timeAttackLimitMillis = 240 * 1000;
            timeAttackMode = 1;
            task.execute(new Map[]{params});
        } else if (diff.equals("normal")) {
            params.put("diff", "normal");
            Main.this.timeAttackLimitMillis = 300 * 1000;
            timeAttackMode = 2;
            task.execute(new Map[]{params});
        } else if (diff.equals("expert")) {
            params.put("diff", "expert");
            Main.this.timeAttackLimitMillis = 360 * 1000;
            timeAttackMode = 3;
            task.execute(new Map[]{params});
        }
    }

    /**
     * Same fetch as startTimeAttack, with the difficulty chosen in a dialog. One task object is
     * shared by the three buttons, and each click executes it and then dismisses the dialog.
     */
    private void showTimeAttackDialog() {
        this.loadInterstitialIfNeeded();
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "getTimeAttackLevels");
        final ServerSyncTask task = new ServerSyncTask(Main.this) {
            protected void onPostExecute(Object result) {
                onResult((Map) result);
            }

            protected void onResult(Map<String, Object> resultMap) {
                super.onResult(resultMap);
                if (resultMap != null) {
                    int[][] levelSet = (int[][]) resultMap.get("data");
                    Main.this.timeAttackLevelSet = new PuzzleList(levelSet);
                    timeAttackLevelArray = levelSet;
                    startTimeAttackLevel();
                } else {
                    showErrorDialog(getString(R.string.network_error));
                }
            }
        };

        final Dialog diffDialog = new Dialog(this);
        diffDialog.setTitle(R.string.play_time_attack);
        diffDialog.setContentView(R.layout.time_attack_diff);
        final Button noviceBtn = (Button) diffDialog.findViewById(R.id.time_attack_novice_button);
        final Button normalBtn = (Button) diffDialog.findViewById(R.id.time_attack_normal_button);
        final Button expertBtn = (Button) diffDialog.findViewById(R.id.time_attack_expert_button);
        this.timeAttackScore = 0;
        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(final View v) {
                if (v == noviceBtn) {
                    params.put("diff", "novice");
                    timeAttackLimitMillis = 240 * 1000;
                    timeAttackMode = 1;
                    task.execute(new Map[]{params});
                } else if (v == normalBtn) {
                    params.put("diff", "normal");
                    timeAttackLimitMillis = 300 * 1000;
                    timeAttackMode = 2;
                    task.execute(new Map[]{params});
                } else if (v == expertBtn) {
                    params.put("diff", "expert");
                    timeAttackLimitMillis = 360 * 1000;
                    timeAttackMode = 3;
                    task.execute(new Map[]{params});
                }
                diffDialog.dismiss();
            }
        };
        noviceBtn.setOnClickListener(listener);
        normalBtn.setOnClickListener(listener);
        expertBtn.setOnClickListener(listener);
        diffDialog.setCancelable(true);
        // Back cancels the dialog, but a touch outside it does not.
        diffDialog.setCanceledOnTouchOutside(false);
        diffDialog.show();
    }

    /**
     * Shows a one-button message; any exception from building or showing it is dropped.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.close), null);
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Non-cancelable message whose close button runs the given listener, used where closing must
     * finish the activity.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.close), listener);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Starts a round at the first level. setDuration must come before start, because it pauses
     * any running countdown and start does nothing while one runs.
     */
    private void startTimeAttackLevel() {
        // State 4 is set before updateScreenVisibility below so the time-attack widgets are shown.
        this.screenState = 4;

        if (App.instance.paused && this.bannerAd != null) {
            this.bannerAd.setVisibility(View.GONE);
        }

        this.updatePanelLayout();
        if (App.instance.boardRenderer != null) {
            App.instance.boardRenderer.clearCache();
        }
        this.levelIndex = 0;
        // Each round starts at the list's first board.
        this.level = this.timeAttackLevelSet.createLevel(this.levelIndex);
        App.instance.boardRenderer.configure(Pref.getBoardSize(App.instance), App.instance.paused,
                         Pref.getTheme(App.instance), this.level.height * this.level.width);
        this.updatePanelLayout();
        // Shows the solved count for index 0 before any board is passed.
        this.messageText2.setText(String.format(getString(R.string.solved), this.levelIndex));
        this.updateScreenVisibility();
        try {
            this.gameState = new Board(this.level);
        } catch (ArrayIndexOutOfBoundsException e) {
            this.gameState = new Board(this.level);
        }
        this.updateHud();
        this.panel = (Panel) this.findViewById(R.id.panel);
        this.updatePanelLayout();
        this.panel.invalidate();
        this.panel.board = this.gameState;
        // The extra 500 ms keeps the full limit on screen for the first half second: with 240500
        // ms, a tick 250 ms in computes 240250, that is 240 s or 04:00.
        this.countdownTimer.setDuration(this.timeAttackLimitMillis + 500);
        this.countdownTimer.start();
    }

    /**
     * Countdown for time-attack rounds, ticking every 250 ms on the main looper and writing mm:ss
     * into messageText; when it reaches zero it stops itself and calls showTimeAttackResult.
     */
    public class CountdownTimer extends Handler {
        /**
         * Number of milliseconds between updates in the display
         */
        private int tickInterval = 250;

        /**
         * Internal flag indicating whether this timer is currently running
         */
        private boolean running = false;

        /**
         * Time left, recomputed from startTime and totalTime on each tick.
         */
        private long remainingMillis = 0;

        /**
         * Round length in milliseconds, set by setDuration.
         */
        private long totalTime;

        /**
         * Uptime when start was last called; the countdown runs from here.
         */
        private long startTime;

        /**
         * Time at which the last tick occurred (as returned by {@link android.os.SystemClock#uptimeMillis()}).
         */
        private long lastTickTime;

        /**
         * Time at which the next tick is scheduled (as returned by {@link android.os.SystemClock#uptimeMillis()}).
         */
        private long nextTickTime;

        /**
         * Updates the remaining time display on every tick and ends the round when it runs out
         */
        private Runnable tickTask = new Runnable() {
            public void run() {
                if (running) {
                    long currentTime = SystemClock.uptimeMillis();
                    remainingMillis -= (currentTime - lastTickTime);
                    // Computing from the fixed start and total instead of summed deltas keeps late
                    // ticks from drifting the value: total 240500 and 1000 ms after start gives
                    // 239500, shown as 03:59.
                    remainingMillis = startTime - currentTime + totalTime;
                    lastTickTime = currentTime;
                    timerText.setLength(5);
                    int totalSeconds = (int) (countdownTimer.remainingMillis / 1000);
                    // At zero or below, running is cleared first so no further tick is posted, the
                    // result dialog opens, and the display is clamped to 00:00.
                    if (totalSeconds <= 0) {
                        running = false;
                        showTimeAttackResult();
                        totalSeconds = 0;
                    }

                    // For 239 s this gives minutes 3 and seconds 59, written as the digits 0, 3,
                    // ':', 5, 9.
                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    timerText.setCharAt(0, (char) ('0' + minutes / 10));
                    timerText.setCharAt(1, (char) ('0' + minutes % 10));
                    timerText.setCharAt(2, ':');
                    timerText.setCharAt(3, (char) ('0' + seconds / 10));
                    timerText.setCharAt(4, (char) ('0' + seconds % 10));
                    messageText.setText(timerText);
                    // Schedule our next tick
                    nextTickTime += tickInterval;
                    if (nextTickTime <= currentTime) {
                        // If the next tick was already missed, schedule it one more interval later.
                        nextTickTime += tickInterval;
                    }
                    // Re-checked because this tick may have ended the round above.
                    if (running) {
                        postAtTime(tickTask, nextTickTime);
                    }
                }
            }
        };

        /**
         * Starts the countdown if it is not already running.
         */
        public void start() {
            if (!running) {
                running = true;
                // startTime is reset here, so the remaining time is measured from this call.
                lastTickTime = startTime = nextTickTime = SystemClock.uptimeMillis();
                postAtTime(tickTask, nextTickTime);
            }
        }

        /**
         * Stops the countdown and subtracts the time run since the last tick.
         */
        public void pause() {
            if (running) {
                running = false;
                long now = SystemClock.uptimeMillis();
                remainingMillis -= (now - lastTickTime);
                lastTickTime = now;
            }
        }

        /**
         * Stops the timer and sets both the total and the remaining time to the given duration.
         */
        public final void setDuration(long millis) {
            // Pausing first means the following start call is not skipped as already running.
            pause();
            totalTime = millis;
            remainingMillis = millis;
        }
    }

    /**
     * Submits the score only when getGameHelper().isSignedIn() returns true and at least one
     * level was solved. The second format argument is 4, 5 or 6 by mode, equal to the round limit in minutes.
     */
    private void showTimeAttackResult() {
        if (getGameHelper().isSignedIn()) {
            if (timeAttackScore > 0) {
                // Leaderboard id resource chosen by the round's mode.
                int leaderboard = 0;
                switch (this.timeAttackMode) {
                    case 1:
                        leaderboard = R.string.leaderboard_time_attack__easy;
                        break;
                    case 2:
                        leaderboard = R.string.leaderboard_time_attack__medium;
                        break;
                    case 3:
                        leaderboard = R.string.leaderboard_time_attack__hard;
                        break;
                }
                Games.Leaderboards.submitScore(getGameHelper().getApiClient(), getString(leaderboard), this.timeAttackScore);
            }
        }
        int solved = 0;
        switch (this.timeAttackMode) {
            case 1:
                solved = 4;
                break;
            case 2:
                solved = 5;
                break;
            case 3:
                solved = 6;
                break;
        }
        // levelIndex is the zero-based index of the board on screen when time ran out, which is
        // the number of boards passed before it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(
              String.format(getString(R.string.solved_text), this.levelIndex, solved));
        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface iface, int which) {
                // OK returns to the menu and offers an interstitial; the dialog cannot be
                // cancelled, so this button is the way out.
                screenState = 1;
                maybeShowInterstitial();
                updateScreenVisibility();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * boardRenderer is configured for this board before updatePanelLayout reads its cellSize and
     * margin.
     */
    private void startPackGame() {
        App.instance.boardRenderer
                .configure(Pref.getBoardSize(App.instance), App.instance.paused,
                           Pref.getTheme(App.instance), this.level.width * this.level.height);
        this.updatePanelLayout();
        // State 2 is set before updateScreenVisibility so the hint widgets are shown.
        this.screenState = 2;
        this.updateScreenVisibility();
        try {
            this.gameState = new Board(this.level);
        } catch (ArrayIndexOutOfBoundsException e) {
            this.gameState = new Board(this.level);
        }

        // Applies the slot's savedStep to the new board.
        this.gameState.setStep(this.levelSet.state.savedStep);
        this.updateHud();
        this.panel = (Panel) this.findViewById(R.id.panel);
        this.panel.board = this.gameState;
        this.panel.invalidate();
    }

    /**
     * Opens the slot for difficulty and starts its current level, downloading the pack first when
     * the slot returns no level. A new SaveSlotStore is made on every call, and its state supplies
     * the level index and saved step.
     */
    private void loadAndStartLevel() {
        if (App.instance.boardRenderer != null) {
            App.instance.boardRenderer.clearCache();
        }
        this.levelSet = new SaveSlotStore(this.difficulty);
        this.hintCount = 0;
        // Starts the hint-icon fade, which reposts itself each second until the free-hint wait is
        // over.
        this.handler.post(this.helpAlphaTask);
        this.levelIndex = this.levelSet.state.levelIndex;
        this.level = this.levelSet.createSnapshot();
        if (this.level == null) {
            (new LevelPackTask(this, this.difficulty, this.levelSet.state.levelIndex / 2000) {
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        short[][] levelSet = (short[][]) ((Object[]) result)[0];
                        byte[][] solutions = (byte[][]) ((Object[]) result)[1];
                        Main.this.levelSet.setPages(levelSet, solutions);
                        Main.this.level = Main.this.levelSet.createSnapshot();
                        // On success the level is built again from the stored pages; on failure
                        // the dialog's only button finishes the activity.
                        Main.this.startPackGame();
                    } else {
                        Main.this.showMessageDialog(Main.this.getString(R.string.network_error),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Main.this.finish();
                                                        }
                                                    });
                    }

                }
            }).execute(new Map[0]);
        } else {
            this.startPackGame();
        }

    }

    private void setLayout() {
        setContentView(R.layout.bpnew2);
    }

    /**
     * Refreshes the HUD for states 2, 3 and 5: title line, next button, hint panel and hint
     * counter; state 4 is left to the timers. The hint balance is read from preferences on each
     * call.
     */
    public void updateHud() {
        // Hidden when App.instance.paused is set, whatever the state.
        if (App.instance.paused && this.tyfButton != null) {
            this.tyfButton.setVisibility(View.GONE);
        }

        if (this.screenState == 2) {
            String diff = "";
            if (this.difficulty == 0) {
                diff = getString(R.string.novice);
            }
            if (this.difficulty == 1) {
                diff = getString(R.string.normal);
            }

            if (this.difficulty == 2) {
                diff = getString(R.string.expert);
            }

            // levelIndex 41 on novice gives "#42 " followed by the novice label.
            String text = "#" + (this.levelIndex + 1) + " " + diff;
            this.messageText.setText(text);
            // The next button is shown only when the following index is below the slot's maximum
            // and the current level fills its box. level is null while its pack downloads.
            if (this.levelIndex + 1 < this.levelSet.getMaxProgress() && this.level != null && this.level.fillsBox()) {
                this.nextImage.setVisibility(View.VISIBLE);
            } else {
                this.nextImage.setVisibility(View.INVISIBLE);
            }

            // The hint panel shows while the slot is not behind this index and steps remain; once
            // step equals the piece count there is nothing left to hint.
            if (!this.levelSet.isBehind(this.levelIndex) && this.gameState.step != this.gameState.pieces.size()) {
                this.helpLayout.setVisibility(View.VISIBLE);
            } else {
                this.helpLayout.setVisibility(View.GONE);
            }
            // With free hints active and no balance, the counter is hidden and the icon's fade
            // alone shows when a hint is ready.
            if (App.instance.config.getFreeHintsFlag().equals("true") &&
                !App.instance.config.isTimeSkewed() && getHintCount() < 1) {
                this.helpCounter.setVisibility(View.INVISIBLE);
            } else {
                this.helpCounter.setVisibility(View.VISIBLE);
            }
            int hint_count = getHintCount();
            // A balance shows as its number; zero shows "+" in states 2 and 3 and an empty string
            // in state 5.
            if (getHintCount() >= 1) {
                this.helpCounter.setText("" + hint_count);
            } else {
                this.helpCounter.setText("+");
            }

        } else if (this.screenState == 5) {
            String diff = getString(R.string.never_ending);

            String text = "#" + (this.levelIndex + 1) + " " + diff;
            this.messageText.setText(text);
            // In state 5 the next button depends on the ProgressStore count instead of a slot.
            if (this.levelIndex < ProgressStore.getInstance().getProgress()) {
                this.nextImage.setVisibility(View.VISIBLE);
            } else {
                this.nextImage.setVisibility(View.INVISIBLE);
            }

            if (this.gameState.step == this.gameState.pieces.size()) {
                this.helpLayout.setVisibility(View.GONE);
            } else {
                this.helpLayout.setVisibility(View.VISIBLE);
            }
            if (App.instance.config.getFreeHintsFlag().equals("true") &&
                !App.instance.config.isTimeSkewed() && getHintCount() < 1) {
                this.helpCounter.setVisibility(View.INVISIBLE);
            } else {
                this.helpCounter.setVisibility(View.VISIBLE);
            }
            int hint_count = getHintCount();
            if (getHintCount() >= 1) {
                this.helpCounter.setText("" + hint_count);
            } else {
                this.helpCounter.setText("");
            }

        } else if (this.screenState == 3) {
            if (this.gameState.step == this.gameState.pieces.size()) {
                this.helpLayout.setVisibility(View.GONE);
            } else {
                this.helpLayout.setVisibility(View.VISIBLE);
            }
            if (App.instance.config.getFreeHintsFlag().equals("true") &&
                !App.instance.config.isTimeSkewed() && getHintCount() < 1) {
                this.helpCounter.setVisibility(View.INVISIBLE);
            } else {
                this.helpCounter.setVisibility(View.VISIBLE);
            }
            int hint_count = getHintCount();
            if (getHintCount() >= 1) {
                this.helpCounter.setText("" + hint_count);
            } else {
                this.helpCounter.setText("+");
            }

        }

    }

    /**
     * Total progress across the three slots, read from the static savedProgress array that sign-in
     * can raise to leaderboard values.
     */
    public static int getSolvedCount() {
        return SaveSlotStore.savedProgress[0] + SaveSlotStore.savedProgress[1] + SaveSlotStore.savedProgress[2];
    }

    /**
     * Returns true without adding any items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Slot for the current difficulty; replaced by loadAndStartLevel and read by the hint timer,
     * so it must exist before getTimeSinceLastHint runs.
     */
    private SaveSlotStore levelSet;

    /**
     * Logs a level_up event with the current index and a group id built from the difficulty, such
     * as infinity_1 for normal, then refreshes the HUD.
     */
    public void logLevelUp() {
        Bundle params = new Bundle();
        params.putInt("level", this.levelIndex);
        params.putString("group_id", "infinity_" + this.difficulty);
        App.instance.firebaseAnalytics.logEvent("level_up", params);
        this.updateHud();
    }

    /**
     * Advances to the next board. In time attack it records the score and moves through the round
     * list; in a slot it first credits a solved level (progress, leaderboard, achievements,
     * interstitial), then moves on if the next index is allowed, downloading a pack when needed,
     * or explains why it cannot.
     */
    public void goToNextLevel() {
        if (App.instance.boardRenderer != null) {
            App.instance.boardRenderer.clearCache();
        }

        if (this.screenState == 4) { // time attack
            this.messageText2.setText(String.format(getString(R.string.solved), this.levelIndex + 1));
            // The score counts the board just passed: leaving index 2 gives 3.
            this.timeAttackScore = this.levelIndex + 1;
            // On the last board the score is updated but the board stays, and the countdown keeps
            // running until it ends the round.
            if (this.levelIndex + 1 < this.timeAttackLevelSet.size()) {
                ++this.levelIndex;
                this.level = this.timeAttackLevelSet.createLevel(this.levelIndex);
                App.instance.boardRenderer
                        .configure(Pref.getBoardSize(App.instance), App.instance.paused,
                                   Pref.getTheme(App.instance), this.level.width * this.level.height);
                this.updatePanelLayout();

                try {
                    this.gameState = new Board(this.level);
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.gameState = new Board(this.level);
                }

                this.panel.board = this.gameState;
                this.panel.invalidate();
            }
        } else if (this.screenState == 2) {
            // Credit is given only when the level fills its box; an uncredited level can still
            // move on below if the slot allows the next index.
            if (this.level.fillsBox()) {
                this.levelSet.advance();
                if (this.getGameHelper().isSignedIn()) {
                    // Profile is linked to the game helper before scores are sent.
                    Profile.getInstance().attachClient(this.getGameHelper());
                    switch (this.difficulty) {
                        case 0:
                            // Each difficulty submits the slot's progress count to its own
                            // leaderboard.
                            Games.Leaderboards.submitScore(this.getGameHelper().getApiClient(), this.getString(R.string.leaderboard_easy_), this.levelSet.getProgress());
                            break;
                        case 1:
                            Games.Leaderboards.submitScore(this.getGameHelper().getApiClient(), this.getString(R.string.leaderboard_medium_), this.levelSet.getProgress());
                            break;
                        case 2:
                            Games.Leaderboards.submitScore(this.getGameHelper().getApiClient(), this.getString(R.string.leaderboard_hard_), this.levelSet.getProgress());
                    }

                    // Every threshold the sum has reached is sent on each credited level: a sum of
                    // 250 sends the 100 and 200 unlocks.
                    int sum = SaveSlotStore.savedProgress[0] + SaveSlotStore.savedProgress[1] + SaveSlotStore.savedProgress[2];
                    if (sum >= 100) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_100_levels));
                    }

                    if (sum >= 200) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_200_levels));
                    }

                    if (sum >= 300) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_300_levels));
                    }

                    if (sum >= 400) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_400_levels));
                    }

                    if (sum >= 500) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_500_levels));
                    }

                    if (sum >= 1000) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_1000_levels));
                    }

                    if (sum >= 1500) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_1500_levels));
                    }

                    if (sum >= 2000) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_2000_levels));
                    }

                    if (sum >= 2500) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_2500_levels));
                    }

                    if (sum >= 3000) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_3000_levels));
                    }

                    if (sum >= 3500) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_3500_levels));
                    }

                    if (sum >= 4000) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_4000_levels));
                    }

                    if (sum >= 5000) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_5000_levels));
                    }

                    if (sum >= 6000) {
                        Games.Achievements.unlock(this.getGameHelper().getApiClient(), this.getString(R.string.achievement_6000_levels));
                    }

                }

                this.maybeShowInterstitialAgain();
            }
            // The next level needs an index below the slot maximum and inside the slot's range;
            // after setProgress, levelIndex is re-read from the slot state.
            if (this.levelIndex + 1 < this.levelSet.getMaxProgress() && this.levelSet.isInRange(this.levelIndex + 1)) {
                this.levelSet.setProgress(this.level.pieces);
                this.levelIndex = this.levelSet.state.levelIndex;
                this.level = this.levelSet.createSnapshot();
                if (this.level == null) {
                    // Same pack download as loadAndStartLevel, but the board is rebuilt in place
                    // instead of through startPackGame, and the hints used are reset for the new
                    // level.
                    new LevelPackTask(this, this.difficulty, this.levelSet.state.levelIndex / 2000) {
                        protected void onPostExecute(Object result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                short[][] levelSet = (short[][]) ((Object[]) result)[0];
                                byte[][] solutions = (byte[][]) ((Object[]) result)[1];
                                Main.this.levelSet.setPages(levelSet, solutions);
                                Main.this.level = Main.this.levelSet.createSnapshot();
                                App.instance.boardRenderer
                                        .configure(Pref.getBoardSize(App.instance), App.instance.paused,
                                                   Pref.getTheme(App.instance),
                                                   Main.this.level.width * Main.this.level.height);
                                Main.this.updatePanelLayout();

                                try {
                                    Main.this.gameState = new Board(Main.this.level);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    Main.this.gameState = new Board(Main.this.level);
                                }

                                Main.this.panel.board = Main.this.gameState;
                                Main.this.panel.invalidate();
                                Main.this.hintCount = 0;
                                Main.this.updateHud();
                            } else {
                                Main.this.showMessageDialog(Main.this.getString(R.string.network_error),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Main.this.finish();
                                                                }
                                                            });
                            }

                        }
                    }.execute(new Map[0]);
                } else {
                    App.instance.boardRenderer
                            .configure(Pref.getBoardSize(App.instance), App.instance.paused,
                                       Pref.getTheme(App.instance), this.level.width * this.level.height);
                    this.updatePanelLayout();

                    try {
                        this.gameState = new Board(this.level);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        this.gameState = new Board(this.level);
                    }

                    this.panel.board = this.gameState;
                    this.panel.invalidate();
                    this.hintCount = 0;
                    this.updateHud();
                }
            } else {
                // At the end of the slot both title and text read no_more_levels; otherwise the
                // player is told to complete the shown level first, so levelIndex 9 shows 10.
                String message = getString(R.string.level_locked);
                String text = String.format(getString(R.string.complete_level_first), this.levelIndex + 1);
                if (this.levelIndex + 1 >= this.levelSet.getMaxProgress()) {
                    text = getString(R.string.no_more_levels);
                    message = text;
                }
                AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setTitle(message).setMessage(text);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.show();
            }
        }
    }

    /**
     * Menu ids: 1 resets the board layout, 2 goes to the menu, 3 advances, 5 opens the Pref
     * settings; every id returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                this.gameState.resetLayout();
                this.gameState.rebuildGrid();
                this.panel.invalidate();
                return false;
            case 2:
                this.screenState = 1;
                this.updateScreenVisibility();
                return false;
            case 3:
                this.goToNextLevel();
                return false;
            case 4:
            default:
                return false;
            case 5:
                startActivity(new Intent(this, Pref.class));
                return false;
        }
    }

    protected void onStart() {
        super.onStart();
        // Chartboost is told of start, stop, resume and back through the matching callbacks in
        // this class.
        Chartboost.onStart(this);
    }

    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    /**
     * Chartboost gets the first chance at back. In a slot level the progress is stored and the
     * activity finishes; in time attack back returns to the menu, which pauses the countdown;
     * anywhere else the activity finishes.
     */
    public void onBackPressed() {
        if (!Chartboost.onBackPressed()) {
            if (this.screenState == 2) {
                this.hintCount = 0;
                if (this.level != null) {
                    this.levelSet.setProgress(this.level.pieces);
                }
                this.saveProgress();
                this.screenState = 1;
                this.handler.removeCallbacks(this.helpAlphaTask);
                this.finish();
            } else if (this.screenState == 4) {
                this.screenState = 1;
                this.updateScreenVisibility();
            } else {
                this.finish();
            }
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Before ECLAIR the platform does not call onBackPressed, so the first back key press is
        // routed to it here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onBackPressed();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Destroys the banner and unbinds billing before the base teardown.
     */
    public void onDestroy() {
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        unbindService(billingConnection);

        super.onDestroy();
    }

    /**
     * Saves before the activity goes to the background: a slot level stores its pieces and the
     * preference copy, a single game pauses the stopwatch and saves a snapshot with its elapsed
     * time. Pending ad and hint-fade callbacks are then removed.
     */
    protected void onPause() {
        if (this.bannerAd != null) {
            this.bannerAd.pause();
        }
        if (this.screenState == 2) {
            if (this.level != null) {
                this.levelSet.setProgress(this.level.pieces);
            }
            this.saveProgress();
        } else if (this.screenState == 3) {
            // Pausing first folds the time since the last tick into elapsedMillis before it is
            // saved.
            this.elapsedTimer.pause();
            SnapshotSaver.save(this.gameState, this.elapsedTimer.elapsedMillis);
        }
        this.paused = true;
        this.handler.removeCallbacks(this.adLoadTask);
        super.onPause();
        this.handler.removeCallbacks(this.helpAlphaTask);

    }

    private void updatePanelLayout() {
        // Centres the board horizontally. For example, minScreenSide 1080 with cellSize 96 and
        // gridWidth 10 leaves 120, so offsetX is 60. boardRenderer must already be configured for
        // the current level.
        this.panel.offsetX = (App.instance.minScreenSide - App.instance.boardRenderer.cellSize * App.instance.gridWidth) / 2;
        this.panel.offsetY = 1.0f * App.instance.boardRenderer.margin;

    }

    /**
     * Fades the hint icon in state 2 while the free-hint wait runs and reposts itself every
     * second; outside state 2 it hides the icon and stops.
     */
    private Runnable helpAlphaTask = new Runnable() {
        public void run() {
            if (helpImage != null) {
                if (screenState == 2) {
                    long timeSinceHint = getTimeSinceLastHint();
                    if (timeSinceHint >= App.instance.config.getFreeHintPeriod()) {
                        helpImage.setAlpha(1.0f);
                    } else {
                        float proportion = (((float) timeSinceHint) / App.instance.config.getFreeHintPeriod());
                        // Alpha rises from 0.2 to 0.8 across the wait, then jumps to 1.0: half way
                        // through a 600000 ms period gives 0.5 * 0.6 + 0.2 = 0.5.
                        float alpha = proportion * 0.6f + 0.2f;
                        helpImage.setAlpha(alpha);
                        handler.postDelayed(helpAlphaTask, 1000);
                    }
                } else {
                    helpImage.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Moves pending reward hints into the stored balance and marks them spent: balance 2 and
     * rewards 3 give 5.
     */
    public void rewardHints() {
        int hintCount = getHintCount();
        int rewards = App.instance.getRewards();
        setHintCount(hintCount + rewards);
        App.instance.spendRewards(rewards);
    }

    /**
     * Runs on every resume: credits reward hints, rebuilds the board for states 2, 3 and 5,
     * applies theme colours, creates the banner on the first call, and retries restoring purchases
     * until one pass completes. It ends with updateScreenVisibility so the widgets match
     * screenState.
     */
    private void restoreGameState() {
        rewardHints();
        updateScreenVisibility();
        this.bgView.setVisibility(View.VISIBLE);
        this.panel = (Panel) findViewById(R.id.panel);
        this.panel.dragMode = Pref.defaultBoardSize(this);
        this.panel.hideHint = Pref.isRectangleShown(this);
        this.boardRenderer = App.instance.boardRenderer;
        this.panel.metrics = this.boardRenderer;
        // A slot level is rebuilt from level and the hints used on it are replayed, restoring the
        // marked order when it still fits the new board.
        if (this.screenState == 2) {
            try {
                this.gameState = new Board(this.level);
                if (this.hintCount > 0) {
                    if (this.savedMarks != null && this.savedMarks.length == this.gameState.order.length) {
                        this.gameState.order = this.savedMarks;
                    }
                    this.gameState.setStep(this.hintCount);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                this.gameState = new Board(this.level);
                if (this.hintCount > 0) {
                    if (this.savedMarks != null && this.savedMarks.length == this.gameState.order.length) {
                        this.gameState.order = this.savedMarks;
                    }

                    this.gameState.setStep(this.hintCount);
                }
            }

            // When the slot reports it is behind this index, the board's grid is rebuilt before
            // display.
            if (this.levelSet.isBehind(this.levelIndex)) {
                this.gameState.rebuildGrid();
            }

            this.panel.board = this.gameState;
            this.panel.invalidate();
            this.updateHud();
        } else if (this.screenState == 5) {
            this.updateHud();
        } else if (this.screenState == 3) {

            // A single game restarts the stopwatch, which keeps the elapsed time folded in by
            // onPause.
            try {
                this.gameState = new Board(this.level);
                if (this.elapsedTimer != null) {
                    this.elapsedTimer.start();
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                this.gameState = new Board(this.level);
            }

            if (this.hintCount > 0) {
                if (this.savedMarks != null && this.savedMarks.length == this.gameState.order.length) {
                    this.gameState.order = this.savedMarks;
                }

                this.gameState.setStep(this.hintCount);
            }

            this.panel.board = this.gameState;
            this.panel.invalidate();
            this.updateHud();
        } else {
            // Other states clear the hints used on the current board.
            this.hintCount = 0;
        }

        this.panel.setKeepScreenOn(true);
        this.panel.metrics = this.boardRenderer;
        this.panel.activity = this;
        this.panel.theme = Pref.getTheme(this);
        App.instance.updateBackground();
        // Text colour follows the theme name: themes starting with "light" get black text.
        if (Pref.getTheme(this).startsWith("light")) {
            this.messageText.setTextColor(Color.BLACK);
            this.messageText2.setTextColor(Color.BLACK);
            this.helpCounter.setTextColor(Color.BLACK);
        } else {
            // An opaque light grey for themes not starting with "light".
            this.messageText.setTextColor(Color.LTGRAY);
            this.messageText2.setTextColor(Color.LTGRAY);
            this.helpCounter.setTextColor(Color.LTGRAY);
        }

        this.paused = false;
        // The banner is created once per activity and added at the bottom centre of the
        // linearLayout frame; its load is started later by adLoadTask.
        if (this.bannerAd == null) {
            String unitId = App.instance.config.getBannerIdNew();
            AdSize banner = AdSize.BANNER;
            if (App.instance.minScreenSide >= 468 * App.instance.density) {
                banner = AdSize.FULL_BANNER;
            }
            if (App.instance.minScreenSide >= 728 * App.instance.density) {
                banner = AdSize.LEADERBOARD;
            }
            String banner_mode = App.instance.config.getSmartFlag();
            if (banner_mode.equals("0")) {
                unitId = App.instance.config.getBannerIdNew();
                banner = AdSize.SMART_BANNER;
            } else if (banner_mode.equals("1")) {
                boolean small = new Random().nextBoolean();
                if (small) {
                    unitId = App.instance.config.getBannerIdNew();
                    banner = AdSize.SMART_BANNER;
                }
            }
            banner = AdSize.SMART_BANNER;
            this.bannerAd = new AdView(this);
            bannerAd.setAdUnitId(unitId);
            bannerAd.setAdSize(banner);
            FrameLayout li = (FrameLayout) this.findViewById(R.id.linearLayout);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                  FrameLayout.LayoutParams.WRAP_CONTENT,
                  FrameLayout.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            li.addView(this.bannerAd, p);

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Error code 3 is the no-fill answer and marks the banner as handled; other
                    // errors post adLoadTask again after 20 s only while bannerLoaded is false.
                    if (errorCode == 3) {
                        bannerLoaded = true;
                    } else {
                        if (!bannerLoaded) {
                            handler.postDelayed(adLoadTask, 20000);
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    bannerLoaded = true;
                }

                @Override
                public void onAdOpened() {

                }
            });
        }

        // Retried on each resume until a pass over owned items completes, which covers billing
        // binding after the first resume.
        if (!this.purchasesRestored) {
            this.restorePurchases();
        }

        if (this.prmButton != null) {
            if (getSolvedCount() >= 40) {
                this.prmButton.setVisibility(View.GONE);
            } else {
                this.prmButton.setVisibility(View.GONE);
            }
        }
        App.instance.updateBackground();
        // Clears the flag that setupViews set.
        if (App.instance.loaded) {
            App.instance.loaded = false;
        }
        this.updateScreenVisibility();
        this.bgView.invalidate();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resources are set up before restoreGameState, which reads boardRenderer and the config.
        // The banner is resumed after restoreGameState because the first resume is where it gets
        // created.
        if (!App.instance.ready) {
            App.instance.setupResources();
        }
        restoreGameState();
        if (this.bannerAd != null) {
            this.bannerAd.resume();
        }
        Chartboost.onResume(this);
        // Three minutes in milliseconds, against one hour from updateScreenVisibility.
        App.instance.refreshAdvertising(3 * 60 * 1000);
        // Only a slot level has the hint-icon fade restarted.
        if (this.screenState == 2) {
            this.handler.post(this.helpAlphaTask);
        }
    }

    /**
     * Stores the current index and difficulty in the pref4 file; both puts go to one editor, so
     * the single commit writes both synchronously.
     */
    private void saveProgress() {
        SharedPreferences.Editor edit = this.getSharedPreferences("pref4", Context.MODE_PRIVATE).edit();
        edit.putInt("level", this.levelIndex);
        edit.putInt("diff", this.difficulty).commit();
    }

    /**
     * Records the in-memory flag and the "lsi" time that the interstitial spacing check reads.
     */
    private void recordInterstitialShown() {
        interstitialShown = true;
        this.getPreferences(Context.MODE_PRIVATE).edit()
                .putLong("lsi", System.currentTimeMillis()).commit();
    }

    /**
     * Stored hint balance under key jwy, 0 when absent.
     */
    private int getHintCount() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        return prefs.getInt("jwy", 0);
    }

    /**
     * commit writes synchronously, so a following getHintCount sees the new balance.
     */
    private void setHintCount(int count) {
        this.getPreferences(Context.MODE_PRIVATE).edit().putInt("jwy", count).commit();
    }

    /**
     * Measured from the slot's lastPlayTime, which saveHintTime updates; a slot time of 0 yields
     * the current epoch time, which passes any shorter wait.
     */
    private long getTimeSinceLastHint() {
        long lastHintTime = this.levelSet.state.lastPlayTime;
        return System.currentTimeMillis() - lastHintTime;
    }

    /**
     * Stamps the hint time in preferences and in the slot state, then passes the current pieces to
     * setProgress.
     */
    private void saveHintTime() {
        long time = System.currentTimeMillis();
        this.getPreferences(Context.MODE_PRIVATE).edit().putLong("ltha", time).commit();
        this.levelSet.state.lastPlayTime = time;
        this.levelSet.setProgress(this.level.pieces);
    }

    @Override
    public void onSignInFailed() {

    }

    /**
     * After sign-in, each difficulty's local progress is raised to its leaderboard score when that
     * is higher.
     */
    @Override
    public void onSignInSucceeded() {
        Main.loadLeaderboardScore(this.getApiClient(), this.getString(R.string.leaderboard_easy_), new ScoreCallback() {
            public void onScore(long score) {
                if (score > 0L) {
                    // max keeps the larger value; a score of 0 leaves the slot unchanged.
                    SaveSlotStore.savedProgress[0] = Math.max((int) score, SaveSlotStore.savedProgress[0]);
                }
            }
        });
        Main.loadLeaderboardScore(this.getApiClient(), this.getString(R.string.leaderboard_medium_), new ScoreCallback() {
            public void onScore(long score) {
                if (score > 0L) {
                    SaveSlotStore.savedProgress[1] = Math.max((int) score, SaveSlotStore.savedProgress[1]);
                }
            }
        });
        Main.loadLeaderboardScore(this.getApiClient(), this.getString(R.string.leaderboard_hard_), new ScoreCallback() {
            public void onScore(long score) {
                if (score > 0L) {
                    SaveSlotStore.savedProgress[2] = Math.max((int) score, SaveSlotStore.savedProgress[2]);
                }
            }
        });
    }

    /**
     * Stopwatch for single games, ticking every 250 ms on the main looper and writing mm:ss into
     * messageText; unlike the countdown it does not end by itself.
     */
    public class ElapsedTimer extends Handler {
        /**
         * Number of milliseconds between updates in the display
         */
        private int tickInterval = 250;

        /**
         * Internal flag indicating whether this timer is currently running
         */
        private boolean running = false;

        /**
         * Milliseconds counted so far; kept across pause and start, and set directly when a saved
         * time is restored.
         */
        private long elapsedMillis = 0;

        /**
         * Time at which the last tick occurred (as returned by {@link android.os.SystemClock#uptimeMillis()}).
         */
        private long lastTickTime;

        /**
         * Time at which the next tick is scheduled (as returned by {@link android.os.SystemClock#uptimeMillis()}).
         */
        private long nextTickTime;

        /**
         * Updates the elapsed time display on every tick
         */
        private Runnable tickTask = new Runnable() {
            public void run() {
                if (running) {
                    long currentTime = SystemClock.uptimeMillis();
                    // Unlike the countdown, this stopwatch adds up the deltas between ticks.
                    // elapsedMillis therefore keeps the time run before a pause and continues from
                    // it after start.
                    elapsedMillis += (currentTime - lastTickTime);
                    lastTickTime = currentTime;
                    timerText.setLength(5);
                    int totalSeconds = (int) (elapsedTimer.elapsedMillis / 1000);

                    int minutes = totalSeconds / 60;
                    int seconds = totalSeconds % 60;
                    timerText.setCharAt(0, (char) ('0' + minutes / 10));
                    timerText.setCharAt(1, (char) ('0' + minutes % 10));
                    timerText.setCharAt(2, ':');
                    timerText.setCharAt(3, (char) ('0' + seconds / 10));
                    timerText.setCharAt(4, (char) ('0' + seconds % 10));
                    messageText.setText(timerText);
                    // Schedule our next tick
                    nextTickTime += tickInterval;
                    if (nextTickTime <= currentTime) {
                        // If the next tick was already missed, schedule it one more interval later.
                        nextTickTime += tickInterval;
                    }
                    // Posted without a second running check, since nothing in this tick stops the
                    // stopwatch; after pause clears running, the next tick does nothing.
                    postAtTime(tickTask, nextTickTime);
                }
            }
        };

        /**
         * Starts the stopwatch if it is not already running.
         */
        public void start() {
            if (!running) {
                running = true;
                // lastTickTime is reset here, so time spent paused is not added.
                nextTickTime = lastTickTime = SystemClock.uptimeMillis();
                postAtTime(tickTask, nextTickTime);
            }
        }

        /**
         * Stops the stopwatch and adds the time run since the last tick.
         */
        public void pause() {
            if (running) {
                running = false;
                long now = SystemClock.uptimeMillis();
                elapsedMillis += (now - lastTickTime);
                lastTickTime = now;
            }
        }

        /**
         * Stops the stopwatch and sets the elapsed time to zero.
         */
        public final void reset() {
            // Reset does not start the stopwatch again; a later start counts from zero.
            pause();
            elapsedMillis = 0;
        }
    }

}
