/*
 * Drives MyFrameWallpaper end to end through WallpaperHost: binding, a surface, visibility and a
 * one-second clock. Photo changes are observed as the changeTexture calls the renderer receives;
 * other renderer traffic is read through RenderScriptStandIn.sent by slot number. Settings reach
 * the engine through the default shared preferences and MyFrameSettings.setSelectAlbum. Photos
 * reach it by being written to a temporary folder and indexed into the media store, which notifies
 * observers. Each test builds a fresh host, so ConfigLoader and the recorded renderer calls are
 * reset first.
 */
package com.teltario.livewallpaper.myframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.teltario.livewallpaper.myframe.settings.MyFrameSettings;
import com.teltario.livewallpaper.myframe.stubs.RenderScriptStandIn;
import com.teltario.livewallpaper.myframe.stubs.WallpaperManagerStandIn;
import com.teltario.livewallpaper.myframe.utils.AlbumPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFrameWallpaperTest {
    /**
     * The three default photos as boundPhotos formats them: width x height, then the face point.
     */
    private static final List<String> DEFAULT_PHOTOS = Arrays.asList(
            "320x240 face 0.0,0.0", "240x320 face 0.0,0.0", "256x256 face 0.0,0.0");
    /**
     * Slot numbers passed to RenderScriptStandIn.sent to pick out recorded calls.
     */
    private static final int GLOBAL_PHOTO_NUM = 14;
    private static final int GLOBAL_X_OFFSET = 20;
    private static final int INVOKE_RELEASE_TEXTURE = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final WallpaperHost host = new WallpaperHost();

    /**
     * Writes the JPEG and indexes it, which notifies media-store observers just as a photo from
     * the scanner would.
     */
    private File photo(String name, int width, int height, int orientation) throws Exception {
        File file = WallpaperHost.jpeg(new File(folder.getRoot(), name), width, height, orientation);
        host.index(file);
        return file;
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putString(key, value).commit();
    }

    private void scroll(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(host.context).edit().putBoolean("scroll", on).commit();
    }

    /**
     * Stores the source choice first, then the album list under the name "album".
     */
    private void album(String source, AlbumPath... paths) {
        setting("select_photo_album", source);
        MyFrameSettings.setSelectAlbum(host.context, "album", new ArrayList<>(Arrays.asList(paths)));
    }

    @Test
    public void startBuildsRendererAndBindsFirstPhoto() {
        host.start().tick(1);

        assertNotEquals(0, RenderScriptStandIn.sRootScript);
        // Each of globals 0 to 6 must have received a non-zero first value once the renderer is
        // built.
        for (int global = 0; global <= 6; global++) {
            assertNotEquals(0L, RenderScriptStandIn.sent(false, global).get(0).value);
        }
        List<String> bound = WallpaperHost.boundPhotos();
        assertEquals(1, bound.size());
        assertTrue(DEFAULT_PHOTOS.contains(bound.get(0)));
    }

    /** The renderer gets the second photo only the given number of seconds after the first. */
    private void assertSecondPhotoAfter(int seconds) {
        // Binding plus one tick shows the first photo. The second must not arrive until one tick
        // after the interval has passed, so both the lower and the upper bound are checked.
        host.start().tick(1 + seconds);
        assertEquals(1, WallpaperHost.boundPhotos().size());
        host.tick(1);
        assertEquals(2, WallpaperHost.boundPhotos().size());
    }

    @Test
    public void defaultPhotosFollowOneAnotherEvery10Seconds() {
        assertSecondPhotoAfter(10);
        // Eleven more seconds cover another change, so by then each of the three defaults has been
        // bound, and nothing else.
        host.tick(11);
        assertEquals(new HashSet<>(DEFAULT_PHOTOS), new HashSet<>(WallpaperHost.boundPhotos()));
    }

    @Test
    public void animationEffectFollowsTimeInterval() {
        setting("effect_type", "2");
        // The interval is set together with effect "2", the effect under which the settings screen
        // enables it.
        setting("time_interval", "5000");
        assertSecondPhotoAfter(5);
    }

    @Test
    public void previewChangesPhotoEvery6Seconds() {
        WallpaperManagerStandIn.sPreview = true;
        assertSecondPhotoAfter(6);
    }

    @Test
    public void albumPhotosAreFittedTurnedAndDirectChildrenOnly() throws Exception {
        // 1200x900 turned 90 degrees is 900x1200. Fitting the shorter side to 800 gives 1200 x
        // 800/900 = 1066.67, rounded down to a multiple of 8 as 1064, hence 800x1064.
        photo("Holiday/a.jpg", 1200, 900, ExifInterface.ORIENTATION_ROTATE_90);
        // 400x300 is not enlarged; only its height is rounded down, to 296.
        photo("Holiday/b.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL);
        // The GIF and the photo in the sub folder are expected to be skipped.
        photo("Holiday/c.gif", 64, 64, ExifInterface.ORIENTATION_NORMAL);
        photo("Holiday/sub/d.jpg", 64, 64, ExifInterface.ORIENTATION_NORMAL);
        album("2", new AlbumPath(new File(folder.getRoot(), "Holiday").getPath(), null));

        host.start().tick(1);
        // Eleven seconds past the first photo is enough for the 10-second change to bind the
        // second.
        host.tick(11);

        assertEquals(new HashSet<>(Arrays.asList("800x1064 face 0.0,0.0", "400x296 face 0.0,0.0")),
                new HashSet<>(WallpaperHost.boundPhotos()));
    }

    @Test
    public void albumChangeReleasesTextureAndShowsNewPhotos() throws Exception {
        host.start().tick(1);
        File picked = photo("picked.jpg", 200, 160, ExifInterface.ORIENTATION_NORMAL);

        album("1", new AlbumPath(null, picked.getPath()));
        host.tick(2);

        // Changing the album releases the old texture exactly once. 200x160 already fits and is a
        // multiple of 8, so it arrives unchanged as the last bound photo.
        assertEquals(1, RenderScriptStandIn.sent(true, INVOKE_RELEASE_TEXTURE).size());
        List<String> bound = WallpaperHost.boundPhotos();
        assertEquals("200x160 face 0.0,0.0", bound.get(bound.size() - 1));
    }

    @Test
    public void mediaChangesReloadPhotosOnce5SecondsAfterTheLast() throws Exception {
        host.start();
        // Counts the photo-number sends made during start, so that only reloads caused by the
        // inserts below are compared.
        int reloads = RenderScriptStandIn.sent(false, GLOBAL_PHOTO_NUM).size();

        photo("new1.jpg", 64, 64, ExifInterface.ORIENTATION_NORMAL);
        host.tick(3);
        photo("new2.jpg", 64, 64, ExifInterface.ORIENTATION_NORMAL);
        // Four seconds after the second insert, and seven after the first, no reload has happened:
        // the wait restarts with each change.
        host.tick(4);
        // The reload work runs on the engine's command thread, so its looper is drained before
        // counting.
        host.idleCommands();
        assertEquals(reloads, RenderScriptStandIn.sent(false, GLOBAL_PHOTO_NUM).size());
        host.tick(2);
        host.idleCommands();
        // Six seconds after the last insert, the two changes have produced exactly one reload.
        assertEquals(reloads + 1, RenderScriptStandIn.sent(false, GLOBAL_PHOTO_NUM).size());
    }

    @Test
    public void screenOnAsksForNextPhoto() {
        host.start().tick(5);
        // Five seconds in, before the 10-second interval, the screen-on broadcast alone brings the
        // second photo within a second.
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.tick(1);
        assertEquals(2, WallpaperHost.boundPhotos().size());
    }

    @Test
    public void hidingStopsRendererAndShowingRestartsIt() {
        host.start().tick(1);
        host.engine.onVisibilityChanged(false);
        // Hiding the wallpaper clears the root script, and twenty seconds hidden bind nothing new.
        assertEquals(0, RenderScriptStandIn.sRootScript);
        host.tick(20);
        assertEquals(1, WallpaperHost.boundPhotos().size());

        host.engine.onVisibilityChanged(true);
        assertNotEquals(0, RenderScriptStandIn.sRootScript);
        host.tick(1);
        assertEquals(2, WallpaperHost.boundPhotos().size());
    }

    @Test
    public void offsetsScrollPhotoOnlyWithScrollOnAndNotInPreview() {
        setting("effect_type", "2");
        scroll(true);
        host.start();
        // The arguments are xOffset 0.75, xOffsetStep 0.25 and xPixels -120; the first value
        // recorded for the offset slot must be 0.25.
        host.engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -120, 0);
        assertEquals(0.25f, RenderScriptStandIn.sent(false, GLOBAL_X_OFFSET).get(0).value);

        scroll(false);
        host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -120, 0);
        // With scroll turned off in the preferences, a new offset sends nothing more.
        assertEquals(1, RenderScriptStandIn.sent(false, GLOBAL_X_OFFSET).size());

        scroll(true);
        WallpaperManagerStandIn.sPreview = true;
        // Preview is set, then the surface is dropped and rebuilt before the offset change; in
        // preview no offset is sent, even with scroll on.
        host.engine.onSurfaceDestroyed(host.holder);
        host.surface();
        host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -120, 0);
        assertEquals(1, RenderScriptStandIn.sent(false, GLOBAL_X_OFFSET).size());
    }

    @Test
    public void surfaceLossDropsRendererAndDestroyUnregistersAll() throws Exception {
        host.start().tick(1);
        host.engine.onSurfaceDestroyed(host.holder);
        // Losing the surface leaves no live RenderScript context, and the screen-on broadcast and
        // tick that follow must then run without one.
        assertTrue(RenderScriptStandIn.sLiveContexts.isEmpty());
        host.context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.tick(1);

        // Taken before onDestroy so the thread can be joined afterwards.
        Thread commands = host.commandLooper().getThread();
        host.engine.onDestroy();
        commands.join(5000);
        assertFalse(commands.isAlive());
        // onDestroy must unregister every broadcast receiver and the media-store observer.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        ShadowContentResolver resolver = shadowOf(host.context.getContentResolver());
        assertTrue(resolver.getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
        setting("effect_type", "2");
        // A preference written after destroy no longer reaches ConfigLoader, whose effect type
        // stays at its default 0.
        assertEquals(0, ConfigLoader.getInstance().mEffectType);
    }
}
