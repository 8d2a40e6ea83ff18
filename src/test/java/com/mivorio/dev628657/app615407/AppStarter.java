/*
 * Drives every launcher activity of the app under Robolectric and prints a text outline of each
 * screen, acting as the device's system services. Before any activity starts, it gives the media
 * player one duration for every source and registers binders for the two bound services. After
 * each activity starts, runStartedServices delivers the queued service starts until none remain.
 * print and collect then walk the view tree, printing the visible controls and condensing each
 * list row into one line of texts and labels.
 */
package com.mivorio.dev628657.app615407;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in its host: each MAIN/LAUNCHER activity of the manifest is started through Robolectric
 * and what its screen shows is printed. Run alone with `mvn -B -q test -Dtest=AppStarter`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWallpaperManager.class, qualifiers = "w411dp-h891dp")
public class AppStarter {

    /**
     * Asset folder whose WAV files set the media player's duration.
     */
    private static final String TRACKS = "Audio149656/playlist_0";

    @Test
    public void start() throws Exception {
        // As the device would: background work runs, and its results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As the device would: the media player knows the shipped tracks, short WAV tones.
        int longest = 0;
        for (String track : RuntimeEnvironment.getApplication().getAssets().list(TRACKS)) {
            // Every source gets the same duration, the longest track's, so each shipped track fits
            // within it.
            longest = Math.max(longest, wavDurationMs(TRACKS + "/" + track));
        }
        // Duration in milliseconds, with no preparation delay.
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(longest, 0);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return info;
            }
        });
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only this package's activities that declare MAIN and LAUNCHER are found.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // As the host would: the audio screen's binds reach the running services.
        Application app = RuntimeEnvironment.getApplication();
        binds.add(new Intent("com.mivorio.dev628657.app615407.audio.action.START", null, app, AudioService.class));
        binds.add(new Intent(app, AudioCacheService.class));
        for (Intent bind : binds) {
            Class<? extends Service> type = Class.forName(bind.getComponent().getClassName()).asSubclass(Service.class);
            // Binders are registered before any activity starts, since an activity may bind during
            // setup; each service is created once and reused by later starts.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, null, service(type).onBind(bind));
        }
        for (ResolveInfo entry : entries) {
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume and makes it visible,
            // launched with the launcher intent aimed at its own class.
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClass(app, type)).setup().get();
            runStartedServices();
            System.out.println("== " + entry.loadLabel(activity.getPackageManager()) + " (" + type.getSimpleName() + ")");
            System.out.println("title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "");
            // Every launcher activity must have a Toolbar with id toolbar, or this cast or call
            // fails.
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("menu item " + menu.getItem(i).getTitle());
                }
            }
        }
    }

    /**
     * One instance per service class, shared by binds and by onStartCommand, so a started service
     * sees the state that its binder changed.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * Filled in start() before any activity runs; runStartedServices reads it to skip binds.
     */
    private final List<Intent> binds = new ArrayList<>();

    /** The host records a bind as a start too; a bind reaches onBind alone. */
    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            // filterEquals compares action, data, type, component, package and categories, but not
            // extras.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private Service service(Class<? extends Service> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }
        return services.get(type);
    }

    /**
     * As the host would: hands each started service its intent (an IntentService's work is done
     * in place), until the screens ask for nothing more.
     */
    private void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idle first, so that work the screen posted has issued its starts before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(intent)) {
                continue;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent is protected, so it is called by reflection on a new instance
                // built with the intent, in place of the service's own worker thread.
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            } else {
                // Other services reuse the shared instance, with flags 0 and start id 1 for every
                // start.
                service(type).onStartCommand(intent, 0, 1);
            }
            // Results posted by the handled intent run now and may queue further starts, which the
            // loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int wavDurationMs(String asset) throws IOException {
        byte[] header = new byte[44];
        // Assumes the canonical 44-byte layout, with the data chunk right after the fmt chunk.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            new DataInputStream(in).readFully(header);
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 is the data size in bytes and offset 28 the byte rate, so e.g. 88200 bytes at
        // 44100 bytes per second give 2000 ms; the long product keeps size * 1000 from
        // overflowing.
        return (int) (fields.getInt(40) * 1000L / fields.getInt(28));
    }

    private static void print(View view, String indent) {
        // A hidden or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // The adapter count can exceed the rows printed, since only attached children are
            // listed.
            System.out.println(indent + "list of " + list.getAdapter().getItemCount() + " rows:");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(indent + "  row " + i + ": " + describe(list.getChildAt(i)));
            }
            return;
        }
        // Only leaves are printed, either clickable ones or text views with text; a clickable
        // group is still descended into rather than printed.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Nested groups keep the same indent, so the outline stays flat apart from list
                // rows.
                print(group.getChildAt(i), indent);
            }
        } else if (view.isClickable() || view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + "control " + describe(view));
        }
    }

    private static String describe(View view) {
        List<String> parts = new ArrayList<>();
        collect(view, parts);
        return String.join(" | ", parts);
    }

    private static void collect(View view, List<String> parts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A group with a content description is reported as one labelled item instead of as its
        // children.
        if (view instanceof ViewGroup && view.getContentDescription() == null) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), parts);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            parts.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null || view.getId() != View.NO_ID) {
            Object tag = view.getTag();
            boolean empty = view instanceof ImageView && ((ImageView) view).getDrawable() == null;
            // Example: an ImageView with id thumb, a String tag a.png and no drawable gives [thumb
            // a.png, empty]; ThumbnailLoadTask keeps such a tag on a view until it shows the
            // image.
            parts.add("[" + (view.getContentDescription() != null ? view.getContentDescription()
                    : view.getResources().getResourceEntryName(view.getId()))
                    + (tag instanceof String ? " " + tag : "") + (empty ? ", empty" : "") + "]");
        }
    }
}
