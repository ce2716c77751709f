/*
 * Robolectric tests for the gallery screen, run against a media store seeded with real files. put
 * inserts a row, writes its bytes and then sets its modified second; gallery launches the activity
 * with a media type and an optional storage grant. await polls with short real sleeps while
 * advancing the paused main looper, so that both background loads and posted UI work can finish.
 * tap, text and dialogText then drive and read the screen: grid order, thumbnails, album
 * filtering, permission messages, how a tap or a pick is routed to the photo or video editor, and
 * the interstitial shown on resume.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.media.AdManager;
import app.media.ConsentManager;
import app.media.NewProcess;

import com.pridatix.facewarp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * The Robolectric application, used for the content resolver, permission grants and string
     * lookups.
     */
    private Application app;

    @Before
    public void store() {
        app = RuntimeEnvironment.getApplication();
        NewProcess.start();
    }

    /** Puts a real file and its row in the media store, modified at the given second. */
    private long put(boolean photo, String folder, String name, long modified) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, photo ? "image/jpeg" : "video/mp4");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // Photos and videos go into separate tables, so a media type filter in the gallery sees
        // only its own rows.
        Uri uri = app.getContentResolver().insert(photo ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // Photos get a real 64x48 blue JPEG at quality 90 so thumbnails can be decoded. Videos
            // get only the bytes of their name.
            if (photo) {
                Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLUE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(name.getBytes());
            }
        }
        // The modified second is applied in a second update after the bytes are written, so the
        // value the test passes is the one the row ends with.
        v.clear();
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        app.getContentResolver().update(uri, v, null, null);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Starts the gallery as MainActivity.startGallery does. */
    private ActivityController<GalleryActivity> gallery(int mediaType, boolean granted) {
        if (granted) shadowOf(app).grantPermissions(GalleryActivity.storagePermission);
        Intent intent = new Intent(app, GalleryActivity.class).putExtra("mediaType", mediaType);
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup();
    }

    /**
     * Makes at most 300 tries, each sleeping 10 ms of real time and advancing the main looper by
     * 20 ms, which is about 3 s of wall time in all. The final assert fails the test if the
     * condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sends a down and an up at the same instant at the child's centre. findViewByPosition returns
     * null for a row that is not laid out, so callers wait for the grid's children first.
     */
    private static void tap(RecyclerView list, int position) {
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that a dialog fragment with this tag exists, then reads the standard message view of
     * its AlertDialog.
     */
    private static String dialogText(GalleryActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        return ((TextView) ((AlertDialog) dialog.getDialog()).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void photosNewestFirstWithThumbnails() throws Exception {
        long older = put(true, "Pictures/Trip", "a.jpg", 1000);
        long newer = put(true, "Pictures/Trip", "b.jpg", 2000);
        put(false, "Movies/Trip", "c.mp4", 3000);
        GalleryActivity activity = gallery(0, true).get();
        // A thumbnail cache size of 2 shows that both thumbnails finished loading, not only that
        // the adapter was filled.
        await(() -> activity.adapter.getItemCount() == 2 && activity.thumbCache.cache.size() == 2);
        assertEquals(newer, activity.adapter.items.get(0).value);
        assertEquals(older, activity.adapter.items.get(1).value);
        RecyclerView.ViewHolder holder = activity.gridView.findViewHolderForAdapterPosition(0);
        assertNotNull(((ImageView) holder.itemView).getDrawable());
        // No album has been picked yet, so the header shows the default album name.
        assertEquals(app.getString(R.string.default_album_name), text(activity, R.id.album_name));
        assertEquals(View.GONE, activity.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void emptyStoreShowsEmptyMessage() throws Exception {
        GalleryActivity activity = gallery(0, true).get();
        await(() -> activity.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.msg_grid_empty_photo), text(activity, R.id.message));
    }

    @Test
    public void deniedPermissionShowsMessageThenSettingsDialog() throws Exception {
        GalleryActivity activity = gallery(0, false).get();
        activity.onRequestPermissionsResult(1, new String[] { GalleryActivity.storagePermission }, new int[] { -1 });
        assertEquals(app.getString(R.string.msg_grid_perm), text(activity, R.id.message));
        // After the two clicks, idling the looper lets the dialog fragment commit, so it can be
        // found under the tag dlgPermStorage.
        activity.albumsButton.performClick();
        activity.albumsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.msg_err_storage_perm), dialogText(activity, "dlgPermStorage"));
    }

    @Test
    public void pickedAlbumFiltersGallery() throws Exception {
        put(true, "Pictures/Trip", "a.jpg", 1000);
        put(true, "Pictures/Trip", "b.jpg", 2000);
        long home = put(true, "Pictures/Home", "c.jpg", 3000);
        ActivityController<GalleryActivity> controller = gallery(0, true);
        GalleryActivity activity = controller.get();
        await(() -> activity.adapter.getItemCount() == 3);
        activity.albumsButton.performClick();
        // The albums screen is built from the intent the gallery actually started, so the extras
        // it receives are the real ones.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().get();
        await(() -> albums.progressBar.getVisibility() == View.GONE && albums.albumList.getChildCount() == 3);
        String[][] rows = { { "All photos", "3" }, { "Home", "1" }, { "Trip", "2" } };
        for (int i = 0; i < 3; i++) {
            View row = albums.albumList.getLayoutManager().findViewByPosition(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.count)).getText().toString());
        }
        // Tapping row 1 picks Home, and the albums screen then finishes.
        tap(albums.albumList, 1);
        await(albums::isFinishing);
        // No result is delivered back here. The gallery picks up the chosen album when it is
        // paused and resumed, then shows only c.jpg.
        controller.pause().resume();
        await(() -> activity.adapter.getItemCount() == 1);
        assertEquals(home, activity.adapter.items.get(0).value);
        assertEquals("Home", text(activity, R.id.album_name));
    }

    @Test
    public void tappingPhotoCopiesItAndOpensEditor() throws Exception {
        long id = put(true, "Pictures/Trip", "a.jpg", 1000);
        GalleryActivity activity = gallery(0, true).get();
        await(() -> activity.gridView.getChildCount() == 1);
        tap(activity.gridView, 0);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertCopied(id);
    }

    /** original.jpg holds the bytes of the item's file. */
    private void assertCopied(long id) throws Exception {
        try (Cursor c = app.getContentResolver().query(
                MediaStore.Files.getContentUri("external", id), new String[] { "_data" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(Files.readAllBytes(new File(c.getString(0)).toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), "original.jpg").toPath()));
        }
    }

    @Test
    public void tappingVideoOpensVideoEditorWithItsUri() throws Exception {
        put(true, "Pictures/Trip", "a.jpg", 2000);
        long id = put(false, "Movies/Trip", "c.mp4", 1000);
        GalleryActivity activity = gallery(1, true).get();
        await(() -> activity.gridView.getChildCount() == 1);
        tap(activity.gridView, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MediaStore.Files.getContentUri("external_primary", id).toString(), started.getStringExtra("uri"));
    }

    @Test
    public void pickedPhotoIsCopiedThenEdited() throws Exception {
        long id = put(true, "Pictures/Trip", "a.jpg", 1000);
        GalleryActivity activity = gallery(0, true).get();
        activity.photosButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(MediaStore.Images.Media.getContentUri("external", id)));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PhotoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertCopied(id);
    }

    @Test
    public void failedCopyShowsReadError() throws Exception {
        GalleryActivity activity = gallery(0, true).get();
        activity.photosButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(MediaStore.Images.Media.getContentUri("external", 99)));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("") != null);
        assertEquals(app.getString(R.string.msg_err_file_read_photo), dialogText(activity, ""));
    }

    @Test
    public void resumeShowsLoadedInterstitial() {
        // The main screen's consent check has run in this process and an interstitial is loaded.
        ConsentManager.instance = new ConsentManager();
        ConsentManager.instance.consentChecked = true;
        AdManager ads = AdManager.Companion.getInstance(app);
        ads.loadInterstitial(app, null);
        shadowOf(Looper.getMainLooper()).idle();
        c.b.b.b.a.z.a_2 ad = ads.getInterstitialAd();
        assertNotNull(ad);
        GalleryActivity activity = gallery(0, true).get();
        // Launching the gallery shows that loaded ad on the gallery activity itself.
        assertSame(activity, ad.shownOn);
    }

    @Test
    public void pickedVideoOpensVideoEditorWithItsUri() throws Exception {
        Uri uri = MediaStore.Video.Media.getContentUri("external", put(false, "Movies/Trip", "c.mp4", 1000));
        GalleryActivity activity = gallery(1, true).get();
        activity.photosButton.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", request.getType());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uri.toString(), started.getStringExtra("uri"));
    }
}
