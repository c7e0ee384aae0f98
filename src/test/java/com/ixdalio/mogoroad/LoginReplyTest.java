/*
 * Feeds hand-written login replies straight to MogoRoadDataFetcher.postProcess and checks the
 * fetcher's logged and expired state, the news kept in preferences, and the alerts it raises. A
 * fresh fetcher is made before each test with a callback that records alerts as "alert:" or
 * "exit:" followed by the message. The text of mAlerts therefore shows which kind of alert was
 * raised and in what order.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixdalio.android.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login reply (cmd=1) as MogoRoadDataFetcher reads it: account validity, flash news, rejection. */
@RunWith(RobolectricTestRunner.class)
public class LoginReplyTest {

	/**
	 * Collects every callback call in order; asserting on the whole text also proves that no other
	 * alert was raised.
	 */
	private final StringBuilder mAlerts = new StringBuilder();
	private SharedPreferences mPrefs;
	private MogoRoadDataFetcher mFetcher;

	@Before
	public void setUp() {
		mPrefs = PreferencesUtil.getPreferences(RuntimeEnvironment.getApplication());
		mFetcher = MogoRoadDataFetcher.getNewInstance(RuntimeEnvironment.getApplication(), new MogoRoadDataFetcher.IDataFetcherCallBack() {
			public void showAlert(String title, String mess) {
				mAlerts.append("alert:").append(mess);
			}

			public void showAlertAndExit(String mess) {
				mAlerts.append("exit:").append(mess);
			}
		}, mPrefs);
	}

	@Test
	public void validityInThePastMeansExpired() {
		// The reply is the current time followed by $-separated fields; a v: validity in 2020 is
		// already in the past.
		mFetcher.postProcess(1, null, System.currentTimeMillis() + "$v:31.12.2020 23:59:59", null);
		assertTrue(mFetcher.isLogged());
		assertTrue(mFetcher.isExpired());
	}

	@Test
	public void validityAheadMeansNotExpired() {
		mFetcher.postProcess(1, null, System.currentTimeMillis() + "$v:31.12.2099 23:59:59", null);
		assertTrue(mFetcher.isLogged());
		assertFalse(mFetcher.isExpired());
	}

	@Test
	public void unreadableValidityMeansExpired() {
		// A validity that cannot be parsed as a date counts as expired.
		mFetcher.postProcess(1, null, System.currentTimeMillis() + "$v:soon", null);
		assertTrue(mFetcher.isExpired());
	}

	@Test
	public void flashNewsIsStoredBeforeOlderNewsAndShown() {
		mPrefs.edit().putString("NEWS", "01.01.2024$Old$").commit();
		// The new date and text are put in front of the stored pair, not after it.
		mFetcher.postProcess(1, null, System.currentTimeMillis() + "$nm:57$12.06.2024$New$", null);
		assertTrue(mFetcher.mustShowFlashNews());
		assertEquals("12.06.2024$New$01.01.2024$Old$", mPrefs.getString("NEWS", null));
	}

	@Test
	public void unknownAccountShowsTheErrorAndExits() {
		// A bare UNA reply leaves the fetcher not logged in and raises the exit alert with the
		// ERROR text.
		mFetcher.postProcess(1, null, "UNA", null);
		assertFalse(mFetcher.isLogged());
		assertEquals("exit:" + RuntimeEnvironment.getApplication().getString(R.string.ERROR), mAlerts.toString());
	}
}
