/*
 * Supplies an image for an ImageView, either at once from BitmapManager or later through a
 * callback after a background download. When BitmapManager has no bitmap, loadDrawable returns
 * null and starts a download thread. That thread hands the bitmap to a Handler, which saves it to
 * storage and then calls the ImageCallback.
 */
package net.tellatra.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

import net.velsaro.app.common.BitmapManager;
import net.velsaro.app.common.FileUtils;
import net.velsaro.app.common.ImageUtils;

/**
 * 异步加载图片的操作类
 */
public class AsyncImageLoader {
	/**
	 * Static, so every loader shares one map, which the first constructor call creates.
	 */
	private static HashMap<String, SoftReference<Drawable>> imageCache;
	private Context mContext;
	private BitmapManager bmpManager;

	public AsyncImageLoader(Context context) {
		mContext = context;
		
		if (imageCache == null) {
			// 初始化空间内容
			imageCache = new HashMap<String, SoftReference<Drawable>>();
		}
	}

	public Drawable loadDrawable(final String imageUrl, final ImageView imageView, final ImageCallback imageCallback) {
		Drawable drawable = null;
		bmpManager = new BitmapManager();
		Bitmap bitmap = bmpManager.getBitmap(imageView, imageUrl);
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
			return drawable;
		}
		else {
			// 若在缓存中未找到这张图片，则从网络读取
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A no-argument Handler runs this on the looper of the thread that called
					// loadDrawable; an IOException while saving is printed and the callback still
					// runs.
					Bitmap bitmap = (Bitmap) msg.obj;
					try {
						ImageUtils.saveImage(imageView.getContext(), FileUtils.getFileName(imageUrl), (Bitmap) msg.obj);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					imageCallback.imageLoaded(new BitmapDrawable(bitmap), imageView, imageUrl);
				}
			};

			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message message = Message.obtain();
					// The thread reads the bmpManager field when it runs, and each loadDrawable
					// call replaces that field, so it uses whichever manager the latest call set.
					message.obj = bmpManager.downloadBitmap(imageUrl, 0, 0);
					handler.sendMessage(message);
				}
			}.start();
			// Null means the image is still pending; the callback delivers it later.
			return null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, ImageView imageView,String imageUrl);
	}

}
