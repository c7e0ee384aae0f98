/*
 * Dialog fragment that edits a SeekBarPreference with a SeekBar. newInstance stores the preference
 * key under "key", the argument PreferenceDialogFragmentCompat uses to find its preference.
 * onBindDialogView maps the preference's min..max range onto a zero-based SeekBar and keeps a text
 * view showing min + progress while the user drags. onDialogClosed passes the zero-based progress
 * back to the preference, but only when the dialog was confirmed and the change listener accepts
 * the value.
 */
package com.ixdalio.mogoroad.customgui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.ixdalio.mogoroad.R;

public class SeekBarPreferenceFragment extends PreferenceDialogFragmentCompat {

    private static final boolean LOG = false;

    public static SeekBarPreferenceFragment newInstance(String key) {
        final SeekBarPreferenceFragment
                fragment = new SeekBarPreferenceFragment();
        final Bundle b = new Bundle(1);
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private SeekBar	seekbar	= null;
    private TextView	titleView	= null;
    private TextView	textView	= null;
    private ViewGroup	titleLayout	= null;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The seek bar is required; the title, text and title layout views are optional and
        // checked for null before use.
        seekbar = view.findViewById(R.id.seekbar);
        if (seekbar == null) {
            throw new IllegalStateException("Dialog view must contain a SeekBar with id 'seekbar'");
        }
        titleLayout = view.findViewById(R.id.title_layout);
        titleView = view.findViewById(R.id.title);
        textView = view.findViewById(R.id.text);
        // Initialize state
        DialogPreference pref = getPreference();
        // For any other preference type the views are bound but left uninitialised.
        if (pref instanceof SeekBarPreference) {
            // If the preference has no title, show one in the dialog layout instead.
            String title;
            boolean showTitle;
            // Without a preference title, the dialog shows its own title row, using the
            // preference's toString as the text.
            if (pref.getTitle() == null) {
                title = pref.toString();
                showTitle = true;
            } else {
                title = pref.getTitle().toString();
                showTitle = false;
            }
            // Initialize the seek values.
            SeekBarPreference spref = (SeekBarPreference) pref;
            int progress = spref.getProgress();
            int max = spref.getMax();
            int min = spref.getMin();
            // The bar runs from 0 to max - min. With min 10 and max 50 it spans 0..40, and
            // progress 5 is displayed as 15.
            seekbar.setMax(max - min);
            seekbar.setProgress(progress);
            if (textView != null) {
                textView.setText("" + (progress + min));
            }
            if (titleView != null) {
                // titleLayout is used whenever titleView exists, so a layout that contains title
                // must also contain title_layout.
                if (showTitle) {
                    titleLayout.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                    // The underline is hidden only when the dialog shows its own title.
                    view.findViewById(R.id.underline).setVisibility(View.GONE);
                } else {
                    titleLayout.setVisibility(View.GONE);
                }
            }
            // Dragging updates only the displayed number; the preference changes when the dialog
            // closes.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (textView != null) {
                        textView.setText("" + (min + progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // set new progress value to preference
            int newProgress = seekbar.getProgress();
            DialogPreference pref = getPreference();
            if (pref instanceof SeekBarPreference) {
                SeekBarPreference spref = (SeekBarPreference) pref;
                if (spref.callChangeListener(newProgress)) {
                    spref.setProgress(newProgress);
                }
            }
        }
    }

}
