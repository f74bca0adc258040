/*
 * Holds one shared set of wallpaper configuration values, filled from two sources. loadConfig
 * reads the resource default for scrolling and two debug system properties, and loadSettings reads
 * the user's saved settings through MyFrameSettings. loadConfig should run before loadSettings,
 * because the scroll flag combines the resource default with the saved choice.
 */
package com.teltario.livewallpaper.myframe;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.teltario.livewallpaper.myframe.settings.MyFrameSettings;
import com.teltario.livewallpaper.myframe.utils.AlbumPath;

import java.util.ArrayList;

public class ConfigLoader {

    static private ConfigLoader sConfigLoader = null;
    
    //change time interval
    public int mTimeInterval = 10000;
    
    //enable scroll
    public static boolean sDefaultEnableScroll = true;
    public boolean mEnableScroll = false;
    
    //effect type
    public int mEffectType = 0;
    
    //photo source type
    public int mSelectPhotoAlbum = 0;
    
    //select photo path
    public ArrayList<AlbumPath> mAlbumPath = new ArrayList<AlbumPath>();
    
    public boolean mTestShowFramerate = false;
    public boolean mTestShowFace = false;
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ConfigLoader getInstance() {
        if (sConfigLoader == null) {
            sConfigLoader = new ConfigLoader();
        }
        
        return sConfigLoader;
    }
    
    public void loadConfig(Context context) {
        Log.v("ConfigLoader", "density="+context.getResources().getDisplayMetrics().density);
        Log.v("ConfigLoader", "dpi="+context.getResources().getDisplayMetrics().densityDpi);
        sDefaultEnableScroll = context.getResources().getBoolean(R.bool.default_enable_scroll);
        
        mTestShowFramerate = SystemProperties.getBoolean("debug.little.framerate", false);
        mTestShowFace = SystemProperties.getBoolean("debug.little.face", false);
    }
    
    /**
     * Scrolling stays off unless the effect type is 2, the resource default allows it and the user
     * enabled it. For example, effect type 1 gives false whatever the user chose.
     */
    public void loadSettings(Context context) {
        mEffectType = MyFrameSettings.getEffectType(context);
        mSelectPhotoAlbum = MyFrameSettings.getSelectPhotoAlbum(context);
        mAlbumPath = MyFrameSettings.getSelectAlbum(context);
        mTimeInterval = MyFrameSettings.getTimeInterval(context);
        // scrolling is only available for effect type 2
        mEnableScroll = (mEffectType == 2) && sDefaultEnableScroll && MyFrameSettings.isEnableScroll(context);
    }
    
    /**
     * Album selection 0 makes MyFrameRS use the bundled wallpapers instead of user-chosen paths.
     */
    public boolean isDefaultPhotos() {
        return mSelectPhotoAlbum == 0;
    }
    
}
