package com.brinolin.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows cover images. A bare file name is the copy in MediaPath when a downloaded song left one
 * there, else ServerUploadDirPath + name; a full URL is fetched as it is. Images load in the
 * background and are kept in a memory cache shared by all loaders.
 */
public class ImageLoader {

	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);

	// the image each view should show last, so a recycled list row shows its own cover
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());
	Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		if (url == null || url.equals(""))
			return;
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			executorService.submit(new ImageLoad(url, imageView));
		}
	}

	private Bitmap getBitmap(String url) {
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				File local = new File(General.MediaPath, url);
				if (local.exists())
					return BitmapFactory.decodeFile(local.getAbsolutePath());
				url = General.ServerUploadDirPath + url;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			HandleException.catchException(e, true);
			return null;
		}
	}

	private class ImageLoad implements Runnable {
		String url;
		ImageView imageView;

		ImageLoad(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (url.equals(imageViews.get(imageView)))
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
