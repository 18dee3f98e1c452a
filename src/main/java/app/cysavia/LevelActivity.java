/*
 * Runs the play screen for one level of an episode and reacts to its outcome. loadLevel reads the
 * level's line from the episode's gzipped asset, takes the three star thresholds from it and hands
 * the board data to the board's game. The board reports back through listeners: score updates
 * refresh the label and start any pending auto-play, and game over rates the score in stars,
 * stores it, reports to the games service and analytics, and shows the result overlay. The level
 * index, the recorded moves and the episode index in the intent extras are shared with the click
 * listeners and the replay receiver, which change them and then call loadLevel.
 */
package app.cysavia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;

public class LevelActivity extends GameBaseActivity {

    private TextView levelLabel;
    private TextView scoreLabel;
    private TextView bestScoreLabel;
    BubbleBoardView board;
    Button nextButton;
    ResultOverlayView resultView;
    /**
     * Moves recorded for the level in play; loadLevel replaces it with an empty list, and its
     * pairs are saved across recreation and logged on game over.
     */
    private ArrayList<Move> moves;
    /**
     * Zero-based index of the level in play within the episode; labels, analytics and the replay
     * broadcast use the one-based number.
     */
    int levelIndex;
    /**
     * Score thresholds for one, two and three stars, parsed from the start of the level's line by
     * loadLevel and compared with the final score on game over.
     */
    private int oneStarScore;
    private int twoStarScore;
    private int threeStarScore;
    /**
     * Parses the thresholds with US integer rules, independent of the device locale that the
     * display text uses.
     */
    private NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);
    private Locale locale = Locale.getDefault();
    /**
     * Moves received by the replay receiver and waiting to be handed to the board on the next
     * score update; null when none are pending.
     */
    private ArrayList<Move> autoPlayMoves = null;
    /**
     * Broadcast action the replay receiver listens for while the screen is resumed.
     */
    public static String REPLAY_ACTION = "com.nrsmagic.cysavia.broadcast.REPLAY_GAME";
    private LevelReplayReceiver replayReceiver = new LevelReplayReceiver(this);
    private AnalyticsHolder tracker;
    private int tapSoundId;
    private int loseSoundId;
    private SoundPool soundPool;
    private AlertDialog dialog;

    /**
     * Restarts a level from a broadcast whose 'level' extra has the form episode-level-moves, with
     * a one-based level number and the moves as a string of two-character codes, and queues those
     * moves for auto-play.
     */
    public static final class LevelReplayReceiver extends BroadcastReceiver {
        private LevelActivity activity;

        public LevelReplayReceiver(LevelActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!LevelActivity.REPLAY_ACTION.equals(intent.getAction())) {
                return;
            }
            if (intent.getExtras() == null) {
                throw new NullPointerException("intent.getExtras()");
            }
            final String levelInfo = intent.getExtras().getString("level");
            if (levelInfo == null) {
                throw new RuntimeException("Missing 'level' extra in broadcast message intent");
            }
            // Java's split drops trailing empty strings, so a value with an empty moves part, such
            // as '0-5-', gives only two pieces and is rejected here.
            final String[] splitLevelInfo = levelInfo.split("-");
            if (splitLevelInfo.length != 3) {
                throw new RuntimeException("Level parameter invalid: " + levelInfo);
            }
            // A non-numeric episode or level piece makes parseInt throw NumberFormatException.
            int episodeIndex = Integer.parseInt(splitLevelInfo[0]);
            int levelIndex = Integer.parseInt(splitLevelInfo[1]);
            String moves = splitLevelInfo[2];
            Episode episode = LevelRepository.episodes.get(episodeIndex);
            if (episode == null) {
                throw new RuntimeException("Failed to load levels data for episode: " + Integer.toString(episodeIndex));
            }
            // The level must lie between 1 and the episode's level count, and the moves string
            // must have even length because each move takes two characters; for example, a level
            // piece of 5 with six move characters passes for a 30-level episode and yields three
            // moves.
            if (levelIndex < 1 || levelIndex > episode.levelCount || moves.length() % 2 != 0) {
                throw new RuntimeException("Level parameter invalid: " + levelInfo);
            }
            ArrayList<Move> autoPlayMoves = new ArrayList<>();
            // every move is encoded as two characters
            for (int i = 0; i < moves.length(); i += 2) {
                int first = MoveCodec.decode(moves, i);
                int second = MoveCodec.decode(moves, i + 1);

                Move move = new Move(first, second);
                autoPlayMoves.add(move);
            }
            // Only queued here; the score listener hands the moves to the board on the next score
            // update and then clears this field.
            activity.autoPlayMoves = autoPlayMoves;
            // Converts the one-based level from the broadcast to the zero-based index, e.g. 5
            // becomes 4.
            activity.levelIndex = levelIndex - 1;
            // The episode is stored in the intent extras because loadLevel, showLeaderboard and
            // the game over listener all read it from there.
            activity.getIntent().putExtra(IntentExtras.EXTRA_EPISODE, episodeIndex);
            // Hides the overlay and re-enables input the same way the retry button does.
            activity.resultView.setVisibility(View.GONE);
            activity.nextButton.setEnabled(true);
            activity.board.setEnabled(true);
            // Reloads with the new index and episode, which also starts a fresh, empty move list.
            activity.loadLevel();
        }
    }

    /**
     * Static accessor for the private tap sound id.
     */
    public static int getTapSoundId(LevelActivity activity) {
        return activity.tapSoundId;
    }

    /**
     * Plays a loaded sound at full volume on both channels, without looping, only while the pool
     * exists and sound is enabled in the settings; once onDestroy has released and nulled the pool
     * it does nothing.
     */
    public static void playSound(LevelActivity activity, int soundId)
    {
        if (activity.soundPool != null) {
            if (GameSettings.instance.soundEnabled) {
                activity.soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Static accessor for the recorded move list; callers get the current list instance, which
     * loadLevel replaces on each load.
     */
    public static ArrayList<Move> getMoves(LevelActivity activity) {
        return activity.moves;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_level, menu);
        return true;
    }

    /**
     * Makes the achievements and leaderboard items visible each time the menu is prepared; items
     * not found in the menu are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            MenuItem achievementsItem = menu.findItem(R.id.menu_achievements);
            if (achievementsItem != null) {
                achievementsItem.setVisible(true);
            }
        }
        if (menu != null) {
            MenuItem leaderboardItem = menu.findItem(R.id.menu_leaderboard);
            if (leaderboardItem != null) {
                leaderboardItem.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reset reloads the current level, which clears its recorded moves, and redraws the
            // board.
            case R.id.menu_reset_game:
                loadLevel();
                board.invalidate();
                return true;
            // Without a connected games client the user is sent to sign in; otherwise the
            // achievements screen opens with request code 4.
            case R.id.menu_achievements:
                if (gameApiHolder.client == null) {
                    throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                }
                if (!gameApiHolder.client.isConnected()) {
                    signIn();
                } else {
                    if (gameApiHolder.client == null) {
                        throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                    }
                    startActivityForResult(GamesFacade.getGamesClient(gameApiHolder.client).getAchievementsIntent(), 4);
                }
                return true;
            // Same sign-in check as achievements; when connected, showLeaderboard opens the
            // episode leaderboard with request code 3.
            case R.id.menu_leaderboard:
                if (gameApiHolder.client == null) {
                    throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                }
                if (!gameApiHolder.client.isConnected()) {
                    signIn();
                } else {
                    showLeaderboard();
                }
                return true;
            // Opens the settings screen with request code 2, the code onActivityResult checks
            // before reloading the settings.
            case R.id.menu_preferences:
                Intent intent = new Intent(this, GameSettingsActivity.class);
                intent.putExtra("EXTRA_PARAM_GAME_SETTING_TYPE", 1);
                startActivityForResult(intent, 2);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * After the settings screen (request code 2) returns, settings are reloaded from storage and
     * color-blind mode and hints are applied to the board again, whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            GameSettings.instance.load(this);
            board.setColorBlindMode(GameSettings.instance.colorBlindMode);
            board.setHintsEnabled(GameSettings.instance.hintsEnabled);
        }
    }

    /**
     * Builds the screen in a fixed order: settings are loaded before the board receives its
     * color-blind and hint modes, listeners are attached before the first loadLevel, and restored
     * moves are rebuilt only after loadLevel, since loadLevel replaces the move list with an empty
     * one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cysavia);
        tracker = AppComponent.from(getApplicationContext()).analyticsProvider;

        connectGameApi();
        ToastHelper.show(this, getString(R.string.achievements_google_play_unlock_message));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        GameSettings.instance.load(this);
        // Allows up to 4 simultaneous streams on STREAM_MUSIC, matching the volume control stream
        // set above.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // Both sounds load into the pool here; the returned ids are what playSound is given later.
        tapSoundId = soundPool.load(this, R.raw.tap, 0);
        loseSoundId = soundPool.load(this, R.raw.lose, 0);
        resultView = findViewById(R.id.levelResult);
        // Each result overlay button gets its own listener bound to this activity: next level,
        // back to the menu, retry, and the game-controller leaderboard button.
        resultView.setOnStarAnimationEndListener(new StarAnimationListener.EndListener(this));
        resultView.setOnButtonNextClickListener(new NextLevelClickListener(this));
        resultView.setOnButtonMenuClickListener(new FinishClickListener(this));
        resultView.setOnButtonRetryClickListener(new ReplayClickListener(this));
        resultView.setOnButtonGameControllerClickListener(new LeaderboardClickListener(this));
        levelLabel = findViewById(R.id.level);
        scoreLabel = findViewById(R.id.score);
        bestScoreLabel = findViewById(R.id.bestScore);
        board = findViewById(R.id.boardView);
        board.setColorBlindMode(GameSettings.instance.colorBlindMode);
        board.setHintsEnabled(GameSettings.instance.hintsEnabled);
        board.setOnBubblePoppedListener(new BubbleBoardView.PoppedListener(this));
        // Final reference through which the anonymous listeners below reach this activity's
        // fields.
        final LevelActivity activity = this;
        board.setOnScoreUpdateListener(new BoardListeners.ScoreListener() {
            @Override
            public final void onScoreUpdate(int score) {
                activity.scoreLabel.setText(String.format(activity.locale, "%s: %d",
                        activity.getString(R.string.score_formatted), score));
                // Pending replay moves are handed to the board once and then dropped, so later
                // score updates do not start the auto-play again.
                if (activity.autoPlayMoves != null && activity.autoPlayMoves.size() > 0) {
                    activity.board.setAutoPlay(activity.autoPlayMoves);
                    activity.autoPlayMoves = null;
                }
            }
        });
        board.setOnGameOverListener(new BoardListeners.GameOverListener() {
            @Override
            public final void onGameOver(int score, boolean animate) {
                // Stars come from the highest threshold the score reaches; with thresholds 100,
                // 200 and 300, a score of 250 gives 2 stars and a score of 90 gives 0.
                int stars = 0;
                if (score >= activity.threeStarScore) {
                    stars = 3;
                } else if (score >= activity.twoStarScore) {
                    stars = 2;
                } else if (score >= activity.oneStarScore) {
                    stars = 1;
                }

                // The episode is read from the intent extras, which the replay receiver may have
                // changed.
                int episodeIndex = activity.getIntent().getExtras().getInt(IntentExtras.EXTRA_EPISODE);
                Episode episode = LevelRepository.episodes.get(episodeIndex);

                // The database is opened inside the try so that the finally block closes it even
                // when saving or a games call throws.
                ScoreDatabase database = null;
                try {
                    database = new ScoreDatabase(activity);
                    ScoreRecord record = new ScoreRecord(episodeIndex, activity.levelIndex, score, stars);
                    ScoreRecord old = database.getRecord(record.episode, record.level);
                    // Hands both the new record and any record already stored for this episode and
                    // level to saveScore.
                    database.saveScore(record, old, true);

                    // The client must exist from here on: each access below is preceded by a null
                    // check that throws IllegalStateException, and leaderboard and summary posting
                    // happen only while it is connected.
                    if (activity.gameApiHolder.client == null) {
                        throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                    }
                    if (activity.gameApiHolder.client.isConnected()) {
                        int episodeId = episode.id;
                        // Sums the high scores, the stars and the levels with at least one star
                        // for this episode alone, keyed by episode id; the summed high score is
                        // what gets submitted to the episode's leaderboard.
                        SparseArray<EpisodeScoreSummary> summaries =
                                ScoreDatabase.readEpisodeSummaries(database.db.rawQuery(
                                        "SELECT episodeId, " +
                                                "SUM(highscore) as scoreSum, " +
                                                "SUM(stars) AS starsSum, " +
                                                "SUM(CASE WHEN stars > 0 THEN 1 ELSE 0 END) AS completedLevels " +
                                                "FROM EpisodeLevelScores " +
                                                "WHERE episodeId = ? " +
                                                "GROUP BY episodeId", new String[] { ScoreDatabase.episodeIdFormat.format(episodeId) }));

                        if (activity.gameApiHolder.client == null) {
                            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                        }
                        GamesFacade.leaderboards.submit(
                                activity.gameApiHolder.client,
                                activity.getString(episode.leaderboardIdRes),
                                summaries.get(episodeId).scoreSum);
                    }

                    if (activity.gameApiHolder.client == null) {
                        throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                    }
                    if (activity.gameApiHolder.client.isConnected()) {
                        StringBuilder builder = new StringBuilder();
                        // Same sums over all stored episodes, turned into text such as 'Name
                        // (3/30), Name (12/50)', where each entry gives completed levels out of
                        // the episode's level count, separated by commas.
                        SparseArray<EpisodeScoreSummary> summaries =
                                ScoreDatabase.readEpisodeSummaries(database.db.rawQuery(
                                        "SELECT episodeId, " +
                                        "SUM(highscore) as scoreSum, " +
                                        "SUM(stars) AS starsSum, " +
                                        "SUM(CASE WHEN stars > 0 THEN 1 ELSE 0 END) AS completedLevels " +
                                        " FROM EpisodeLevelScores " +
                                        "GROUP BY episodeId", null));
                        for (int i = 0; i < summaries.size(); i++) {
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            EpisodeScoreSummary summary = summaries.valueAt(i);
                            // Summaries whose episode id the repository does not return add no
                            // name or count to the text.
                            Episode otherEpisode = LevelRepository.episodes.get(summary.episodeId);
                            if (otherEpisode != null) {
                                builder.append(activity.getString(otherEpisode.nameRes));
                                builder.append(String.format(activity.locale, " (%d/%d)", summary.completedLevels, otherEpisode.levelCount));
                            }
                        }
                        if (activity.gameApiHolder.client == null) {
                            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                        }
                        // Posts the summary text with the still-open database and the client; this
                        // runs before the finally block closes the database.
                        ScoreBoardPoster.post(activity, activity.gameApiHolder.client, database, builder.toString());
                    }
                } finally {
                    if (database != null) {
                        database.close();
                    }
                }

                // Achievements unlock only on an animated game over while connected: level numbers
                // 10 and 50 in episode ids 0 and 1, and any three-star result; for example, level
                // index 9 of episode id 0 is level number 10.
                if (animate) {
                    if (activity.gameApiHolder.client == null) {
                        throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                    }
                    if (activity.gameApiHolder.client.isConnected()) {
                        if (episode.id == 0 && activity.levelIndex + 1 >= 10) {
                            if (activity.gameApiHolder.client == null) {
                                throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                            }
                            String achievementId = activity.getString(R.string.achievement_archer);
                            activity.gameApiHolder.client.execute(new UnlockAchievementCall(achievementId, activity.gameApiHolder.client, achievementId));
                        }
                        if (episode.id == 0 && activity.levelIndex + 1 >= 50) {
                            if (activity.gameApiHolder.client == null) {
                                throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                            }
                            String achievementId = activity.getString(R.string.achievement_green_thumb);
                            activity.gameApiHolder.client.execute(new UnlockAchievementCall(achievementId, activity.gameApiHolder.client, achievementId));
                        }

                        if (episode.id == 1 && activity.levelIndex + 1 >= 10) {
                            if (activity.gameApiHolder.client == null) {
                                throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                            }
                            String achievementId = activity.getString(R.string.achievement_sprinter);
                            activity.gameApiHolder.client.execute(new UnlockAchievementCall(achievementId, activity.gameApiHolder.client, achievementId));
                        }
                        if (episode.id == 1 && activity.levelIndex + 1 >= 50) {
                            if (activity.gameApiHolder.client == null) {
                                throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                            }
                            String achievementId = activity.getString(R.string.achievement_yellow_submarine);
                            activity.gameApiHolder.client.execute(new UnlockAchievementCall(achievementId, activity.gameApiHolder.client, achievementId));
                        }

                        if (stars == 3) {
                            if (activity.gameApiHolder.client == null) {
                                throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
                            }
                            String achievementId = activity.getString(R.string.achievement_ninja);
                            activity.gameApiHolder.client.execute(new UnlockAchievementCall(achievementId, activity.gameApiHolder.client, achievementId));
                        }
                    }
                }

                // Analytics are logged only for an animated game over.
                if (animate) {
                    // Names the level by two-digit episode and five-digit one-based level, e.g.
                    // episode 1 and index 4 give '01-00005'.
                    final String levelName = String.format(Locale.US, "%02d-%05d", episodeIndex, activity.levelIndex + 1);

                    Bundle parameters = new Bundle();
                    parameters.putString("level", levelName);
                    // value is 1 for a result with at least one star and 0 otherwise; stars,
                    // score, move count and the encoded moves are added only in the first case.
                    parameters.putLong("value", stars > 0 ? 1 : 0);
                    if (stars > 0) {
                        parameters.putLong("stars", stars);
                        parameters.putLong("score", score);
                        parameters.putLong("moves_count", activity.moves.size());
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i < activity.moves.size(); i++) {
                            builder.append(MoveCodec.encode(activity.moves.get(i).first));
                            builder.append(MoveCodec.encode(activity.moves.get(i).second));
                        }

                        // the encoded moves are logged in chunks of at most 100 characters
                        for (int i = 0; i < builder.length(); i += 100) {
                            // For example, 130 encoded characters give moves_0 with the first 100
                            // and moves_1 with the last 30.
                            String chunk = builder.substring(i, Math.min(i + 100, builder.length()));
                            parameters.putString("moves_" + Integer.toString(i / 100), chunk);
                        }
                    }

                    activity.tracker.analytics.events.logEvent("game_over_win_data", parameters);
                }

                // Input stays off while the result overlay is shown; the next-level and retry
                // listeners turn it back on.
                activity.nextButton.setEnabled(false);
                activity.board.setEnabled(false);
                activity.resultView.setButtonGameControllerVisible(true);
                activity.resultView.setVisibility(View.VISIBLE);

                // A zero-star result shows the fail background, the score and the one-star
                // threshold as the target, hides the stars and the next-level button, and plays
                // the lose sound only on an animated game over.
                if (stars == 0) {
                    String targetLine = String.format(activity.locale, "%s: %d",
                            activity.getString(R.string.best_score), activity.oneStarScore);
                    String scoreLine = String.format(activity.locale, "%s: %d",
                            activity.getString(R.string.score_formatted), score);
                    ResultOverlayView overlay = activity.resultView;
                    overlay.setBackgroundResource(R.drawable.bg_result_fail);
                    ResultOverlayView.setTextViewOrHide(overlay.scoreText, scoreLine);
                    ResultOverlayView.setTextViewOrHide(overlay.targetScoreText, targetLine);
                    ResultOverlayView.setTextViewOrHide(overlay.messageText, null);
                    overlay.starsView.setVisibility(View.GONE);
                    overlay.nextLevelButton.setVisibility(View.INVISIBLE);
                    overlay.titleText.setText(overlay.getContext().getString(R.string.level_failed));
                    if (animate) {
                        playSound(activity, activity.loseSoundId);
                    }
                } else {
                    // Shows the earned stars, animated or not as the board reported, then applies
                    // the success background with the score lines hidden.
                    activity.resultView.setBackgroundColor(0xbf009f00);
                    activity.resultView.showStars(stars, animate);
                    // Finishing the episode's last level counts as complete: with 30 levels, index
                    // 29 gives 30 >= 30, so the title changes and the next-level button stays
                    // hidden.
                    boolean episodeComplete = activity.levelIndex + 1 >= episode.levelCount;
                    ResultOverlayView overlay = activity.resultView;
                    overlay.setBackgroundResource(R.drawable.bg_result_success);
                    ResultOverlayView.setTextViewOrHide(overlay.scoreText, null);
                    ResultOverlayView.setTextViewOrHide(overlay.targetScoreText, null);
                    ResultOverlayView.setTextViewOrHide(overlay.messageText, null);
                    if (!episodeComplete) {
                        overlay.titleText.setText(overlay.getContext().getString(R.string.level_completed));
                        overlay.nextLevelButton.setVisibility(View.VISIBLE);
                    } else {
                        overlay.titleText.setText(overlay.getContext().getString(R.string.episode_completed));
                        overlay.nextLevelButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        nextButton = findViewById(R.id.next);
        // The next button sets the game's auto-play flag and drops the most recently recorded
        // move; with no recorded moves only the flag is set.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                activity.board.game.autoPlay = true;
                if (activity.moves.size() > 0) {
                    activity.moves.remove(activity.moves.size() - 1);
                }
            }
        });
        // A recreated screen keeps its saved level index; a fresh one takes the index from the
        // intent extras.
        if (savedInstanceState != null) {
            levelIndex = savedInstanceState.getInt("mCurrentLevel");
        } else {
            levelIndex = getIntent().getExtras().getInt(IntentExtras.EXTRA_LEVEL);
        }
        loadLevel();
        // Saved moves are a flat array of pairs, first then second, so six ints rebuild three
        // moves; a missing array on recreation throws.
        if (savedInstanceState != null) {
            int[] gamePlayMoves = savedInstanceState.getIntArray("mGamePlayMoves");
            if (gamePlayMoves == null) {
                throw new RuntimeException("gamePlayMoves");
            }
            moves = new ArrayList<>();
            for (int i = 0; i < gamePlayMoves.length; i += 2) {
                moves.add(new Move(gamePlayMoves[i], gamePlayMoves[i + 1]));
            }
        }
        // Starts with the overlay hidden and input on, the same state the retry button restores.
        resultView.setVisibility(View.GONE);
        nextButton.setEnabled(true);
        board.setEnabled(true);
    }

    /**
     * Opens the leaderboard of the episode named in the intent extras with request code 3; the
     * games client must exist.
     */
    final void showLeaderboard() {
        int episodeIndex = this.getIntent().getExtras().getInt(IntentExtras.EXTRA_EPISODE);
        Episode episode = LevelRepository.episodes.get(episodeIndex);

        if (gameApiHolder.client == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        startActivityForResult(GamesFacade.getGamesClient(gameApiHolder.client).getLeaderboardIntent(getString(episode.leaderboardIdRes)), 3);
    }

    /**
     * Loads the level at levelIndex in the episode from the intent extras: shows the stored best
     * score, reads the level's line, sets the board's level, parses the star thresholds, updates
     * the level label and starts an empty move list.
     */
    final void loadLevel() {
        int episodeIndex = getIntent().getExtras().getInt(IntentExtras.EXTRA_EPISODE);
        Episode episode = LevelRepository.episodes.get(episodeIndex);
        if (episode == null) {
            throw new RuntimeException("Failed to load levels data for episode: " + Integer.toString(episodeIndex));
        }
        // The record is looked up by episode index and zero-based level index, and the database is
        // closed even if the lookup throws.
        ScoreDatabase database = new ScoreDatabase(this);
        try {
            ScoreRecord bestScore = database.getRecord(episodeIndex, levelIndex);
            if (bestScore != null) {
                bestScoreLabel.setText(String.format(
                        locale, "%s: %d",
                        getString(R.string.label_best), bestScore.score));
            } else {
                bestScoreLabel.setText("");
            }
        } finally {
            database.close();
        }
        // A missing line, such as an index past the end of the asset, throws instead of loading an
        // empty level.
        String levelString = readLevelLine(this, episode.levelsAsset, levelIndex);
        if (levelString == null) {
            throw new RuntimeException(
                    String.format(Locale.US,
                            "Failed to load levelString for episode: %d, level: %d ",
                            episodeIndex, levelIndex));
        }

        // Only the text from character 18 onward reaches the game as board data; the thresholds
        // are read from the start of the same line below.
        String fieldsString = levelString.substring(18);
        // The game is told whether this is the episode's first level, index 0.
        boolean newGame = levelIndex == 0;
        board.game.setLevel(newGame, fieldsString);

        // the line starts with the three star score thresholds
        String[] parts = StringUtils.split(levelString, " ");
        try {
            // A threshold that does not parse as an integer fails the load with the whole line as
            // the message, and a line with fewer than three pieces throws on the array access.
            oneStarScore = numberFormat.parse(parts[0]).intValue();
            twoStarScore = numberFormat.parse(parts[1]).intValue();
            threeStarScore = numberFormat.parse(parts[2]).intValue();
        }
        catch (ParseException e) {
            throw new RuntimeException(levelString, e);
        }
        // For index 4 and a one-star threshold of 1200 the label's numbers read '5 (1200)', the
        // one-based level followed by the threshold.
        levelLabel.setText(String.format(locale, "%s: %d (%d)",
                getString(R.string.level),
                levelIndex + 1, oneStarScore));
        // Each load starts with no recorded moves.
        moves = new ArrayList<>();
    }

    /**
     * Redraws the board after loadLevel, as the reset menu item does.
     */
    final void resetLevel() {
        board.invalidate();
    }

    /**
     * Saves the zero-based level index and the recorded moves flattened into pairs, which onCreate
     * reads back to rebuild them.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt("mCurrentLevel", levelIndex);
        // Two ints per move: move i fills positions 2i and 2i+1, so three moves fill six slots.
        int[] gamePlayMoves = new int[moves.size() << 1];
        for (int i = 0; i < moves.size(); i++) {
            gamePlayMoves[i << 1] = moves.get(i).first;
            gamePlayMoves[(i << 1) + 1] = moves.get(i).second;
        }
        savedState.putIntArray("mGamePlayMoves", gamePlayMoves);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The replay receiver is registered only while resumed and removed again in onPause, so
        // each registration has a matching unregistration.
        registerReceiver(replayReceiver, new IntentFilter(REPLAY_ACTION), Context.RECEIVER_EXPORTED);
        board.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(replayReceiver);
        board.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // Pauses and resets the board's game, then releases the board's media player and the sound
        // pool, nulling both so that null checks such as the one in playSound skip them
        // afterwards.
        board.onPause();
        board.game.reset();
        if (board.mediaPlayer != null) {
            board.mediaPlayer.release();
            board.mediaPlayer = null;
        }

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        dialog = null;
    }

    /**
     * Returns the requested level's line from the gzipped asset, or null if the stream ends first;
     * read errors are rethrown as RuntimeException and the asset stream is closed in either case.
     */
    private static String readLevelLine(LevelActivity activity, String levelsAsset, int levelAccessIndex) {
        InputStream stream = null;
        try {
            stream = activity.getAssets().open(levelsAsset);
            GZIPInputStream compressedStream = new GZIPInputStream(stream);
            InputStreamReader reader = new InputStreamReader(compressedStream);
            // level lines have a fixed length, so jump straight to the requested one
            if (levelAccessIndex > 0) {
                reader.skip(levelAccessIndex * 264);
            }
            // The counter starts one below the target, so the first line read after the skip is
            // the one returned; for index 3 the reader skips 792 characters and returns the next
            // line.
            int index = levelAccessIndex - 1;
            BufferedReader bufferedReader = null;
            String line;
            try {
                bufferedReader = new BufferedReader(reader);
                while (null != (line = bufferedReader.readLine())) {
                    if (++index == levelAccessIndex) {
                        return line;
                    }
                }
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
