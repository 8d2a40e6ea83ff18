/*
 * Robolectric tests of the ad placeholder in a bare activity whose content is a single
 * LinearLayout. They call AdBannerLoader and PlaceholderBanner directly, then move the main
 * looper's clock forward by whole seconds to watch the banner's visibility change.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerLoaderTest {
    private Activity activity;
    private LinearLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new LinearLayout(activity);
        activity.setContentView(container);
    }

    @Test
    public void addsThePlaceholderOnceAndSlidesItAwayAfter20Seconds() {
        // Repeated calls for one container add only one banner, and a null container adds nothing.
        AdBannerLoader.loadBanner(activity, container, AdSettings.AdPlacement.CONTENT);
        AdBannerLoader.loadBanner(activity, container, AdSettings.AdPlacement.CONTENT);
        AdBannerLoader.loadBanner(activity, null, AdSettings.AdPlacement.CONTENT);

        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);
        assertEquals(R.id.ad_banner, banner.getId());
        assertEquals("Ad", ((android.widget.TextView) banner).getText().toString());

        // Still visible at 19 s and gone at 21 s, which brackets the 20-second mark.
        idle(19);
        assertEquals(View.VISIBLE, banner.getVisibility());
        idle(2);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void slidesAtTopButStaysAtOtherPositions() {
        View top = show(AdConfig.BannerPosition.TOP);
        // show(0) is taken as a position other than TOP, and only the TOP banner must become GONE.
        View other = show(0);

        idle(21);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    @Test
    public void aBannerThatFailsToBindIsNotAdded() {
        // A bindContent that returns false must make showIn give up before it adds the view.
        AnimatedBanner unbound = new AdBannerLoader.PlaceholderBanner() {
            @Override
            protected boolean bindContent(Activity activity, View root) {
                return false;
            }
        };

        assertFalse(unbound.showIn(activity, container, AdConfig.BannerPosition.BOTTOM));
        assertEquals(0, container.getChildCount());
    }

    private View show(int pos) {
        new AdBannerLoader.PlaceholderBanner().showIn(activity, container, pos);
        // The banner just shown is the container's last child.
        return container.getChildAt(container.getChildCount() - 1);
    }

    private static void idle(int seconds) {
        // Runs every main-looper task that falls due within the given span of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
