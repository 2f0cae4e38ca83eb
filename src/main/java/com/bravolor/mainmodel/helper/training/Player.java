package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Training: shows a set's entries one at a time as flashcards, the headword first and its
 * description on a tap, and speaks each headword when the set's automatic TTS is on. QuizPlayer
 * shares the set, its entry ids and the speech.
 */
public class Player extends Fragment implements View.OnClickListener, TextToSpeech.OnInitListener {

    Set set;
    ArrayList<Integer> itemIds;
    int position = 0;
    TextView progressText;
    private TextView titleText;
    private TextView descriptionText;
    private View nextBtn;
    private DatabaseHelper db;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private String pendingText;
    private int pendingLang;

    public static Player newInstance(Set set){
        return withSet(new Player(), set);
    }

    static <T extends Player> T withSet(T player, Set set){
        Bundle b = new Bundle();
        b.putParcelable("set", set);
        player.setArguments(b);
        return player;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        set = getArguments().getParcelable("set");
        db = DatabaseHelper.newInstance(getContext(), null);
        if(savedInstanceState != null){
            itemIds = savedInstanceState.getIntegerArrayList("ids");
            position = savedInstanceState.getInt("position");
        }else{
            itemIds = set.getItemIds(db);
        }
        tts = new TextToSpeech(getContext(), this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("ids", itemIds);
        outState.putInt("position", position);
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.player, container, false);
        progressText = root.findViewById(R.id.progress_text_view);
        titleText = root.findViewById(R.id.title_text_view);
        descriptionText = root.findViewById(R.id.description_text_view);
        nextBtn = root.findViewById(R.id.next_button);
        titleText.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        showCard();
        return root;
    }

    /**
     * Shows the card at position with its description hidden, or the finished text after the
     * last one.
     */
    void showCard(){
        descriptionText.setVisibility(View.INVISIBLE);
        if(position >= itemIds.size()){
            progressText.setText(R.string.training_finished);
            titleText.setText("");
            nextBtn.setVisibility(View.GONE);
            return;
        }
        progressText.setText(getString(R.string.player_progress, position + 1, itemIds.size()));
        DictItem item = db.getItem(itemIds.get(position), false, false);
        titleText.setText(item.title);
        // Tags that the converter leaves are dropped, as the quiz card drops them.
        descriptionText.setText(Html.fromHtml(Questioncard.getDescription(getContext(), item)
                .replaceAll("\\[.*?\\]", "")));
        if(set.isAutomaticallyTTS()){
            listen(item.title, item.lang);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.next_button){
            position++;
            showCard();
        }else{
            descriptionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInit(int status) {
        ttsReady = status == TextToSpeech.SUCCESS;
        if(ttsReady && pendingText != null && isAdded()){
            listen(pendingText, pendingLang);
        }
    }

    /**
     * Speaks the text in the first (lang 0) or the second language; what comes before the engine
     * is ready is spoken once it is.
     */
    public void listen(String text, int lang){
        if(!ttsReady){
            pendingText = text;
            pendingLang = lang;
            return;
        }
        tts.setLanguage(new Locale(getString(lang == 0 ? R.string.first_lang_locale : R.string.second_lang_locale)));
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
    }
}
