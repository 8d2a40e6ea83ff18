/*
 * Runs the grid activity Gallery91038 and the viewer Gallery91038_Content through Robolectric. The
 * tests cover thumbnails, opening a photo by tap, toggling captions, sharing from either screen,
 * and saving a wallpaper copy with and without storage permission. setUp runs AsyncTasks inline,
 * so image work finishes synchronously. It also installs LegacyMediaStore under the MediaStore
 * authority, which records inserts that the wallpaper tests inspect. The class config puts
 * HostWallpaperManager in place of the default WallpaperManager shadow. asset and read are
 * package-visible helpers that FileAssetProviderTest also uses.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The photo grid and the photo viewer, run through the real activities. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWallpaperManager.class)
public class GalleryTest {

    private static final String FOLDER = "Gallery91038/gallery_1/";

    /**
     * The MediaStore of a device that takes the app's target SDK 28 inserts by file path; the
     * host's own fake refuses "_data" as SDK 30 does.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Stores rows in insert order. The id returned for a row is its 1-based position, so row n
         * sits at index n - 1.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) {
            // Trace: a URI ending in /2 reads inserted.get(1). An id of 0, or one past the rows
            // stored, throws.
            return inserted.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The first insert returns .../1 and the second .../2. The wallpaper test expects id 2
            // after saving twice.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private LegacyMediaStore mediaStore;

    @Before
    public void setUp() {
        // Every AsyncTask runs on the calling thread, so thumbnails are decoded by the time the
        // looper is idled and the tests assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    @Test
    public void gridShowsOneThumbnailPerEntry() {
        final Gallery91038 activity = Robolectric.buildActivity(Gallery91038.class).setup().get();
        // Runs posted work so that the RecyclerView lays out and binds its children before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final String[] thumbnails = activity.getResources().getStringArray(R.array.Gallery91038_photo_index_files);
        // Expects one child per entry in the index array, which means every entry is laid out at
        // once.
        assertEquals(thumbnails.length, recycler.getChildCount());
        for (int i = 0; i < thumbnails.length; i++) {
            final ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
            // The drawable must be the very object cached under FOLDER plus the file name, so that
            // path is the cache key.
            assertEquals(ThumbnailCache.getInstance(activity).get(FOLDER + thumbnails[i]), thumbnail.getDrawable());
        }
    }

    @Test
    public void tapOpensTheViewerAtThatPhoto() {
        final Gallery91038 grid = Robolectric.buildActivity(Gallery91038.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(2).performClick();

        final Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(Gallery91038_Content.class.getName(), intent.getComponent().getClassName());
        // Builds the viewer from the intent the grid started, as the system would.
        final Gallery91038_Content viewer = Robolectric.buildActivity(Gallery91038_Content.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, viewer.viewPager.getCurrentItem());
        // Asks the adapter for the fragment at position 2 and reads its title view.
        final PhotoViewerFragment page = (PhotoViewerFragment) viewer.pagerAdapter.instantiateItem(viewer.viewPager, 2);
        assertEquals(viewer.getResources().getStringArray(R.array.Gallery91038_photo_titles)[2],
                ((TextView) page.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void captionsItemTogglesEveryLivePage() {
        // Starting on the middle photo, with a neighbour live on each side, gives three live pages
        // and so three captions.
        final Gallery91038_Content viewer = startViewer(1);
        final ShadowActivity shadow = shadowOf(viewer);
        assertNotNull(((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.captions));
        final List<View> captions = liveCaptions(viewer);
        assertEquals(3, captions.size());
        assertCaptions(captions, View.VISIBLE);

        // One click hides the caption on every live page, and a second click shows them again.
        shadow.clickMenuItem(R.id.captions);
        assertCaptions(captions, View.GONE);
        shadow.clickMenuItem(R.id.captions);
        assertCaptions(captions, View.VISIBLE);
    }

    @Test
    public void shareFromTheViewerGivesAFileProviderUriOfThePhoto() throws IOException {
        final Gallery91038_Content viewer = startViewer(1);
        shadowOf(viewer).clickMenuItem(R.id.share);

        // The viewer shares a copy through the app's own FileProvider authority. Its bytes must
        // equal photo_2.jpg, the photo at index 1.
        final Uri uri = sharedStream(shadowOf(viewer).getNextStartedActivity());
        assertEquals(viewer.getPackageName() + ".provider", uri.getAuthority());
        assertArrayEquals(asset("photo_2.jpg"), read(viewer.getContentResolver().openInputStream(uri)));

        // Where the photo cannot be copied, nothing is shared.
        final File files = viewer.getFilesDir();
        // Replaces the files directory with a plain file, so copying the photo fails. The && lets
        // the test go on only if both steps worked.
        assertTrue(files.renameTo(new File(files.getPath() + ".away")) && files.createNewFile());
        shadowOf(viewer).clickMenuItem(R.id.share);
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void shareFromTheGridGivesAFileAssetProviderUri() throws IOException {
        final Gallery91038 grid = Robolectric.buildActivity(Gallery91038.class).setup().get();
        // The item's id and group are both 3. The expected URI names photo_4.jpg.
        final RoboMenuItem share = new RoboMenuItem(3);
        share.setGroupId(3);
        grid.onContextItemSelected(share);

        final Uri uri = sharedStream(shadowOf(grid).getNextStartedActivity());
        // The grid shares the asset itself through FileAssetProvider, without making a copy.
        assertEquals("content://com.mivorio.dev628657.app615407.provider.FileAssetProvider/" + FOLDER + "photo_4.jpg",
                uri.toString());
        assertArrayEquals(asset("photo_4.jpg"),
                read(grid.getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream()));
    }

    @Test
    public void setAsWallpaperSavesNumberedCopiesAndOffersAttachData() {
        // Permission is granted up front, so each click saves at once without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Gallery91038_Content viewer = startViewer(0);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // The first click saves wallpaper.jpg. The second finds that name taken and saves
        // wallpaper1.jpg.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        final File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sample Album");
        assertTrue(new File(album, "wallpaper.jpg").isFile());
        assertTrue(new File(album, "wallpaper1.jpg").isFile());
        // The second insert records the saved file's path in the DATA column.
        assertEquals(new File(album, "wallpaper1.jpg").getPath(), mediaStore.inserted.get(1).getAsString(MediaStore.Images.Media.DATA));
        final Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach intent points at images URI id 2, the id LegacyMediaStore gave the second
        // insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), attach.getData());
    }

    @Test
    public void setAsWallpaperWithoutPermissionAsksForItThenSaves() {
        final Gallery91038_Content viewer = startViewer(0);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        // Without permission, the click only asks for it, and nothing is written until a result
        // arrives.
        final ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        final File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Sample Album");
        assertTrue(!new File(album, "wallpaper.jpg").exists());

        // Passing a granted result finishes the save that was waiting.
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(album, "wallpaper.jpg").isFile());
    }

    private static Gallery91038_Content startViewer(int index) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery91038_Content.class)
                .putExtra("index_position", index);
        final ActivityController<Gallery91038_Content> controller = Robolectric.buildActivity(Gallery91038_Content.class, intent).setup();
        // Idling lets the pager attach its pages before the caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static List<View> liveCaptions(Gallery91038_Content viewer) {
        final List<View> captions = new ArrayList<>();
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, so only pages that are attached count.
            if (fragment instanceof PhotoViewerFragment && fragment.getView() != null) {
                captions.add(fragment.getView().findViewById(R.id.caption));
            }
        }
        return captions;
    }

    private static void assertCaptions(List<View> captions, int visibility) {
        for (View caption : captions) {
            assertEquals(visibility, caption.getVisibility());
        }
    }

    /**
     * Checks that a chooser wraps ACTION_SEND and returns the URI of the shared stream.
     */
    private static Uri sharedStream(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static byte[] asset(String name) throws IOException {
        // Reads the raw asset from the same folder that both providers serve.
        return read(RuntimeEnvironment.getApplication().getAssets().open(FOLDER + name));
    }

    static byte[] read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // Copies 4096 bytes at a time until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
