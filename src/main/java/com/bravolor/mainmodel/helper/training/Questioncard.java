/*
 * Shows one quiz question: a dictionary entry's description with the entry's own title masked,
 * plus a shuffled list of up to five title choices, exactly one of them correct. onCreate loads
 * the entry and some random other entries from the database before any view exists. onCreateView
 * then builds the masked text and the list of variants and hands the list to
 * QuestionVariantAdapter. The adapter reports taps through Listener, which the fragment implements
 * by forwarding them to private handlers that call the parent QuizPlayer to score, advance or
 * speak. The answered flag, shared by fragment and adapter, decides whether a tap scores or
 * advances and whether rows slide in or show their coloured result, and it survives recreation
 * through the saved state.
 */
package com.bravolor.mainmodel.helper.training;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import ja.lingo.readers.dsl.DslConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Questioncard extends Fragment implements View.OnClickListener {

    public static final String TAG = "questioncard_fragment";
    TextView descriptionText;
    RecyclerView variantsRecycler;
    private DatabaseHelper db;
    private DictItem dictItem;
    private List<DictItem> randomDictItems;
    private List<QuestionVariant> questionVariants;
    /**
     * Becomes true on the first variant tap and is restored in onCreate; the adapter reads it
     * through Listener.isAnswered at bind and tap time.
     */
    private boolean answered = false;
    /**
     * Entry id taken from the arguments; stays 0 when the fragment has none.
     */
    private int itemId;

    /**
     * Keeps the entry id in the "id" argument, which onCreate reads back, so a card the system
     * recreates shows the same question.
     */
    public static Questioncard newInstance(int id){
        Questioncard q = new Questioncard();
        Bundle b = new Bundle();
        b.putInt("id", id);
        q.setArguments(b);

        return q;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        if(getArguments() != null){
            itemId = getArguments().getInt("id");
        }
        if(savedInstanceState != null){
            answered = savedInstanceState.getBoolean("answered");
        }

        db =  DatabaseHelper.newInstance(getContext(), null);

        // A null entry makes onCreateView hide the description and build no variants.
        dictItem = db.getItem(itemId, false, false);

        // wrong variants come from the question's language when two languages are supported; one
        // more than needed, as the question's own entry may come back among them
        randomDictItems = db.getItemsRandom(5, Configuration.isTwoLanguageSupport(getContext()) && dictItem != null ? dictItem.lang : -1, null);

        if (dictItem != null) {
            dictItem.description = getDescription(getActivity(), dictItem);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * The entry's body as HTML for display: decompressed when the dictionary is compressed, then
     * converted from DSL markup. Player shows its cards' descriptions through this too.
     */
    static String getDescription(Context context, DictItem dictItem) {
        // Stays empty if decompression throws, so the converter is then skipped and an empty
        // description is returned.
        String body = "";
        boolean compressorSupport = context.getResources().getBoolean(R.bool.compressor_support);

        // decompressing
        if (compressorSupport && !dictItem.isEdited && !dictItem.isAdded) {
            try {
                body = Helper.decompress(dictItem.body);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            body = new String(dictItem.body);
        }

        // parsing
        DslConverter converter = new DslConverter(context);

        // Blank bodies are returned unconverted.
        if (!body.trim().isEmpty()) {
            body = converter.convertBody(dictItem.title, body);
        }

        return body;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so a recreated card shows the answered state and a further tap advances
        // instead of scoring again.
        outState.putBoolean("answered", answered);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root;

        // Only a display turned 90 degrees selects the landscape layout.
        if(Configuration.getRotation(getContext()) == Surface.ROTATION_90) {
            root = inflater.inflate(R.layout.question_card_land, null);
        }else{
            root = inflater.inflate(R.layout.question_card, null);
        }

        descriptionText = root.findViewById(R.id.description_text_view);
        variantsRecycler = root.findViewById(R.id.variants_recycler_view);

        variantsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));



        if (dictItem != null) {
            String description = "";

            // In category mode the category title is put in italics before the description.
            if(Configuration.isCategoryModeEnabled(getContext()) && dictItem.categoryItem != null)
                description += "<i>" + dictItem.categoryItem.title + "</i><br><br>";

            description += dictItem.description;

            try
            {
                String accent = "\u0301";

                // normalized copy used only to split the text into words
                String cleared = description;
                // Whitespace variants and <br> become spaces, and the inner spaces of "a href" and
                // "font color" are joined with underscores so those tags are not cut apart by the
                // split below.
                cleared = cleared.replace("\t", " ");
                cleared = cleared.replace("\n\r", " ");
                cleared = cleared.replace("\n", " ");
                cleared = cleared.replace("<br>", " ");
                cleared = cleared.replace("\u2003", " ");
                cleared = cleared.replace("a href", "a_href");
                cleared = cleared.replace("font color", "font_color");
                cleared = cleared.replace("  ", " ");


                String[] words = cleared.split(" ");

                List<String> wordsToHide = new ArrayList<>();
                for (String word : words) {

                    // Undoing the underscores makes each word match the original description text
                    // again, which the replace further down relies on.
                    word = word.replace("a_href", "a href");
                    word = word.replace("font_color", "font color");

                    // Tags are stripped and the stress accent removed before comparing, so the raw
                    // word "<b>cat</b>" reads as "cat" and matches the title "Cat" regardless of
                    // case.
                    String wordWithoutTags = Html.fromHtml(word).toString().replace(accent, "");

                    if (wordWithoutTags.toLowerCase().equals(dictItem.title.toLowerCase()))
                        wordsToHide.add(word);
                }

                for (String word : wordsToHide) {
                    // Each matched raw word, tags included, is swapped everywhere for three red
                    // dots.
                    description = description.replace(word, "<font color='red'>\u25CF\u25CF\u25CF</font>");
                }

                // Removes any square-bracket spans left in the text; the lazy match turns "[a] x
                // [b]" into " x ".
                description = description.replaceAll("\\[.*?\\]", "");

            }
            catch (Exception e){


            }

            // This second pass also masks the title inside longer words, so "houses" becomes the
            // dots followed by "s"; titles of four characters or fewer are skipped, so "cat"
            // inside "catalog" stays visible.
            if (dictItem.title.length() > 4) {
                description = description.replace(dictItem.title, "<font color='red'>\u25CF\u25CF\u25CF</font>");
            }

            descriptionText.setText(Html.fromHtml(description));

            questionVariants = new ArrayList<>();


            if (randomDictItems != null && randomDictItems.size() > 0) {
                for (DictItem randomDictItem : randomDictItems) {
                    // Skips the entry itself and stops adding once four wrong variants are
                    // collected.
                    if (randomDictItem.id == dictItem.id || questionVariants.size() == 4) continue;

                    questionVariants.add(new QuestionVariant(randomDictItem.id, randomDictItem.title));
                }
            }

            // nextInt(size + 1) gives 0..size inclusive, so the correct answer can also land last.
            // With 4 wrong variants, index is 0..4 and the list grows to 5.
            int index = new Random().nextInt(questionVariants.size() + 1);

            // The entry itself becomes the only variant built with isCorrect true.
            questionVariants.add(index, new QuestionVariant(dictItem.id, dictItem.title, true));


            // Bridges the adapter's callbacks to the fragment's private handlers and exposes the
            // current answered flag.
            QuestionVariantAdapter adapter = new QuestionVariantAdapter(questionVariants, getContext(), new Listener() {
                @Override
                public void onVariantClicked(int index) {
                    Questioncard.this.onVariantClicked(index);
                }

                @Override
                public void onListenButtonClicked(int index) {
                    Questioncard.this.onListenButtonClicked(index);
                }

                @Override
                public boolean isAnswered() {
                    return answered;
                }

                @Override
                public boolean isSupportTTS() {
                    // TTS must be on, and on for the entry's language
                    return getActivity() != null && Configuration.isTtsSupport(getActivity()) && (dictItem.lang == 0 && Configuration.isTtsSupportFirstLang(getActivity())
                            || dictItem.lang == 1 && Configuration.isTtsSupportSecondLang(getActivity()));
                }
            });

            variantsRecycler.setAdapter(adapter);

        } else {
            descriptionText.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Advances through the parent QuizPlayer; does nothing when there is no parent fragment.
     */
    private void onNextBtnClicked(){
        if(getParentFragment() != null){
            ((QuizPlayer)getParentFragment()).goToNextQuestion();
        }
    }

    /**
     * The first tap scores the answer; any later tap advances to the next question, but only while
     * auto-advance is off, and otherwise does nothing here.
     */
    private void onVariantClicked(int index){

        if(answered) {
            if(getParentFragment() != null) {
                if (!((QuizPlayer) getParentFragment()).isAutoNextQuestionEnabled()) {
                    ((QuizPlayer) getParentFragment()).goToNextQuestion();
                }
            }
            return;
        }

        // Set before the bounds check, so a tap with an out-of-range index, such as -1 from a row
        // no longer in the adapter, still counts as answered without reporting a result.
        answered = true;

        if(questionVariants != null && questionVariants.size() > 0
                && index > -1 && index < questionVariants.size()
                && getParentFragment() != null) {
            boolean isCorrect = questionVariants.get(index).isCorrect;
            ((QuizPlayer)getParentFragment()).onQuestionAnswered(isCorrect);
        }

        // when auto-advance is off, show the hint about moving to the next question once
        if(getParentFragment() != null && !((QuizPlayer)getParentFragment()).isAutoNextQuestionEnabled() && !Configuration.isShowedQuizNextQuestionHint(getContext())) {
            Toast.makeText(getContext(), getString(R.string.quiz_next_question_hint), Toast.LENGTH_LONG).show();
            Configuration.setShowedQuizNextQuestionHint(getContext());
        }

    }

    /**
     * Passes the tapped variant's title with the question entry's language to QuizPlayer.listen;
     * out-of-range indices are ignored.
     */
    private void onListenButtonClicked(int index){
        if(questionVariants != null && questionVariants.size() > 0
                && index > -1 && index < questionVariants.size()
                && getParentFragment() != null){
            ((QuizPlayer)getParentFragment()).listen(questionVariants.get(index).title, dictItem.lang);
        }

    }


    /**
     * Binds one row per variant with a letter label taken from its position, choosing at bind time
     * between the slide-in and the result colours according to the listener's answered flag.
     */
    static class QuestionVariantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        List<QuestionVariant> variants;
        Context context;
        String[] alphabetLabels;
        Listener listener;

        public QuestionVariantAdapter(List<QuestionVariant> variants, Context context, Listener listener) {
            this.variants = variants;
            this.context = context;

            // Labels are looked up by position, so the array needs at least as many entries as
            // there are variants, up to five here.
            alphabetLabels = context.getResources().getStringArray(R.array.alpha_list);

            this.listener = listener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(context).inflate(R.layout.quiz_variant_item, parent, false);

            // Rows start invisible; the slide-in reveals them as it starts, or bind shows them
            // directly once answered.
            root.setVisibility(View.INVISIBLE);

            return new ItemHolder(root);

        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

            final QuestionVariant questionVariant = variants.get(position);

            final ItemHolder itemHolder = (ItemHolder) viewHolder;
            itemHolder.text.setText(questionVariant.title);
            itemHolder.indexText.setText(alphabetLabels[position]);

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read before forwarding the tap, because onVariantClicked flips the flag;
                    // reading it afterwards would make the first tap look like a repeat and skip
                    // the refresh.
                    boolean answered = listener.isAnswered();

                    if (listener != null) {
                        listener.onVariantClicked(viewHolder.getAdapterPosition());
                    }

                    // Marks the tapped row so the refresh below can colour it red when wrong.
                    questionVariant.isSelected = true;

                    // refresh card colours only on the first answer
                    if (!answered) {
                        notifyDataSetChanged();
                    }
                }
            });

            itemHolder.listenBtn.setVisibility(listener != null && listener.isSupportTTS() ?  View.VISIBLE : View.GONE);

            itemHolder.listenBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onListenButtonClicked(viewHolder.getAdapterPosition());
                    }
                }
            });

            if(!listener.isAnswered()){
                // animating cards
                ObjectAnimator animation = ObjectAnimator.ofFloat(itemHolder.itemView, "translationX", 500f, 0f);
                // Staggered by position: row 0 starts after 100 ms, row 4 after 500 ms, each
                // sliding in from 500 px to its place over 200 ms.
                animation.setStartDelay(position * 100 + 100);
                animation.setDuration(200);

                animation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        itemHolder.itemView.setVisibility(View.VISIBLE);
                    }
                });
                animation.start();
            }else{
                // A card recreated after its answer gets new rows, which no slide-in shows.
                itemHolder.itemView.setVisibility(View.VISIBLE);
                if(questionVariant.isCorrect){
                    itemHolder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.holo_green_light));
                    // Flickers between half and full opacity: 50 ms passes after a 50 ms offset,
                    // reversed and repeated twice, making three passes in all.
                    Animation blink = new AlphaAnimation(0.5f, 1f);
                    blink.setDuration(50);
                    blink.setStartOffset(50);
                    blink.setRepeatMode(Animation.REVERSE);
                    blink.setRepeatCount(2);

                    itemHolder.itemView.startAnimation(blink);
                }else if(questionVariant.isSelected) {
                    itemHolder.itemView.setBackgroundColor(context.getResources().getColor(android.R.color.holo_red_light));
                }
            }

        }

        @Override
        public int getItemCount() {
            return variants.size();
        }
    }

    /**
     * Caches the label, title and listen-button views found in one quiz_variant_item row.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder{

        public TextView indexText;
        public TextView text;
        public View listenBtn;

        public ItemHolder(View itemView) {
            super(itemView);

            indexText = itemView.findViewById(R.id.variant_index_text);
            text = itemView.findViewById(R.id.variant_text);
            listenBtn = itemView.findViewById(R.id.variant_listen_text);
        }
    }

    /**
     * Contract between the adapter and the fragment; the index arguments are adapter positions
     * from getAdapterPosition.
     */
    interface Listener{
        void onVariantClicked(int index);
        void onListenButtonClicked(int index);
        boolean isAnswered();
        boolean isSupportTTS();
    }

    /**
     * One answer choice: isCorrect is true only for the question's own entry, and isSelected is
     * set by the adapter when its row is tapped.
     */
    static class QuestionVariant{
        int id;
        String title;
        boolean isCorrect;
        boolean isSelected;

        public QuestionVariant(int id, String title) {
            this.id = id;
            this.title = title;
            this.isCorrect = false;
            this.isSelected = false;
        }

        public QuestionVariant(int id, String title, boolean isCorrect) {
            this.id = id;
            this.title = title;
            this.isCorrect = isCorrect;
            this.isSelected = false;
        }
    }
}
