/*
 * Supplies RecyclerView items that each show a thumbnail for one time in frameTimes, with that
 * time as the item id. Binding uses the BitmapCache entry for the time when present; otherwise it
 * shows the placeholder and starts a FrameLoadTask on the thread pool, which grabs the nearest
 * sync frame through retriever, converts it to ARGB_8888 and has the Engine scale it into a
 * thumbWidth by thumbHeight bitmap. The result is shown and cached only if the holder is still
 * bound to the same time. retriever, frameTimes, the thumbnail size and placeholder are public
 * fields the caller fills in.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatix.camera.Engine;
import com.pridatix.facewarp.R;

import java.util.ArrayList;
import java.util.List;

public class TrimThumbAdapter extends RecyclerView.Adapter<TrimThumbAdapter.ThumbHolder> {
	public Context						context;
	public MediaMetadataRetriever		retriever;
	public BitmapCache					cache;
	public int							thumbWidth = 0, thumbHeight = 0;
	public Bitmap						placeholder = null;
	/**
	 * Starts as the shared empty list, so getItemCount is 0 until replaced; entries are frame
	 * times in microseconds, as getFrameAtTime expects.
	 */
	public List<Long>					frameTimes = EMPTY_TIMES;

	public final static List<Long>		EMPTY_TIMES = new ArrayList<Long>(0);

	static public class ThumbHolder extends RecyclerView.ViewHolder {
		/**
		 * Written on the UI thread and read by FrameLoadTask in the background, hence volatile; -1
		 * means never bound.
		 */
		public volatile long 	boundTime = -1;

		public ImageView		thumb;

		public ThumbHolder(@NonNull View itemView) {
			super(itemView);
			thumb = itemView.findViewById(R.id.thumb);
		}
	}

	public TrimThumbAdapter(Context context, Uri uri, BitmapCache cache) {
		super();
		this.context = context.getApplicationContext();
		this.cache = cache;
	}

	@Override
	public int getItemCount() {
		return frameTimes.size();
	}

	@Override
	public long getItemId(int index) {
		return frameTimes.get(index);
	}

	@NonNull
	@Override
	public ThumbHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		View thumb = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trim_view_item, viewGroup, false);

		return new ThumbHolder(thumb);
	}

	@Override
	public void onBindViewHolder(@NonNull ThumbHolder holder, int index) {
		long newTime = frameTimes.get(index);

		Bitmap currentBitmap = null;
		BitmapDrawable drawable = (BitmapDrawable)holder.thumb.getDrawable();
		if (drawable!=null) currentBitmap = drawable.getBitmap();
		// An item already showing a real bitmap for the same time is left alone; one showing the
		// placeholder or nothing reloads.
		if ((holder.boundTime == newTime) && (currentBitmap!=null) && (currentBitmap!=placeholder)) return;
		holder.boundTime = newTime;

		// Use a cached thumbnail or load it asynchronously
		Bitmap frame = cache.cache.get(holder.boundTime);
		if (frame!=null) {
			holder.thumb.setImageBitmap(frame);
		}
		else {
			holder.thumb.setImageBitmap(placeholder);
			new FrameLoadTask(holder, holder.boundTime).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Loads a frame from MediaMetadataRetriever as a thumbnail Bitmap and returns it to the UI thread.
	 */

	public class FrameLoadTask extends AsyncTask<Void,Void,Bitmap> {
		public ThumbHolder	holder;
		public long			frameTime;

		public FrameLoadTask(ThumbHolder holder, long frameTime) {
			this.holder = holder;
			this.frameTime = frameTime;
		}

		@Override
		public Bitmap doInBackground(Void... voids) {
			// If the holder was rebound to another time before the task ran, no frame is fetched.
			if (holder.boundTime != frameTime) {
				return null;
			}

			final long time = holder.boundTime;

			final Bitmap src;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				MediaMetadataRetriever.BitmapParams bitmapParams = new MediaMetadataRetriever.BitmapParams();
				bitmapParams.setPreferredConfig(Bitmap.Config.ARGB_8888);
				src = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, bitmapParams);
			}
			else {
				src = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			}
			if (src==null) {
				Log.d("TrimViewAdapter", String.format("META FRAME @ %d: null", time));
				return null;
			}

			final Bitmap data;
			if (!src.getConfig().equals(Bitmap.Config.ARGB_8888)) {
				data = src.copy(Bitmap.Config.ARGB_8888, true);
			} else {
				data = src;
			}

			// thumbWidth and thumbHeight must be positive by now, as createBitmap rejects a zero
			// size.
			final Bitmap dst = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
			final Engine engine = Engine.get(null);
			engine.makeThumb(data, dst);
			return dst;
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			// Runs on the UI thread; a bitmap for a holder rebound in the meantime is neither
			// shown nor cached.
			if ((bitmap!=null) && (holder.boundTime==frameTime)) {
				// Assign bitmap to view
				holder.thumb.setImageBitmap(bitmap);

				// Cache so we don't reload it
				cache.cache.put(frameTime, bitmap);
			}
		}

		@Override
		public void finalize() throws Throwable {
			super.finalize();
		}
	}
}
