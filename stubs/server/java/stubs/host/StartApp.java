/*
 * The start command's host (README): starts the app under Robolectric as Android would, from the
 * manifest's launcher activity, with the replacement server running; follows it to the main screen,
 * prints the foreground activity and the texts shown, writes target/start-screen.png, then follows
 * the home page's mogo:alert: link and prints its dialog.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReplacementServer.start();
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		// follow each activity the foreground one starts (not the system's, such as a permission prompt)
		for (int i = 0; intent != null && intent.getComponent() != null && i < 5; i++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			System.out.println("START: foreground activity " + cls.getName());
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		WebView page = null;
		for (int i = 0; page == null && i < 400; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			page = findPage(activity.getWindow().getDecorView());
		}
		if (page == null) {
			System.out.println("START: no page shown");
			return;
		}
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		System.out.println("START: page shown: " + html.replaceAll("(?s)<head>.*</head>|<!--.*?-->", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
		Matcher links = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
		String alert = null;
		while (links.find()) {
			System.out.println("START: link " + links.group(1));
			if (links.group(1).startsWith("mogo:alert:")) {
				alert = links.group(1);
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("START: screen written to target/start-screen.png");
		if (alert != null) {
			System.out.println("START: following " + alert);
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, alert);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("START: dialog \"" + shadowOf(dialog).getTitle() + "\": "
					+ ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
	}

	private static WebView findPage(View view) {
		if (view instanceof WebView && view.getVisibility() == View.VISIBLE && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView page = findPage(((ViewGroup) view).getChildAt(i));
				if (page != null) {
					return page;
				}
			}
		}
		return null;
	}
}
