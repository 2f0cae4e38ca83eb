package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravolor.model.R;

/**
 * Quiz: a Questioncard for each of the set's entries in turn, with the progress; keeps the score
 * and shows the result after the last card.
 */
public class QuizPlayer extends Player {

    private int score = 0;

    public static QuizPlayer newInstance(Set set){
        return withSet(new QuizPlayer(), set);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            score = savedInstanceState.getInt("score");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("score", score);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.quiz_player, container, false);
        progressText = root.findViewById(R.id.progress_text_view);
        // A recreated quiz keeps its card, with the card's answer, and its progress text.
        if(savedInstanceState == null){
            showCard();
        }
        return root;
    }

    @Override
    void showCard(){
        if(position < itemIds.size()){
            progressText.setText(getString(R.string.player_progress, position + 1, itemIds.size()));
            getChildFragmentManager().beginTransaction().replace(R.id.question_frame,
                    Questioncard.newInstance(itemIds.get(position)), Questioncard.TAG).commit();
            return;
        }
        progressText.setText(getString(R.string.quiz_result, score, itemIds.size()));
        Fragment card = getChildFragmentManager().findFragmentByTag(Questioncard.TAG);
        if(card != null){
            getChildFragmentManager().beginTransaction().remove(card).commit();
        }
    }

    public void onQuestionAnswered(boolean isCorrect){
        if(isCorrect) score++;
        if(isAutoNextQuestionEnabled()){
            // A short pause, so that the answer's colours show.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextQuestion();
                }
            }, 1500);
        }
    }

    public void goToNextQuestion(){
        // The delayed call may come after the quiz was closed.
        if(!isAdded()) return;
        position++;
        showCard();
    }

    public boolean isAutoNextQuestionEnabled(){
        return set.getVariableBundle().getBoolean("auto_next_question");
    }
}
