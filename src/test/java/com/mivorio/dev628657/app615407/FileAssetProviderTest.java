/*
 * Reads assets through the app's FileAssetProvider the way another app would, using the
 * ContentResolver with content URIs under BASE. The bytes served and the size reported are
 * compared with the same asset read directly through GalleryTest.asset. So the provider must map a
 * URI's path to the asset at that path, and it must answer a missing asset with a query that still
 * works but an open that fails.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;

/** FileAssetProvider, reached through the ContentResolver as a receiving app would. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    /**
     * The path after the authority is the same asset folder that GalleryTest reads, so one asset
     * is reachable both ways.
     */
    private static final String BASE = "content://com.mivorio.dev628657.app615407.provider.FileAssetProvider/Gallery91038/gallery_1/";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void queryGivesNameSizeTypeAndData() throws Exception {
        final Cursor cursor = resolver.query(Uri.parse(BASE + "photo_1.jpg"), null, null, null, null);
        // Column order matters because the test reads by index: 0 is the name, 1 the size, 2 the
        // type.
        assertEquals(Arrays.asList("_display_name", "_size", "mime_type", "_data"), Arrays.asList(cursor.getColumnNames()));
        cursor.moveToFirst();
        assertEquals("photo_1.jpg", cursor.getString(0));
        // The size is the asset's exact byte count.
        assertEquals(GalleryTest.asset("photo_1.jpg").length, cursor.getLong(1));
        assertEquals("image/jpeg", cursor.getString(2));
        cursor.close();
    }

    @Test
    public void queryOfAnAssetItCannotOpenLeavesTheSizeOut() {
        final Cursor cursor = resolver.query(Uri.parse(BASE + "missing.jpg"), null, null, null, null);
        // When the asset cannot be opened, the size column is dropped entirely rather than filled,
        // so the name stays at index 0 and the MIME type moves to index 1.
        assertEquals(Arrays.asList("_display_name", "mime_type", "_data"), Arrays.asList(cursor.getColumnNames()));
        cursor.moveToFirst();
        assertEquals("missing.jpg", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void openAssetFileServesTheAssetOrFailsWithTheAppsMessage() throws Exception {
        assertArrayEquals(GalleryTest.asset("photo_3.jpg"), GalleryTest.read(
                resolver.openAssetFileDescriptor(Uri.parse(BASE + "photo_3.jpg"), "r").createInputStream()));
        final Uri missing = Uri.parse(BASE + "missing.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message carries the full URI that was asked for.
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }
}
