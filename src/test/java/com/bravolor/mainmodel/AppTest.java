/*
 * Gives the UI tests a running MainActivity under Robolectric, plus small helpers to drive it.
 * start() builds and resumes a fresh activity before each test. The helpers then click views,
 * advance the paused main looper with idle so that posted work and delays run, and read texts.
 * They also seed the database with sql, open a set's preview dialog and find the running player
 * fragment. Views are looked up by id under the activity, a dialog's decor view or a fragment's
 * view.
 */
package com.bravolor.mainmodel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Drives the app from its start activity, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void idle(int millis) {
        // Runs every main-looper task due within the given milliseconds; idle(0) runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void click(View view) {
        view.performClick();
        // Lets click handlers that post work finish before the test reads the screen.
        idle(0);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static void check(Dialog dialog, int id, boolean checked) {
        ((CompoundButton) dialog.findViewById(id)).setChecked(checked);
    }

    void sql(String sql, Object... args) {
        // Writes straight to the app's database through a helper on the activity, so tests can add
        // rows before opening the screens that read them.
        DatabaseHelper.newInstance(activity, null).getWritableDatabase().execSQL(sql, args);
    }

    /** Taps the set at the list's position with training or quiz picked; gives the preview. */
    Dialog preview(int position, boolean quiz) {
        // The mode is picked before the tap, so that the preview opens for training or quiz.
        // getChildAt(position) matches the list position only while the list is scrolled to its
        // top.
        click(activity.findViewById(quiz ? R.id.quiz_radio_button : R.id.training_radio_button));
        ListView list = activity.findViewById(R.id.sets_list_view);
        list.performItemClick(list.getChildAt(position), position, position);
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The player that Manager put in the start activity's frame, or null. */
    Fragment player() {
        return activity.getSupportFragmentManager().findFragmentByTag(activity.getDialogFrameLayoutTag());
    }

    static boolean logged(String text) {
        // Matches a substring of every captured log message, whatever its tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
