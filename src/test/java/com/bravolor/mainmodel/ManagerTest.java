/*
 * Drives the dialogs that create and preview flashcard sets, and checks what they count, keep and
 * refuse. Tests seed bookmarks and history through sql, open the create dialog or a preview, move
 * spinners with select and read list rows with row. They then run sets and inspect the player,
 * toasts and log lines. The counts asserted follow from the rows added plus the twelve entries the
 * database already holds.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bravolor.mainmodel.helper.training.QuizPlayer;
import com.bravolor.model.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ManagerTest extends AppTest {

    private void addBookmarksAndHistory() {
        // Pets holds entries 1 and 2 and Meals holds entry 4, so the bookmarks together give three
        // distinct entries.
        sql("INSERT INTO bookmarks (id, title, color) VALUES (1, 'Pets', 0), (2, 'Meals', 0)");
        sql("INSERT INTO bookmark_items (bookmark, item) VALUES (1, 1), (1, 2), (2, 4)");
        long now = System.currentTimeMillis() / 1000;
        // Entry 1 was viewed twice within the last two minutes and entry 2 ten days ago, so a
        // short history window finds one entry and a window past ten days finds two.
        sql("INSERT INTO history (item, time) VALUES (1, ?), (1, ?), (2, ?)", now - 60, now - 120, now - 10 * 86400);
    }

    private static String row(Dialog dialog, int listId, int position) {
        RecyclerView list = dialog.findViewById(listId);
        // Rows of these RecyclerViews are CompoundButtons, whose text carries a name and its entry
        // count.
        return ((CompoundButton) list.getChildAt(position)).getText().toString();
    }

    private static void select(Dialog dialog, int spinnerId, int position) {
        ((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        // The selection listener runs through the main looper, so the dialog updates only after
        // this idle.
        idle(0);
    }

    @Test
    public void createCountsEachSourceAndRefusesAnEmptyOne() {
        addBookmarksAndHistory();
        click(activity.findViewById(R.id.create_set_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Create a flashcard set", text(dialog, R.id.alertTitle));
        select(dialog, R.id.source_compat_spinner, 1);
        // Position 1 of the source spinner is favorites, and none were added, so the maximum is 0.
        assertEquals("No favorites found", text(dialog, R.id.source_result_text_view));
        assertEquals("Max count: 0", text(dialog, R.id.max_count));
        // Saving an empty source shows a toast and leaves the dialog open instead of saving.
        click(dialog.findViewById(R.id.button2));
        assertEquals("No entries found for this set", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        select(dialog, R.id.source_compat_spinner, 2);
        // Row 0 sums all bookmarks, row 1 is Pets and row 2 is Meals.
        assertEquals("Max count: 3", text(dialog, R.id.max_count));
        assertEquals("All (3)", row(dialog, R.id.recycler_view, 0));
        assertEquals("Meals (1)", row(dialog, R.id.recycler_view, 2));
        // Picking Meals alone narrows the maximum to its single entry.
        click(((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildAt(2));
        assertEquals("Max count: 1", text(dialog, R.id.max_count));

        select(dialog, R.id.source_compat_spinner, 3);
        // History starts with a window that holds only entry 1; position 2 of the history spinner
        // reaches past ten days and adds entry 2.
        assertEquals("Max count: 1", text(dialog, R.id.max_count));
        select(dialog, R.id.history_type_compat_spinner, 2);
        assertEquals("Max count: 2", text(dialog, R.id.max_count));

        select(dialog, R.id.source_compat_spinner, 0);
        // With the random source, category rows count the built-in entries, twelve in all and six
        // in Animals, and the language spinner offers three choices.
        assertEquals("All (12)", row(dialog, R.id.category_recycler_view, 0));
        assertEquals("Animals (6)", row(dialog, R.id.category_recycler_view, 1));
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.language_compat_spinner)).getCount());
    }

    @Test
    public void createSavesARandomSetThatListsAndRuns() {
        click(activity.findViewById(R.id.create_set_button));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.set_title)).setText("Mine");
        ((EditText) dialog.findViewById(R.id.set_count)).setText("3");
        // With title and count filled in and the default random source, saving closes the dialog.
        click(dialog.findViewById(R.id.button2));
        assertFalse(dialog.isShowing());
        ListView sets = activity.findViewById(R.id.sets_list_view);
        // The saved set follows the four dynamic sets, at position 4.
        assertEquals(5, sets.getAdapter().getCount());
        assertEquals("Mine", sets.getAdapter().getItem(4));

        dialog = preview(4, true);
        assertEquals("Mine", text(dialog, R.id.set_name));
        click(dialog.findViewById(R.id.button1));
        assertTrue(player() instanceof QuizPlayer);
        assertEquals("1 of 3", text(player().getView(), R.id.progress_text_view));
    }

    @Test
    public void previewShowsTheSourceAndRemembersTheChoices() {
        addBookmarksAndHistory();
        Dialog dialog = preview(2, false);
        assertEquals("Dynamic: Bookmark", text(dialog, R.id.set_name));
        // Position 2 is the bookmark set, and its preview counts the same three entries as the
        // create dialog.
        assertEquals("Max count: 3", text(dialog, R.id.max_count));
        assertEquals("Pets (2)", row(dialog, R.id.recycler_view, 1));
        // In training mode the speech option shows and the auto-next option is hidden; in quiz
        // mode the auto-next option appears.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tts_layout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.automatically_next_question_layout).getVisibility());
        check(dialog, R.id.order_random, true);
        check(dialog, R.id.tts_checkbox, false);
        ((EditText) dialog.findViewById(R.id.set_count)).setText("7");
        // The order, speech and count chosen here must carry over to the next preview, even of
        // another set.
        dialog.dismiss();

        dialog = preview(3, true);
        assertEquals("Dynamic: History", text(dialog, R.id.set_name));
        assertEquals(4, ((Spinner) dialog.findViewById(R.id.history_type_compat_spinner)).getCount());
        assertEquals("Max count: 1", text(dialog, R.id.max_count));
        select(dialog, R.id.history_type_compat_spinner, 3);
        // Position 3 of the four history choices takes in the view from ten days ago, raising the
        // maximum to 2.
        assertEquals("Max count: 2", text(dialog, R.id.max_count));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.automatically_next_question_layout).getVisibility());
        assertTrue(((CompoundButton) dialog.findViewById(R.id.order_random)).isChecked());
        assertFalse(((CompoundButton) dialog.findViewById(R.id.order_top_down)).isChecked());
        assertEquals("7", text(dialog, R.id.set_count));
        dialog.dismiss();

        dialog = preview(3, false);
        // The speech box, unchecked in the bookmark preview, and the history choice made in the
        // quiz preview both come back.
        assertFalse(((CompoundButton) dialog.findViewById(R.id.tts_checkbox)).isChecked());
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.history_type_compat_spinner)).getSelectedItemPosition());
        dialog.dismiss();

        dialog = preview(0, false);
        assertEquals("Dynamic: Random", text(dialog, R.id.set_name));
        assertEquals("Food (6)", row(dialog, R.id.category_recycler_view, 2));
    }

    @Test
    public void runTakesTheCountByTheRules() {
        Dialog dialog = preview(0, false);
        EditText count = dialog.findViewById(R.id.set_count);
        count.setText("0");
        click(dialog.findViewById(R.id.button1));
        // A count of 0 is refused with an error on the field, and no player starts.
        assertEquals("The count can not be zero", count.getError().toString());
        assertNull(player());

        count.setText("ten");
        click(dialog.findViewById(R.id.button1));
        // Text that is not a number is taken as 10, as both the progress text and the logged run
        // show.
        assertFalse(dialog.isShowing());
        assertEquals("1 of 10", text(player().getView(), R.id.progress_text_view));
        assertTrue(logged("training/run/random_set/10"));
        assertTrue(logged("interstitial ad"));
        activity.onBackPressed();
        idle(0);
        // Back removes the player fragment.
        assertNull(player());

        dialog = preview(0, false);
        ((EditText) dialog.findViewById(R.id.set_count)).setText("5000");
        click(dialog.findViewById(R.id.button1));
        // 5000 appears as 1000 in the log, yet the player shows only 12, because the random source
        // holds twelve entries.
        assertEquals("1 of 12", text(player().getView(), R.id.progress_text_view));
        assertTrue(logged("training/run/random_set/1000"));
        activity.onBackPressed();
        idle(0);

        dialog = preview(1, true);
        click(dialog.findViewById(R.id.button1));
        // The favorite quiz has no entries, so it shows a toast, keeps the dialog open and starts
        // no player.
        assertEquals("No entries found", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(player());
    }
}
