/*
 * Checks that clicking a row in the level list starts the level screen, carrying the episode and
 * level that the row stands for.
 */
package app.cysavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelListTest {
    @Test
    public void choosingARowOpensThatLevel() {
        EpisodeLevelSpec list = Robolectric.buildActivity(EpisodeLevelSpec.class).setup().get();
        assertEquals(100, list.getListView().getCount());
        // Rows 3 and 52 fall in different episodes.
        for (int row : new int[] { 3, 52 }) {
            shadowOf(list.getListView()).performItemClick(row);
            Intent intent = shadowOf(list).getNextStartedActivity();
            assertEquals(LevelActivity.class.getName(), intent.getComponent().getClassName());
            // Fifty rows make an episode, so row 52 expects episode 1, level 2, and row 3 expects
            // episode 0, level 3.
            assertEquals(row / 50, intent.getIntExtra(IntentExtras.EXTRA_EPISODE, -1));
            assertEquals(row % 50, intent.getIntExtra(IntentExtras.EXTRA_LEVEL, -1));
        }
    }
}
