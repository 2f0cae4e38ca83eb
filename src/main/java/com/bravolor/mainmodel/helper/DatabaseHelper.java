package com.bravolor.mainmodel.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bravolor.mainmodel.helper.training.Set;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's database: the dictionary (entries and their categories) and what the user keeps
 * (favorites, bookmarks, history, saved flashcard sets). Languages are 0 (first) and 1 (second);
 * 2, or any other value, asks for both.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String ITEM_QUERY = "SELECT i.id, i.title, i.body, i.lang, i.edited, i.added,"
            + " c.id, c.title FROM items i LEFT JOIN categories c ON c.id = i.category";

    /** The shipped dictionary's categories (id, title), children of the root (0). */
    private static final String[][] CATEGORIES = {{"1", "Animals"}, {"2", "Food"}};

    /** The shipped dictionary's entries: headword, language, category, body in DSL markup. */
    private static final String[][] ITEMS = {
            {"cat", "0", "1", "[m1][trn]Katze[/trn][/m1]\n[m2][ex]The ~ sleeps on the sofa.[/ex][/m2]"},
            {"dog", "0", "1", "[m1][trn]Hund[/trn][/m1]\n[m2][ex]A ~ barks at night.[/ex][/m2]"},
            {"horse", "0", "1", "[m1][b]noun[/b] [trn]Pferd[/trn][/m1]"},
            {"bread", "0", "2", "[m1][trn]Brot[/trn][/m1]\n[m2][ex]Fresh ~ from the baker.[/ex][/m2]"},
            {"apple", "0", "2", "[m1][trn]Apfel[/trn][/m1]\n[m2][ex]An ~ a day.[/ex][/m2]"},
            {"milk", "0", "2", "[m1][trn]Milch[/trn][/m1] [c]see also[/c] [ref]bread[/ref]"},
            {"Katze", "1", "1", "[m1][trn]cat[/trn][/m1]\n[m2][ex]Die ~ ist klein.[/ex][/m2]"},
            {"Hund", "1", "1", "[m1][trn]dog[/trn][/m1]\n[m2][ex]Der ~ bellt.[/ex][/m2]"},
            {"Pferd", "1", "1", "[m1][i]Substantiv[/i] [trn]horse[/trn][/m1]"},
            {"Brot", "1", "2", "[m1][trn]bread[/trn][/m1]\n[m2][ex]Das ~ ist frisch.[/ex][/m2]"},
            {"Apfel", "1", "2", "[m1][trn]apple[/trn][/m1]\n[m2][ex]Ein ~ am Tag.[/ex][/m2]"},
            {"Milch", "1", "2", "[m1][trn]milk[/trn][/m1] [c blue]siehe auch[/c] [ref]Brot[/ref]"}
    };

    private static DatabaseHelper instance;
    private final Context context;

    /**
     * The app's one helper, so that the database is opened once. The factory is handed to
     * SQLiteOpenHelper when the helper is made; null gives the default cursors.
     */
    public static synchronized DatabaseHelper newInstance(Context context, SQLiteDatabase.CursorFactory factory){
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new DatabaseHelper(application, factory);
        }
        return instance;
    }

    private DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, "dictionary.db", factory, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY, parent INTEGER, title TEXT)");
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY, title TEXT, body BLOB, lang INTEGER,"
                + " category INTEGER, edited INTEGER DEFAULT 0, added INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE favorites (item INTEGER UNIQUE)");
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, title TEXT, color INTEGER)");
        db.execSQL("CREATE TABLE bookmark_items (bookmark INTEGER, item INTEGER)");
        db.execSQL("CREATE TABLE history (item INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE sets (id INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("CREATE TABLE set_items (set_id INTEGER, item INTEGER)");
        for (String[] category : CATEGORIES) {
            db.execSQL("INSERT INTO categories (id, parent, title) VALUES (?, 0, ?)", category);
        }
        for (String[] item : ITEMS) {
            db.execSQL("INSERT INTO items (title, lang, category, body) VALUES (?, ?, ?, CAST(? AS BLOB))", item);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The entry with its category, or null. onlyEdited and onlyAdded look for it among the
     * entries that the user edited or added.
     */
    public DictItem getItem(int id, boolean onlyEdited, boolean onlyAdded){
        List<DictItem> items = getItems(ITEM_QUERY + " WHERE i.id = ?" + (onlyEdited ? " AND i.edited = 1" : "")
                + (onlyAdded ? " AND i.added = 1" : ""), String.valueOf(id));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Random entries, at most count (0 for all); null or empty categories means every category.
     */
    public List<DictItem> getItemsRandom(int count, int lang, List<Integer> categories){
        List<String> args = new ArrayList<>();
        String where = language(lang, args) + in("i.category", categories, args);
        args.add(limit(count));
        return getItems(ITEM_QUERY + " WHERE 1" + where + " ORDER BY RANDOM() LIMIT ?", args.toArray(new String[0]));
    }

    /**
     * The ids alone of random entries, filtered as in getItemsRandom: a set's source may be the
     * whole dictionary, whose bodies it does not need.
     */
    public List<Integer> getItemsIdRandom(int count, int lang, List<Integer> categories){
        List<String> args = new ArrayList<>();
        return getIds("SELECT i.id FROM items i WHERE 1" + language(lang, args)
                + in("i.category", categories, args) + " ORDER BY RANDOM()", count, args);
    }

    /**
     * The favorite entries in the order they were added.
     */
    public List<Integer> getFavoriteItemsId(int count, int lang){
        List<String> args = new ArrayList<>();
        return getIds("SELECT f.item FROM favorites f JOIN items i ON i.id = f.item WHERE 1"
                + language(lang, args) + " ORDER BY f.rowid", count, args);
    }

    /**
     * The entries of the given bookmarks (an empty list means every bookmark), each once.
     */
    public List<Integer> getBookmarkItemsId(List<Integer> bookmarkIds, int count, int lang){
        List<String> args = new ArrayList<>();
        String where = in("b.bookmark", bookmarkIds, args) + language(lang, args);
        return getIds("SELECT b.item FROM bookmark_items b JOIN items i ON i.id = b.item WHERE 1" + where
                + " GROUP BY b.item ORDER BY MIN(b.rowid)", count, args);
    }

    /**
     * The entries looked up since the cutoff in seconds (-1 or 0 for the whole history), each
     * once, newest first.
     */
    public List<Integer> getHistoryItemsId(int count, int since, int lang){
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(since));
        return getIds("SELECT h.item FROM history h JOIN items i ON i.id = h.item WHERE h.time >= ?"
                + language(lang, args) + " GROUP BY h.item ORDER BY MAX(h.time) DESC", count, args);
    }

    public int getHistoryCountByDate(int since){
        return getHistoryItemsId(0, since, 2).size();
    }

    public int getFavoritesCount(){
        return getFavoriteItemsId(0, 2).size();
    }

    public List<Bookmark> getBookmarks(){
        List<Bookmark> bookmarks = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT b.id, b.title, b.color, COUNT(DISTINCT bi.item)"
                + " FROM bookmarks b LEFT JOIN bookmark_items bi ON bi.bookmark = b.id GROUP BY b.id ORDER BY b.id", null);
        while (cursor.moveToNext()) {
            Bookmark bookmark = new Bookmark();
            bookmark.id = cursor.getInt(0);
            bookmark.title = cursor.getString(1);
            bookmark.color = cursor.getInt(2);
            bookmark.itemsCount = cursor.getInt(3);
            bookmarks.add(bookmark);
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * The parent's child categories, each with the number of its entries.
     */
    public List<DictItem> getCategories(CategoryItem parent){
        List<DictItem> categories = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT c.id, c.title, COUNT(i.id) FROM categories c"
                + " LEFT JOIN items i ON i.category = c.id WHERE c.parent = ? GROUP BY c.id ORDER BY c.id",
                new String[]{String.valueOf(parent.id)});
        while (cursor.moveToNext()) {
            CategoryItem category = new CategoryItem();
            category.id = cursor.getInt(0);
            category.title = cursor.getString(1);
            category.itemCount = cursor.getInt(2);
            categories.add(category);
        }
        cursor.close();
        return categories;
    }

    /**
     * Stores a flashcard set with its entries, in their order.
     */
    public void saveSet(String title, List<Integer> itemIds){
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("title", title);
        long id = db.insert("sets", null, values);
        for (Integer itemId : itemIds) {
            db.execSQL("INSERT INTO set_items (set_id, item) VALUES (?, ?)", new Object[]{id, itemId});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The saved sets (type 2, their source the id here).
     */
    public List<Set> getSets(){
        List<Set> sets = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, title FROM sets ORDER BY id", null);
        while (cursor.moveToNext()) {
            sets.add(new Set(2, cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();
        return sets;
    }

    public List<Integer> getSetItemsId(int setId){
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(setId));
        return getIds("SELECT s.item FROM set_items s JOIN items i ON i.id = s.item WHERE s.set_id = ?"
                + " ORDER BY s.rowid", 0, args);
    }

    private List<DictItem> getItems(String sql, String... args){
        List<DictItem> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            DictItem item = new DictItem();
            item.id = cursor.getInt(0);
            item.title = cursor.getString(1);
            item.body = cursor.getBlob(2);
            item.lang = cursor.getInt(3);
            item.isEdited = cursor.getInt(4) == 1;
            item.isAdded = cursor.getInt(5) == 1;
            if (!cursor.isNull(6)) {
                item.categoryItem = new CategoryItem();
                item.categoryItem.id = cursor.getInt(6);
                item.categoryItem.title = cursor.getString(7);
            }
            items.add(item);
        }
        cursor.close();
        return items;
    }

    private List<Integer> getIds(String sql, int count, List<String> args){
        args.add(limit(count));
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql + " LIMIT ?", args.toArray(new String[0]));
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    /** Filters on the entry's language for 0 and 1, not for any other value. */
    private static String language(int lang, List<String> args){
        if (lang != 0 && lang != 1) return "";
        args.add(String.valueOf(lang));
        return " AND i.lang = ?";
    }

    /** Filters the column on the ids; null or empty ids filter nothing. */
    private static String in(String column, List<Integer> ids, List<String> args){
        if (ids == null || ids.isEmpty()) return "";
        for (Integer id : ids) {
            args.add(String.valueOf(id));
        }
        return " AND " + column + " IN (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
    }

    /** SQLite's LIMIT: a count of 0 means no limit (-1). */
    private static String limit(int count){
        return String.valueOf(count > 0 ? count : -1);
    }
}
