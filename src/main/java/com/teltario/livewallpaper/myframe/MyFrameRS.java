/*
 * Drives a RenderScript photo slideshow. init creates the script, builds the store, sampler,
 * fragment, vertex and font objects, hands each one to the script, then loads the photo list and
 * settings. Photos come either from bundled drawables named in a resource array or from image
 * paths gathered through MediaStore for the albums chosen in ConfigLoader, and either list is
 * shuffled. The caller polls isChangeTexture and isLoadNextPhoto, decodes with loadBitmap, then
 * passes the bitmap to loadTextures, which uploads it and advances the indices. init must run
 * first, since nearly every other method writes to the script object it creates.
 */
package com.teltario.livewallpaper.myframe;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Font;
import android.renderscript.Matrix4f;
import android.renderscript.ProgramFragment;
import android.renderscript.ProgramFragmentFixedFunction;
import android.renderscript.ProgramStore;
import android.renderscript.ProgramVertex;
import android.renderscript.ProgramVertexFixedFunction;
import android.renderscript.RenderScriptGL;
import android.renderscript.Sampler;
import android.util.Log;

import com.teltario.livewallpaper.myframe.utils.AlbumPath;
import com.teltario.livewallpaper.myframe.utils.MyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyFrameRS {
    public static String TAG = "MyFrameRS";
    private static final boolean DEBUGV = MyFrameWallpaper.DEBUGV;
    private static final boolean DEBUG_RENDER = DEBUGV;
    
    public boolean mIsPreview = false; // running as preview

    public boolean mEnableScroll = false; // can scroll photos

    // photos
    public boolean mIsDefaultResource = false;

    /**
     * Size of whichever list is active: the drawable list when mIsDefaultResource is set,
     * otherwise the path list. It is the modulus for index stepping.
     */
    public int mPhotoNum = 0;
    public ArrayList<String> mPhotosPathList = new ArrayList<String>();
    public ArrayList<Integer> mDefaultPhotoList = new ArrayList<Integer>();
    
    // texture
    public boolean mChangeTexture = false;
    /**
     * Set once a texture has been uploaded since the photo list was last loaded, and cleared again
     * by loadPhotos.
     */
    public boolean mIsLoadTexture = false;
    
    // photo index
    public int mNextPhotoIndex = -1;
    /**
     * A value of -1 in mNextPhotoIndex means no photo is pending. mCurrentPhotoIndex starts at -1
     * so that the first step lands on index 0.
     */
    public int mCurrentPhotoIndex = -1;
    public int mPreviousPhotoIndex = -1;
    
    private RenderScriptGL mRS;
    private ScriptC_myframe mScript;
    private Resources mRes;
    
    private ProgramStore mProgramStoreBlendAlpha;
    private Sampler mLinearClamp;
    private ProgramFragment mProgFragmentTexture;
    private ProgramFragment mProgFragmentColor;
    private ProgramVertex mProgramVertex;
    private Font mFontTahoma;
    

    private long mStartTime;

    private final Context mContext;
    
    public MyFrameRS(Context context) {
        mContext = context;
    }
    

    /**
     * Each init step sends its object to the script, so the script must exist before them.
     * mChangeTexture is set last so the first isChangeTexture call returns true without waiting
     * out a delay.
     */
    public void init(int densityDpi, RenderScriptGL rs,  Resources res, int width, int height) {
        mRS = rs;
        mRes = res;
        mScript = new ScriptC_myframe(mRS, mRes, R.raw.myframe);
        mScript.set_gDebug(DEBUG_RENDER);
        mScript.set_gDebugFramerate(ConfigLoader.getInstance().mTestShowFramerate);
        mScript.set_gDebugFace(ConfigLoader.getInstance().mTestShowFace);
        
        initProgramStore();
        initSampler();
        initProgramFragment();
        initProgramVertex();
        initText();
        loadPhotos();
        loadSettings();
        
        // Stores the larger screen side for MyUtils; for example, 1080x1920 gives 1920.
        MyUtils.sScreenLongSide = Math.max(width, height);
                
        mRS.bindRootScript(mScript);
        mChangeTexture = true;  
    }
    
    public void start() {
        mRS.bindRootScript(mScript);
    }

    public void stop() {
        mRS.bindRootScript(null);
    }
    
    public void resize(int width, int height) {
        mScript.invoke_resize(width, height);
    }

    private void initProgramFragment() {
        // Texture replace program for rendering photos.
        ProgramFragmentFixedFunction.Builder pfb = new ProgramFragmentFixedFunction.Builder(mRS);
        pfb.setTexture(ProgramFragmentFixedFunction.Builder.EnvMode.REPLACE,
               ProgramFragmentFixedFunction.Builder.Format.RGB, 0);
        mProgFragmentTexture = pfb.create();
        mScript.set_gProgFragmentTexture(mProgFragmentTexture);

        // Flat color program.
        ProgramFragmentFixedFunction.Builder tb = new ProgramFragmentFixedFunction.Builder(mRS);
        tb.setVaryingColor(false);
        mProgFragmentColor = tb.create();
        mScript.set_gProgFragmentColor(mProgFragmentColor);

    }

    private void initProgramStore() {
        // Blend program uses for drawing photo.
        mProgramStoreBlendAlpha = ProgramStore.BLEND_ALPHA_DEPTH_NONE(mRS);
        mScript.set_gProgramStoreBlendAlpha(mProgramStoreBlendAlpha);
    }

    private void initProgramVertex() {
        // Use stock vertex program for both backgrouds and text.
        ProgramVertexFixedFunction.Builder pvb = new ProgramVertexFixedFunction.Builder(mRS);
        mProgramVertex = pvb.create();

        // Set up the projection matrix for the vertex program.
        ProgramVertexFixedFunction.Constants pva = new ProgramVertexFixedFunction.Constants(mRS);
        ((ProgramVertexFixedFunction)mProgramVertex).bindConstants(pva);
        Matrix4f projMatrix = new Matrix4f();
        projMatrix.loadProjectionNormalized(1, 1); //set width as 1
        pva.setProjection(projMatrix);
        mScript.set_gProgramVertex(mProgramVertex);
    }

    private void initSampler() {
        // Linear filtered w/clamped UV, used for background.
        mLinearClamp = Sampler.CLAMP_LINEAR(mRS);
        mScript.set_gLinearClamp(mLinearClamp);
    }

    private void initText() {
        mFontTahoma = Font.create(mRS, mRes, "tahoma", Font.Style.ITALIC, 16);
        mScript.set_gFontTahoma(mFontTahoma);
        
        // The progress bar image is scaled to the screen and uploaded as the loading texture, and
        // the bitmap is recycled after the allocation is created.
        Bitmap b = BitmapFactory.decodeResource(mRes, R.drawable.progressbar);
        b = MyUtils.resizeBitmapToScreen(b);
        Allocation loading = Allocation.createFromBitmap(mRS, b, Allocation.MipmapControl.MIPMAP_NONE, 
                Allocation.USAGE_GRAPHICS_TEXTURE);
        mScript.set_gTextureLoading(loading);
        b.recycle();
    }
    
    private void setStartTime() {
        mStartTime = SystemClock.elapsedRealtime();
    }
    
    /**
     * Milliseconds since the last loadTextures. Before any upload mStartTime is 0, so this returns
     * the whole elapsed realtime since boot.
     */
    public long getElapseTime() {
        return SystemClock.elapsedRealtime()- mStartTime;
    }
    
    /**
     * Forces a change on the next isChangeTexture call and also sets the script's gLoading flag.
     */
    public void setChangeTexture() {
        mChangeTexture = true;  
        mScript.set_gLoading(true);
    }
    
    public void releaseTexture()
    {
        mScript.invoke_releaseTexture();
    }
    
    public void setOffset(float x, float y, int xPixels, int yPixels) {
        // Wallpaper offsets run from 0 to 1, so subtracting 0.5 centres them: x 0.5 gives 0 and x
        // 0 gives -0.5. Offsets are ignored in preview or when scrolling is off.
        if ((mEnableScroll && !mIsPreview)){
            mScript.set_gXOffset(x - 0.5F);
        }            
    }
    
    /**
     * Wraps to the start, so with 5 photos and current index 4 the next index is 0. mPhotoNum must
     * be above zero.
     */
    public void setNextPhotoIndex() {
        mNextPhotoIndex = (mCurrentPhotoIndex + 1) % mPhotoNum;
    }
    
    /**
     * With one photo, loading happens only once, before any texture exists. With several photos, a
     * new one is decoded when none is pending and either no texture exists yet or the current one
     * has shown for at least 3000 ms, the same length set for gTimeFade. With zero photos the
     * method returns false.
     */
    public boolean isLoadNextPhoto() {
        boolean load = false;
        if (mPhotoNum == 1) {
            load = (!mIsLoadTexture && mNextPhotoIndex == -1);
        } else if (mPhotoNum > 1){
            load = (mNextPhotoIndex == -1) && (!mIsLoadTexture || getElapseTime() >= 3000);
            
        }
        return load;
    }
    
    /**
     * The delay is 6000 ms in preview, 10000 ms for effect types 0 and 1, and the user's interval
     * otherwise. For example, effect 2 with interval 5000 changes once more than 5000 ms have
     * passed since the last upload. A pending forced change also returns true and is consumed
     * here.
     */
    public boolean isChangeTexture() { 
        boolean changeTexture = false;
        if (mPhotoNum == 0) {
            changeTexture = false;
        } else {
            int delayTime;
            if (mIsPreview) {
                delayTime = 6000;
            } else {
                if (ConfigLoader.getInstance().mEffectType == 0 || ConfigLoader.getInstance().mEffectType == 1) {
                    delayTime = 10000;
                } else {
                    delayTime = ConfigLoader.getInstance().mTimeInterval;
                }
            }
            if (getElapseTime() > delayTime || mChangeTexture) {
                mChangeTexture = false;
                changeTexture = true;
                if (DEBUGV)  Log.d(TAG, "doChangeTexture(): mNextPhotoIndex = " + mNextPhotoIndex);
            }
        }
        return changeTexture;
    }
    
    /**
     * Returns null when no photo is pending, on OutOfMemoryError, or when every path has failed.
     * The index is recomputed from mCurrentPhotoIndex after each failure; for example, with paths
     * a, b, c, current 0 and b unreadable, b is dropped and index 1 now names c. centerPointF is
     * filled by MyUtils.getFace only when needDecodeFace is set.
     */
    public Bitmap loadBitmap(boolean needDecodeFace, final PointF centerPointF) {
        Bitmap b = null;
        if (mNextPhotoIndex < 0) {
            return b;
        }
        
        mNextPhotoIndex = (mCurrentPhotoIndex + 1) % mPhotoNum;
        if (!mIsDefaultResource) {
            boolean loadBitmapOK = false; 
            while(loadBitmapOK == false) {
                String picpath = mPhotosPathList.get(mNextPhotoIndex); 
                System.gc();
                try {
                    b = MyUtils.loadBitmap(picpath, true);
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "loadBitmap(): out of memory");
                    return b;
                }
                if (b != null) {
                    if (needDecodeFace)
                        MyUtils.getFace(b, centerPointF);
                    loadBitmapOK = true;
                } else {
                    if (DEBUGV)
                        Log.e(TAG, "loadBitmap(): load bitmap fail:  index = " + mNextPhotoIndex + "  mPhotoNum = " + mPhotoNum + "  path =" + mPhotosPathList.get(mNextPhotoIndex));
                    // An unreadable path is removed from the list for good, and the new count is
                    // sent to the script. An emptied list falls back to the bundled photos with no
                    // photo pending.
                    mPhotosPathList.remove(mNextPhotoIndex);
                    mPhotoNum = mPhotosPathList.size();
                    mScript.set_gPhotoNum(mPhotoNum);
                    if (mPhotoNum <= 0) {
                        loadDefaultPhotos();
                        mNextPhotoIndex = -1;
                        mIsLoadTexture = false;
                        return b;
                    } else {
                        setNextPhotoIndex();
                    }
                }
            }
        } else {
            int photo = mDefaultPhotoList.get(mNextPhotoIndex);
            b = MyUtils.loadBitmap(mContext,photo,true);
        }
        return b;
    }
    
    /**
     * Commits the pending index as current, clears the pending marker and restarts the display
     * timer. The script receives x, y and the bitmap size unchanged. b is recycled here, so the
     * caller must not use it afterwards.
     */
    public void loadTextures(Bitmap b, float x, float y) {
        Allocation photo = Allocation.createFromBitmap(mRS, b, Allocation.MipmapControl.MIPMAP_NONE, 
                Allocation.USAGE_GRAPHICS_TEXTURE);
        mScript.invoke_changeTexture(photo, b.getWidth(),  b.getHeight(),  x,  y);
        mCurrentPhotoIndex = mNextPhotoIndex;
        mNextPhotoIndex = -1;
        mIsLoadTexture = true;
        setStartTime();
        b.recycle();
        if (DEBUGV)  Log.d(TAG, "loadTextures(): texture = " + mCurrentPhotoIndex);
    }
    
    public void loadSettings() {
        mEnableScroll = ConfigLoader.getInstance().mEnableScroll;
        mScript.set_gTimeFade(3000);
        mScript.set_gEffectType(ConfigLoader.getInstance().mEffectType);
        mScript.invoke_enableScroll(ConfigLoader.getInstance().mEnableScroll);
    }
    
    /**
     * Switching from bundled photos to path photos, or falling back to bundled photos because no
     * path matched, forces a texture change. Both branches clear the pending state so the next
     * load starts afresh.
     */
    public void loadPhotos() {
        if (ConfigLoader.getInstance().isDefaultPhotos()) {
            loadDefaultPhotos();
        } else {
            boolean isDefault = mIsDefaultResource;
            loadPhotoPath();
            if (mPhotoNum == 0) {
                loadDefaultPhotos();
                mChangeTexture = true;
            } else if (isDefault != mIsDefaultResource){
                mChangeTexture = true;
            }
        }
        mIsLoadTexture = false;
        mNextPhotoIndex = -1;

        mScript.set_gPhotoNum(mPhotoNum);
    }
    
    private void loadDefaultPhotos() {
        mDefaultPhotoList.clear();
        
        Resources resources = mContext.getResources();
        String packageName = mContext.getPackageName();
        
        String[] wallpapers_list = resources.getStringArray(R.array.wallpapers);
        for (String wallpaper : wallpapers_list) {
            // getIdentifier returns 0 for a name that has no drawable, and such names are skipped.
            int photoResId = resources.getIdentifier(wallpaper, "drawable", packageName);
            if (photoResId != 0)
                mDefaultPhotoList.add(photoResId);
        }
        
        Collections.shuffle(mDefaultPhotoList);
        mPhotoNum = mDefaultPhotoList.size();
        mIsDefaultResource = true;
        if (DEBUGV)  Log.d(TAG, "loadDefaultPhotos(): Default Photos: mPhotoNum = " + mPhotoNum);
    }
    
    private void loadPhotoPath() {
        mPhotosPathList.clear();
        for (AlbumPath path : ConfigLoader.getInstance().mAlbumPath) {
            // An entry with a folder path is expanded to that folder's images, and its photo path
            // is then ignored. A single photo is added only if its type is supported.
            if (path.mFolderPath != null) {
                mPhotosPathList.addAll(queryPhotosToSlide(path.mFolderPath));
            } else if (path.mPhotoPath != null) {
                if (isImageSupport(path.mPhotoPath))
                    mPhotosPathList.add(path.mPhotoPath);
            }
        }
        
        Collections.shuffle(mPhotosPathList);
        mPhotoNum = mPhotosPathList.size();
        mIsDefaultResource = false;
        if (DEBUGV)  Log.d(TAG, "loadPhotoPath(): Path Photos: mPhotoNum = " + mPhotoNum);
    }
    
    private List<String> queryPhotosToSlide(String folderPath) {
        if (DEBUGV) Log.d(TAG, "queryPhotosToSlide(): folderPath = " + folderPath);
        
        List<String> photosList = new ArrayList<String>();
        
        // LIKE with wildcards on both sides matches the folder anywhere in the path, so the loop
        // below narrows the rows.
        String selection = "_data LIKE ?";
        String[] selectionArgs = new String[] { "%" + folderPath + "%" };
        Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                       MediaStore.Images.Media._ID,
                       MediaStore.Images.Media.DATA,
                },
                selection,
                selectionArgs,
                null);
        
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        // Column 1 is DATA in the projection. For folder /sdcard/DCIM,
                        // /sdcard/DCIM/a.jpg is kept. /sdcard/DCIM/Camera/b.jpg is dropped because
                        // it lies in a subfolder, and /sdcard/DCIM2/c.jpg is dropped because it
                        // lacks the /sdcard/DCIM/ prefix.
                        String picpath = c.getString(1);
                        //get image path in this folder,
                        //but not get image path in child of this folder
                        if (picpath.startsWith(folderPath + "/") && !picpath.substring(folderPath.length()+1).contains("/")) {
                            if (isImageSupport(picpath))
                                photosList.add(picpath);
                            else {
                                if (DEBUGV)  Log.d(TAG, "Not support file type: " + picpath);
                            }
                        }
                        c.moveToNext();
                    }
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            if (c != null)
                c.close();
        }
        return photosList;
    }
    
    private boolean isImageSupport(String imgPath) {
        // The check ignores case, so a.GIF and b.wbmp are rejected; any other extension, or none,
        // is accepted.
        return !(imgPath.toLowerCase().endsWith(".gif") || imgPath.toLowerCase().endsWith(".wbmp"));
    }

}
