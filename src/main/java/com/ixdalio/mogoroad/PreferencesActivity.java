/*
 * Hosts the app settings in a code-built, full-screen container holding one SettingsFragment,
 * whose root XML depends on whether the app has expired. Nested screens open in place inside that
 * fragment, so the back key is intercepted. On the sounds screen, back rebuilds the root screen.
 * Otherwise back sets the activity result from a language change and pushes the screen-on setting
 * and voice volume to their holders before normal handling. The language read at onStart is the
 * baseline for that check.
 */
package com.ixdalio.mogoroad;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.customgui.SeekBarPreference;
import com.ixdalio.mogoroad.customgui.SeekBarPreferenceFragment;

import java.util.List;

public class PreferencesActivity extends AppCompatActivity {

    private String mCurLang = null;
    private int containerViewId = 0;

    @Override
    public void onCreate(Bundle icicle) {
        if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.onCreate");

        super.onCreate(icicle);

        AppLocale.setLocale(this);

        // A generated id lets the fragment transaction find the container without a layout file.
        containerViewId = ViewUtil.generateViewId();
        FrameLayout root = new FrameLayout(this);
        root.setId(containerViewId);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(root);
        ViewUtil.applyWindowInsets(root);

        setupMainScreen();
    }

    private void setupMainScreen() {
        if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.setupMainScreen");
        // Picks the expired variant of the root preferences when MogoRoadMain.EXPIRED is set.
        int rootScreenRes = MogoRoadMain.EXPIRED ? R.xml.prefs_expired : R.xml.prefs;
        SettingsFragment fragment = SettingsFragment.newInstance(getSupportFragmentManager(), rootScreenRes);
        // replace discards whatever fragment is showing, which is how a nested screen is left.
        getSupportFragmentManager().beginTransaction()
                .replace(containerViewId, fragment)
                .commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Baseline for the language check in onKeyDown; it is read here, before any key event can
        // arrive.
        mCurLang = PreferencesUtil.getPreferences(this).getString("APP_LANG", SwissTrafficApplication.DEFAULT_LANGUAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    public void onPause() {
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            boolean isSubScreen = false;
            // Each fragment in the manager is cast to a preference fragment. The loop stops at the
            // first one showing the screen keyed SOUNDS.
            for (int i = 0; !isSubScreen && i < fragments.size(); i++) {
                PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)fragments.get(i);
                if (fragment != null) {
                    if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.onKeyDown: screen=" + fragment.getPreferenceScreen());
                    if (fragment.getPreferenceScreen() != null) {
                        isSubScreen |= "SOUNDS".equals(fragment.getPreferenceScreen().getKey());
                    }
                }
            }
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.onKeyDown: isSubScreen=" + isSubScreen);
            // Returning true consumes the back key, so the activity stays open and the root screen
            // comes back.
            if (isSubScreen) {
                setupMainScreen();
                return true;
            }

            // RESULT_OK tells the caller the language changed. Example: the screen opened in one
            // language, the user switched it in settings and pressed back; newLang differs from
            // mCurLang, so the locale is applied before the result is set.
            int resultCode = RESULT_CANCELED;
            SharedPreferences preferences = PreferencesUtil.getPreferences(PreferencesActivity.this);
            String newLang = preferences.getString("APP_LANG", SwissTrafficApplication.DEFAULT_LANGUAGE);
            if(!mCurLang.equals(newLang)) {
                AppLocale.setLang(newLang);
                resultCode = RESULT_OK;
            }

            setResult(resultCode);

            // AUTOLIGHT defaults to true when never stored, matching ScreenWake's own default.
            boolean alwayOn = preferences.getBoolean("AUTOLIGHT", true);
            ScreenWake.setAlwayOn(alwayOn);

            VoiceAlarm voiceAlarm = VoiceAlarm.getInstance();
            if (voiceAlarm != null) {
                voiceAlarm.updateVolume();
            }
        }

        // Other keys, and back on the root screen, fall through to the default key handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
    implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

        /**
         * Tag under which the seek bar dialog fragment is shown.
         */
        private static final String SEEKBAR_FRAGMENT_TAG = "SeekBarPreference";

        /**
         * The XML resource id travels as a fragment argument, which survives fragment recreation,
         * so the screen can be rebuilt from it.
         */
        public static SettingsFragment newInstance(FragmentManager supportFragmentManager, int rootPreferencesRes) {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.newInstance: resId=" + rootPreferencesRes);
            SettingsFragment fragment = new SettingsFragment();
            Bundle args = new Bundle();
            args.putInt("preferences_screen", rootPreferencesRes);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.SettingsFragment.onCreatePreferences: rootKey=" + rootKey + " arguments.preferences_screen=" + getArguments().getInt("preferences_screen"));
            // rootKey is null for the root screen; otherwise it selects a nested screen within the
            // same XML.
            setPreferencesFromResource(getArguments().getInt("preferences_screen"), rootKey);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.SettingsFragment.onDisplayPreferenceDialog: preference=" + preference);
            // The library's default handling only covers its built-in dialog preferences, so this
            // custom type gets SeekBarPreferenceFragment by key. The target fragment lets that
            // dialog reach this fragment's preferences.
            if (preference instanceof SeekBarPreference) {
                DialogFragment f = SeekBarPreferenceFragment.newInstance(preference.getKey());
                f.setTargetFragment(this, 0);
                f.show(getParentFragmentManager(), SEEKBAR_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public Fragment getCallbackFragment() {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.getCallbackFragment");
            // Returning this makes the library send screen-start callbacks to this fragment.
            return this;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.onPreferenceStartScreen: preferenceScreen=" + preferenceScreen + " key=" + preferenceScreen.getKey());
            // Swaps the nested screen into the calling fragment instead of adding a fragment, so
            // no back stack entry exists. That is why onKeyDown rebuilds the root screen itself.
            caller.setPreferenceScreen(preferenceScreen);
            return true;
        }

        @Override
        public void onNavigateToScreen(@NonNull PreferenceScreen preferenceScreen) {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.onNavigateToScreen: preferenceScreen=" + preferenceScreen);
            super.onNavigateToScreen(preferenceScreen);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (SwissTrafficApplication.LOG) Log.d("IDMOBILE", "PreferencesActivity.onPreferenceTreeClick: preference=" + preference);
            return super.onPreferenceTreeClick(preference);
        }
    }

}
