/*
 * Sends each kind of Set through a Parcel and checks that the kind, the title and the kind's own
 * fields come back.
 */
package com.bravolor.mainmodel.helper.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetTest {

    private static Set throughParcel(Set set) {
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name, and readParcelable uses the CREATOR that each
        // kind inherits from Set, which rebuilds the kind through of().
        parcel.writeParcelable(set, 0);
        parcel.setDataPosition(0);
        Set copy = parcel.readParcelable(Set.class.getClassLoader());
        parcel.recycle();
        assertEquals(set.getClass(), copy.getClass());
        assertEquals(set.getTitle(), copy.getTitle());
        return copy;
    }

    @Test
    public void everyKindKeepsItsFieldsThroughAParcel() {
        // of(1, -3) already returns a HistorySet; wrapping it copies its fields into another
        // HistorySet.
        Set.HistorySet history = new Set.HistorySet(Set.of(1, -3, "History"));
        history.historyType = 2;
        history.timeInterval = 1700000000;
        history.getVariableBundle().putBoolean("auto_next_question", true);
        Set.HistorySet historyCopy = (Set.HistorySet) throughParcel(history);
        assertEquals(2, historyCopy.historyType);
        assertEquals(1700000000, historyCopy.timeInterval);
        // The variable bundle travels with the set too.
        assertTrue(historyCopy.getVariableBundle().getBoolean("auto_next_question"));

        Set.BookmarkSet bookmark = (Set.BookmarkSet) Set.of(1, -2, "Bookmark");
        bookmark.bookmarks = Arrays.asList(1, 2);
        assertEquals(Arrays.asList(1, 2), ((Set.BookmarkSet) throughParcel(bookmark)).bookmarks);

        Set.RandomSet random = (Set.RandomSet) Set.of(1, -4, "Random");
        random.language = 1;
        random.categories = Collections.singletonList(2);
        Set.RandomSet randomCopy = (Set.RandomSet) throughParcel(random);
        assertEquals(1, randomCopy.language);
        assertEquals(Collections.singletonList(2), randomCopy.categories);

        throughParcel(Set.of(1, -1, "Favorite"));
        // A saved set, type 2, keeps its database id as its source.
        assertEquals(7, throughParcel(Set.of(2, 7, "Mine")).getSource());
    }
}
