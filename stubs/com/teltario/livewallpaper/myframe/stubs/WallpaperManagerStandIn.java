/*
 * Stand-in for the system's wallpaper manager, which is not rebuilt here. The manager attaches each
 * engine with its preview flag; this Robolectric shadow of WallpaperService.Engine answers
 * isPreview() with that flag, false unless a run sets sPreview.
 */
package com.teltario.livewallpaper.myframe.stubs;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class WallpaperManagerStandIn {
    public static boolean sPreview = false;

    public static void reset() {
        sPreview = false;
    }

    @Implementation
    protected boolean isPreview() {
        return sPreview;
    }
}
