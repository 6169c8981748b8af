/*
 * Downloads images off the main thread as an AsyncTask, in one of two modes fixed by the
 * constructor. Single mode fetches one URL, calls the download listener from the worker thread,
 * then sets the bitmap on the ImageView in onPostExecute on the main thread. Batch mode fetches
 * each URL in turn and then, on the main thread, hands the bitmap listener a map from list index
 * to bitmap. downloadImage executes the task, so listeners should be set before calling it.
 */
package com.aldarex.perpl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageDownloaderTask extends AsyncTask<String, Integer, Boolean> {
	
	private Bitmap bitmap = null;
	private HashMap bitmapMap = null;
	private OnDownloadFinishListener downloadFinishListener;
	private OnBitmapDownloadFinishListener bitmapDownloadFinishListener;
	private ArrayList urls;
	private ArrayList bitmaps;
	private String url;
	private ImageView imageView;
	private boolean batchMode = true;
	
	public ImageDownloaderTask(String url, ImageView imageView) {
		this.url = url;
		this.imageView = imageView;
		batchMode = false;
	}
	
	public ImageDownloaderTask(Context context, ArrayList urls) {
		this.urls = urls;
		batchMode = true;
	}

	public void downloadImage() {
		// Both modes pass url, which is null in batch mode; doInBackground ignores params and
		// reads the fields set by the constructor.
		this.execute(url);		
	}

	public void setOnDownloadFinishListener(
			OnDownloadFinishListener listener) {
		downloadFinishListener = listener;
	}

	public void setOnBitmapDownloadFinishListener(
			OnBitmapDownloadFinishListener listener) {
		bitmapDownloadFinishListener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		if(!batchMode) {
			try {
				// Any IOException leaves bitmap null; the listener then reports failure and
				// onPostExecute hands null to the view.
				InputStream content = (InputStream) new URL(url).getContent();
				bitmap = BitmapFactory.decodeStream(content);
				content.close();
			} catch (IOException e) {
			}
			if(downloadFinishListener != null) {
				// Runs on the worker thread; success is whether a bitmap came back.
				downloadFinishListener.onDownloadFinished(bitmap != null, url);
			}
		} else {
			bitmapMap = new HashMap();
			bitmaps = new ArrayList();
			if (urls.size() > 0) {
				for (int i = 0; i < urls.size(); i++) {
					// A failed image is stored as null at its own index, so keys match positions
					// in urls. For example, three URLs where the second fails give {0: bitmap, 1:
					// null, 2: bitmap}.
					Bitmap bitmap = downloadBitmap((String) urls.get(i));
					bitmaps.add(bitmap);
					bitmapMap.put(i, bitmap);
				}
			}
		}
		return true;
	}

	private static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection urlConnection = null;
		try {
			URL uri = new URL(url);
			urlConnection = (HttpURLConnection) uri.openConnection();
			// A gap of more than 500 ms between reads makes that image fail and come back null.
			urlConnection.setReadTimeout(500);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			InputStream inputStream = urlConnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so each image's connection is closed before the next
			// one opens.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(!batchMode) {
			try {
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(bitmapDownloadFinishListener != null) {
				// The flag is always true here; callers find failed images only as null values in
				// the map.
				bitmapDownloadFinishListener.onBitmapDownloadFinished(true, bitmapMap);
			}
		}
	}

	public interface OnDownloadFinishListener {
		public void onDownloadFinished(boolean success, String imageUrl);
	}

	public interface OnBitmapDownloadFinishListener {
		public void onBitmapDownloadFinished(boolean success, HashMap bitmaps);
	}
}
