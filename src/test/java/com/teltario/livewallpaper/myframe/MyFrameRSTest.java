/*
 * Exercises MyFrameRS directly, without the wallpaper engine: when it asks for the next photo or a
 * texture change, how loadBitmap drops unreadable paths and falls back to the default set, and
 * which album entries loadPhotos keeps. Fields are set by hand to put the renderer into each
 * state. The ConfigLoader singleton, cleared by WallpaperHost's constructor, supplies the album
 * choice.
 */
package com.teltario.livewallpaper.myframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.media.ExifInterface;
import android.renderscript.RenderScriptGL;

import com.teltario.livewallpaper.myframe.utils.AlbumPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyFrameRSTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final WallpaperHost host = new WallpaperHost();

    /**
     * Builds a renderer with a RenderScriptGL context and the host's 480x800 surface size, for the
     * tests that load photos.
     */
    private MyFrameRS initialized() {
        MyFrameRS rs = new MyFrameRS(host.context);
        rs.init(160, new RenderScriptGL(host.context, new RenderScriptGL.SurfaceConfig()),
                host.context.getResources(), WallpaperHost.WIDTH, WallpaperHost.HEIGHT);
        return rs;
    }

    @Test
    public void nextPhotoAndTextureChangeDependOnPhotoCount() {
        MyFrameRS rs = new MyFrameRS(host.context);
        rs.mChangeTexture = true;
        // A fresh renderer has no photos, so even with mChangeTexture set neither request is made.
        assertFalse(rs.isLoadNextPhoto());
        assertFalse(rs.isChangeTexture());

        rs.mPhotoNum = 1;
        assertTrue(rs.isLoadNextPhoto());
        assertTrue(rs.isChangeTexture());
        // isChangeTexture reports the pending change once and then clears it, so the second call
        // is false.
        assertFalse(rs.isChangeTexture());
        rs.mIsLoadTexture = true;
        // While a texture load is marked in progress, five seconds of main-looper time still give
        // no request for the next photo.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(rs.isLoadNextPhoto());

        rs.mPhotoNum = 3;
        assertTrue(rs.isLoadNextPhoto());
        rs.mNextPhotoIndex = 1;
        // With three photos, setting mNextPhotoIndex to 1 stops the request again.
        assertFalse(rs.isLoadNextPhoto());
    }

    @Test
    public void loadBitmapDropsUnreadablePhotosThenFallsBackToDefaults() throws Exception {
        File good = WallpaperHost.jpeg(folder.newFile("good.jpg"), 64, 48, ExifInterface.ORIENTATION_NORMAL);
        String missing = new File(folder.getRoot(), "missing.jpg").getPath();
        MyFrameRS rs = initialized();
        rs.mIsDefaultResource = false;
        rs.mPhotosPathList = new ArrayList<>(Arrays.asList(missing, good.getPath()));
        rs.mPhotoNum = 2;
        rs.mNextPhotoIndex = 0;

        assertNotNull(rs.loadBitmap(false, new PointF()));
        // The missing first path is removed from the list, and the readable one is decoded in its
        // place.
        assertEquals(Collections.singletonList(good.getPath()), rs.mPhotosPathList);

        rs.mPhotosPathList = new ArrayList<>(Collections.singletonList(missing));
        rs.mNextPhotoIndex = 0;
        rs.mCurrentPhotoIndex = -1;
        // When no listed photo can be read, loadBitmap returns null and switches to the three
        // default photos, with the next index reset to -1.
        assertNull(rs.loadBitmap(false, new PointF()));
        assertTrue(rs.mIsDefaultResource);
        assertEquals(3, rs.mPhotoNum);
        assertEquals(-1, rs.mNextPhotoIndex);
    }

    @Test
    public void loadPhotosKeepsSupportedDirectChildrenOrFallsBackToDefaults() {
        for (String path : new String[] {"/sdcard/Trip/a.jpg", "/sdcard/Trip/b.GIF", "/sdcard/Trip/c.wbmp",
                "/sdcard/Trip/sub/d.jpg", "/sdcard/Other/e.jpg"}) {
            host.index(new File(path));
        }
        MyFrameRS rs = initialized();
        ConfigLoader config = ConfigLoader.getInstance();
        config.mSelectPhotoAlbum = 2;
        config.mAlbumPath = new ArrayList<>(Arrays.asList(new AlbumPath("/sdcard/Trip", null),
                new AlbumPath(null, "/sdcard/x.wbmp"), new AlbumPath(null, "/sdcard/y.png")));
        rs.loadPhotos();
        // Sorted because the order loadPhotos produces is not part of what is checked.
        Collections.sort(rs.mPhotosPathList);
        // Of the indexed files only Trip's direct JPEG is kept; the GIF, the WBMP, the sub folder
        // and Other are left out. Of the single paths, x.wbmp is dropped while y.png is kept,
        // though it was never indexed.
        assertEquals(Arrays.asList("/sdcard/Trip/a.jpg", "/sdcard/y.png"), rs.mPhotosPathList);
        assertFalse(rs.mIsDefaultResource);

        config.mAlbumPath = new ArrayList<>();
        rs.mChangeTexture = false;
        rs.loadPhotos();
        // An empty album list falls back to the three defaults and asks for a texture change.
        assertTrue(rs.mIsDefaultResource);
        assertEquals(3, rs.mPhotoNum);
        assertTrue(rs.mChangeTexture);
    }
}
