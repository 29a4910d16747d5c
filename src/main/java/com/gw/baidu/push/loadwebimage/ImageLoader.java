/*
 * Each DisplayImage call starts its own thread, downloads the URL over HttpURLConnection, decodes
 * it and posts the bitmap to the main thread for the ImageView. There is no cache, so repeated
 * calls download again, and any error is only logged.
 */
package com.gw.baidu.push.loadwebimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载网络图片，在主线程显示
 */
public class ImageLoader {
	/**
	 * Bound to the main looper so setImageBitmap runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// 10 s to connect and 20 s per read before the download throws.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					InputStream in = conn.getInputStream();
					final Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					conn.disconnect();
					// A stream that does not decode leaves the ImageView unchanged.
					if (bm == null) {
						return;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(bm);
						}
					});
				} catch (Exception e) {
					Log.d("ImageLoader", "==图片下载失败==" + url);
					e.printStackTrace();
				}
			}
		}.start();
	}
}
