/*
 * Copies a content URI into the file at GalleryActivity's originalFilePath. It then posts
 * PhotoCopyResultTask with the outcome to the activity's handler.
 */
package app.media;

import android.net.Uri;
import android.util.Log;

import com.pridatix.camera.GalleryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class UriCopyTask implements Runnable
{
	public final GalleryActivity activity;
	public final Uri uri;

	public UriCopyTask(GalleryActivity galleryActivity, Uri fileUri)
	{
		this.activity = galleryActivity;
		this.uri = fileUri;
	}

	@Override
	public final void run()
	{
		GalleryActivity galleryActivity = activity;
		String path = galleryActivity.originalFilePath;
		boolean result = false;
		// A null URI skips the copy and reports false.
		if (uri != null)
		{
			try
			{
				InputStream inputStream = galleryActivity.getContentResolver().openInputStream(uri);
				result = MediaUtils.copyToFile(inputStream, new File(path));
				// The stream is closed only after copyToFile returns normally.
				MediaUtils.closeQuietly(inputStream);
			}
			catch (FileNotFoundException e)
			{
				// A missing source leaves result false; other exceptions are not caught here.
				Log.e("MediaUtils", "copyFromMediaStoreToFile", e);
			}
		}
		// Posted in every case that reaches here, so a failure is reported too.
		galleryActivity.handler.post(new PhotoCopyResultTask(galleryActivity, result));
	}
}
