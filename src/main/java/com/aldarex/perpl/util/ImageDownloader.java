/*
 * Fetches images through ImageDownloaderTask, either straight into an ImageView or as a batch of
 * bitmaps, and passes batch results on to a listener the caller registers. Each public download
 * call builds and starts its own task. Results are forwarded to the registered listener with the
 * task's success flag dropped.
 */
package com.aldarex.perpl.util;

import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageDownloader implements ImageDownloaderTask.OnBitmapDownloadFinishListener,
		ImageDownloaderTask.OnDownloadFinishListener {
	private OnDownloadFinishListener downloadFinishListener;
	private OnBitmapDownloadFinishListener bitmapDownloadFinishListener;
	private Context context;
	
	public ImageDownloader(Context context) {
		this.context = context;
	}
	
	/**
	 * download single image and setting it to imageview
	 * @param url
	 * @param imageView
	 */
	public void download(String url, ImageView imageView) {
		// Each call builds a new task because an AsyncTask instance can be executed only once. No
		// listener is attached, so only the ImageView receives the result.
		ImageDownloaderTask imageTask = new ImageDownloaderTask(url, imageView);
		imageTask.downloadImage();
	}
	
	/**
	 * download a batch of images
	 * @param urls
	 */
	public void downloadBitmaps(ArrayList urls) {
		ImageDownloaderTask imageTask = new ImageDownloaderTask(context, urls);
		imageTask.setOnBitmapDownloadFinishListener(new ImageDownloaderTask.OnBitmapDownloadFinishListener() {
			@Override
			public final void onBitmapDownloadFinished(boolean success,
					HashMap bitmaps) {
				// The field is read when the result arrives, so whichever listener was set most
				// recently by then receives the map.
				if(bitmapDownloadFinishListener != null) {
					bitmapDownloadFinishListener.onBitmapDownloadFinished(bitmaps);	
				}
			}
		});
		imageTask.downloadImage();
	}
	
	public void setOnDownloadFinishListener(OnDownloadFinishListener listener) {
		this.downloadFinishListener = listener;
	}
	
	public void setOnBitmapDownloadFinishListener(OnBitmapDownloadFinishListener listener) {
		this.bitmapDownloadFinishListener = listener;
	}
	
	@Override
	public void onDownloadFinished(boolean success, String imageUrl) {
		if(this.downloadFinishListener != null) {
			this.downloadFinishListener.onDownloadFinished(success, imageUrl);
		}
	}
	
	@Override
	public void onBitmapDownloadFinished(boolean success, HashMap bitmaps) {
		if(this.bitmapDownloadFinishListener != null) {
			this.bitmapDownloadFinishListener.onBitmapDownloadFinished(bitmaps);	
		}
	}
	
	public interface OnDownloadFinishListener {
		public void onDownloadFinished(boolean success, String imageUrl);
	}
	
	public interface OnBitmapDownloadFinishListener {
		public void onBitmapDownloadFinished(HashMap bitmaps);
	}
	
}
