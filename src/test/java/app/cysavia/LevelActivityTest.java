/*
 * Drives LevelActivity under Robolectric through whole screens: board taps, the result overlay and
 * its buttons, options menu items, the replay broadcast, recreation and sound. Games-service
 * results are read back from static state in GameApiClient and GamesFacade, and each test starts
 * with that state clear. Helpers tap cell centres, play a level out by always taking the largest
 * group, and force an ending by calling the game-over listener with a chosen score.
 */
package app.cysavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {
    private ActivityController<LevelActivity> controller;

    @Before
    public void signOut() {
        GameApiClient.signedIn = false;
        GamesFacade.unlockedAchievements.clear();
        GamesFacade.leaderboards.bestScores.clear();
    }

    private LevelActivity open(int episode, int level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LevelActivity.class)
                .putExtra(IntentExtras.EXTRA_EPISODE, episode).putExtra(IntentExtras.EXTRA_LEVEL, level);
        // setup runs create, start, resume and visible, so the board is laid out and its step
        // timer and music are running.
        controller = Robolectric.buildActivity(LevelActivity.class, intent).setup();
        return controller.get();
    }

    private static void tap(LevelActivity activity, Move move) {
        BubbleBoardView board = activity.board;
        // Same cell size as the board's cellSize; the touch lands on the cell's centre, and
        // ACTION_UP alone is enough because the board plays only on it.
        float size = Math.min(board.getWidth() / 12f, board.getHeight() / 20f);
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                (move.first + 0.5f) * size, (move.second + 0.5f) * size, 0));
    }

    /** Taps the largest group, the one hints mark, until the level is over. */
    private static void playOut(LevelActivity activity) {
        // largestGroup returns null only when no group of two is left, so the loop stops at game
        // over.
        for (Move move; (move = activity.board.game.largestGroup()) != null; ) {
            tap(activity, move);
        }
    }

    private static void gameOver(LevelActivity activity, int score, boolean animate) {
        // Ends the level at once with any score, without playing it.
        activity.board.game.gameOverListener.onGameOver(score, animate);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int stars(LevelActivity activity) {
        int stars = 0;
        for (int i = 0; i < 3; i++) {
            View star = activity.resultView.starsView.getChildAt(i);
            // A star counts only while the star row is shown, so a hidden row gives 0.
            stars += activity.resultView.starsView.isShown() && star.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return stars;
    }

    private static SoundPool soundPool(LevelActivity activity) throws ReflectiveOperationException {
        // soundPool is private, so it is read by reflection; its shadow then tells which sounds
        // played.
        Field field = LevelActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(activity);
    }

    private static int[][] copy(int[][] cells) {
        // Deep copy, so later moves don't change the snapshot.
        return Arrays.stream(cells).map(int[]::clone).toArray(int[][]::new);
    }

    private static void idle() {
        // A minute of looper time lets the 300 ms step timer run about 200 times, and runs
        // anything else posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    }

    private static List<ShadowLog.LogItem> analytics() {
        // The log lines the app writes under the Analytics tag.
        return ShadowLog.getLogsForTag("Analytics");
    }

    @Test
    public void tapPopsAGroupAndRecordsTheMove() throws Exception {
        // The label shows the 1-based level and, in brackets, the score that the failure overlay
        // shows as its target.
        assertEquals("Level: 1 (431)", text(open(1, 0), R.id.level));
        LevelActivity activity = open(0, 0);
        assertEquals("Level: 1 (311)", text(activity, R.id.level));
        BubbleGame game = activity.board.game;
        // Taps each lone bubble of the bottom row; none of these taps may pop, score or record a
        // move.
        for (int column = 0; column < 12; column++) {
            if (game.group(column, 19, new boolean[12][20]) == 1) {
                tap(activity, new Move(column, 19));
            }
        }
        assertEquals("Score: 0", text(activity, R.id.score));
        assertTrue(LevelActivity.getMoves(activity).isEmpty());

        Move largest = game.largestGroup();
        int size = game.group(largest.first, largest.second, new boolean[12][20]);
        tap(activity, largest);
        // A group of n bubbles scores n * (n - 1).
        assertEquals("Score: " + size * (size - 1), text(activity, R.id.score));
        assertEquals(1, LevelActivity.getMoves(activity).size());
        assertTrue(shadowOf(soundPool(activity)).wasResourcePlayed(R.raw.tap));
    }

    @Test
    public void winShowsStarsAndKeepsTheBestScore() {
        LevelActivity activity = open(0, 0);
        playOut(activity);
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        assertEquals("Level completed", activity.resultView.titleText.getText().toString());
        // Playing level 1 out by largest groups scores 622, which reaches three stars.
        assertEquals(3, stars(activity));
        assertEquals(View.VISIBLE, activity.resultView.nextLevelButton.getVisibility());
        // The board stays disabled while the overlay is up.
        assertFalse(activity.board.isEnabled());

        activity.findViewById(R.id.resultRetry).performClick();
        assertEquals("Best: 622", text(activity, R.id.bestScore));
        // A later, lower ending of 500 must not replace the best score of 622.
        gameOver(activity, 500, true);
        activity.findViewById(R.id.resultRetry).performClick();
        assertEquals("Best: 622", text(activity, R.id.bestScore));
    }

    @Test
    public void lastLevelCompletesTheEpisode() {
        // Level index 49 is the 50th and last level of the episode.
        LevelActivity activity = open(0, 49);
        playOut(activity);
        assertEquals("Episode completed", activity.resultView.titleText.getText().toString());
        // The button is invisible, yet a click still hides the overlay and leaves the screen on
        // level 50.
        assertEquals(View.INVISIBLE, activity.resultView.nextLevelButton.getVisibility());
        activity.resultView.nextLevelButton.performClick();
        assertEquals(View.GONE, activity.resultView.getVisibility());
        assertTrue(text(activity, R.id.level).startsWith("Level: 50 "));
    }

    @Test
    public void failureShowsTheTargetAndPlaysTheLoseSound() throws Exception {
        LevelActivity activity = open(0, 0);
        // One point below the target of 311.
        gameOver(activity, 310, true);
        ResultOverlayView overlay = activity.resultView;
        assertEquals("Level failed", overlay.titleText.getText().toString());
        assertEquals("Score: 310", overlay.scoreText.getText().toString());
        assertEquals("Target: 311", overlay.targetScoreText.getText().toString());
        assertEquals(View.GONE, overlay.starsView.getVisibility());
        assertEquals(View.INVISIBLE, overlay.nextLevelButton.getVisibility());
        assertTrue(shadowOf(soundPool(activity)).wasResourcePlayed(R.raw.lose));
    }

    @Test
    public void starsFollowTheThresholds() {
        LevelActivity activity = open(0, 0);
        // Boundaries of each star count: 310 gives none, 311 one, 466 two and 622 three.
        int[][] scoresAndStars = { { 310, 0 }, { 311, 1 }, { 465, 1 }, { 466, 2 }, { 621, 2 }, { 622, 3 } };
        for (int[] scoreAndStars : scoresAndStars) {
            gameOver(activity, scoreAndStars[0], false);
            assertEquals(scoreAndStars[1], stars(activity));
        }
    }

    @Test
    public void overlayButtonsGoOnRetrySignInAndLeave() {
        LevelActivity activity = open(0, 0);
        playOut(activity);
        // Next moves on to level 2, hides the overlay and enables the board again.
        activity.resultView.nextLevelButton.performClick();
        assertEquals("Level: 2 (336)", text(activity, R.id.level));
        assertEquals(View.GONE, activity.resultView.getVisibility());
        assertTrue(activity.board.isEnabled());

        tap(activity, activity.board.game.largestGroup());
        gameOver(activity, 0, false);
        // Retry restarts the same level with score 0 and an empty move list.
        activity.findViewById(R.id.resultRetry).performClick();
        assertEquals("Level: 2 (336)", text(activity, R.id.level));
        assertEquals("Score: 0", text(activity, R.id.score));
        assertTrue(LevelActivity.getMoves(activity).isEmpty());

        gameOver(activity, 0, false);
        // The first press only connects the client and starts nothing; the second opens the
        // episode's leaderboard with request code 3.
        activity.findViewById(R.id.resultGameController).performClick();
        assertTrue(activity.gameApiHolder.client.isConnected());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.resultGameController).performClick();
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, opened.requestCode);
        assertEquals("leaderboard_garden", opened.intent.getStringExtra("leaderboardId"));

        // Menu closes the level screen.
        activity.findViewById(R.id.resultMenu).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leaderboardGetsTheEpisodeTotalAndProgress() {
        LevelActivity activity = open(0, 0);
        // The first press of this menu item starts nothing.
        shadowOf(activity).clickMenuItem(R.id.menu_leaderboard);
        assertNull(shadowOf(activity).getNextStartedActivity());
        gameOver(activity, 100, false);
        activity = open(0, 1);
        playOut(activity);
        // The episode board and the all-episodes board both receive 772, and the all-episodes
        // score carries the progress tag.
        assertEquals(772L, (long) GamesFacade.leaderboards.bestScores.get("leaderboard_garden"));
        assertEquals(772L, (long) GamesFacade.leaderboards.bestScores.get("leaderboard_all_episodes"));
        assertEquals("Garden (1/50)", GamesFacade.leaderboards.tags.get("leaderboard_all_episodes"));

        shadowOf(activity).clickMenuItem(R.id.menu_leaderboard);
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, opened.requestCode);
        // The leaderboard screen gets the same total as its score extra.
        assertEquals(772L, opened.intent.getLongExtra("score", 0));
    }

    @Test
    public void achievementsMenuSignsInThenListsTheUnlocked() {
        LevelActivity activity = open(0, 9);
        // The first press starts nothing; after the level is played out, the second lists the
        // unlocked achievements with request code 4.
        shadowOf(activity).clickMenuItem(R.id.menu_achievements);
        assertNull(shadowOf(activity).getNextStartedActivity());
        playOut(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_achievements);
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, opened.requestCode);
        assertEquals(Arrays.asList("achievement_archer", "achievement_ninja"),
                opened.intent.getStringArrayListExtra("unlocked"));
    }

    @Test
    public void achievementsNeedSignInAnimationAndTheirLevel() {
        // None of these endings unlocks anything: one while signed out, one on a level with no
        // achievement, and one with animate false.
        gameOver(open(0, 49), 0, true);
        GameApiClient.signedIn = true;
        gameOver(open(0, 8), 0, true);
        gameOver(open(1, 49), 0, false);
        assertTrue(GamesFacade.unlockedAchievements.isEmpty());
        // Unlocks build up in the order they happen.
        gameOver(open(1, 9), 0, true);
        assertEquals("[achievement_sprinter]", GamesFacade.unlockedAchievements.toString());
        gameOver(open(1, 49), 0, true);
        gameOver(open(0, 49), 0, true);
        assertEquals("[achievement_sprinter, achievement_yellow_submarine, achievement_archer, "
                + "achievement_green_thumb]", GamesFacade.unlockedAchievements.toString());
    }

    @Test
    public void winIsLoggedWithItsMoves() {
        LevelActivity activity = open(0, 0);
        playOut(activity);
        StringBuilder moves = new StringBuilder();
        for (Move move : LevelActivity.getMoves(activity)) {
            // Each move becomes two letters, column then row, as MoveCodec writes them.
            moves.append(MoveCodec.encode(move.first)).append(MoveCodec.encode(move.second));
        }
        String log = analytics().get(0).msg;
        assertTrue(log, log.startsWith("game_over_win_data "));
        // The encoded moves split at 100 characters, which is 50 moves, into moves_0 and moves_1,
        // and moves_count counts moves, not characters.
        for (String parameter : new String[] { "level=00-00001", "value=1", "stars=3", "score=622",
                "moves_count=" + moves.length() / 2, "moves_0=" + moves.substring(0, 100),
                "moves_1=" + moves.substring(100) }) {
            assertTrue(log, log.contains(" " + parameter));
        }
    }

    @Test
    public void resetGamePutsTheLevelBack() {
        LevelActivity activity = open(0, 0);
        // The PopupMenu only supplies a real Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.board).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Reset game", menu.findItem(R.id.menu_reset_game).getTitle().toString());
        int[][] start = copy(activity.board.game.cells);
        tap(activity, activity.board.game.largestGroup());
        shadowOf(activity).clickMenuItem(R.id.menu_reset_game);
        assertEquals("Score: 0", text(activity, R.id.score));
        // Reset restores the starting layout as well as the score.
        assertTrue(Arrays.deepEquals(start, activity.board.game.cells));
        assertTrue(LevelActivity.getMoves(activity).isEmpty());
    }

    @Test
    public void settingsApplyToTheBoardOnReturn() {
        LevelActivity activity = open(0, 0);
        assertTrue(activity.board.hintsEnabled);
        assertFalse(activity.board.colorBlindMode);
        tap(activity, activity.board.game.largestGroup());
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen opens for a result with request code 2.
        assertEquals(2, request.requestCode);
        GameSettingsActivity settings = Robolectric.buildActivity(GameSettingsActivity.class, request.intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("color_blind")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("hints")).setChecked(false);
        // Returning RESULT_OK makes the activity reread the preferences that the checkboxes just
        // wrote.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(activity.board.colorBlindMode);
        assertFalse(activity.board.hintsEnabled);
        // The move made earlier still counts, so applying settings doesn't restart the level.
        assertEquals(1, LevelActivity.getMoves(activity).size());
    }

    @Test
    public void replayBroadcastPlaysTheMovesWithoutAnimation() {
        GameApiClient.signedIn = true;
        LevelActivity activity = open(0, 2);
        // A separate game on copies of level index 2's columns is played out to get the move text
        // and the final score to expect.
        BubbleGame model = new BubbleGame();
        for (int column = 0; column < 12; column++) {
            model.cells[column] = activity.board.game.cells[column].clone();
        }
        StringBuilder moves = new StringBuilder();
        for (Move move; (move = model.largestGroup()) != null; model.play(move.first, move.second)) {
            moves.append(MoveCodec.encode(move.first)).append(MoveCodec.encode(move.second));
        }
        controller.pause();
        activity = open(1, 0);
        // The extra gives episode index 0, 1-based level 3, then the encoded moves, so level index
        // 2 is replayed on a screen opened on another episode.
        activity.sendBroadcast(new Intent(LevelActivity.REPLAY_ACTION).putExtra("level", "0-3-" + moves));
        idle();
        assertEquals("Level: 3 (311)", text(activity, R.id.level));
        assertEquals("Score: " + model.score, text(activity, R.id.score));
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        // The replayed score is stored for episode 0, level index 2.
        assertEquals(model.score, new ScoreDatabase(activity).getRecord(0, 2).score);
        // Though signed in, the replay unlocks nothing and logs no analytics.
        assertTrue(GamesFacade.unlockedAchievements.isEmpty());
        assertTrue(analytics().isEmpty());
    }

    @Test
    public void replayReceiverRejectsMalformedLevels() {
        LevelActivity activity = open(0, 0);
        LevelActivity.LevelReplayReceiver receiver = new LevelActivity.LevelReplayReceiver(activity);
        // The cases: odd-length moves, levels 0 and 51, an unknown episode, a level that isn't a
        // number, no move part, and null.
        for (String level : new String[] { "0-3-abc", "0-0-ab", "0-51-ab", "7-1-ab", "0-x-ab", "0-1", null }) {
            Intent intent = new Intent(LevelActivity.REPLAY_ACTION).putExtra("level", level);
            assertThrows(level, RuntimeException.class, () -> receiver.onReceive(activity, intent));
        }
        // With no extra at all, the failure is a NullPointerException.
        assertThrows(NullPointerException.class,
                () -> receiver.onReceive(activity, new Intent(LevelActivity.REPLAY_ACTION)));
        // Other actions are ignored, and the level stays as it was.
        receiver.onReceive(activity, new Intent("other").putExtra("level", "0-3-ab"));
        assertEquals("Level: 1 (311)", text(activity, R.id.level));
    }

    @Test
    public void nextButtonPlaysTheLevelToItsEnd() {
        LevelActivity activity = open(0, 0);
        tap(activity, activity.board.game.largestGroup());
        // The next button starts auto-play and clears the recorded moves; idling then lets the
        // step timer finish the level.
        activity.nextButton.performClick();
        assertTrue(activity.board.game.autoPlay);
        assertTrue(LevelActivity.getMoves(activity).isEmpty());
        idle();
        assertTrue(activity.board.game.isOver());
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        // An auto-played ending logs no analytics.
        assertTrue(analytics().isEmpty());
    }

    @Test
    public void recreationKeepsLevelScoreBoardAndMoves() {
        LevelActivity activity = open(0, 4);
        tap(activity, activity.board.game.largestGroup());
        tap(activity, activity.board.game.largestGroup());
        String score = text(activity, R.id.score);
        int[][] cells = copy(activity.board.game.cells);
        // recreate saves and restores state, so the level, score, cells and both moves must
        // survive.
        activity = controller.recreate().get();
        assertTrue(text(activity, R.id.level).startsWith("Level: 5 "));
        assertEquals(score, text(activity, R.id.score));
        assertTrue(Arrays.deepEquals(cells, activity.board.game.cells));
        assertEquals(2, LevelActivity.getMoves(activity).size());
    }

    @Test
    public void soundFollowsTheSettingAndIsReleasedOnDestroy() throws Exception {
        // Gives every media source a length so the shadow player can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LevelActivity activity = open(0, 0);
        // Opening a level shows this toast.
        assertEquals(activity.getString(R.string.achievements_google_play_unlock_message),
                ShadowToast.getTextOfLatestToast());
        MediaPlayer music = activity.board.mediaPlayer;
        assertTrue(music.isPlaying());
        // Destroying releases both players: the music player reaches END and both fields are
        // cleared.
        controller.pause().stop().destroy();
        assertNull(activity.board.mediaPlayer);
        assertNull(soundPool(activity));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        // With sound off, no music player is made and neither the tap nor the lose sound plays.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sound", false).commit();
        activity = open(0, 0);
        assertNull(activity.board.mediaPlayer);
        tap(activity, activity.board.game.largestGroup());
        gameOver(activity, 0, true);
        assertFalse(shadowOf(soundPool(activity)).wasResourcePlayed(R.raw.tap));
        assertFalse(shadowOf(soundPool(activity)).wasResourcePlayed(R.raw.lose));
    }
}
