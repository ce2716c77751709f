/*
 * Stand-in for the device's media store: the system provider behind android.provider.MediaStore
 * (authority "media"), which Robolectric does not have. It serves
 * content://media/{external,external_primary}/{images/media,video/media,file}[/id] from one SQLite
 * table (so an item has the same id in every view) and keeps each item as a real file under the
 * external storage directory. Registered by MediaStoreHost (stubs/shadows), as the host would.
 */
package app.media.store;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, mime_type TEXT, media_type INTEGER, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, relative_path TEXT, date_added INTEGER,"
                        + " date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        return true;
    }

    /** media_type of the uri's view: 1 images, 3 video, -1 every file. */
    private static int mediaType(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only the external and external_primary volumes, with the images, video and file
        // collections, are known in this stub. Any other uri throws, including the internal volume
        // and the audio or downloads collections that the device's store serves.
        if (s.size() >= 2 && (s.get(0).equals("external") || s.get(0).equals("external_primary"))) {
            if (s.get(1).equals("images")) return 1;
            if (s.get(1).equals("video")) return 3;
            if (s.get(1).equals("file")) return -1;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The view's rows, narrowed to the uri's id if it names one, and to the caller's selection. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        int type = mediaType(uri);
        if (type > 0) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf(type));
        }
        List<String> s = uri.getPathSegments();
        if (s.size() == (type > 0 ? 4 : 3)) {
            where.append(" AND _id = ?");
            args.add(s.get(s.size() - 1));
        }
        if (selection != null) where.append(" AND (").append(selection).append(')');
        if (selectionArgs != null) Collections.addAll(args, selectionArgs);
        return where.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        // Rows with is_pending set are returned like any other here. The device's store leaves
        // pending items out of a query unless the query asks for them.
        return helper.getReadableDatabase().query("files", projection, where, args.toArray(new String[0]),
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Makes the item's file, named after _display_name in relative_path, and its row. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        int type = mediaType(uri);
        String mime = v.getAsString("mime_type");
        if (type < 0) type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 3 : 0;
        String rel = v.getAsString("relative_path");
        if (rel == null) rel = type == 1 ? Environment.DIRECTORY_PICTURES
                : type == 3 ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
        if (!rel.endsWith("/")) rel += "/";
        String name = v.getAsString("_display_name");
        if (name == null) name = String.valueOf(System.currentTimeMillis());
        File dir = new File(Environment.getExternalStorageDirectory(), rel);
        File file = new File(dir, name);
        // Like the device's store, a taken name gets " (n)" before its extension.
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        try {
            dir.mkdirs();
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("media_type", type);
        v.put("relative_path", rel);
        v.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
        v.put("bucket_display_name", dir.getName());
        v.put("date_added", now);
        v.put("date_modified", now);
        long id = helper.getWritableDatabase().insert("files", null, v);
        if (id < 0) {
            file.delete();
            return null;
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().update("files", values, where, args.toArray(new String[0]));
    }

    /** Removes the rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor c = query(uri, new String[] { "_data" }, selection, selectionArgs, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return helper.getWritableDatabase().delete("files", where, args.toArray(new String[0]));
    }

    private File file(Uri uri) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No item " + uri);
            return new File(c.getString(0));
        }
    }

    /** The item's file, in the given mode ("w" creates and truncates). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * ContentResolver.loadThumbnail asks for "image/*" with android.content.extra.SIZE: a JPEG of
     * the image, or of a video's frame, scaled to fit that size.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        if (size == null) return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        File src = file(uri);
        Bitmap bitmap = null;
        String mime = getType(uri);
        if (mime != null && mime.startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(src.getPath());
                bitmap = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                // no frame to be had
            } finally {
                try { retriever.release(); } catch (IOException e) { }
            }
        } else {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getPath(), o);
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= size.x && o.outHeight / (o.inSampleSize * 2) >= size.y) {
                o.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(src.getPath(), o);
        }
        if (bitmap == null) throw new FileNotFoundException("No thumbnail for " + uri);
        float scale = Math.min(1f, Math.min((float) size.x / bitmap.getWidth(), (float) size.y / bitmap.getHeight()));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File out = new File(getContext().getCacheDir(), "thumb_" + ContentUris.parseId(uri) + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write thumbnail for " + uri);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
}
