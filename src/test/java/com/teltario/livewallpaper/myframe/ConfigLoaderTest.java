/*
 * Checks that ConfigLoader.loadSettings turns scrolling on only for effect type "2", reading the
 * default shared preferences written just before each load.
 */
package com.teltario.livewallpaper.myframe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {
    private final WallpaperHost host = new WallpaperHost();

    @Test
    public void scrollOnlyForAnimationEffect() {
        ConfigLoader config = ConfigLoader.getInstance();
        PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                .putString("effect_type", "1").putBoolean("scroll", true).commit();
        config.loadSettings(host.context);
        // Effect "1" with scroll stored as true must still leave mEnableScroll false.
        assertFalse(config.mEnableScroll);

        // Only effect_type changes here; the stored scroll flag stays true from the first edit.
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putString("effect_type", "2").commit();
        config.loadSettings(host.context);
        assertTrue(config.mEnableScroll);
    }
}
