package com.ixdalio.android.util;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * View helpers. Windows are laid out edge to edge (behind the status and navigation bars, as
 * Android 15 enforces), and each screen's root view is padded by the bars' insets.
 */
public final class ViewUtil {

	private static final String TAG = "IDMOBILE";

	private ViewUtil() {
	}

	/**
	 * Lets the window's content extend behind the status and navigation bars. To be called before
	 * setContentView; the bar colours are left as they are.
	 */
	@SuppressWarnings("deprecation")
	public static void setDecorFitsSystemWindowsAndBars(Window window) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.setDecorFitsSystemWindows(false);
		} else {
			View decorView = window.getDecorView();
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}
	}

	/**
	 * Pads the view by the system bars' insets, on top of its own padding, each time insets are
	 * dispatched, and consumes them. A null view is ignored.
	 */
	public static void applyWindowInsets(View view) {
		if (view == null) {
			return;
		}
		final int left = view.getPaddingLeft();
		final int top = view.getPaddingTop();
		final int right = view.getPaddingRight();
		final int bottom = view.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets bars = insets.getSystemWindowInsets();
				v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
				return insets.consumeSystemWindowInsets();
			}
		});
		ViewCompat.requestApplyInsets(view);
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/**
	 * Logs the view tree under root, one line per view, indented by depth.
	 */
	public static void logViewHierarchy(View root) {
		logViewHierarchy(root, "");
	}

	private static void logViewHierarchy(View view, String indent) {
		if (view == null) {
			return;
		}
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				id = " id=" + view.getResources().getResourceName(view.getId());
			} catch (Exception e) {
				id = " id=" + view.getId();
			}
		}
		Log.d(TAG, "ViewUtil.logViewHierarchy: " + indent + view.getClass().getName() + id);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				logViewHierarchy(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
