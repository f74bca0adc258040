/*
 * Checks MyUtils' size arithmetic on bitmaps: the decode sample size, fitting to the screen, the
 * power-of-two copy for face detection, and turning a decoded JPEG by its EXIF orientation. The
 * static sScreenLongSide is set before each fitting case, since the results depend on it.
 */
package com.teltario.livewallpaper.myframe.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.teltario.livewallpaper.myframe.WallpaperHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only outWidth and outHeight are filled in, as a bounds-only decode would leave them.
     */
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return MyUtils.calculateInSampleSize(options);
    }

    @Test
    public void calculateInSampleSizeKeepsBothSidesWithin2048() {
        assertEquals(1, sampleSize(2048, 1536));
        assertEquals(2, sampleSize(4000, 3000));
        // 9000 halved twice is 2250, still above 2048, so a third halving gives 8.
        assertEquals(8, sampleSize(3000, 9000));
    }

    @Test
    public void resizeBitmapToScreenFitsShorterSideAndRoundsToMultiplesOf8() {
        MyUtils.sScreenLongSide = 800;
        // 1600x1203: the shorter side 1203 becomes 800, and the longer side becomes 1600 x
        // 800/1203 = 1064, already a multiple of 8.
        Bitmap fitted = MyUtils.resizeBitmapToScreen(Bitmap.createBitmap(1600, 1203, Bitmap.Config.ARGB_8888));
        assertEquals(1064, fitted.getWidth());
        assertEquals(800, fitted.getHeight());
        // 403x300 is smaller than the screen, so it is only rounded down to 400x296.
        Bitmap small = MyUtils.resizeBitmapToScreen(Bitmap.createBitmap(403, 300, Bitmap.Config.ARGB_8888));
        assertEquals(400, small.getWidth());
        assertEquals(296, small.getHeight());
    }

    @Test
    public void loadBitmapForFaceDetectionSnapsToPowersOfTwo() {
        // Each side drops to the largest power of two not above it: 1600 to 1024 and 1000 to 512.
        Bitmap b = MyUtils.loadBitmapForFaceDetection(Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888));
        assertEquals(1024, b.getWidth());
        assertEquals(512, b.getHeight());
        assertEquals(Bitmap.Config.RGB_565, b.getConfig());
    }

    @Test
    public void loadBitmapTurnsPhotoByExifOrientation() throws Exception {
        // 400x296 turned 90 degrees must come back as 296x400; both sides are within the 800 long
        // side, so fitting changes neither.
        File photo = WallpaperHost.jpeg(folder.newFile("turned.jpg"), 400, 296, ExifInterface.ORIENTATION_ROTATE_90);
        MyUtils.sScreenLongSide = 800;
        Bitmap b = MyUtils.loadBitmap(photo.getPath(), true);
        assertEquals(296, b.getWidth());
        assertEquals(400, b.getHeight());
    }
}
