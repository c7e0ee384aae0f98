/*
 * Checks what a WebAppClient built from raw page data loads into its web view. setUp prepares the
 * image cache before each test, and shown builds a client for the "home" page and returns the data
 * it last loaded, or null when nothing was loaded.
 */
package com.ixdalio.mogoroad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page data a WebAppClient shows: the HTML before </html>, then §-separated fields. */
@RunWith(RobolectricTestRunner.class)
public class PageDataTest {

	/**
	 * Runs before each test because the client may use the image cache while it is built.
	 */
	@Before
	public void setUp() {
		ImagesCache.init(RuntimeEnvironment.getApplication().getCacheDir());
	}

	private static String shown(String data) {
		WebAppClient page = new WebAppClient(RuntimeEnvironment.getApplication(), "home", data);
		// The shadow records each loadDataWithBaseURL call; no recorded call means the data was
		// not accepted.
		return shadowOf(page).getLastLoadDataWithBaseURL() == null ? null : shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void contentBeforeTheEndTagIsShownWithTheSession() {
		// The placeholder **sessname=sessid** becomes the session string, and the end tag with the
		// fields after it is dropped from what is shown.
		assertEquals("<html><a href=\"x?" + WebAppLoader.getSessionString() + "\">A</a>", shown("<html><a href=\"x?**sessname=sessid**\">A</a></html>§1§home"));
	}

	@Test
	public void dataWithoutEndTagOrItemIsNotShown() {
		assertNull(shown("<html>A"));
		// Even with the end tag, a single field "1" is not enough, while "§1§home" in the first
		// test is.
		assertNull(shown("<html>A</html>§1"));
	}
}
