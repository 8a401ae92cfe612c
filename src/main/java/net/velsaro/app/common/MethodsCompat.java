package net.velsaro.app.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;

/**
 * Calls to platform methods that older API levels lack; callers check the level first
 * (AppContext.isMethodsCompat).
 */
public class MethodsCompat {

	/**
	 * The media store thumbnail of image origId, of the given kind (MINI_KIND, MICRO_KIND ...).
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
		return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
	}

	/**
	 * The app's cache directory on external storage, or null when that storage is unavailable.
	 */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
