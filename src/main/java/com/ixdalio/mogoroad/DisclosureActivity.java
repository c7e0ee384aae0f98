/*
 * Shows the disclosure screen and reports whether the user accepted it. The activity result
 * defaults to cancelled, so leaving by any route other than the OK button returns cancelled. The
 * OK button sets the result to OK, records through PrivacyDao that the disclosure was viewed, and
 * finishes. Analytics collection is switched off when the screen is created.
 */
package com.ixdalio.mogoroad;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.FitWindowsLinearLayout;
import androidx.core.content.ContextCompat;

import com.ixdalio.android.analytics.Analytics;
import com.ixdalio.android.util.PrivacyDao;
import com.ixdalio.android.util.ViewUtil;

/**
 * Acceptation disclosure.
 *
 */
public class DisclosureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before any content is set, and the content is set
        // later in setupLocationScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The translucent status flag is cleared so that the solid black colour set next takes
        // effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setStatusBarColorApi21();

        Analytics.setAnalyticsCollectionEnabled(false); // Force

        // Default return code
        setResult(RESULT_CANCELED);

        setupLocationScreen();
    }

    private void setStatusBarColorApi21() {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
    }

    private void setupLocationScreen() {
        if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "DisclosureActivity.setupLocationScreen: SDK_INT=" + Build.VERSION.SDK_INT);

        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());

        setContentView(R.layout.activity_disclosure);
        ViewUtil.applyWindowInsets(findViewById(R.id.activity_root));
        hideDialogTitleView();

        final Button okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SwissTrafficApplication.LOG) Log.d("ROADAPP", "DisclosureActivity.onClick: saving disclosure viewed");
                setResult(RESULT_OK);
                // The result is set before finishing so that the caller receives OK.
                new PrivacyDao(DisclosureActivity.this).saveDisclosureViewed();

                finish();
            }
        });
    }

    private void hideDialogTitleView() {
        // Hides the title container by walking the decor view hierarchy
        try {
            View v = getWindow().getDecorView();
            // Relies on a fixed layout: the decor's first child, then its second child, then the
            // first child of that, which must be a FitWindowsLinearLayout whose first child is
            // hidden. Any other shape throws, and the exception is caught below.
            v = ((ViewGroup)v).getChildAt(0);
            v = ((ViewGroup)v).getChildAt(1);
            v = ((FitWindowsLinearLayout)((ViewGroup)v).getChildAt(0)).getChildAt(0);
            v.setVisibility(View.GONE);
        } catch(Exception e) {
            // A failure is not fatal: it is logged, reported to analytics under a fixed key, and
            // the decor view hierarchy is dumped.
            if (SwissTrafficApplication.LOG) Log.e("ROADAPP", "DisclosureActivity.hideDialogTitleView: "+e, e);
            Analytics.getInstance(this).onError("cant-hide-title");
            ViewUtil.logViewHierarchy(getWindow().getDecorView());
        }
    }
}
