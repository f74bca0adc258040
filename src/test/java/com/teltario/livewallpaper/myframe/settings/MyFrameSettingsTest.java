/*
 * Tests MyFrameSettings both as a screen and through its static getters and setters on the default
 * shared preferences. The screen is built through Robolectric and driven by calling preference
 * listeners directly. Photo and album choices are answered as the gallery pickers would: a list of
 * media-store URIs for several photos, or an album name and path for a folder. Photos are indexed
 * through WallpaperHost first, so the URIs and bucket ids the answers carry exist in the media
 * store.
 */
package com.teltario.livewallpaper.myframe.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.teltario.livewallpaper.myframe.R;
import com.teltario.livewallpaper.myframe.WallpaperHost;
import com.teltario.livewallpaper.myframe.utils.AlbumPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyFrameSettingsTest {
    /**
     * Made first, so its constructor registers the media provider and clears ConfigLoader before
     * any screen opens.
     */
    private final WallpaperHost host = new WallpaperHost();

    private MyFrameSettings open() {
        return Robolectric.buildActivity(MyFrameSettings.class).setup().get();
    }

    /** Chooses a photo source and answers the picker it starts, as the gallery does. */
    private ListPreference choose(MyFrameSettings settings, String source, Intent answer) {
        ListPreference pref = (ListPreference) settings.findPreference("select_photo_album");
        // Calls the listener directly rather than clicking, so the source change and any picker it
        // starts happen at once.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, source);
        if (answer != null) {
            // Takes the next started picker, which may be one left by an earlier unanswered
            // choice, and answers it with RESULT_OK.
            ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
            shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        }
        return pref;
    }

    private String pickerAction(MyFrameSettings settings) {
        // Peeks, so the picker stays queued for a later choose to answer.
        return shadowOf(settings).peekNextStartedActivityForResult().intent.getAction();
    }

    @Test
    public void showsSourceEffectIntervalScrollAndAbout() {
        MyFrameSettings settings = open();
        // With nothing saved, the summaries show the defaults, and interval and scroll stay
        // disabled.
        assertEquals("Default photos", settings.findPreference("select_photo_album").getSummary());
        assertEquals("Effect 1", settings.findPreference("effect_type").getSummary());
        Preference interval = settings.findPreference("time_interval");
        assertEquals("10 seconds", interval.getSummary());
        Preference scroll = settings.findPreference("scroll");
        assertFalse(interval.isEnabled());
        assertFalse(scroll.isEnabled());

        ListPreference effect = (ListPreference) settings.findPreference("effect_type");
        // Effect "2" is titled Animation and enables both the interval and scroll.
        effect.getOnPreferenceChangeListener().onPreferenceChange(effect, "2");
        assertEquals("Animation", effect.getSummary());
        assertTrue(interval.isEnabled());
        assertTrue(scroll.isEnabled());

        Preference about = settings.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void choosingPhotosAlbumOrDefaultSavesTheChoice() {
        File a = new File("/sdcard/DCIM/Camera/a.jpg");
        File b = new File("/sdcard/DCIM/Camera/b.jpg");
        // host.index returns the content URIs the picker would hand back for a and b.
        Intent photos = new Intent().putStringArrayListExtra("multi-select-picker", new ArrayList<>(Arrays.asList(
                host.index(a).toString(), host.index(b).toString())));
        MyFrameSettings settings = open();

        // Source "1" with no answer only starts the multi-select picker, whose action is then
        // checked without consuming it.
        choose(settings, "1", null);
        assertEquals("ASUS_MULTI_SELECT_PICKER", pickerAction(settings));
        ListPreference source = choose(settings, "1", photos);
        // Two URIs give "2 items selected", and the saved photo paths follow the order picked.
        assertEquals("2 items selected", source.getSummary());
        ArrayList<AlbumPath> album = MyFrameSettings.getSelectAlbum(settings);
        assertEquals(a.getPath(), album.get(0).mPhotoPath);
        assertEquals(b.getPath(), album.get(1).mPhotoPath);

        Intent camera = new Intent().putExtra("album-name", "Camera")
                .putExtra("album-path", "/local/image/" + a.getParent().toLowerCase().hashCode());
        choose(settings, "2", camera);
        assertEquals("Camera", source.getSummary());
        // The album name becomes the summary, and source "2" stays as the list value.
        assertEquals("2", source.getValue());
        assertEquals(a.getParent(), MyFrameSettings.getSelectAlbum(settings).get(0).mFolderPath);
        assertEquals("Camera", MyFrameSettings.getSelectAlbumName(settings));

        // Going back to defaults clears the saved album.
        choose(settings, "0", null);
        assertEquals("Default photos", source.getSummary());
        assertNull(MyFrameSettings.getSelectAlbum(settings));
    }

    @Test
    public void multiSelectSkipsPhotosTheMediaStoreDoesNotKnow() {
        String known = host.index(new File("/sdcard/DCIM/a.jpg")).toString();
        Intent photos = new Intent().putStringArrayListExtra("multi-select-picker", new ArrayList<>(Arrays.asList(
                known, "content://media/external/images/media/99", known)));
        MyFrameSettings settings = open();
        assertEquals("2 items selected", choose(settings, "1", photos).getSummary());
        assertEquals(2, MyFrameSettings.getSelectAlbum(settings).size());
    }

    @Test
    public void gettersReadSavedSettingsAndAlbumRoundTrips() {
        // With nothing saved, the defaults are effect 0, a 10000 ms interval, source 0 and scroll
        // off.
        assertEquals(0, MyFrameSettings.getEffectType(host.context));
        assertEquals(10000, MyFrameSettings.getTimeInterval(host.context));
        assertEquals(0, MyFrameSettings.getSelectPhotoAlbum(host.context));
        assertFalse(MyFrameSettings.isEnableScroll(host.context));

        // Numeric settings are stored as strings, as list preferences keep them, and the getters
        // parse them to ints.
        PreferenceManager.getDefaultSharedPreferences(host.context).edit()
                .putString("effect_type", "2").putString("time_interval", "30000")
                .putString("select_photo_album", "1").putBoolean("scroll", true).commit();
        assertEquals(2, MyFrameSettings.getEffectType(host.context));
        assertEquals(30000, MyFrameSettings.getTimeInterval(host.context));
        assertEquals(1, MyFrameSettings.getSelectPhotoAlbum(host.context));
        assertTrue(MyFrameSettings.isEnableScroll(host.context));

        MyFrameSettings.setSelectAlbum(host.context, "Trip",
                new ArrayList<>(Arrays.asList(new AlbumPath("/sdcard/Trip", null))));
        assertEquals("/sdcard/Trip", MyFrameSettings.getSelectAlbum(host.context).get(0).mFolderPath);
        assertEquals("Trip", MyFrameSettings.getSelectAlbumName(host.context));

        // Clearing stores an empty album-path string, which the getter reads back as null.
        MyFrameSettings.setSelectAlbum(host.context, null, null);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(host.context).getString("album-path", null));
        assertNull(MyFrameSettings.getSelectAlbum(host.context));
    }
}
