package com.ixdalio.common.webapp;

import com.ixdalio.android.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local copies of the web-app images: a page's src="img/..." references point to files under
 * cacheDir/<itemId>/, and the missing ones are downloaded from WebAppLoader.MAIN_URL in the background.
 */
public class ImagesCache {

	/** Told when a page's images start downloading and when they are done (also on failure). */
	public interface IImagesCacheNotify {
		void notifyDownloadInProgress();
		void notifyFinished();
	}

	private static final Pattern IMG = Pattern.compile("src=\"(img/[^\"]+)\"");

	private static ImagesCache mInstance;

	private final File mCacheDir;

	private ImagesCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	public static void init(File cacheDir) {
		mInstance = new ImagesCache(cacheDir);
	}

	public static ImagesCache getInstance() {
		return mInstance;
	}

	/** Returns content with its images pointing to the cache; starts downloading the missing ones. */
	public String checkImages(String itemId, String content, final IImagesCacheNotify notify) {
		final List<String> paths = new ArrayList<String>();
		final List<File> files = new ArrayList<File>();
		Matcher m = IMG.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			File file = new File(new File(mCacheDir, itemId), m.group(1));
			if (!file.exists()) {
				paths.add(m.group(1));
				files.add(file);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement("src=\"file://" + file.getAbsolutePath() + "\""));
		}
		m.appendTail(sb);
		if (!paths.isEmpty()) {
			notify.notifyDownloadInProgress();
			new Thread() {
				public void run() {
					for (int i = 0; i < paths.size(); i++) {
						files.get(i).getParentFile().mkdirs();
						NetworkUtil.downloadFile(WebAppLoader.MAIN_URL + paths.get(i), files.get(i));
					}
					notify.notifyFinished();
				}
			}.start();
		}
		return sb.toString();
	}
}
