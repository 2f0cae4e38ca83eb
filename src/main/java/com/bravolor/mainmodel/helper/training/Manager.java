/*
 * Runs a full-screen dialog that either builds a new flashcard set from a chosen source and stores
 * it, or previews a given set and launches a training or quiz session for it. onCreate reads the
 * mode, type and optional set from the arguments and preloads from DatabaseHelper only the counts
 * and lists that mode and source need. onCreateDialog then shows or hides the matching sections
 * and wires the listeners. Spinner changes, bookmark or category taps and checkbox changes store
 * the last choice through Configuration and recompute the shown item count in updateSourceLayout.
 * save() turns the choices into item ids and stores a named set, while run() copies them into a
 * Set subclass and replaces the host's dialog frame with a player.
 */
package com.bravolor.mainmodel.helper.training;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DialogTitle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.mainmodel.dialogs.BookmarkManagerAdapter;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for both buttons, the three spinners, the two order radio buttons and
 * the bookmark and category lists, so each callback branches on the view id or on the adapter
 * instance.
 */
public class Manager extends DialogFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, BookmarkManagerAdapter.Listener {

    public final static String TAG="set_manager";
    /**
     * Stored as ints in the arguments bundle under "mode" and "type". Mode chooses between
     * building a new set and previewing a given one, and type chooses whether run() opens Player
     * or QuizPlayer.
     */
    public final static int MODE_CREATE_NEW=2;
    public final static int MODE_PREVIEW=1;
    public final static int TYPE_TRAINING=1;
    public final static int TYPE_QUIZ=2;

    /**
     * Not a spinner position. run() passes it only for type-2 sets, so getSourceItemsCount falls
     * through to defaultItemCount.
     */
    private final static int SOURCE_TYPE_ITEM=-1;
    /**
     * These values must stay equal to the source spinner positions built by initSourceList.
     */
    private final static int SOURCE_TYPE_RANDOM=0;
    private final static int SOURCE_TYPE_FAVORITE=1;
    private final static int SOURCE_TYPE_BOOKMARK=2;
    private final static int SOURCE_TYPE_HISTORY=3;

    private int mode;
    private int type;
    /**
     * Set to 10 only when previewing a type-2 set. It is what getSourceItemsCount returns for
     * SOURCE_TYPE_ITEM and for unmatched cases, so a zero here makes run() report that no items
     * were found.
     */
    private int defaultItemCount=0;
    private int favoritesCount=0;
    /**
     * Filled by initHistories, one count per time window; getSourceItemsCount picks among them by
     * the history spinner position.
     */
    private int historyCountAll=0;
    private int historyCountDay=0;
    private int historyCountWeek=0;
    private int historyCountMonth=0;

    /**
     * Comes from the "set" argument. Preview mode needs it, because onCreate and onCreateDialog
     * dereference it without a null check. run() replaces it with a HistorySet, BookmarkSet or
     * RandomSet copy before handing it to a player.
     */
    private Set currentSet;
    /**
     * Taken once in onCreate, so the history counts shown and the history cutoffs later used by
     * run() and getItems are all measured from the same moment, even if the dialog stays open a
     * long time.
     */
    private long startTime;
    View orderLayout;
    View sourceLayout;
    View setNameEditTextLayout;
    View bookmarkSourceLayout;
    View categorySourceLayout;
    View historySourceLayout;
    View languageSelectorLayout;
    View ttsLayout;
    TextView sourceResultTextView;
    TextView maxCountTextView;
    RecyclerView recyclerView;
    RecyclerView categoryRecyclerView;
    EditText setCountEditText;
    EditText setTitleEditText;
    CheckBox ttsCheckBox;
    View automaticallyNextQuestionLayout;
    CheckBox automaticallyNextQuestionCheckBox;
    /**
     * Both adapters keep their selection keyed by item id, and id 0 stands for the synthetic "All"
     * entry placed first in each list.
     */
    BookmarkManagerAdapter bookmarkAdapter;
    BookmarkManagerAdapter categoryAdapter;
    private TextView setName;
    private View setNameLayout;
    private RadioButton setOrderTopDown;
    private RadioButton setOrderRandom;
    /**
     * Index 0 holds the "All" entry added by initBookmarks or initCategories; the remaining
     * entries come from the database.
     */
    List<Bookmark> bookmarks;
    List<DictItem> categories;
    AppCompatSpinner sourceSpinner;
    AppCompatSpinner historyTypeSpinner;
    AppCompatSpinner languageSpinner;
    DatabaseHelper databaseHelper;
    private DialogTitle dialogTitle;

    /**
     * Used without a set, so onCreate leaves currentSet null, which only create-new mode
     * tolerates.
     */
    public static Manager newInstance(int mode, int type) {
        Manager f = new Manager();
        Bundle b = new Bundle();
        b.putInt("mode",mode);
        b.putInt("type", type);
        f.setArguments(b);
        return f;
    }

    /**
     * Parcels the set into the arguments so it becomes currentSet in onCreate and is still there
     * when the fragment is re-created.
     */
    public static Manager newInstance(int mode, int type, Set set) {
        Manager f = new Manager();
        Bundle b = new Bundle();
        b.putInt("mode",mode);
        b.putInt("type", type);
        b.putInt("source", set.getSource());
        b.putParcelable("set",set);
        f.setArguments(b);
        return f;
    }

