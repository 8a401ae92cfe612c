package net.velsaro.app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: resolving picked Uris to file paths, thumbnails, compression, screenshots and
 * the on-disk picture cache shared with BitmapManager.
 */
public class ImageUtils {

	/**
	 * The directory of the downloaded-picture cache: the app's cache directory on external
	 * storage when it is mounted, else the internal one.
	 */
	static File getCacheDir(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir;
	}

	/**
	 * Saves bitmap under fileName in the picture cache (PNG for ".png" names, else JPEG).
	 */
	public static void saveImage(Context context, String fileName, Bitmap bitmap) throws IOException {
		if (bitmap == null || StringUtils.isEmpty(fileName))
			return;
		File dir = getCacheDir(context);
		if (!dir.exists())
			dir.mkdirs();
		saveBitmap(new File(dir, fileName), bitmap, 100);
	}

	static void saveBitmap(File file, Bitmap bitmap, int quality) throws IOException {
		Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(format, quality, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * The path of a "file://" Uri, as some galleries hand out; "/sdcard/..." and
	 * "/mnt/sdcard/..." are moved onto the real external storage directory. Other schemes give
	 * null.
	 */
	public static String getAbsolutePathFromNoStandardUri(Uri mUri) {
		if (mUri == null || !"file".equals(mUri.getScheme()))
			return null;
		String path = mUri.getPath();
		if (path == null)
			return null;
		String sdRoot = Environment.getExternalStorageDirectory().getPath();
		if (path.startsWith("/sdcard/")) {
			path = sdRoot + path.substring("/sdcard".length());
		} else if (path.startsWith("/mnt/sdcard/")) {
			path = sdRoot + path.substring("/mnt/sdcard".length());
		}
		return path;
	}

	/**
	 * The file path of a media store image Uri, read from its DATA column; null when the Uri has
	 * no such row.
	 */
	public static String getAbsoluteImagePath(Activity context, Uri uri) {
		return getDataColumn(context, uri, null, null);
	}

	/**
	 * The file path behind any picked Uri: document Uris (external storage, downloads, media),
	 * content Uris and file Uris. Null when none applies.
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.externalstorage.documents".equals(authority)) {
				String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				if (docId.startsWith("raw:"))
					return docId.substring("raw:".length());
				try {
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length > 1) {
					return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
				}
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
		if (cursor == null)
			return null;
		try {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (index >= 0 && cursor.moveToFirst()) {
				return cursor.getString(index);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The media store Uri of the image stored at filePath, or null when it is not in the store.
	 */
	public static Uri queryUriforImage(Activity context, String filePath) {
		Uri base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(base,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=?", new String[] { filePath }, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst()) {
				return ContentUris.withAppendedId(base, cursor.getLong(0));
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The media store thumbnail (kind MINI_KIND/MICRO_KIND) of the image whose file name is
	 * imgName, or null when the store has no such image.
	 */
	public static Bitmap loadImgThumbnail(Activity context, String imgName, int kind) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { imgName }, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				return MethodsCompat.getThumbnail(cr, cursor.getLong(0), kind, options);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The picture at filePath, decoded at a reduced size and scaled to fit within w x h keeping
	 * its proportions. Null when the file is not a picture.
	 */
	public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, Math.max(w, h));
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
		if (bitmap == null || w <= 0 || h <= 0)
			return bitmap;
		return fitInside(bitmap, w, h);
	}

	private static int sampleSize(int width, int height, int target) {
		int sample = 1;
		if (target <= 0)
			return sample;
		while (Math.max(width, height) / (sample * 2) >= target) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap fitInside(Bitmap bitmap, int w, int h) {
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		int nw = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int nh = Math.max(1, Math.round(bitmap.getHeight() * scale));
		if (nw == bitmap.getWidth() && nh == bitmap.getHeight())
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
	}

	/**
	 * Writes a copy of the picture at largeImagePath to thumbfilePath as JPEG of the given
	 * quality, its longer side reduced to squareSize when larger.
	 */
	public static void createImageThumbnail(Context context, String largeImagePath, String thumbfilePath,
			int squareSize, int quality) throws IOException {
		Bitmap bitmap = loadImgThumbnail(largeImagePath, squareSize, squareSize);
		if (bitmap == null)
			throw new IOException("not a picture: " + largeImagePath);
		File thumb = new File(thumbfilePath);
		File dir = thumb.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(thumb);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * The picture in file made to weigh at most maxSize bytes: files already small enough are
	 * returned as they are; others are re-encoded as JPEG (longer side at most 1024, quality
	 * lowered step by step) into velsaro/Camera on external storage, and that file is returned.
	 * A file that cannot be decoded is returned unchanged.
	 */
	public static File compressFile(File file, int maxSize) {
		if (file == null || !file.exists() || file.length() <= maxSize)
			return file;
		Bitmap bitmap = loadImgThumbnail(file.getAbsolutePath(), 1024, 1024);
		if (bitmap == null)
			return file;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		while (baos.size() > maxSize && quality > 10) {
			quality -= 10;
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "velsaro/Camera");
		if (!dir.exists())
			dir.mkdirs();
		File out = new File(dir, "compress_" + file.getName());
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				baos.writeTo(fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return file;
		}
		return out;
	}

	/**
	 * A picture of the activity's window below the status bar.
	 */
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = Math.max(0, frame.top);
		int width = view.getWidth();
		int height = view.getHeight();
		Bitmap full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(full));
		if (statusBarHeight == 0 || statusBarHeight >= height)
			return full;
		Bitmap shot = Bitmap.createBitmap(full, 0, statusBarHeight, width, height - statusBarHeight);
		if (shot != full)
			full.recycle();
		return shot;
	}

	/**
	 * A copy of bitmap with corners rounded by roundPx; half the side gives a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The picture stored at filePath, or null when there is none.
	 */
	public static Bitmap getBitmapByPath(String filePath) {
		return BitmapFactory.decodeFile(filePath);
	}

	@SuppressWarnings("deprecation")
	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(bitmap);
	}
}
