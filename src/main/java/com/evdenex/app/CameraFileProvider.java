package com.evdenex.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CameraFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.evdenex.app.fileprovider";

    /**
     * The file's own directory is dropped, and only its name goes into the URI.
     */
    public static Uri getUriForFile(File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("camera")
                .appendPath(file.getName())
                .build();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File f = resolveFile(uri);
            // A null projection yields the display name and size. A missing file reports size 0,
            // and unknown columns are null.
            if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor c = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.exists() ? f.length() : 0L;
                else row[i] = null;
            }
            c.addRow(row);
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        try { return resolveFile(uri).delete() ? 1 : 0; } catch (Exception e) { return 0; }
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolveFile(uri);
        File dir = f.getParentFile();
        // Creates cacheDir/camera on demand, so the first write succeeds before the directory
        // exists.
        if (dir != null && !dir.exists()) dir.mkdirs();
        // Any mode other than w, wt, rw or rwt, such as "r" or "wa", opens read-only. "w"
        // and "rwt" truncate the file, while "rw" keeps its existing bytes.
        int m = ParcelFileDescriptor.MODE_READ_ONLY;
        if ("w".equals(mode) || "wt".equals(mode)) {
            m = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("rw".equals(mode) || "rwt".equals(mode)) {
            m = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            if ("rwt".equals(mode)) m |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(f, m);
    }

    private File resolveFile(Uri uri) throws FileNotFoundException {
        Context ctx = getContext();
        if (ctx == null || uri == null) throw new FileNotFoundException("Invalid URI");
        String name = uri.getLastPathSegment();
        // Names containing ".." or "/" are refused, so the result is always a direct child of
        // cacheDir/camera.
        if (name == null || name.contains("..") || name.contains("/")) throw new FileNotFoundException("Unsafe filename");
        File dir = new File(ctx.getCacheDir(), "camera");
        return new File(dir, name);
    }
}
