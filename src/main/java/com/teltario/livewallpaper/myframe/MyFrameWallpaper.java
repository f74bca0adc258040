/*
 * Runs a photo slideshow wallpaper whose drawing and photo choice belong to MyFrameRS on a
 * RenderScriptGL context. A one-second handler loop asks MyFrameRS whether the next photo is due.
 * If so, it starts a background PhotoLoader that decodes the photo and a face point, and it
 * uploads that bitmap as a texture once MyFrameRS asks for a texture change. The renderer is built
 * on the first surface change and torn down when the surface or the engine is destroyed. Media
 * store changes are coalesced on a background thread and reload photos five seconds later.
 * Preference changes reload settings or the album, and screen-on can force a new texture.
 */
package com.teltario.livewallpaper.myframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.renderscript.RenderScript;
import android.renderscript.RenderScriptGL;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class MyFrameWallpaper extends WallpaperService {

	private static final String TAG = "MyFrameWallpaper";

	/**
	 * True only when the system property ro.debuggable reads 1; every verbose log in this file is
	 * gated on it.
	 */
	public static final boolean DEBUGV = SystemProperties.getInt("ro.debuggable", 0) == 1;
	public static final boolean DEBUG_PHOTO_LOADER = DEBUGV;

	@Override
	public Engine onCreateEngine() {
		return new RenderScriptEngine();
	}

	private class RenderScriptEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		protected final Context mContext;
		private RenderScriptGL mRenderScript = null;
		private MyFrameRS mWallpaperRS = null;
		/**
		 * Created with no looper argument, so it binds to the looper of the thread that constructs
		 * the engine; it drives mPaintingThread.
		 */
		private Handler mHandler = new Handler();
		/**
		 * Set true only by onPostExecute while the surface is live; it means mBitmap holds a
		 * decoded photo that has not yet been bound.
		 */
		private boolean mIsLoadBitmap = false;
		private Bitmap mBitmap;
		/**
		 * Face point from the last load, handed to loadTextures together with the bitmap.
		 */
		private float mLoadedFaceX;
		private float mLoadedFaceY;

		/**
		 * Latest load task; a new load cancels an unfinished one first, so at most one result is
		 * expected at a time.
		 */
		private PhotoLoader mLoader;
		private int mDensityDPI;
		/**
		 * True between onSurfaceCreated and onSurfaceDestroyed; a load finishing outside that
		 * window has its bitmap recycled instead of bound.
		 */
		private boolean mIsLive = false;
		
		private Handler mImageObserveHandler;
		private static final int CMD_IMAGE_CHANGE = 0;
		
		// Every second: start loading the next photo when it is due,
		// and bind a loaded photo once a texture change is requested.
		private final Runnable mPaintingThread = new Runnable() {
			@Override
			public void run() {
				
				// Advancing the index, cancelling the old loader and dropping any unbound bitmap
				// together keep a stale photo from being bound against the new index.
				if (mWallpaperRS.isLoadNextPhoto()) {
					mWallpaperRS.setNextPhotoIndex();
					if (mLoader != null && 
							mLoader.getStatus() != AsyncTask.Status.FINISHED) {
						mLoader.cancel(true);
					}
					
					mIsLoadBitmap = false;
					if (mBitmap != null) {
						mBitmap.recycle();
						mBitmap = null;
					}
					
					mLoader = (PhotoLoader) new PhotoLoader().execute();
				}

				// Binding waits for both a finished load and a request from MyFrameRS; the bitmap
				// is recycled right after the upload.
				if (mIsLoadBitmap && mWallpaperRS.isChangeTexture()) {
					mIsLoadBitmap = false;
					if (mBitmap != null) {
						mWallpaperRS.loadTextures(mBitmap, mLoadedFaceX, mLoadedFaceY);
						mBitmap.recycle();
						mBitmap = null;
						if (DEBUGV) {
							Log.d(TAG, "mPaintingThread - bind photo");
						}
					} else {
						// A null bitmap here means the load threw (see doInBackground), and the
						// next photo index is set to -1.
						mWallpaperRS.mNextPhotoIndex = -1;
						Log.e(TAG, "mPaintingThread - mBitmap is null");
					}
				}

				// Clears any pending run first, so a direct call from onVisibilityChanged does not
				// leave two loops posted.
				mHandler.removeCallbacks(mPaintingThread);
				mHandler.postDelayed(this, 1000);
			}
		};
		
		private ContentObserver mImageObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (DEBUGV) {
					Log.d(TAG, "mImageObserver onChange is called");
				}
				// Only queues a command, so bursts of media changes collapse into one reload.
				addCommand(CMD_IMAGE_CHANGE);
			}
		};

		/**
		 * Settings are loaded into the ConfigLoader singleton before any engine callback can read
		 * them.
		 */
		private RenderScriptEngine() {
			mContext = getApplicationContext();
			
			ConfigLoader.getInstance().loadConfig(mContext);
			ConfigLoader.getInstance().loadSettings(mContext);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if (DEBUGV) {
				Log.d(TAG, "onCreate():" + this);
			}

			setTouchEventsEnabled(true);
			surfaceHolder.setSizeFromLayout();
			surfaceHolder.setFormat(PixelFormat.RGB_888);
		    
		    DisplayMetrics metrics = new DisplayMetrics();
	        WindowManager windowManager = (WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE);
	        windowManager.getDefaultDisplay().getMetrics(metrics);
	        // Screen density is kept for MyFrameRS.init in onSurfaceChanged.
	        mDensityDPI = metrics.densityDpi;

			IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			MyFrameWallpaper.this.registerReceiver(mScreenOnReceiver, screenOnFilter);

			// Image observer to listen for album changes.
			//          observer will add a msg to handler 5 seconds later
			//          - this implies it will reload photos 5 seconds after a change.
			HandlerThread cmdThread = new HandlerThread("MyFrameCmdThread",
	                android.os.Process.THREAD_PRIORITY_BACKGROUND);
			cmdThread.start();
			// Commands wait out their delay on this background thread; the photo reload they cause
			// is posted back to the engine's thread, which builds and tears down the renderer.
			mImageObserveHandler = new CommandHandler(cmdThread.getLooper());
			
			// Passing true also reports changes to any image below the external images URI.
			getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImageObserver);

			PreferenceManager.getDefaultSharedPreferences(mContext)
					.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (DEBUGV) {
				Log.d(TAG, "onDestroy():" + this);
			}
			// Everything registered in onCreate is unregistered, and its command thread quit, here
			// after the renderer is torn down.
			destroyRenderer();

			mHandler.removeCallbacks(mPaintingThread);

			MyFrameWallpaper.this.unregisterReceiver(mScreenOnReceiver);
			
			getContentResolver().unregisterContentObserver(mImageObserver);
			mImageObserveHandler.getLooper().quit();

			PreferenceManager.getDefaultSharedPreferences(mContext)
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			super.onSurfaceCreated(surfaceHolder);
			if (DEBUGV) {
				Log.d(TAG, "onSurfaceCreated():" + this);
			}

			RenderScriptGL.SurfaceConfig sc = new RenderScriptGL.SurfaceConfig();

			// A new GL context for each surface; the surface itself is attached in
			// onSurfaceChanged.
			mRenderScript = new RenderScriptGL(MyFrameWallpaper.this, sc);
			mRenderScript.setPriority(RenderScript.Priority.LOW);
			
			mIsLive = true;
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			super.onSurfaceDestroyed(surfaceHolder);
			if (DEBUGV) {
				Log.d(TAG, "onSurfaceDestroyed():" + this);
			}

			destroyRenderer();

			mHandler.removeCallbacks(mPaintingThread);

			// The renderer is gone, so a decoded photo that was never bound is dropped.
			if (mIsLoadBitmap) {
				mIsLoadBitmap = false;
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}
			
			mIsLive = false;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format,
				int width, int height) {
			super.onSurfaceChanged(surfaceHolder, format, width, height);

			if (mRenderScript != null) {
				mRenderScript.setSurface(surfaceHolder, width, height);
			}

			// MyFrameRS is built once per renderer lifetime. destroyRenderer nulls it, so the next
			// surface change rebuilds it on the new context, and every change then resizes it.
			if (mWallpaperRS == null) {
				mWallpaperRS = new MyFrameRS(mContext);
				mWallpaperRS.init(mDensityDPI, mRenderScript, MyFrameWallpaper.this.getResources(), width, height);
				mWallpaperRS.mIsPreview = isPreview();
				mWallpaperRS.start();
			}
			
			mWallpaperRS.resize(width, height);

		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (mWallpaperRS != null) {
				if (visible) {
					// NOTE: if loading photos failed, mPhotoNum will be 0,
					//       so retry loading photos here
					if (mWallpaperRS.mPhotoNum == 0) {
						mWallpaperRS.loadPhotos();
					}
					
					mWallpaperRS.start();
					// Runs one tick at once instead of waiting the first second.
					mPaintingThread.run();
				} else {
					// Hiding stops both the tick loop and the renderer; showing again restarts
					// both.
					mHandler.removeCallbacks(mPaintingThread);
					mWallpaperRS.stop();

				}
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			mWallpaperRS.setOffset(xOffset, yOffset, xPixelOffset, yPixelOffset);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
			if (DEBUGV) {
				Log.d(TAG, "onSharedPreferenceChanged: key = " + key);
			}
			// NOTE: "album-name" and "select_photo_album" need no handling here.
			if (key.equals("album-name") || key.equals("select_photo_album")) {
				return;
			}
			
			// Reloaded before the null check so ConfigLoader stays current even before a renderer
			// exists.
			ConfigLoader.getInstance().loadSettings(mContext);
			
			if (mWallpaperRS == null) {
				return;
			}
			
			// A new album drops the pending bitmap from the old one, requests a texture change,
			// releases the current texture and reloads the photo list. An effect change only
			// requests a texture change and reloads settings, and any other key only reloads
			// settings.
			if (key.equals("album-path")) {
				if (mIsLoadBitmap) {
					mIsLoadBitmap = false;
					if (mBitmap != null) {
						mBitmap.recycle();
						mBitmap = null;
					}
				}

				mWallpaperRS.setChangeTexture();
				mWallpaperRS.releaseTexture();
				
				mWallpaperRS.loadPhotos();
			} else if (key.equals("effect_type")) {
				mWallpaperRS.setChangeTexture();
				mWallpaperRS.loadSettings();
			} else {
				mWallpaperRS.loadSettings();
			}
		}

		/**
		 * Stops MyFrameRS before destroying the RenderScript context, and detaches the surface
		 * before destroy. The null checks make a second call, such as from onDestroy after
		 * onSurfaceDestroyed, do nothing.
		 */
		public void destroyRenderer() {
			
			if (mWallpaperRS != null) {
				mWallpaperRS.stop();
				mWallpaperRS = null;
			}

			if (mRenderScript != null) {
				mRenderScript.setSurface(null, 0, 0);
				mRenderScript.destroy();
				mRenderScript = null;
			}
		}
		
		private void addCommand(int cmd) {
			if (DEBUGV) {
				Log.w(TAG, "addCommand, cmd:" + cmd);
			}
			
			// Removing a queued message of the same kind restarts the delay. For example, changes
			// at 0 s and 3 s give one reload at 8 s.
			mImageObserveHandler.removeMessages(cmd);
			
	        Message message = Message.obtain();
	        message.what = cmd;
	        if (cmd == CMD_IMAGE_CHANGE) {
	        	// send the message for 5s later
	        	mImageObserveHandler.sendMessageDelayed(message, 5000);
	        }
		}
		
		private class CommandHandler extends Handler {
			
	        public CommandHandler(Looper looper) {
	            super(looper);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            final int cmd = msg.what;

	            if (DEBUGV) {
	                Log.w(TAG, "handleMessage, what:" + msg.what);
	            }

	            switch (cmd) {
	            
	            case CMD_IMAGE_CHANGE:
	            	// Runs on the engine's thread, where mWallpaperRS may already be null after
	            	// destroyRenderer.
	            	mHandler.post(new Runnable() {
	            		@Override
	            		public void run() {
	            			if (mWallpaperRS != null) {
	            				// reload all photos
	            				mWallpaperRS.loadPhotos();
	            			}
	            		}
	            	});
	            	break;
	            }
	        }
	    }
		
		private final BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// if SCREEN_ON, elapse time for wallpaper service enabled is very short,
				// we have to check elapse time here.
				if (mWallpaperRS != null && mWallpaperRS.mPhotoNum > 1 && mWallpaperRS.getElapseTime() > 3 * 1000) {
					mWallpaperRS.setChangeTexture();
				}

			}
		};

		/**
		 * Result of one load; bitmap stays null when loading throws.
		 */
		private class Reply {
			public Bitmap bitmap;
			public float faceX;
			public float faceY;
		}

		private class PhotoLoader extends AsyncTask<Void, Void, Reply> {

			@Override
			protected Reply doInBackground(Void... params) {
				if (DEBUG_PHOTO_LOADER) {
					Log.d(TAG, "PhotoLoader - doInBackground(): Start to load photo");
				}
				// Face detection is requested only when the user's photos are used instead of the
				// default set.
				boolean isFindFace = !ConfigLoader.getInstance()
						.isDefaultPhotos();
				PointF face = new PointF();
				Reply reply = new Reply();
				try {
					reply.bitmap = mWallpaperRS.loadBitmap(isFindFace, face);
					reply.faceX = face.x;
					reply.faceY = face.y;
				} catch (Exception e) {
					Log.e(TAG, "PhotoLoader - doInBackground(): Fail to load bitmap");
				}

				return reply;
			}

			@Override
			protected void onPostExecute(Reply result) {
				if (result != null) {
					if (DEBUG_PHOTO_LOADER) {
						Log.d(TAG, "PhotoLoader - onPostExecute(): mIsLive = " + mIsLive);
					}
					mBitmap = result.bitmap;
					// When the surface is live, the photo is kept until the painting loop binds
					// it; otherwise it is recycled at once.
					if (mIsLive == true) {
						mIsLoadBitmap = true;
						mLoadedFaceX = result.faceX;
						mLoadedFaceY = result.faceY;
					} else {
						if (mBitmap != null) {
							mBitmap.recycle();
							mBitmap = null;
						}
						mIsLoadBitmap = false;
						if (DEBUG_PHOTO_LOADER) {
							Log.d(TAG, "PhotoLoader - onPostExecute(): not load texture");
						}
					}
				}
			}
		}

	}

}
