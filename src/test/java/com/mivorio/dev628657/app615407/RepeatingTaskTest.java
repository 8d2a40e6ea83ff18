/*
 * Checks that a RepeatingTask keeps running its action on the main looper until stop() is called.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RepeatingTaskTest {

    @Test
    public void repostsItselfUntilStopped() {
        final int[] runs = new int[1];
        RepeatingTask blink = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        // The first run is scheduled by hand with the task's own handler, repeater and interval.
        blink.handler.postDelayed(blink.repeater, blink.intervalMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
        blink.stop();
        // After stop(), two more idle seconds add no runs, so the task has stopped reposting
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs[0]);
    }
}
