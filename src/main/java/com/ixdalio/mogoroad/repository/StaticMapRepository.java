/*
 * Supplies the static map image for an event, keeping one PNG per event id in the app's cache
 * directory and downloading it from the web app only when that file is missing. getFile defines
 * the local path, and getStaticMapDrawable downloads into it and decodes it into a drawable.
 */
package com.ixdalio.mogoroad.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.mogoroad.MogoRoadMain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class StaticMapRepository {

	private static final String TAG = "IDMOBILE";

	private final Context context;

	private static StaticMapRepository instance;

	private StaticMapRepository(Context context) {
		this.context = context;
	}

	public static StaticMapRepository getInstance(Context context) {
		if (instance == null) {
			instance = new StaticMapRepository(context);
		}
		return instance;
	}

	/**
	 * Returns the static map image of an event, downloading it into the cache dir if needed.
	 */
	public Drawable getStaticMapDrawable(int id) {
		String url = MogoRoadMain.WEBAPP_URL + "img/events/map-" + id + ".png";
		Log.d(TAG, "StaticMapRepository.getStaticMapDrawable: url="+url);

		File file = getFile(id);
		// Once present, the file is reused as is. For example, id 42 always reads map-42.png from
		// the cache dir without contacting the server.
		if (!file.exists()) {
			NetworkUtil.downloadFile(url, file.getAbsoluteFile());
		}
		// Checked again because the download may not have produced the file. In that case, or on a
		// read error, null is returned.
		if (file.exists()) {
			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return new BitmapDrawable(bitmap);
			} catch (IOException e) {
				Log.e(TAG, "StaticMapRepository: failed to download "
						+ url + " to "+file, e);
			}
		}
		return null;
	}

	public File getFile(int id) {
		return new File(context.getCacheDir(), "map-" + id + ".png");
	}
}
