package com.bravolor.mainmodel.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.model.R;

import java.util.List;

/**
 * A list of bookmarks to pick from, each row its title, entry count and whether it is selected.
 * The selection is keyed by bookmark id; a tap flips it and tells the Listener.
 */
public class BookmarkManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position);
    }

    private final Context context;
    private final Listener listener;
    private final List<Bookmark> bookmarks;
    private final SparseBooleanArray selectedIds = new SparseBooleanArray();

    public BookmarkManagerAdapter(Context context, Listener listener, List<Bookmark> bookmarks) {
        this.context = context;
        this.listener = listener;
        this.bookmarks = bookmarks;
    }

    /**
     * Picking is this list's only mode: there is no adding mode to turn on or off.
     */
    public void setAddingModeEnabled(boolean enabled) {
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.bookmark_manager_item, parent, false);
        return new RecyclerView.ViewHolder(root) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        Bookmark bookmark = bookmarks.get(position);
        CheckBox checkBox = (CheckBox) holder.itemView;
        checkBox.setText(bookmark.title + " (" + bookmark.itemsCount + ")");
        checkBox.setChecked(selectedIds.get(bookmark.id));
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                int id = bookmarks.get(position).id;
                selectedIds.put(id, !selectedIds.get(id));
                notifyItemChanged(position);
                listener.onBookmarkClicked(BookmarkManagerAdapter.this, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }
}
