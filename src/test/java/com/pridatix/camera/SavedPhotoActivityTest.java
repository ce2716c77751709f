/*
 * Checks the screen shown after a photo is saved. setUp writes a 64x48 photo and a 32x24 preview,
 * both red JPEGs, inserts the photo into the media store through MediaUtils.insertMedia, and
 * launches the activity with that entry's uri and the preview path as extras. The tests then read
 * the shown bitmap and the share chooser intent, and count the entry's media-store rows before and
 * after answering the delete dialog.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.media.MediaUtils;
import app.media.NewProcess;
import app.media.YesNoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SavedPhotoActivityTest {
    private Uri uri;
    private ActivityController<SavedPhotoActivity> controller;
    private SavedPhotoActivity activity;

    /**
     * Fills a bitmap with red and compresses it as JPEG at quality 90, returning the absolute path
     * for use in intent extras. PhotoActivityTest also calls it to create the editor's
     * original.jpg.
     */
    static String writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @Before
    public void launch() throws Exception {
        NewProcess.start();
        Context context = RuntimeEnvironment.getApplication();
        String photo = writeJpeg(new File(context.getFilesDir(), "photo.jpg"), 64, 48);
        String preview = writeJpeg(new File(context.getFilesDir(), "preview.jpg"), 32, 24);
        uri = MediaUtils.insertMedia(context, 0, photo, "saved.jpg");
        Intent intent = new Intent(context, SavedPhotoActivity.class)
                .putExtra("uri", uri.toString()).putExtra("previewPath", preview);
        controller = Robolectric.buildActivity(SavedPhotoActivity.class, intent).setup();
        activity = controller.get();
    }

    private int rows() {
        // A null cursor counts as zero rows, so a deleted entry reads 0 whether the query returns
        // null or an empty cursor.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private AlertDialog askDelete() {
        activity.bDelete.performClick();
        // The YesNoDialog tagged dlgYesNo can only be found after the looper has run the fragment
        // transaction started by the click.
        shadowOf(Looper.getMainLooper()).idle();
        YesNoDialog dialog = (YesNoDialog) activity.getSupportFragmentManager().findFragmentByTag("dlgYesNo");
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void showsPreviewAndShares() {
        // The image view shows the 32x24 preview, not the 64x48 photo.
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        assertEquals(32, shown.getWidth());
        assertEquals(24, shown.getHeight());

        activity.bShare.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose stream extra is the stored entry's uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteYesRemovesAndFinishes() {
        assertEquals(1, rows());
        // Answering yes deletes the row and closes the screen.
        askDelete().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteNoKeeps() {
        AlertDialog dialog = askDelete();
        assertNotNull(dialog);
        // Answering no leaves the row in place and keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows());
        assertFalse(activity.isFinishing());
    }
}
