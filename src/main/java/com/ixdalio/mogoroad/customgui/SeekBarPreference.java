package com.ixdalio.mogoroad.customgui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.DialogPreference;

import com.ixdalio.mogoroad.R;
import com.ixdalio.mogoroad.SwissTrafficApplication;

/**
 * Progress is zero-based; the persisted value is min + progress.
 */
public class SeekBarPreference extends DialogPreference {
    private int				mMinSeek = 10;
    private int				mMaxSeek = 50;
    private int				mDefSeek = 10;
    private int progress;

    public SeekBarPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // The dialog message holds the values as 'min|max|default'.
        String mess = (String) getDialogMessage();
        // A dialog message in the form 'min|max|default' is required. A null message throws at the
        // split below.
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SeekBarPreference.new: mess=" + mess);
        }
        String[] vals = mess.split("\\|");
        // Any other number of parts keeps the defaults 10, 50 and 10. Example: "5|30|15" gives min
        // 5, max 30, default 15.
        if (vals.length == 3) {
            mMinSeek = Integer.parseInt(vals[0]);
            mMaxSeek = Integer.parseInt(vals[1]);
            mDefSeek = Integer.parseInt(vals[2]);
        }
        // And remove the message that was used as the data holder.
        setDialogMessage("");
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SeekBarPreference.new: mMinSeek=" + mMinSeek + " mMaxSeek=" + mMaxSeek + " mDefSeek=" + mDefSeek);
        }
        // Not attached to the preferences yet, so this reads the default; onSetInitialValue reads
        // a stored value. Zero-based.
        progress = getPersistedInt(mDefSeek) - mMinSeek;
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SeekBarPreference.new: progress=" + progress);
        }
    }

    public void setProgress(int progress) {
        // Set persistance shifted by the minimum value.
        this.progress = progress;
        persistInt(mMinSeek + progress);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The data to display is expected to be an integer.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        if (SwissTrafficApplication.LOG) {
            Log.d("IDMOBILE", "SeekBarPreference.onSetInitialValue: value=" + defaultValue);
        }
        if (defaultValue == null) {
            // A stored value: the constructor, not yet attached to the preferences, read the default.
            progress = getPersistedInt(mDefSeek) - mMinSeek;
        } else {
            // The default is treated as a progress value and shifted by min. Example: default 20
            // with min 10 persists 30.
            setProgress((Integer) defaultValue);
        }
    }

    public int getDialogLayoutResource() {
        return R.layout.seekbar;
    }
    public int getMax() {return mMaxSeek;}
    public int getMin() {return mMinSeek;}
    public int getProgress() {return progress;}

}
