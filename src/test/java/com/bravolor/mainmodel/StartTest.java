/*
 * Checks that a fresh start lists exactly the four dynamic sets, in the order Random, Favorite,
 * Bookmark, History, printing each item to the test output.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.bravolor.model.R;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startListsTheDynamicSets() {
        ListAdapter sets = ((ListView) activity.findViewById(R.id.sets_list_view)).getAdapter();
        assertEquals(4, sets.getCount());
        for (int i = 0; i < 4; i++) {
            System.out.println("set " + i + ": " + sets.getItem(i));
        }
        assertEquals("Random", sets.getItem(0));
        assertEquals("Favorite", sets.getItem(1));
        assertEquals("Bookmark", sets.getItem(2));
        assertEquals("History", sets.getItem(3));
    }
}
