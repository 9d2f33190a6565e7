package com.evdenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraFileProviderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    @Test public void writesReadsQueriesAndDeletesThroughTheResolver() throws Exception {
        Uri uri = CameraFileProvider.getUriForFile(new File("/elsewhere/shot.jpg"));
        assertEquals("content://com.evdenex.app.fileprovider/camera/shot.jpg", uri.toString());

        write(uri, "w", "hello world");
        assertEquals("hello world", read(uri));
        assertTrue(new File(ctx.getCacheDir(), "camera/shot.jpg").exists());

        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("shot.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(11L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", cr.getType(uri));

        assertEquals(1, cr.delete(uri, null, null));
        assertEquals(0, cr.delete(uri, null, null));
        try (Cursor c = cr.query(uri, new String[]{ OpenableColumns.SIZE }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0L, c.getLong(0));
        }
    }

    @Test public void wAndRwtTruncateWhileRwKeepsTheBytes() throws Exception {
        Uri uri = CameraFileProvider.getUriForFile(new File("modes.jpg"));
        write(uri, "w", "abcdef");
        write(uri, "rw", "XY");
        assertEquals("XYcdef", read(uri));
        write(uri, "w", "Z");
        assertEquals("Z", read(uri));
        write(uri, "rw", "abcdef");
        write(uri, "rwt", "XY");
        assertEquals("XY", read(uri));
    }

    @Test public void unsafeNamesAreRefused() throws Exception {
        // The file and the camera folder exist, so only the name check keeps it from being opened.
        assertTrue(new File(ctx.getCacheDir(), "camera").mkdirs());
        assertTrue(new File(ctx.getCacheDir(), "secret").createNewFile());
        Uri uri = Uri.parse("content://com.evdenex.app.fileprovider/camera/..%2Fsecret");
        try {
            cr.openInputStream(uri);
            fail("a name with .. was opened");
        } catch (FileNotFoundException expected) {
        }
    }

    private void write(Uri uri, String mode, String text) throws Exception {
        try (OutputStream out = cr.openOutputStream(uri, mode)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = cr.openInputStream(uri)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[256];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
