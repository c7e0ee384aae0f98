/*
 * Fetches a user's event permissions from get_user.php as one JSON object and caches the resulting
 * User for five minutes in a singleton. getUser decides whether to refetch. fetchUser builds the
 * request with the app language, maps six boolean flags onto a User and stamps loadDate.
 */
package com.ixdalio.mogoroad.repository;

import android.util.Log;

import com.ixdalio.android.util.NetworkUtil;
import com.ixdalio.android.util.StringUtil;
import com.ixdalio.mogoroad.AppLocale;
import com.ixdalio.mogoroad.MogoRoadMain;
import com.ixdalio.mogoroad.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRepository {

	private static final String TAG = "IDMOBILE";

	private static UserRepository instance;

	/**
	 * Holds a single user and is not keyed by login. Within the validity window the stored user is
	 * returned whatever login is passed.
	 */
	private User user;
	private Date loadDate;

	/**
	 * 1000 * 60 * 5 = 300,000 ms.
	 */
	private long USER_VALIDITY_MS = 1000*60*5; // 5min

	private UserRepository() {
	}

	public static UserRepository getInstance() {
		if (instance == null) {
			instance = new UserRepository();
		}
		return instance;
	}

	public User getUser(String login) {

		// The null check comes first, so loadDate, which is set only on a successful parse, is
		// never read while null. A failed fetch leaves user null and the next call retries.
		if (user == null ||
				System.currentTimeMillis() - loadDate.getTime() > USER_VALIDITY_MS) {
			user = fetchUser(login);
		}
		Log.d(TAG, "UserRepository.getUser: user:" + user);
		return user;
	}

	private User fetchUser(String login) {
		String url = MogoRoadMain.WEBAPP_URL + "get_user.php?login=" + login;
		url += "&os=android&lang=" + AppLocale.getLang();
		Log.d(TAG, "UserRepository.fetchUser: url=" + url);

		InputStream is = null;
		try {
			is = NetworkUtil.getInputStreamForUrl(url);
		} catch (IOException e) {
			Log.e(TAG, "UserRepository.fetchUser: IOException, " + e, e);
		}

		if (is != null) {
			try {

				JSONObject item = new JSONObject(StringUtil.getString(is));
				Log.d(TAG, "UserRepository.fetchUser: item=" + item);

				User user = new User();
				user.setLogin(login);
				user.setEventAllowed(item.getBoolean("post_allowed"));
				user.setEventVoteAllowed(item.getBoolean("vote_allowed"));
				user.setEventDeleteAllowed(item.getBoolean("delete_allowed"));
				user.setEventRepostAllowed(item.getBoolean("repost_allowed"));
				user.setEventCreateAllowed(item.getBoolean("create_allowed"));
				user.setEventWriteAllowed(item.getBoolean("write_allowed"));
				// Set only after all six flags have been read, so a JSONException leaves the
				// previous timestamp unchanged.
				loadDate = new Date();

				return user;

			} catch (JSONException e) {
				Log.e(TAG, "UserRepository.fetchUser: Exception parsing json, " + e, e);
			}
		}

		return null;
	}

	private User getTestUser() {
		User user = new User();
		user.setLogin("xuk5iaeeI0fKSvug8P1dqs4gGerOtg");
		user.setEventAllowed(true);
		user.setEventVoteAllowed(true);
		user.setEventRepostAllowed(true);
		user.setEventCreateAllowed(true);
		user.setEventWriteAllowed(true);
		return user;
	}
}
