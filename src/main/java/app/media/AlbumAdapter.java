/*
 * Feeds a RecyclerView one row per key in the MediaCache instance, each row inflated from
 * album_list_item. onCreateViewHolder finds the name, count and cover views once and keeps them in
 * an AlbumViewHolder, so onBindViewHolder only sets text. Both the row count and each row's
 * content read the cache when RecyclerView asks, so the list follows the cache's keys at that
 * moment.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.facewarp.R;

/**
 * Represent album properties inside RecyclerView.
 */
public class AlbumAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Read on every bind and every count call, not copied into the adapter.
     */
    public MediaCache albums = MediaCache.getInstance();
    /**
     * Only compared with 0 in onBindViewHolder: 0 picks the photos label for the default row, and
     * any other value picks the videos label.
     */
    public int albumType = 0;

    public AlbumAdapter(Context context, int albumType) {
        this.context = context;
        this.albumType = albumType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout's root take its layout params.
        View v = inflater.inflate(R.layout.album_list_item, parent, false);

        AlbumViewHolder holder = new AlbumViewHolder(v);
        holder.nameView = v.findViewById(R.id.name);
        holder.countView = v.findViewById(R.id.count);
        holder.coverView = v.findViewById(R.id.cover);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder vh = (AlbumViewHolder) holder;
        // Position 0 is the default album. Its name depends on albumType (0 for photos, any other
        // value for videos) and its count comes from albums.totalCount. Other positions show the
        // cache entry for keys.get(position).
        if (position != 0) {
            // The key at the row's own index is used, so keys index 0 belongs to the default row
            // and is never looked up in entries here.
            MediaCache.CacheEntry entry = albums.entries.get(albums.keys.get(position));

            vh.nameView.setText(entry.name);
            vh.countView.setText(Integer.toString(entry.count));
        } else {
            int id = (albumType == 0) ? R.string.default_album_name_in_list_photos
                    : R.string.default_album_name_in_list_videos;

            vh.nameView.setText(context.getResources().getString(id));
            vh.countView.setText(Integer.toString(albums.totalCount));
        }
    }

    @Override
    public int getItemCount() {
        // Counts every key, index 0 included, which shows as the default row; an empty key list
        // therefore shows no rows, not even the default one.
        return albums.keys.size();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView countView;
        /**
         * Not set during binding; AlbumTouchListener makes it visible on the tapped row.
         */
        public View coverView;

        public AlbumViewHolder(View view) {
            super(view);
        }
    }
}
