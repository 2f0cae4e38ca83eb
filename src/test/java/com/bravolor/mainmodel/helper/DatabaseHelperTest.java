/*
 * Checks DatabaseHelper's queries against the twelve built-in entries and against rows the tests
 * add to favorites, bookmarks and history. Each test opens a fresh helper on the application
 * context.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void open() {
        db = DatabaseHelper.newInstance(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void randomEntriesFilterByLanguageAndCategoryUpToTheCount() {
        assertEquals(12, db.getItemsIdRandom(0, 2, null).size());
        // A first argument of 4 caps the result at four entries, while 0 returned all twelve.
        assertEquals(4, db.getItemsRandom(4, -1, null).size());
        for (DictItem item : db.getItemsRandom(0, 1, Collections.<Integer>emptyList())) {
            assertEquals(1, item.lang);
        }
        // Category 1 holds entries 1, 2 and 3 for language 0; sorting undoes the random order
        // before comparing.
        List<Integer> animals = db.getItemsIdRandom(0, 0, Collections.singletonList(1));
        Collections.sort(animals);
        assertEquals(Arrays.asList(1, 2, 3), animals);
        assertEquals("Animals", db.getItem(7, false, false).categoryItem.title);
        // An unknown id gives null.
        assertNull(db.getItem(99, false, false));
        assertEquals(6, ((CategoryItem) db.getCategories(CategoryItem.root()).get(1)).itemCount);
    }

    @Test
    public void userSourcesGiveEachEntryOnceInTheirOrder() {
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.execSQL("INSERT INTO favorites (item) VALUES (5), (2), (8)");
        sql.execSQL("INSERT INTO bookmarks (id, title, color) VALUES (1, 'a', 0), (2, 'b', 0)");
        sql.execSQL("INSERT INTO bookmark_items (bookmark, item) VALUES (1, 4), (2, 1), (2, 4), (2, 9)");
        sql.execSQL("INSERT INTO history (item, time) VALUES (3, 100), (1, 200), (3, 300), (2, 50)");

        // Favorites 5, 2 and 8 yield the ids [5, 2], while getFavoritesCount still reports all
        // three rows.
        assertEquals(Arrays.asList(5, 2), db.getFavoriteItemsId(0, 0));
        assertEquals(Arrays.asList(5, 2), db.getFavoriteItemsId(2, 2));
        assertEquals(3, db.getFavoritesCount());
        // Entry 4 is in both bookmarks but listed once, in first-seen order.
        assertEquals(Arrays.asList(4, 1, 9), db.getBookmarkItemsId(Collections.<Integer>emptyList(), 0, 2));
        assertEquals(Arrays.asList(1, 4), db.getBookmarkItemsId(Collections.singletonList(2), 2, 2));
        assertEquals(3, db.getBookmarks().get(1).itemsCount);
        // History lists each entry once, latest view first: 3 at 300, 1 at 200, 2 at 50. A cutoff
        // of 100 drops entry 2, whose only view is at 50.
        assertEquals(Arrays.asList(3, 1, 2), db.getHistoryItemsId(0, -1, 2));
        assertEquals(Arrays.asList(3, 1), db.getHistoryItemsId(0, 100, 2));
        // Counts distinct entries, not rows: the three rows from 100 on hold two entries, and all
        // four rows hold three.
        assertEquals(2, db.getHistoryCountByDate(100));
        assertEquals(3, db.getHistoryCountByDate(0));
    }
}
