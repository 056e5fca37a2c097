/*
 * Checks PlaybackHistory under Robolectric by recording plays with push and reading back counts,
 * last-play dates, the most-played list and the recent list. Most-played ranks by count, and among
 * equal counts the id played most recently comes first. Both lists hold at most fifty ids. The
 * last test builds a fresh PlaybackHistory after each play and polls until it matches the live
 * one, which shows that all four pieces of state survive a reload.
 */
package com.galtatec.android;

import static com.galtatec.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHistoryTest {
    /**
     * Each PlaybackHistory built here, including the reloaded ones, shares the application
     * context, so they read and write the same files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final PlaybackHistory history = new PlaybackHistory(context);

    /**
     * Records one play per id in argument order, so later ids count as more recently played.
     */
    private void push(long... ids) {
        for (long id : ids) history.push(context, id);
    }

    @Test
    public void countsDatesAndTheMostPlayedOrderWithTheLatestFirstAmongEquals() {
        long before = System.currentTimeMillis();
        push(1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3); // 1: 5, 2: 3, 3: 3
        assertEquals(5, history.getPlayCount(1));
        assertTrue(history.getLastPlayDate(3) >= before);
        // 2 and 3 are tied at three plays; 3 was pushed after 2, so it comes first.
        assertEquals(List.of(1L, 3L, 2L), history.getPlayMost());
        push(3); // 3: 4
        // At four plays, 3 sits below 1 at five and above 2 at three.
        assertEquals(List.of(1L, 3L, 2L), history.getPlayMost());
        push(2); // 2: 4, played after 3
        // 2 and 3 are now tied at four, and 2 is the latest played, so it moves ahead.
        assertEquals(List.of(1L, 2L, 3L), history.getPlayMost());
    }

    @Test
    public void theRecentListHasNoDoublesAndBothListsKeepFifty() {
        push(7, 8, 7);
        assertEquals(List.of(7L, 8L), history.getPlayLast());
        // These are 51 new ids, so with 7 and 8 there are 53 distinct ids and the recent list
        // keeps 150 down to 101.
        for (long id = 100; id <= 150; id++) push(id);
        assertEquals(50, history.getPlayLast().size());
        assertEquals(150L, (long) history.getPlayLast().get(0));
        assertEquals(101L, (long) history.getPlayLast().get(49)); // the oldest go
        assertEquals(50, history.getPlayMost().size());
        assertEquals(7L, (long) history.getPlayMost().get(0)); // played twice
        // 7 comes first, then single plays latest first: 150 down to 102 fills the fifty places,
        // so 8, 100 and 101 are dropped.
        assertTrue(!history.getPlayMost().contains(8L)); // once, and the longest ago
    }

    @Test
    public void aNewHistoryReadsTheFourFiles() {
        for (long id : new long[] {5, 6, 6}) { // one play at a time, as the player records them
            push(id);
            // Both lists and the count and date maps must match before the next play is pushed.
            waitFor("the files", () -> {
                PlaybackHistory reloaded = new PlaybackHistory(context);
                return reloaded.getPlayLast().equals(history.getPlayLast()) && reloaded.getPlayMost().equals(history.getPlayMost())
                        && reloaded.playCount.equals(history.playCount) && reloaded.playDate.equals(history.playDate);
            });
        }
        PlaybackHistory reloaded = new PlaybackHistory(context);
        // 6 has two plays and 5 has one.
        assertEquals(List.of(6L, 5L), reloaded.getPlayMost());
        assertEquals(2, reloaded.getPlayCount(6));
        assertEquals(history.getLastPlayDate(5), reloaded.getLastPlayDate(5));
    }
}
