/*
 * Builds the home screen's list of flashcard sets and opens a Manager dialog when the user taps a
 * set or the create button. loadSets fills `sets` and the adapter's titles in the same order, so a
 * list position is also an index into `sets`. The list is rebuilt each time a Manager fragment is
 * destroyed, so a set saved there appears without a restart. The frame and the tag that the
 * ComponentBox methods return are what Back checks: a fragment found under that tag is removed
 * instead of leaving the activity.
 */
package com.bravolor.mainmodel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the flashcard sets (the four dynamic ones, then the saved ones) and runs
 * one as training or quiz through Manager, whose players it hosts in a frame over the screen.
 */
public class MainActivity extends AppCompatActivity
        implements ComponentBox, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "player";
    /**
     * Indexed by list position in onItemClick, so it must stay parallel to the adapter's rows.
     */
    private final List<Set> sets = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private RadioButton quizRadioButton;
    private View dialogFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        quizRadioButton = findViewById(R.id.quiz_radio_button);
        dialogFrameLayout = findViewById(R.id.dialog_frame_layout);
        findViewById(R.id.create_set_button).setOnClickListener(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.sets_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A set saved in Manager shows as soon as the dialog closes.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if(f instanceof Manager) loadSets();
            }
        }, false);
        loadSets();
    }

    private void loadSets(){
        // Both lists are cleared before refilling; otherwise each reload from the lifecycle
        // callback would append duplicates.
        sets.clear();
        // The four built-in sets are type 1 with negative sources, while saved sets from getSets
        // are type 2 keyed by their row id.
        sets.add(Set.of(1, -4, getString(R.string.flashcard_set_random)));
        sets.add(Set.of(1, -1, getString(R.string.flashcard_set_favorite)));
        sets.add(Set.of(1, -2, getString(R.string.flashcard_set_bookmark)));
        sets.add(Set.of(1, -3, getString(R.string.flashcard_set_history)));
        // The helper is shared and bound to the application context, so calling this on every
        // reload does not reopen the database.
        sets.addAll(DatabaseHelper.newInstance(this, null).getSets());
        adapter.clear();
        for(Set set : sets){
            adapter.add(set.getTitle());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The radio button is read at tap time, so switching it between taps changes the mode of
        // the next set opened.
        Manager.newInstance(Manager.MODE_PREVIEW,
                quizRadioButton.isChecked() ? Manager.TYPE_QUIZ : Manager.TYPE_TRAINING,
                sets.get(position)).show(getSupportFragmentManager(), Manager.TAG);
    }

    @Override
    public void onClick(View v) {
        // A new set always starts as training in create mode; the quiz radio button is not
        // consulted here.
        Manager.newInstance(Manager.MODE_CREATE_NEW, Manager.TYPE_TRAINING)
                .show(getSupportFragmentManager(), Manager.TAG);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open player before it leaves the app.
        Fragment player = getSupportFragmentManager().findFragmentByTag(TAG);
        if(player != null){
            getSupportFragmentManager().beginTransaction().remove(player).commit();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public View getDialogFrameLayout() {
        return dialogFrameLayout;
    }

    @Override
    public String getDialogFrameLayoutTag() {
        return TAG;
    }

    /**
     * Ad stand-in: there is no ad service here, so no ad is loaded or shown.
     */
    @Override
    public void loadInterstitialAd() {
        Log.i(TAG, "interstitial ad stand-in: no ad shown");
    }
}
