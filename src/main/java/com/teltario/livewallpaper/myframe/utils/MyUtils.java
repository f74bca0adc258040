/*
 * Decodes images from resources or files at reduced memory cost, fits them to a screen-side limit
 * and turns file photos upright from their Exif orientation. It also finds one face's midpoint as
 * fractions of the image size, using a power-of-two RGB_565 copy that it frees afterwards. Both
 * loaders decode in two passes: bounds first to pick a sample size, then the pixels. serialize and
 * deserialize turn a Serializable into Base64 text and back.
 */
package com.teltario.livewallpaper.myframe.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MyUtils {

	/**
	 * Limit for the shorter bitmap side in resizeBitmapToScreen; it is public and static, so a
	 * change affects every later resize.
	 */
	public static int sScreenLongSide = 1280;

	/**
	 * Recycles src, so callers must keep only the returned bitmap.
	 */
	public static Bitmap resizedBitmap(Bitmap src, int newWidth, int newHeight,
			boolean filter) {

		Bitmap dst = Bitmap.createScaledBitmap(src, newWidth, newHeight, filter);

		// The source is no longer needed once scaled
		src.recycle();

		return dst;
	}

	/**
	 * Same to {@link Bitmap#createScaledBitmap(Bitmap, int, int, boolean)} but
	 * providing configurations
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth,
			int dstHeight, Bitmap.Config config) {
		// Unlike resizedBitmap, src is not recycled here.
		Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight, config);
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();
		paint.setDither(true);
		Matrix m = new Matrix();
		// Each axis is scaled on its own, so aspect ratio can change: 3000x2000 to 1024x1024 gives
		// sx≈0.341 and sy=0.512.
		float sx = ((float) dstWidth / src.getWidth());
		float sy = ((float) dstHeight / src.getHeight());
		m.postScale(sx, sy);
		canvas.drawBitmap(src, m, paint);
		return dst;
	}

	/**
	 * Copies the whole source through the matrix with filtering and leaves the source for the
	 * caller to recycle.
	 */
	private static Bitmap createBitmap(Bitmap source, Matrix m) {
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), m, true);
	}

	public static Bitmap loadBitmap(Context ctx, int resId,
			boolean resizeToScreen) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inSampleSize = 1;
		opt.inScaled = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// This pass fills only outWidth and outHeight without allocating pixels, so
		// calculateInSampleSize can choose a divisor first.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(ctx.getResources(), resId, opt);
		opt.inSampleSize = calculateInSampleSize(opt);

		// The real decode can return null, which the check below handles.
		opt.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId,
				opt);
		if (resizeToScreen && bitmap != null) {
			bitmap = resizeBitmapToScreen(bitmap);
		}
		return bitmap;
	}

	// Load bitmap from file with memory saving
	public static Bitmap loadBitmap(String filePath, boolean resizeToScreen) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inSampleSize = 1;
		opt.inScaled = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// This uses the same two-pass decode as the resource overload.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		opt.inSampleSize = calculateInSampleSize(opt);

		opt.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opt);
		if (resizeToScreen && bitmap != null) {
			bitmap = resizeBitmapToScreen(bitmap);
			// Take care of rotated bitmaps by exif info of the photo
			int orientation = getOrientation(filePath);
			if (orientation != 0) {
				Matrix m = new Matrix();
				m.setRotate(orientation);
				// A 90 or 270 degree rotation swaps width and height.
				Bitmap tmp = createBitmap(bitmap, m);
				bitmap.recycle();
				return tmp;

			}
		}
		return bitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		int maxFaceDetectSize = 2048;

		// For 5000x3000: 2500x1500 gives 2, then 1250x750 gives 4. Zero bounds from a failed
		// decode return 1.
		while (width > maxFaceDetectSize || height > maxFaceDetectSize) {
			inSampleSize *= 2;
			width /= 2;
			height /= 2;
		}
		return inSampleSize;
	}

	public static Bitmap resizeBitmapToScreen(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int minSide = Math.min(bitmapWidth, bitmapHeight);

		// Scaling keeps the aspect ratio: 3000x2000 gives ratio 1.5625, which becomes 1920x1280.
		if (minSide > sScreenLongSide) {
			float ratio = (float) minSide / sScreenLongSide;
			bitmapWidth = (int) (bitmapWidth / ratio);
			bitmapHeight = (int) (bitmapHeight / ratio);
		}
		// Round both sides down to a multiple of 8
		bitmapWidth -= bitmapWidth % 8;
		bitmapHeight -= bitmapHeight % 8;
		// When the size is unchanged, the same bitmap comes back unrecycled. Otherwise the input
		// is recycled.
		if (bitmapWidth != bitmap.getWidth() || bitmapHeight != bitmap.getHeight()) {
			return resizedBitmap(bitmap, bitmapWidth, bitmapHeight, false);
		}
		return bitmap;
	}

	public static Bitmap loadBitmapForFaceDetection(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int maxFaceDetectSize = 1024;

		// Halving keeps the aspect ratio until both sides are at most 1024.
		while (width > maxFaceDetectSize || height > maxFaceDetectSize) {
			width /= 2;
			height /= 2;
		}

		// Snap each side to the nearest power of two
		int lw = Integer.highestOneBit(width);
		int lh = Integer.highestOneBit(height);
		int hw, hh;
		if (width - lw > (hw = (lw << 1)) - width)
			width = hw;
		else
			width = lw;
		if (height - lh > (hh = (lh << 1)) - height)
			height = hh;
		else
			height = lh;
		// The copy uses RGB_565, the format FaceDetector requires, and the input is left
		// untouched.
		return createScaledBitmap(bitmap, width, height, Bitmap.Config.RGB_565);
	}

	public static void getFace(Bitmap bitmap, PointF point) {
		Bitmap bitmap2 = loadBitmapForFaceDetection(bitmap);

		if (bitmap2 != null) {
			int bitmapWidth = bitmap2.getWidth();
			int bitmapHeight = bitmap2.getHeight();

			// The detector looks for at most one face.
			FaceDetector fd = new FaceDetector(bitmap2.getWidth(),
					bitmap2.getHeight(), 1);
			FaceDetector.Face[] fac = new FaceDetector.Face[1];
			int numFaces = fd.findFaces(bitmap2, fac);
			if (numFaces > 0) {
				// When no face is found, point is left unchanged, so the caller's value acts as a
				// default.
				fac[0].getMidPoint(point);
				// Midpoint (256,128) in a 512x512 copy becomes (0.5,0.25), which can be used
				// against the full-size image.
				point.set(point.x / bitmapWidth, point.y / bitmapHeight);
			}
			// Only the reduced copy is freed; the caller still owns the input bitmap.
			bitmap2.recycle();
		}
	}

	// Get rotation in degrees from the Exif orientation
	private static int getOrientation(String file) {
		try {
			ExifInterface exif = new ExifInterface(file);
			// A missing tag counts as normal and maps to 0 degrees.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			return exifToDegrees(orientation);
		} catch (IOException e) {
			// An unreadable Exif block is treated as no rotation.
			return 0;
		}
	}

	private static int exifToDegrees(int exifOrientation) {
		int angle;
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			// All other values, mirrored ones included, give no rotation.
			default:
				angle = 0;
				break;
		}
		return angle;
	}


	public static String serialize(Serializable obj) throws IOException {
		// Null becomes an empty string, which deserialize maps back to null.
		if (obj == null) return "";
		try {
			ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
			ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
			objStream.writeObject(obj);
			// Closing flushes the object stream before its bytes are read out.
			objStream.close();
			return new String(Base64.encode(serialObj.toByteArray(), Base64.DEFAULT));
		} catch (Exception e) {
			// Any failure is rethrown as an IOException that keeps the cause.
			throw new IOException("Serialization error: " + e.getMessage(), e);
		}
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) return null;
		try {
			ByteArrayInputStream serialObj = new ByteArrayInputStream(Base64.decode(str.getBytes(), Base64.DEFAULT));
			ObjectInputStream objStream = new ObjectInputStream(serialObj);
			return objStream.readObject();
		} catch (Exception e) {
			// Bad Base64, corrupt data or an unknown class all surface here as an IOException.
			throw new IOException("Deserialization error: " + e.getMessage(), e);
		}
	}
}
