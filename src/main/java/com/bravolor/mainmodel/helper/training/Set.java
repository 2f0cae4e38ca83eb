/*
 * Describes a flashcard set and produces the entry ids that a player shows from it. of() turns a
 * type and source into the matching kind, and each kind overrides getSourceItemIds to ask
 * DatabaseHelper for its own entries. getItemIds then applies order and count on top of that list.
 * Parcelling writes the common fields with type and source first, and each kind appends its own
 * after them. CREATOR reads type and source back first, so that of() can rebuild the same kind
 * before the rest is read in the same order.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravolor.mainmodel.helper.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A flashcard set. Type 1 is dynamic, its source -1 favorite, -2 bookmark, -3 history or
 * -4 random; type 2 is a saved set, its source the set's id in the database. Order 1 is random,
 * 2 top-down.
 */
public class Set implements Parcelable {

    private int type;
    private int source;
    private int count;
    private int order;
    private boolean automaticallyTTS;
    private String title;
    /**
     * Extra per-set options that travel with the set through a Parcel, such as a boolean stored
     * under auto_next_question.
     */
    private Bundle variableBundle = new Bundle();

    public Set(int type, int source, String title) {
        this.type = type;
        this.source = source;
        this.title = title;
    }

    /**
     * Copies every field so that a kind can wrap a plain set built by of(); the Bundle object
     * itself is shared with the given set, not copied.
     */
    public Set(Set set) {
        this(set.type, set.source, set.title);
        count = set.count;
        order = set.order;
        automaticallyTTS = set.automaticallyTTS;
        variableBundle = set.variableBundle;
    }

    /**
     * The set of the kind that its type and source name.
     */
    public static Set of(int type, int source, String title) {
        // Only type 1 with a source from -1 to -4 gets a kind. Every other pair, such as of(2, 7,
        // "Mine"), stays a plain Set that reads db.getSetItemsId(7). For of(1, -3, "History") the
        // plain set is built first and then wrapped by HistorySet's copy constructor.
        Set set = new Set(type, source, title);
        if (type != 1) return set;
        if (source == -1) return new FavoriteSet(set);
        if (source == -2) return new BookmarkSet(set);
        if (source == -3) return new HistorySet(set);
        if (source == -4) return new RandomSet(set);
        return set;
    }

    /**
     * The entry ids that a player shows: at most count of them, shuffled for order 1.
     */
    public ArrayList<Integer> getItemIds(DatabaseHelper db) {
        List<Integer> ids = getSourceItemIds(db);
        // Shuffles the source list in place before cutting it, so a random set draws from all
        // source entries rather than always the first ones. Any order other than 1, including the
        // default 0, keeps the source order.
        if (order == 1) Collections.shuffle(ids);
        // Caps the count at the list size: with 12 source ids, count 10 gives ten ids and count
        // 1000 gives all twelve. Count 0, the default until setCount is called, gives an empty
        // list, and a negative count makes subList throw. Copying the sublist gives the caller a
        // list of its own rather than a view.
        return new ArrayList<>(ids.subList(0, Math.min(count, ids.size())));
    }

    /**
     * Every entry id of the set's source, in the source's order.
     */
    List<Integer> getSourceItemIds(DatabaseHelper db) {
        // Plain sets read a saved set, whose source is its database id; the dynamic kinds override
        // this.
        return db.getSetItemsId(source);
    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isAutomaticallyTTS() {
        return automaticallyTTS;
    }

    public void setAutomaticallyTTS(boolean automaticallyTTS) {
        this.automaticallyTTS = automaticallyTTS;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bundle getVariableBundle() {
        return variableBundle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type and source must come first and in this order, because CREATOR reads them before
        // anything else to choose the kind; subclasses append their fields after the bundle.
        dest.writeInt(type);
        dest.writeInt(source);
        dest.writeInt(count);
        dest.writeInt(order);
        // The flag travels as an int, 1 for true and 0 for false, which readFromParcel compares
        // with 1.
        dest.writeInt(automaticallyTTS ? 1 : 0);
        dest.writeString(title);
        dest.writeBundle(variableBundle);
    }

    /**
     * Reads the fields that follow type and source, in the order writeToParcel wrote them;
     * overriding kinds call this first and then read their own fields.
     */
    void readFromParcel(Parcel in) {
        count = in.readInt();
        order = in.readInt();
        automaticallyTTS = in.readInt() == 1;
        title = in.readString();
        variableBundle = in.readBundle(getClass().getClassLoader());
    }

    /** Serves every kind: the type and source written first pick the kind to read. */
    public static final Creator<Set> CREATOR = new Creator<Set>() {
        @Override
        public Set createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first int read is the type and the
            // second the source; the null title is replaced by readFromParcel.
            Set set = of(in.readInt(), in.readInt(), null);
            set.readFromParcel(in);
            return set;
        }

        @Override
        public Set[] newArray(int size) {
            return new Set[size];
        }
    };

    /**
     * Reads the favorites; its fields and parcelling are inherited unchanged.
     */
    public static class FavoriteSet extends Set {

        public FavoriteSet(Set set) {
            super(set);
        }

        @Override
        List<Integer> getSourceItemIds(DatabaseHelper db) {
            return db.getFavoriteItemsId(0, 2);
        }
    }

    public static class BookmarkSet extends Set {
        /** The chosen bookmarks' ids; empty for every bookmark. */
        public List<Integer> bookmarks;

        public BookmarkSet(Set set) {
            super(set);
        }

        @Override
        List<Integer> getSourceItemIds(DatabaseHelper db) {
            // Passes the chosen bookmark ids straight to the query; the list stays null when a
            // BookmarkSet is built by of() and nothing sets it.
            return db.getBookmarkItemsId(bookmarks, 0, 2);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Appended after the common fields, so readFromParcel must read it after super's
            // fields.
            dest.writeList(bookmarks);
        }

        @Override
        void readFromParcel(Parcel in) {
            super.readFromParcel(in);
            bookmarks = in.readArrayList(null);
        }
    }

    public static class HistorySet extends Set {
        /** 1 day, 2 week, 3 month, 4 all. */
        public int historyType;
        /** The cutoff in seconds; -1 for the whole history. */
        public int timeInterval;

        public HistorySet(Set set) {
            super(set);
        }

        @Override
        List<Integer> getSourceItemIds(DatabaseHelper db) {
            // The cutoff is passed through as it is, and -1 asks for the whole history;
            // historyType plays no part in the query.
            return db.getHistoryItemsId(0, timeInterval, 2);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(historyType);
            dest.writeInt(timeInterval);
        }

        @Override
        void readFromParcel(Parcel in) {
            super.readFromParcel(in);
            historyType = in.readInt();
            timeInterval = in.readInt();
        }
    }

    public static class RandomSet extends Set {
        /** 0 first language, 1 second, 2 both. */
        public int language;
        /** The chosen categories' ids; empty or null for every category. */
        public List<Integer> categories;

        public RandomSet(Set set) {
            super(set);
        }

        @Override
        List<Integer> getSourceItemIds(DatabaseHelper db) {
            // A first argument of 0 lets the query return every matching entry, which getItemIds
            // then shuffles and cuts; language and categories narrow the match.
            return db.getItemsIdRandom(0, language, categories);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(language);
            dest.writeList(categories);
        }

        @Override
        void readFromParcel(Parcel in) {
            super.readFromParcel(in);
            language = in.readInt();
            categories = in.readArrayList(null);
        }
    }
}