    /**
     * Preloads data before any view exists, because onCreateDialog and updateSourceLayout read
     * these lists and counts directly. Create-new mode loads everything, since the user can switch
     * sources. A type-1 preview loads only what its source code needs (-1 favorite, -2 bookmark,
     * -3 history, -4 random), and loads categories only when category mode is on. A type-2 preview
     * loads nothing and sets defaultItemCount to 10.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        startTime = System.currentTimeMillis();
        if(getArguments()!=null){
            mode = getArguments().getInt("mode");
            type = getArguments().getInt("type");
            currentSet = getArguments().getParcelable("set");
        }
        // Created before the mode branches because every init method below queries it.
        databaseHelper=DatabaseHelper.newInstance(getActivity(),null);
        if(mode==MODE_CREATE_NEW){
            initFavorite();
            initHistories();
            initBookmarks();
            initCategories();
        }else if(mode==MODE_PREVIEW){
            if(currentSet.getType() == 1){
                if(currentSet.getSource() == -1){
                    initFavorite();
                }else if(currentSet.getSource() == -2){
                    initBookmarks();
                }else if(currentSet.getSource() == -3){
                    initHistories();
                }else if(currentSet.getSource() == -4){
                    if(Configuration.isCategoryModeEnabled(getContext())){
                        initCategories();
                    }
                }
            }
            else if(currentSet.getType() == 2)
                defaultItemCount = 10;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the dialog content by hand from create_set_dialog, which supplies the title, both
     * buttons and every section. Preview mode hides the save button and the source pickers and
     * shows the order choice and the set name; create-new mode does the reverse. The window is
     * stretched to match its parent on both axes.
     */
    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View root = getActivity().getLayoutInflater().inflate(R.layout.create_set_dialog, null);
        sourceLayout = root.findViewById(R.id.source_layout);
        setNameEditTextLayout = root.findViewById(R.id.set_name_edit_text_layout);
        bookmarkSourceLayout = root.findViewById(R.id.bookmark_source_layout);
        categorySourceLayout = root.findViewById(R.id.category_source_layout);
        historySourceLayout = root.findViewById(R.id.history_source_layout);
        languageSelectorLayout = root.findViewById(R.id.language_selector_layout);
        ttsLayout = root.findViewById(R.id.tts_layout);
        ttsCheckBox = root.findViewById(R.id.tts_checkbox);
        sourceResultTextView = root.findViewById(R.id.source_result_text_view);
        recyclerView = root.findViewById(R.id.recycler_view);
        categoryRecyclerView = root.findViewById(R.id.category_recycler_view);
        maxCountTextView = root.findViewById(R.id.max_count);
        setCountEditText = root.findViewById(R.id.set_count);
        setTitleEditText = root.findViewById(R.id.set_title);
        automaticallyNextQuestionLayout = root.findViewById(R.id.automatically_next_question_layout);
        automaticallyNextQuestionCheckBox = root.findViewById(R.id.automatically_go_to_the_next_question_btn);
        orderLayout = root.findViewById(R.id.order_layout);
        setOrderTopDown = root.findViewById(R.id.order_top_down);
        setOrderRandom = root.findViewById(R.id.order_random);
        setNameLayout = root.findViewById(R.id.set_name_layout);
        setName = root.findViewById(R.id.set_name);
        Button saveBtn = root.findViewById(R.id.button2);
        Button runBtn = root.findViewById(R.id.button1);
        dialogTitle = root.findViewById(R.id.alertTitle);
        sourceSpinner = root.findViewById(R.id.source_compat_spinner);
        historyTypeSpinner = root.findViewById(R.id.history_type_compat_spinner);
        languageSpinner = root.findViewById(R.id.language_compat_spinner);
        // Each control gets its stored value before its listener is attached, so restoring state
        // neither fires onCheckedChanged nor writes the same value back.
        setOrderTopDown.setChecked(Configuration.getLastValue(getContext(),
                "last_flashcard_order_top_down",true));
        setOrderRandom.setChecked(Configuration.getLastValue(getContext(),
                "last_flashcard_order_random",false));
        setOrderTopDown.setOnCheckedChangeListener(this);
        setOrderRandom.setOnCheckedChangeListener(this);
        saveBtn.setOnClickListener(this);
        runBtn.setOnClickListener(this);
        // Tints only the run button's left compound drawable with the theme accent.
        changeViewColorToAccentColor(runBtn);
        ttsCheckBox.setChecked(Configuration.getLastValue(getContext(),
                "key_training_tts_state",true));
        ttsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Configuration.setLastValue(getContext(), "key_training_tts_state", isChecked);
            }
        });
        // The count is stored as raw text on every keystroke, so empty or non-numeric text is
        // stored too; run() and getItems fall back to 10 when it does not parse.
        setCountEditText.setText(Configuration.getLastValue(getContext(),
                "last_flashcard_count", "10"));
        setCountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Configuration.setLastValue(getContext(),
                        "last_flashcard_count", String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        automaticallyNextQuestionCheckBox.setChecked(Configuration.getLastValue(getContext(),
                "key_quiz_auto_next_question_state",true));
        automaticallyNextQuestionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Configuration.setLastValue(getContext(), "key_quiz_auto_next_question_state", isChecked);
            }
        });
        if(mode == MODE_PREVIEW){
            dialogTitle.setText(R.string.preview);
            saveBtn.setVisibility(View.GONE);
            // Text-to-speech is offered only for training runs on a device that Configuration
            // reports as supporting it, and the auto-advance option only for quizzes.
            ttsLayout.setVisibility((type == TYPE_TRAINING &&
                     Configuration.isTtsSupport(getContext())) ? View.VISIBLE : View.GONE);
            automaticallyNextQuestionLayout.setVisibility(type == TYPE_QUIZ ? View.VISIBLE : View.GONE);

            // A type-2 set is shown under its own title with no source controls; a type-1 set gets
            // a generated title naming its source.
            if(currentSet.getType() == 2){
                setName.setText(currentSet.getTitle());
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                runBtn.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditTextLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            }else if(currentSet.getType() == 1){
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                runBtn.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditTextLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
                // Each source code reveals only its own picker: bookmarks (-2) show the bookmark
                // list, history (-3) the time-window spinner, and random (-4) the language and
                // category pickers when Configuration enables them.
                if(currentSet.getSource() == -1){
                    initFavorite();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_favorite));
                }else if(currentSet.getSource() == -2){
                    bookmarkSourceLayout.setVisibility(View.VISIBLE);
                    initBookmarksLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_bookmark));
                }else if(currentSet.getSource() == -3){
                    historySourceLayout.setVisibility(View.VISIBLE);
                    initHistoryTypeList();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_history));
                }else if(currentSet.getSource() == -4){
                    // For the random source the max-count text and the order choice are hidden,
                    // and updateSourceLayout hides the max-count text again for this source.
                    languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? 
                                                     View.VISIBLE : View.GONE);
                    categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext()) ?
                                                    View.VISIBLE : View.GONE);
                    maxCountTextView.setVisibility(View.GONE);
                    orderLayout.setVisibility(View.GONE);
                    initLanguageList();
                    initCategoriesLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_random));
                }
                // Fills in the max-count text right away for every type-1 source, including
                // favorites, which wire no spinner that could trigger it.
                updateSourceLayout();
            }
        }
        else if(mode == MODE_CREATE_NEW){
            // Create-new mode opens with the source spinner at position 0, random. Once the
            // spinner reports its selection, onItemSelected runs updateSourceLayout to set the
            // per-source visibility.
            dialogTitle.setText(R.string.create_a_flashcard_set);
            orderLayout.setVisibility(View.GONE);
            setNameLayout.setVisibility(View.GONE);
            runBtn.setVisibility(View.GONE);
            sourceLayout.setVisibility(View.VISIBLE);
            setNameEditTextLayout.setVisibility(View.VISIBLE);
            ttsLayout.setVisibility(View.GONE);
            // The bookmark, history, language and category widgets are all prepared up front, so
            // switching sources only changes visibility.
            initBookmarksLayout();
            initSourceList();
            initHistoryTypeList();
            initLanguageList();
            initCategoriesLayout();
        }


        // A plain Dialog without a window title, since the layout carries its own DialogTitle;
        // tapping outside cancels it.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);

        //noinspection ConstantConditions
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Skipped entirely without two-language support, which leaves the spinner with no adapter or
     * listener; run() and getItems ignore its position in that case. Positions are 0 all, 1 first
     * language and 2 second language, and the last saved choice is restored.
     */
    private void initLanguageList() {
        if(!Configuration.isTwoLanguageSupport(getContext())) return;
        List<Integer> languageNames = new ArrayList<>();
        languageNames.add(R.string.all);
        languageNames.add(R.string.first_lang_desc);
        languageNames.add(R.string.second_lang_desc);
        languageSpinner.setAdapter(new CustomAdapter(getContext(), languageNames));
        languageSpinner.setSelection(Configuration.getLastValue(getContext(),
                "last_flashcard_language", 0));
        languageSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Positions 0 to 3 are day, week, month and all. The last saved position is applied first;
     * when a history set is being previewed, that set's own window then overrides it.
     */
    private void initHistoryTypeList() {
        List<Integer> names = new ArrayList<>();
        names.add(R.string.action_history_clear_items_day);
        names.add(R.string.action_history_clear_items_week);
        names.add(R.string.action_history_clear_items_month);
        names.add(R.string.action_history_clear_items_all);
        historyTypeSpinner.setAdapter(new CustomAdapter(getContext(), names));
        historyTypeSpinner.setSelection(Configuration.getLastValue(getContext(),
                "last_flashcard_history_type", 0));
        if(currentSet != null && currentSet instanceof Set.HistorySet){
            Set.HistorySet hs = (Set.HistorySet) currentSet;
            // history types 1..4 map to spinner positions day, week, month, all
            if(hs.historyType == 1) historyTypeSpinner.setSelection(0);
            else if (hs.historyType == 2) historyTypeSpinner.setSelection(1);
            else if (hs.historyType == 3) historyTypeSpinner.setSelection(2);
            else if (hs.historyType == 4) historyTypeSpinner.setSelection(3);
        }
        historyTypeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * The list order must match SOURCE_TYPE_RANDOM, SOURCE_TYPE_FAVORITE, SOURCE_TYPE_BOOKMARK and
     * SOURCE_TYPE_HISTORY (0 to 3), because updateSourceLayout and save() compare spinner
     * positions with those constants.
     */
    private void initSourceList() {
        List<Integer> sourceNames = new ArrayList<>();
        sourceNames.add(R.string.flashcard_set_random);
        sourceNames.add(R.string.flashcard_set_favorite);
        sourceNames.add(R.string.flashcard_set_bookmark);
        sourceNames.add(R.string.flashcard_set_history);
        sourceSpinner.setAdapter(new CustomAdapter(getContext(), sourceNames));
        sourceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Needs bookmarks already loaded by initBookmarks, and the adapter shows that list with "All"
     * first. A BookmarkSet with stored ids preselects those ids; otherwise only "All" (id 0)
     * starts selected.
     */
    private void initBookmarksLayout(){
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        bookmarkAdapter = new BookmarkManagerAdapter(getContext(),
                this, bookmarks);
        bookmarkAdapter.setAddingModeEnabled(false);
        if(currentSet != null && currentSet instanceof Set.BookmarkSet && ((Set.BookmarkSet) currentSet).bookmarks != null)
            for(int id : ((Set.BookmarkSet) currentSet).bookmarks){
                bookmarkAdapter.getSelectedIds().put(id, true);
            }
        else
            bookmarkAdapter.getSelectedIds().put(0, true);
        recyclerView.setAdapter(bookmarkAdapter);
    }

    /**
     * Runs only with category mode on and needs categories from initCategories. Each CategoryItem,
     * including "All", is copied into a Bookmark so the same BookmarkManagerAdapter can list
     * categories, and every copy gets color -1. Preselection follows the RandomSet's stored
     * category ids, otherwise "All".
     */
    private void initCategoriesLayout() {
        if(!Configuration.isCategoryModeEnabled(getContext())) return;
        categoryRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        categoryRecyclerView.setLayoutManager(layoutManager);
        List<Bookmark> items = new ArrayList<>();
        for(DictItem category : categories){
            CategoryItem item = (CategoryItem) category;
            Bookmark bookmark = new Bookmark();
            bookmark.id = item.id;
            bookmark.title = item.title;
            bookmark.itemsCount = item.itemCount;
            bookmark.color = -1;

            items.add(bookmark);
        }
        categoryAdapter = new BookmarkManagerAdapter(getContext(),
                this, items);
        categoryAdapter.setAddingModeEnabled(false);
        if(currentSet != null && currentSet instanceof Set.RandomSet && ((Set.RandomSet) currentSet).categories != null)
            for(int id : ((Set.RandomSet) currentSet).categories){
                categoryAdapter.getSelectedIds().put(id, true);
            }
        else
            categoryAdapter.getSelectedIds().put(0, true);
        categoryRecyclerView.setAdapter(categoryAdapter);
    }


    /**
     * button2 is the save button and button1 the run button, matching the ids looked up in
     * onCreateDialog.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.button2){
            save();
        }
        else if(v.getId()==R.id.button1){
            run();
        }
    }

    /**
     * The language and history choices are stored by position. A change on any of the three
     * spinners, the source spinner included, recomputes the visible sections and count.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if(adapterView.getId()==languageSpinner.getId()){
            Configuration.setLastValue(getContext(), "last_flashcard_language", position);
        }else if(adapterView.getId()==historyTypeSpinner.getId()){
            Configuration.setLastValue(getContext(), "last_flashcard_history_type", position);
        }
        updateSourceLayout();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Recomputes which source pickers are visible and the maximum count shown. In preview mode the
     * set fixes the source, so only the count is looked up. In create-new mode the source spinner
     * position decides which pickers show and whether a not-found message appears. For example,
     * history with the week window and historyCountWeek 0 shows creating_set_history_not_found and
     * passes 0 to the max-count text.
     */
    private void updateSourceLayout(){
        // Stays 10 only in the preview case where the set matches none of the branches.
        int maxCount=10;
        int sourcePosition;
        if(mode == MODE_PREVIEW){
            maxCountTextView.setVisibility(View.VISIBLE);
            if(currentSet.getType() == 2){
                sourcePosition = SOURCE_TYPE_RANDOM;
                maxCount = getSourceItemsCount(sourcePosition);
            }else if(currentSet.getSource() == -1){
                sourcePosition = SOURCE_TYPE_FAVORITE;
                maxCount = getSourceItemsCount(sourcePosition);
            }else if(currentSet.getSource() == -3){
                sourcePosition = SOURCE_TYPE_HISTORY;
                maxCount = getSourceItemsCount(sourcePosition);
            }else if(currentSet.getSource() == -2){
                sourcePosition = SOURCE_TYPE_BOOKMARK;
                maxCount = getSourceItemsCount(sourcePosition);
            }else if(currentSet.getSource() == -4) {
                sourcePosition = SOURCE_TYPE_RANDOM;
                maxCount = getSourceItemsCount(sourcePosition);
                // the random source has no real count to show, as when creating a set
                maxCountTextView.setVisibility(View.GONE);
            }
        }
        else if(mode == MODE_CREATE_NEW){
            sourcePosition = sourceSpinner.getSelectedItemPosition();
            int bookmarkCount;
            if (sourcePosition == SOURCE_TYPE_FAVORITE) {
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
                if(getSourceItemsCount(sourcePosition) == 0)
                    sourceResultTextView.setText(R.string.creating_set_favorite_not_found);
                sourceResultTextView.setVisibility(getSourceItemsCount(sourcePosition) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
            } else if (sourcePosition == SOURCE_TYPE_BOOKMARK) {
                historySourceLayout.setVisibility(View.GONE);
                bookmarkCount = 0;
                // Counts only real bookmarks (id > 0), so the picker stays hidden when the list
                // holds just the "All" entry.
                for (Bookmark bookmark : bookmarks) {
                    if (bookmark.id > 0) bookmarkCount++;
                }
                if(getSourceItemsCount(sourcePosition) == 0)
                    sourceResultTextView.setText(R.string.creating_set_bookmark_not_found);
                sourceResultTextView.setVisibility(getSourceItemsCount(sourcePosition) > 0 ? View.GONE : View.VISIBLE);
                bookmarkSourceLayout.setVisibility(bookmarkCount == 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            } else if (sourcePosition == SOURCE_TYPE_HISTORY) {
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.VISIBLE);
                categorySourceLayout.setVisibility(View.GONE);
                if(getSourceItemsCount(sourcePosition) == 0)
                    sourceResultTextView.setText(R.string.creating_set_history_not_found);
                sourceResultTextView.setVisibility(getSourceItemsCount(sourcePosition) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
            }else if(sourcePosition == SOURCE_TYPE_RANDOM){
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                sourceResultTextView.setVisibility(View.GONE);
                maxCountTextView.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? 
                                                 View.VISIBLE : View.GONE);
                categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext()) ?
                        View.VISIBLE : View.GONE);
            }
            // Taken after the visibility update. For random this is the fixed 1000 ceiling, even
            // though the max-count text is hidden.
            maxCount = getSourceItemsCount(sourcePosition);
        }
        // maxCount is passed as a string argument into the create_set_dialog_max_count format.
        maxCountTextView.setText(getString(R.string.create_set_dialog_max_count, maxCount+""));
    }

    /**
     * Maps a source constant to an item count. Favorites and history use counts preloaded in
     * onCreate. Bookmarks query the database with the selected real bookmark ids, leaving out
     * "All" (id 0). Random returns the 1000 ceiling that run() also applies. SOURCE_TYPE_ITEM, and
     * history with no matching spinner position, fall through to defaultItemCount. Example:
     * history with spinner position 1 returns historyCountWeek.
     */
    private int getSourceItemsCount(int sourcePosition){
        if(sourcePosition == SOURCE_TYPE_FAVORITE)
            return favoritesCount;
        else if (sourcePosition == SOURCE_TYPE_BOOKMARK){
            List<Integer> bookmarkIds = new ArrayList<>();
            for (Bookmark bookmark : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id) && bookmark.id>0) {
                    bookmarkIds.add(bookmark.id);
                }
            }
            // Only the size of the returned id list is used. 0 is passed where getItems passes the
            // requested count.
            return databaseHelper.getBookmarkItemsId(bookmarkIds, 0, 2).size();
        }else if(sourcePosition == SOURCE_TYPE_HISTORY){
            if(historyTypeSpinner.getSelectedItemPosition() == 0)
                return historyCountDay;
            else if(historyTypeSpinner.getSelectedItemPosition() == 1 )
                return historyCountWeek;
            else if(historyTypeSpinner.getSelectedItemPosition() == 2 )
                return historyCountMonth;
            else if(historyTypeSpinner.getSelectedItemPosition() == 3 )
                return historyCountAll;
        }
        if(sourcePosition == SOURCE_TYPE_RANDOM) return 1000; 
        else return defaultItemCount;

    }

    /**
     * Handles only the two order radio buttons; the TTS and auto-advance checkboxes have their own
     * listeners.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only the button being checked acts, and it unchecks the other. That setChecked(false)
        // re-enters this listener with isChecked false and is ignored, so the two buttons stay mutually
        // exclusive without looping, and both keys are saved.
        if(compoundButton.getId() == setOrderTopDown.getId() && isChecked){
            setOrderRandom.setChecked(false);
            Configuration.setLastValue(getContext(), "last_flashcard_order_top_down", true);
            Configuration.setLastValue(getContext(), "last_flashcard_order_random", false);

        }else if(compoundButton.getId() == setOrderRandom.getId() && isChecked){
            setOrderTopDown.setChecked(false);
            Configuration.setLastValue(getContext(), "last_flashcard_order_top_down", false);
            Configuration.setLastValue(getContext(), "last_flashcard_order_random", true);
        }
    }

    /**
     * Keeps "All" (position 0) exclusive of specific entries in whichever list was tapped. Tapping
     * "All" clears every selection and reselects only it; tapping any other entry drops "All" if
     * it was selected. The count is recomputed afterwards, because the chosen bookmarks change it.
     */
    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter,
                                           int position) {
        if(adapter == bookmarkAdapter){
            if(position == 0){
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            }else{
                // Only the "All" row is refreshed here, and only when it was selected.
                if(bookmarkAdapter.getSelectedIds().get(0)){
                    bookmarkAdapter.getSelectedIds().put(0, false);
                    bookmarkAdapter.notifyItemChanged(0);
                }
            }
        }
        else if(adapter == categoryAdapter){
            if(position == 0){
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            }else{
                if(categoryAdapter.getSelectedIds().get(0)){
                    categoryAdapter.getSelectedIds().put(0, false);
                    categoryAdapter.notifyItemChanged(0);
                }
            }
        }

        updateSourceLayout();
    }

    /**
     * Finalises the previewed set from the dialog's controls and starts it. The count is held to
     * 1..1000, and order, TTS, title and the source-specific settings are copied in. The run stops
     * with a toast when the chosen source has no items. Otherwise the dialog dismisses itself,
     * puts Player or QuizPlayer into the host's dialog frame, logs an event and asks the host to
     * load an interstitial ad.
     */
    private void run(){
        int maxCount=10;
        // Unparseable text keeps the default 10. For example, "" or "abc" runs 10 items, "0" or
        // "-3" shows the error, and "5000" is capped to 1000.
        try {
            maxCount = Integer.parseInt(setCountEditText.getText().toString());
        }catch (NumberFormatException ex){
        }

       if(maxCount<1) {
           setCountEditText.setError(getString(R.string.the_count_can_not_be_zero));
           return;
       }

        maxCount = Math.min(maxCount, 1000);
        currentSet.setCount(maxCount);
        // Order code 1 means random and 2 means top-down.
        currentSet.setOrder(setOrderRandom.isChecked()
                         ? 1 : 2);

        // TTS is on only when the device supports it and the box is checked; the box is read even
        // for quizzes, where its row is hidden.
        currentSet.setAutomaticallyTTS(Configuration.isTtsSupport(getContext())
                && ttsCheckBox.isChecked());

        // For type-1 sets this is the generated label naming the source, as set in onCreateDialog.
        currentSet.setTitle(setName.getText().toString());
        int maxItemsCount;
        // Each branch fetches the item count used by the empty check below. For history, bookmark
        // and random sources it also replaces currentSet with a typed copy carrying that source's
        // settings.
        if(currentSet.getType() == 2){
            maxItemsCount = getSourceItemsCount(SOURCE_TYPE_ITEM);
        }
        else if(currentSet.getSource() == -1){
            maxItemsCount = getSourceItemsCount(SOURCE_TYPE_FAVORITE);
        }
        else if(currentSet.getSource() == -3) {
            maxItemsCount = getSourceItemsCount(SOURCE_TYPE_HISTORY);
            // Positions 0, 1 and 2 become history types 1, 2 and 3, and any other position,
            // including no selection, becomes 4.
            Set.HistorySet historySet = new Set.HistorySet(currentSet);
            if(historyTypeSpinner.getSelectedItemPosition() == 0)
                historySet.historyType = 1;
            else if(historyTypeSpinner.getSelectedItemPosition() == 1)
                historySet.historyType = 2;
            else if(historyTypeSpinner.getSelectedItemPosition() == 2)
                historySet.historyType = 3;
            else
                historySet.historyType = 4;
            // The cutoff is in seconds: startTime in milliseconds minus 1, 7 or 30 days, divided
            // by 1000 before the int cast. Example: a startTime of 1,700,000,000,000 gives a day
            // cutoff of 1,699,913,600. The all window uses -1.
            if(historySet.historyType == 1)
                historySet.timeInterval = (int)((startTime - 86400000L)/1000L);
            else if(historySet.historyType == 2)
                historySet.timeInterval =
                        (int)((startTime - 604800000L)/1000L);
            else if(historySet.historyType == 3)
                historySet.timeInterval =
                           (int)((startTime - 2592000000L)/1000L);
            else historySet.timeInterval = -1;
            // The typed copy replaces currentSet, so the player and the tracking below both see
            // it.
            currentSet = historySet;
        }
        else if(currentSet.getSource() == -2){
            maxItemsCount = getSourceItemsCount(SOURCE_TYPE_BOOKMARK);
            // Only real bookmarks (id > 0) are stored, so with only "All" selected the stored list
            // is empty.
            Set.BookmarkSet bookmarkSet = new Set.BookmarkSet(currentSet);
            List<Integer> bookmarkIds = new ArrayList<>();
            for(Bookmark bookmark: bookmarks){
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id) && bookmark.id>0) {
                    bookmarkIds.add(bookmark.id);
                }
            }
            bookmarkSet.bookmarks = bookmarkIds;
            currentSet = bookmarkSet;
        }
        else if(currentSet.getSource() == -4){
            maxItemsCount = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            Set.RandomSet randomSet = new Set.RandomSet(currentSet);
            // Language position 1 becomes 0 and position 2 becomes 1. "All", or any other
            // position, becomes 2, and so does every case without two-language support.
            randomSet.language = Configuration.isTwoLanguageSupport(getContext())
                    ? (languageSpinner.getSelectedItemPosition() == 1
                       ? 0 :
                   languageSpinner.getSelectedItemPosition() == 2
                  ? 1 : 2)
                 : 2;
            // Without category mode, randomSet.categories is not assigned here.
            if(Configuration.isCategoryModeEnabled(getContext())) {
                List<Integer> categoryIds = new ArrayList<>();
                for (DictItem category : categories) {
                    CategoryItem item = (CategoryItem) category;
                    if (categoryAdapter.getSelectedIds().get(item.id) && item.id > 0) {
                        categoryIds.add(item.id);
                    }
                }
                randomSet.categories = categoryIds;
            }
            currentSet = randomSet;
        }
        else {
            // Sources outside -1..-4 skip the empty check by using 1.
            maxItemsCount = 1;
        }

        // Zero items keeps the dialog open with a toast instead of starting an empty session.
        if(maxItemsCount==0){
            Toast.makeText(getContext(), getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is dismissed before the transaction. getActivity() is cast to ComponentBox,
        // so the host must be one.
        dismiss();
        ComponentBox act = (ComponentBox) getActivity();
        if(type == TYPE_TRAINING){
            Player trainingDialog = Player.newInstance(currentSet);

            // A failing commit, such as one made after the host saved its state, is only printed;
            // the dialog is already gone by then.
            try {
                getFragmentManager().beginTransaction()
                        .replace(act.getDialogFrameLayout().getId(),
                                trainingDialog, act.getDialogFrameLayoutTag())
                        .commit();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else if(type == TYPE_QUIZ){
            // Stored in the set's variable bundle before QuizPlayer.newInstance receives the set.
            currentSet.getVariableBundle().putBoolean("auto_next_question",
                                                 automaticallyNextQuestionCheckBox.isChecked());

            QuizPlayer quizDialog = QuizPlayer.newInstance(currentSet);
            try {
                getFragmentManager().beginTransaction()
                        .replace(act.getDialogFrameLayout().getId(),
                                quizDialog, act.getDialogFrameLayoutTag())
                        .commit();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // The event label follows the concrete class of currentSet after the conversions above.
        // The value is the clamped requested count, not the number of available items.
        if(currentSet instanceof Set.HistorySet)
            Helper.trackEvent(type == TYPE_TRAINING ? "training" : "quiz",
                    "run", "history_set", maxCount);
        else if(currentSet instanceof Set.BookmarkSet)
            Helper.trackEvent(type == TYPE_TRAINING ? "training" : "quiz",
                    "run", "bookmark_set", maxCount);
        else if(currentSet instanceof Set.RandomSet)
            Helper.trackEvent(type == TYPE_TRAINING ? "training" : "quiz",
                    "run", "random_set", maxCount);
        else if(currentSet instanceof Set.FavoriteSet)
            Helper.trackEvent(type == TYPE_TRAINING ? "training" : "quiz",
                    "run", "favorite_set", maxCount);
        else
            Helper.trackEvent(type == TYPE_TRAINING ? "training" : "quiz",
                    "run", "custom_set", maxCount);

        if(getActivity() != null && getActivity() instanceof ComponentBox){
            ((ComponentBox)getActivity()).loadInterstitialAd();
        }
    }

    /**
     * Builds a new set in create-new mode. It maps the source spinner to a source code, gathers
     * item ids and stores them under the typed title. An empty result keeps the dialog open with a
     * toast.
     */
    private void save(){
        int source = -4;
        // Spinner positions map to the negative source codes used by sets: random -4, favorite
        // -1, bookmark -2, history -3.
        if (sourceSpinner.getSelectedItemPosition() == SOURCE_TYPE_FAVORITE) {
            source = -1;
        }else if(sourceSpinner.getSelectedItemPosition() == SOURCE_TYPE_HISTORY){
            source = -3;
        }
        else if(sourceSpinner.getSelectedItemPosition() == SOURCE_TYPE_BOOKMARK){
            source = -2;
        }
        List<Integer> items = getItems(source);
        if(items.size()==0){
            Toast.makeText(getContext(), getString(R.string.creating_set_not_found),
                    Toast.LENGTH_SHORT).show();
        }else{
            databaseHelper.saveSet(setTitleEditText.getText().toString(), items);
            dismiss();
        }
    }

    /**
     * Resolves the current source choices into concrete item ids, limited to the requested count
     * capped at 1000. A previewed type-2 set yields an empty list, and so does any source other
     * than -1..-4, because result starts empty.
     */
    private List<Integer> getItems(int source){
        int maxCount;
        // Unparseable text falls back to 10; for example, "abc" gives 10 and "2500" becomes 1000.
        try {
            maxCount = Integer.parseInt(setCountEditText.getText().toString());
        }catch (NumberFormatException ex){
            maxCount=10;
        }

        maxCount = Math.min(maxCount, 1000);

        List<Integer> result=new ArrayList<>();
        if(mode==Manager.MODE_PREVIEW && currentSet.getType()==2)
            return result;
        if(source==-1){
            result = databaseHelper.getFavoriteItemsId(
                    maxCount, 2);
        }else if(source ==-2){
            List<Integer> bookmarkIds = new ArrayList<>();
            for (Bookmark bookmark: bookmarks){
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id) && bookmark.id>0) {
                    bookmarkIds.add(bookmark.id);
                }
            }
            result = databaseHelper.getBookmarkItemsId(bookmarkIds, maxCount,
                                           2);
        }
        else if(source ==-3){
            // These cutoffs match the ones run() stores on a HistorySet. The all window, and any
            // other position, leave -1.
            int timeInterval=-1;
            if(historyTypeSpinner.getSelectedItemPosition() == 0)
                timeInterval = (int)((startTime - 86400000L)/1000L);
            else if(historyTypeSpinner.getSelectedItemPosition() == 1)
                timeInterval =
                        (int)((startTime - 604800000L)/1000L);
            else if(historyTypeSpinner.getSelectedItemPosition() == 2)
                timeInterval =
                        (int)((startTime - 2592000000L)/1000L);
            result = databaseHelper.getHistoryItemsId(maxCount, timeInterval, 2);
        }else if(source == -4){
            // null, not an empty list, is passed when category mode is off. With category mode on
            // and only "All" selected, the list is empty.
            List<Integer> categoryIds = null;
            if(Configuration.isCategoryModeEnabled(getContext())) {
                categoryIds = new ArrayList<>();
                for (DictItem category : categories) {
                    CategoryItem item = (CategoryItem) category;
                    if (categoryAdapter.getSelectedIds().get(item.id) && item.id > 0) {
                        categoryIds.add(item.id);
                    }
                }
            }
            // Language positions 1 and 2 query languages 0 and 1. "All", any other position, or no
            // two-language support queries 2.
            result = Configuration.isTwoLanguageSupport(getContext())
                   ? (languageSpinner.getSelectedItemPosition() == 1
                   ? databaseHelper.getItemsIdRandom(maxCount, 0, categoryIds) :
                languageSpinner.getSelectedItemPosition() == 2
                ? databaseHelper.getItemsIdRandom(maxCount, 1, categoryIds) :
           databaseHelper.getItemsIdRandom(maxCount, 2, categoryIds))
               : databaseHelper.getItemsIdRandom(maxCount, 2, categoryIds);
        }
        return result;
    }

    /**
     * Loads bookmarks and prepends a synthetic "All" entry with id 0 whose item count is the sum
     * over all bookmarks; for example, bookmarks with 3 and 5 items give "All" 8. The list from
     * getBookmarks is modified in place, so it must accept add(0, ...).
     */
    private void initBookmarks(){
        bookmarks = databaseHelper.getBookmarks();
        Bookmark allBookmark = new Bookmark();
        allBookmark.title = getString(R.string.all);
        allBookmark.id = 0;
        int count=0;
        for(Bookmark bookmark: bookmarks){
            count += bookmark.itemsCount;
        }
        allBookmark.itemsCount = count;
        bookmarks.add(0, allBookmark);
    }

    /**
     * Same pattern for root-level categories: an "All" CategoryItem with id 0 and the summed
     * itemCount is inserted at index 0. Every entry is later cast to CategoryItem.
     */
    private void initCategories(){
        categories = databaseHelper.getCategories(CategoryItem.root());
        CategoryItem allCategory = new CategoryItem();
        allCategory.title = getString(R.string.all);
        allCategory.id = 0;
        int count=0;
        for(DictItem category: categories){
            CategoryItem item = (CategoryItem) category;
            count += item.itemCount;
        }
        allCategory.itemCount = count;
        categories.add(0, allCategory);
    }

    /**
     * A cutoff of 0 counts all history. The others count entries after startTime minus 1, 7 or 30
     * days, expressed in seconds.
     */
    private void initHistories(){
        historyCountAll = databaseHelper.getHistoryCountByDate(0);
        historyCountDay = databaseHelper.getHistoryCountByDate(
                (int)((startTime - 86400000L)/1000L));
        historyCountWeek = databaseHelper.getHistoryCountByDate(
                (int)((startTime - 604800000L)/1000L));
        historyCountMonth = databaseHelper.getHistoryCountByDate(
                (int)((startTime - 2592000000L)/1000L));
    }

    /**
     * Used only for the favorite source, where this count is the whole available total.
     */
    private void initFavorite(){
        favoritesCount = databaseHelper.getFavoritesCount();
    }

    /**
     * Index 0 of getCompoundDrawables() is the left drawable, and a button without one is left
     * untouched. SRC_ATOP keeps the icon's shape and paints it in the accent colour.
     */
    private void changeViewColorToAccentColor(Button v){
        Drawable[] compoundDrawables = v.getCompoundDrawables();
        if(compoundDrawables[0] != null){
            int color = Helper.getColorFromAttr(getContext(), R.attr.colorAccent);
            compoundDrawables[0].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Spinner adapter whose items are string resource ids. Callers rely only on positions, so
     * getItem returns null and getItemId returns 0. BaseAdapter's dropdown view falls back to
     * getView, so the same row layout serves both the closed spinner and its list.
     */
    public static class CustomAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<Integer> items;
        Context context;

        public CustomAdapter(Context context, List<Integer> items){
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. setText receives
            // a resource id, so the label is resolved from string resources.
            convertView = inflater.inflate(R.layout.spinner_card_view_item, null);
            ((TextView)convertView.findViewById(R.id.text1)).setText(items.get(position));
            return convertView;
        }
    }

}
