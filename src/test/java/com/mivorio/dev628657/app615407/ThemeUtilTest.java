/*
 * Checks ThemeUtil's lookups of theme attributes into resource ids and colours. It covers the app
 * theme with the toolbar overlay applied, and a plain platform theme that lacks the custom
 * attribute.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilTest {

    @Test
    public void resolvesTheToolbarThemeAndItsColours() {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The custom toolbar_theme attribute resolves to the style id; withTheme then wraps the
        // context so lookups read that overlay.
        int toolbarTheme = ThemeUtil.resolveResourceId(app, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);

        Context toolbar = ThemeUtil.withTheme(app, toolbarTheme);
        int active = ThemeUtil.getControlColor(toolbar);
        assertEquals(0xffffffff, active);
        // Dimmed by the theme's disabledAlpha, same hue.
        int inactive = ThemeUtil.getInactiveColor(toolbar, active);
        // The inactive colour keeps the white RGB bits and only lowers alpha to a value strictly
        // between 0 and 0xff.
        assertEquals(0x00ffffff, inactive & 0x00ffffff);
        assertTrue((inactive >>> 24) > 0 && (inactive >>> 24) < 0xff);

        assertEquals(0xff3f51b5, ThemeUtil.resolveColor(app, R.attr.colorPrimary));
    }

    @Test
    public void unresolvedAttributesGiveZero() {
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material);
        // When the attribute is missing, both the id and the colour lookups return 0 instead of
        // throwing.
        assertEquals(0, ThemeUtil.resolveResourceId(plain, R.attr.toolbar_theme));
        assertEquals(0, ThemeUtil.resolveColor(plain, R.attr.toolbar_theme));
    }
}
