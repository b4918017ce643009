package com.mivorio.dev681525.app842056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void readsTheControlColoursFromTheAppsToolbarTheme() {
        Context app = Robolectric.setupActivity(MainActivity.class);
        assertEquals(0xFF3F51B5, ThemeUtils.resolveColor(app, R.attr.colorPrimary));

        int toolbarTheme = ThemeUtils.resolveResourceId(app, R.attr.toolbar_theme);
        assertEquals(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        Context themed = ThemeUtils.getThemedContext(app, toolbarTheme);
        // The dark overlay: white text, a dimmer white for the secondary colour.
        assertEquals(0xFFFFFFFF, ThemeUtils.getPrimaryTextColor(themed));
        int secondary = ThemeUtils.getSecondaryTextColor(themed, 0x12345678);
        assertEquals(0xFFFFFF, secondary & 0xFFFFFF);
        assertNotEquals(0xFF, secondary >>> 24);
    }
}
