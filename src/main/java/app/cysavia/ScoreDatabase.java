/*
 * Keeps one row for each (episode, level) in a SQLite table holding that level's best score and
 * stars. The constructor opens the writable database at once, and that runs onCreate when the file
 * is first made. getRecord reads one row, saveScore writes one under the keepBest rule, and
 * readEpisodeSummaries turns a caller's aggregate cursor into summaries.
 */
package app.cysavia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The best score and stars of every played level, one row per episode and level.
 */
final class ScoreDatabase extends SQLiteOpenHelper {
    /**
     * Formats episode ids for query arguments with US digits, whatever the device locale.
     */
    static final NumberFormat episodeIdFormat = NumberFormat.getIntegerInstance(Locale.US);
    final SQLiteDatabase db;

    ScoreDatabase(Context context) {
        super(context, "scores.db", null, 1);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE EpisodeLevelScores (episodeId INTEGER NOT NULL, level INTEGER NOT NULL, "
                + "highscore INTEGER NOT NULL, stars INTEGER NOT NULL, PRIMARY KEY (episodeId, level))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    ScoreRecord getRecord(int episode, int level) {
        Cursor cursor = db.rawQuery("SELECT highscore, stars FROM EpisodeLevelScores WHERE episodeId = ? AND level = ?",
                new String[] { episodeIdFormat.format(episode), Integer.toString(level) });
        try {
            // No matching row gives null; the cursor is closed either way.
            return cursor.moveToFirst() ? new ScoreRecord(episode, level, cursor.getInt(0), cursor.getInt(1)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * With keepBest, an old record with a score at least as high stays as it is.
     */
    void saveScore(ScoreRecord record, ScoreRecord old, boolean keepBest) {
        // Example with keepBest true and an old score of 622: a new 500 or 622 writes nothing,
        // while a new 700 replaces the row. Without keepBest, or with no old record, the row is
        // written.
        if (keepBest && old != null && old.score >= record.score) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("episodeId", record.episode);
        values.put("level", record.level);
        values.put("highscore", record.score);
        values.put("stars", record.stars);
        // The (episodeId, level) primary key makes REPLACE overwrite the level's earlier row.
        db.insertWithOnConflict("EpisodeLevelScores", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads one summary per row, keyed by episode id, and closes the cursor.
     */
    static SparseArray<EpisodeScoreSummary> readEpisodeSummaries(Cursor cursor) {
        SparseArray<EpisodeScoreSummary> summaries = new SparseArray<>();
        try {
            // The cursor must have columns named episodeId, scoreSum, starsSum and
            // completedLevels, or getColumnIndexOrThrow throws; if an episodeId repeats, its last
            // row wins.
            while (cursor.moveToNext()) {
                EpisodeScoreSummary summary = new EpisodeScoreSummary(
                        cursor.getInt(cursor.getColumnIndexOrThrow("episodeId")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("scoreSum")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("starsSum")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("completedLevels")));
                summaries.put(summary.episodeId, summary);
            }
        } finally {
            cursor.close();
        }
        return summaries;
    }
}
