/*
 * Runs quizzes end to end and checks how a question card masks its answer, offers five lettered
 * variants, colors taps and moves on. runQuiz opens a set's quiz preview, sets a count of two and
 * the auto-next choice, starts it and idles until the card is shown. card, variants and row then
 * find the Questioncard fragment inside the player and its variant rows. Each test taps rows and
 * idles the looper so that delayed moves to the next question can happen.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bravolor.mainmodel.helper.training.Questioncard;
import com.bravolor.model.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** A tall screen, so that all five variants show at once. */
@Config(qualifiers = "h800dp")
public class QuizTest extends AppTest {

    /** Runs the set at the list's position as a quiz of two questions. */
    private void runQuiz(int position, boolean autoNext) {
        Dialog dialog = preview(position, true);
        check(dialog, R.id.automatically_go_to_the_next_question_btn, autoNext);
        ((EditText) dialog.findViewById(R.id.set_count)).setText("2");
        click(dialog.findViewById(R.id.button1));
        // Gives the player time to put its first card in place before the test reads it.
        idle(1000);
    }

    private View card() {
        // The card is a child fragment of the player, so it is looked up in the player's child
        // fragment manager by Questioncard.TAG.
        return player().getChildFragmentManager().findFragmentByTag(Questioncard.TAG).getView();
    }

    private String progress() {
        return text(player().getView(), R.id.progress_text_view);
    }

    private RecyclerView variants() {
        return card().findViewById(R.id.variants_recycler_view);
    }

    /** The variant row with the title, or with another title when other is true. */
    private View row(String title, boolean other) {
        for (int i = 0; i < variants().getChildCount(); i++) {
            View row = variants().getChildAt(i);
            // Comparing with != other makes one loop serve two searches. With other false it
            // returns the row whose text equals title; with other true it returns the first row
            // whose text differs.
            if (text(row, R.id.variant_text).equals(title) != other) return row;
        }
        throw new AssertionError("no variant row for " + title);
    }

    private static int color(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void quizMasksTheHeadwordAndCountsTheAnswers() {
        // Favorites 1 and 7 make a two-question quiz in the order they were added, whose first
        // answer is cat and second Katze.
        sql("INSERT INTO favorites (item) VALUES (1), (7)");
        runQuiz(1, false);
        assertEquals("1 of 2", progress());
        String description = text(card(), R.id.description_text_view);
        assertTrue(description.startsWith("Animals"));
        assertTrue(description.contains("Katze"));
        // The headword in the example is replaced by three U+25CF characters, and no bracket
        // markup is left.
        assertTrue(description.contains("The \u25CF\u25CF\u25CF sleeps"));
        assertFalse(description.contains("cat") || description.contains("["));
        assertEquals(5, variants().getChildCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertEquals("ABCDE".substring(i, i + 1), text(variants().getChildAt(i), R.id.variant_index_text));
            titles.add(text(variants().getChildAt(i), R.id.variant_text));
        }
        // Five distinct titles prove that no variant repeats.
        assertEquals(5, titles.size());
        assertTrue(titles.contains("cat"));

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Robolectric's speech engine never initializes by itself, so the test reports success to
        // let the player speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View wrong = row("cat", true);
        click(wrong.findViewById(R.id.variant_listen_text));
        assertEquals(text(wrong, R.id.variant_text), tts.getLastSpokenText());

        // A right tap turns the row green and asks for a second tap rather than moving on.
        click(row("cat", false));
        int green = activity.getResources().getColor(android.R.color.holo_green_light);
        assertEquals(green, color(row("cat", false)));
        assertEquals("Tap again to go to the next question", ShadowToast.getTextOfLatestToast());
        click(row("cat", false));
        idle(1000);
        assertEquals("2 of 2", progress());

        // A wrong tap colors that row red, marks the right one green and shows no further toast,
        // so the toast count stays at one.
        click(row("Katze", true));
        int red = activity.getResources().getColor(android.R.color.holo_red_light);
        assertEquals(red, color(row("Katze", true)));
        assertEquals(green, color(row("Katze", false)));
        assertEquals(1, ShadowToast.shownToastCount());
        click(row("Katze", false));
        // Tapping the right row then ends the quiz with one right answer out of two.
        assertEquals("Result: 1 right of 2", progress());
    }

    @Test
    public void randomQuizGoesOnByItselfToTheResult() {
        runQuiz(0, true);
        // With auto-next on, a tap does not move on at once; the card advances only after the
        // looper is idled.
        click(variants().getChildAt(0));
        assertEquals("1 of 2", progress());
        idle(2000);
        assertEquals("2 of 2", progress());
        click(variants().getChildAt(0));
        idle(2000);
        assertTrue(progress().matches("Result: [0-2] right of 2"));
        // Auto-next never shows the tap-again toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rotatedQuizShowsTheLandscapeCardAndKeepsItsAnswer() {
        sql("INSERT INTO favorites (item) VALUES (1), (2)");
        runQuiz(1, false);
        // One right tap leaves the card waiting for a second tap.
        click(row("cat", false));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Recreation builds a new activity instance, so activity must be fetched again.
        controller.recreate();
        activity = controller.get();
        idle(1000);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) card()).getOrientation());
        assertEquals("1 of 2", progress());
        assertEquals(View.VISIBLE, variants().getChildAt(0).getVisibility());
        // The answer survived recreation: a single tap on any row now moves to the second
        // question.
        click(variants().getChildAt(0));
        assertEquals("2 of 2", progress());
    }
}
