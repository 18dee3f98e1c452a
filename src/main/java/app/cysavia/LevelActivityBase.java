/*
 * Lists every level of every episode a subclass provides, and starts the subclass's chosen
 * activity for the tapped level. onCreate fills a list of labels and a parallel rows list in the
 * same order, so one list position indexes both; the click sends that row's episode index and
 * 0-based level as extras.
 */
package app.cysavia;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The level list: a row for each level of every episode; a chosen row opens that level.
 */
public abstract class LevelActivityBase extends ListActivity {
    /**
     * Each entry is {episode index, 0-based level}, at the same position as its label.
     */
    private final ArrayList<int[]> rows = new ArrayList<>();

    protected abstract Episode getEpisode(int episodeIndex);

    protected abstract Class<?> getActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        // Walks episode indexes up from 0 until getEpisode returns null, so a gap in the indexes
        // ends the list early.
        for (int episodeIndex = 0; getEpisode(episodeIndex) != null; episodeIndex++) {
            Episode episode = getEpisode(episodeIndex);
            for (int level = 0; level < episode.levelCount; level++) {
                rows.add(new int[] { episodeIndex, level });
                // Levels show 1-based, so level 0 is labelled with the number 1.
                names.add(getString(episode.nameRes) + " - " + getString(R.string.level) + " " + (level + 1));
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, getActivityClass());
        intent.putExtra(IntentExtras.EXTRA_EPISODE, rows.get(position)[0]);
        intent.putExtra(IntentExtras.EXTRA_LEVEL, rows.get(position)[1]);
        startActivity(intent);
    }
}
