/*
 * Robolectric tests of the album grid against the test media store. Two gallery entries are
 * listed, and a tap on the video starts ViewActivity with its uri and a private copy. An empty
 * store shows the empty message, and a store that throws on query shows the error message.
 * NewProcess.start resets process state before each test, and await from ViewActivityTest polls
 * until the grid's load shows.
 */
package com.pridatix.camera;

import static com.pridatix.camera.ViewActivityTest.await;
import static com.pridatix.camera.ViewActivityTest.galleryEntry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.media.NewProcess;
import app.media.store.MediaStoreProvider;

import com.pridatix.facewarp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /**
     * Stands in for the media provider; every query throws SecurityException.
     */
    public static class RefusingStore extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            throw new SecurityException("no storage permission");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NewProcess.start();
    }

    /** Starts the grid as Android would and waits for its first load to show the message state. */
    private ActivityController<AlbumActivity> launch(int itemCount) throws Exception {
        ActivityController<AlbumActivity> controller = Robolectric.buildActivity(AlbumActivity.class).setup();
        AlbumActivity activity = controller.get();
        // Done when the reload executor exists and the adapter holds the expected number of items.
        await(() -> activity.reloadExecutor != null && activity.adapter.getItemCount() == itemCount);
        return controller;
    }

    /**
     * Sends a down event and, 50 ms later, an up event at the cell's centre through the grid, so
     * the tap passes through the grid's own touch handling.
     */
    private void tap(View grid, View cell) {
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void gridListsTheMediaAndATapOpensThePrivateCopy() throws Exception {
        galleryEntry(context, 0, "a.jpg", new byte[] {1, 2});
        Uri video = galleryEntry(context, 1, "b.mp4", new byte[] {5, 6, 7});
        ActivityController<AlbumActivity> controller = launch(2);
        AlbumActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());

        // The grid order is not assumed: the video's position is found by matching the first
        // item's value against the id in the video's uri.
        int position = activity.adapter.items.get(0).value == ContentUris.parseId(video) ? 0 : 1;
        // Waits until the cell is laid out before tapping it.
        await(() -> activity.recyclerView.findViewHolderForAdapterPosition(position) != null);
        tap(activity.recyclerView, activity.recyclerView.findViewHolderForAdapterPosition(position).itemView);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video.toString(), next.getStringExtra("uri"));
        // The private copy is named video.mp4 and holds the same three bytes as the store entry.
        File copy = new File(next.getStringExtra("privatePath"));
        assertEquals("video.mp4", copy.getName());
        assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(copy.toPath()));
        controller.pause();
    }

    @Test
    public void emptyStoreShowsTheEmptyMessage() throws Exception {
        ActivityController<AlbumActivity> controller = launch(0);
        TextView message = controller.get().findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The empty message is a format string filled in with the app's name.
        assertEquals(context.getString(R.string.msg_album_empty_fmt, context.getString(R.string.app_name)),
            message.getText().toString());
        controller.pause();
    }

    @Test
    public void unreachableStoreShowsTheErrorMessage() throws Exception {
        // A store that refuses the query, as the device's does without the storage permission.
        ProviderInfo info = new ProviderInfo();
        // Registered under the "media" authority, the refusing provider answers the MediaStore
        // queries the activity makes.
        info.authority = "media";
        Robolectric.buildContentProvider(RefusingStore.class).create(info);
        ActivityController<AlbumActivity> controller = launch(0);
        TextView message = controller.get().findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // A refused query shows the error text, not the empty one.
        assertEquals(context.getString(R.string.msg_album_error), message.getText().toString());
        controller.pause();
    }
}
