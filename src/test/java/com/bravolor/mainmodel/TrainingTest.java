/*
 * Runs training sessions end to end and checks card order, the hidden-then-shown description,
 * speech and the finished state. Each test seeds or picks a set through a preview and starts it.
 * It then reports the speech engine ready with readyTts and steps through the cards with the next
 * button.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.bravolor.model.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TrainingTest extends AppTest {

    private static ShadowTextToSpeech readyTts() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The player can speak only after onInit reports success, and Robolectric leaves that call
        // to the test.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void trainingShowsTheFavoritesTopDownAndSpeaksThem() {
        // Entries 3 and 7 are shown in the order they were added, horse and then Katze.
        sql("INSERT INTO favorites (item) VALUES (3), (7)");
        Dialog dialog = preview(1, false);
        click(dialog.findViewById(R.id.button1));
        ShadowTextToSpeech tts = readyTts();
        View root = player().getView();
        assertEquals("1 of 2", text(root, R.id.progress_text_view));
        assertEquals("horse", text(root, R.id.title_text_view));
        assertEquals("horse", tts.getLastSpokenText());
        // Each entry is spoken in its own language: English for horse, German for Katze.
        assertEquals(new Locale("en"), tts.getCurrentLanguage());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.description_text_view).getVisibility());
        // The description stays hidden until the title is tapped.
        click(root.findViewById(R.id.title_text_view));
        assertEquals(View.VISIBLE, root.findViewById(R.id.description_text_view).getVisibility());
        assertEquals("noun Pferd", text(root, R.id.description_text_view));

        click(root.findViewById(R.id.next_button));
        assertEquals("Katze", text(root, R.id.title_text_view));
        assertEquals("Katze", tts.getLastSpokenText());
        assertEquals(new Locale("de"), tts.getCurrentLanguage());
        assertTrue(text(root, R.id.description_text_view).contains("Die Katze ist klein."));

        click(root.findViewById(R.id.next_button));
        // Tapping next on the last card ends training and hides the next button.
        assertEquals("Training finished", text(root, R.id.progress_text_view));
        assertEquals(View.GONE, root.findViewById(R.id.next_button).getVisibility());
    }

    @Test
    public void trainingOfTheRandomSetTakesItsCountWithoutSpeech() {
        Dialog dialog = preview(0, false);
        check(dialog, R.id.tts_checkbox, false);
        // Random order with count 3 draws three different entries; the test does not depend on
        // which ones.
        check(dialog, R.id.order_random, true);
        ((EditText) dialog.findViewById(R.id.set_count)).setText("3");
        click(dialog.findViewById(R.id.button1));
        ShadowTextToSpeech tts = readyTts();
        View root = player().getView();
        Set<String> titles = new HashSet<>();
        for (int card = 1; card <= 3; card++) {
            assertEquals(card + " of 3", text(root, R.id.progress_text_view));
            titles.add(text(root, R.id.title_text_view));
            click(root.findViewById(R.id.next_button));
        }
        assertEquals(3, titles.size());
        assertFalse(titles.contains(""));
        // With speech unchecked nothing is spoken, even though the engine was reported ready.
        assertNull(tts.getLastSpokenText());
        assertEquals("Training finished", text(root, R.id.progress_text_view));
    }
}
