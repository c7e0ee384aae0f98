package com.ixdalio.android.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it. A read error gives "".
	 */
	public static String getString(InputStream inputStream) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int count;
			while ((count = inputStream.read(bytes)) != -1) {
				buffer.write(bytes, 0, count);
			}
			return buffer.toString("UTF-8");
		} catch (IOException e) {
			Log.e("IDMOBILE", "StringUtil.getString: " + e, e);
			return "";
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
