package com.teltario.livewallpaper.myframe;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.renderscript.RenderScriptCacheDir;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.teltario.livewallpaper.myframe.stubs.MediaProviderStandIn;
import com.teltario.livewallpaper.myframe.stubs.RenderScriptStandIn;
import com.teltario.livewallpaper.myframe.stubs.WallpaperManagerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part around MyFrameWallpaper under Robolectric, for the tests and the start
 * example: a fresh process, the media scanner's indexing, and the binding of the wallpaper with a
 * phone-sized surface.
 */
public class WallpaperHost {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 800;
    private static final int CHANGE_TEXTURE = 2;

    public final Context context = RuntimeEnvironment.getApplication();
    public final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder();
    public MyFrameWallpaper service;
    public WallpaperService.Engine engine;

    /**
     * Starts as a new process does: ConfigLoader not yet made, the RenderScript code cache set up
     * as the platform does when it binds an app, and the media provider in place. Each PhotoLoader
     * runs to its end when started, so the clock alone drives the wallpaper.
     */
    public WallpaperHost() {
        ReflectionHelpers.setStaticField(ConfigLoader.class, "sConfigLoader", null);
        RenderScriptStandIn.reset();
        WallpaperManagerStandIn.reset();
        RenderScriptCacheDir.setupDiskCache(context.getCodeCacheDir());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
    }

    /** Writes a JPEG photo of the given size, with the given EXIF orientation unless it is normal. */
    public static File jpeg(File file, int width, int height, int orientation) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** Indexes a photo into the media store, as the media scanner does. */
    public Uri index(File photo) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Binds the wallpaper, gives its engine a surface and shows it. */
    public WallpaperHost start() {
        service = Robolectric.setupService(MyFrameWallpaper.class);
        engine = service.onCreateEngine();
        engine.onCreate(holder);
        surface();
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Gives the engine a new phone-sized surface. */
    public void surface() {
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_888, WIDTH, HEIGHT);
    }

    /** Moves the clock on second by second. */
    public void tick(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The looper of the engine's command thread. */
    public Looper commandLooper() {
        return ((Handler) ReflectionHelpers.getField(engine, "mImageObserveHandler")).getLooper();
    }

    /** Runs what the engine's command thread has due, then what it posted to the engine's thread. */
    public void idleCommands() {
        shadowOf(commandLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each photo the renderer received through changeTexture, as "WIDTHxHEIGHT face X,Y". */
    public static List<String> boundPhotos() {
        List<String> photos = new ArrayList<>();
        for (RenderScriptStandIn.Sent sent : RenderScriptStandIn.sent(true, CHANGE_TEXTURE)) {
            ByteBuffer args = sent.packed();
            args.getInt();
            photos.add(args.getInt() + "x" + args.getInt() + " face " + args.getFloat() + "," + args.getFloat());
        }
        return photos;
    }
}
