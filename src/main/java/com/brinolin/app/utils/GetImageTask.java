/*
 * Fetches and decodes an image on a background thread and sets it on the view on the UI thread.
 */
package com.brinolin.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at params[0] and shows it in the view.
 */
public class GetImageTask extends AsyncTask<String, Void, Bitmap> {

	private ImageView imageView;

	public GetImageTask(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try {
			InputStream is = new URL(params[0]).openStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			HandleException.catchException(e, true);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// A failed fetch, or a stream BitmapFactory cannot decode, gives null, and the view keeps
		// its current image.
		if (result != null)
			imageView.setImageBitmap(result);
	}
}
