/*
 * A form row that pairs a label and an icon inside a frame with a city picker, which is either a
 * spinner or a text field. init inflates the child views, applies raw attributes from the SCHEMA
 * namespace, and installs a spinner callback that keeps city and cityPosition in step with the
 * selection and reports it to the OnCitySelectedListener. setCity, setCities and setWritable store
 * state and then call refresh. refresh rebuilds the spinner adapter with a blank first entry,
 * looks the city up by name, and either selects it or shows it in the text field when it is not in
 * the list. getCity reads back from the text field while that field is visible.
 */
package com.ixdalio.mogoroad.customgui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdalio.mogoroad.R;

import java.util.ArrayList;
import java.util.List;

public class CityLayout extends LinearLayout {

    /**
     * Attributes are read as raw strings with getAttributeValue, not through a styleable. A
     * resource reference therefore arrives as "@" followed by the decimal resource id.
     */
    public static final String SCHEMA = "http://schemas.android.com/apk/lib/com.ixdalio.custom";

    public interface OnCitySelectedListener {
        void onCitySelected(String city);
    }

    private String city;
    /**
     * Spinner position of city, which is one more than its index in cities because position 0 is
     * the blank entry. It is null when no city is selected, or when the city has not been looked
     * up in the current list or was not found there.
     */
    private Integer cityPosition;
    /**
     * While this is null, refresh shows a single "Loading..." entry and the spinner callback
     * ignores selections.
     */
    private List<String> cities;
    /**
     * Decides whether the text field is enabled when the city is shown there. It takes effect only
     * on the next refresh.
     */
    private boolean writable = true;
    /**
     * Kept so that toString, and with it every log line, names the instance by its label text.
     */
    private String label;

    private OnCitySelectedListener listener;

    public CityLayout(Context context) {
        super(context);
        init(null);
    }

    public CityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CityLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * defStyleRes is not passed to the superclass, so this constructor behaves like the
     * three-argument one.
     */
    public CityLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Inflation has to come first, because every setter called below looks up the inflated
     * children with findViewById.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.layout_city, this);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Log.d("IDMOBILE", toString() + ".init: attrs:" + attrs);
        if (attrs != null) {
            // A value of the form "@<digits>" is parsed as a string resource id. Any other text is
            // used as the label itself.
            CharSequence labelValue = attrs.getAttributeValue(SCHEMA, "label");
            if (labelValue != null) {
                String label = labelValue.toString();
                if (label.startsWith("@") && label.substring(1).matches("\\d+")) {
                    setLabel(Integer.parseInt(label.substring(1)));
                } else {
                    setLabel(label);
                }
            }
            CharSequence labelWidthValue = attrs.getAttributeValue(SCHEMA, "labelWidth");
            if (labelWidthValue != null) {
                String labelWidth = labelWidthValue.toString();
                Log.d("IDMOBILE", toString() + ".init: labelWidth:" + labelWidth);
                // Two forms are accepted. A dimension reference is resolved to pixels by
                // getDimensionPixelSize. A value containing "dip" is converted with the display
                // density, so "80.0dip" at density 2.0 gives round(160.0) = 160 px. Any other
                // form, such as "80dp", is silently ignored.
                if (labelWidth.startsWith("@") && labelWidth.substring(1).matches("\\d+")) {
                    int resId = Integer.parseInt(labelWidth.substring(1));
                    int width = getResources().getDimensionPixelSize(resId);
                    Log.d("IDMOBILE", toString() + ".init: resId:" + resId + " pixels=" + width);
                    setLabelWidth(width);
                } else if (labelWidth.contains("dip")) {
                    // The text before "dip" must parse as a float, otherwise NumberFormatException
                    // propagates out of the constructor.
                    String value = labelWidth.substring(0, labelWidth.indexOf("dip"));
                    float dp = Float.parseFloat(value);
                    float scale = getResources().getDisplayMetrics().density;
                    int width = Math.round(dp * scale);
                    Log.d("IDMOBILE", toString() + ".init: value=" + dp + " pixels=" + width);
                    setLabelWidth(width);
                }
            }
            CharSequence iconValue = attrs.getAttributeValue(SCHEMA, "icon");
            if (iconValue != null) {
                String icon = iconValue.toString();
                // The icon is honoured only as a resource reference; a literal value is ignored.
                if (icon.startsWith("@") && icon.substring(1).matches("\\d+")) {
                    setIcon(Integer.parseInt(icon.substring(1)));
                }
            }
            CharSequence iconWidthValue = attrs.getAttributeValue(SCHEMA, "iconWidth");
            if (iconWidthValue != null) {
                String iconWidth = iconWidthValue.toString();
                Log.d("IDMOBILE", toString() + ".init: iconWidth:" + iconWidth);
                if (iconWidth.startsWith("@") && iconWidth.substring(1).matches("\\d+")) {
                    int resId = Integer.parseInt(iconWidth.substring(1));
                    int width = getResources().getDimensionPixelSize(resId);
                    Log.d("IDMOBILE", toString() + ".init: resId:" + resId + " pixels=" + width);
                    setIconWidth(width);
                } else if (iconWidth.contains("dip")) {
                    String value = iconWidth.substring(0, iconWidth.indexOf("dip"));
                    float dp = Float.parseFloat(value);
                    float scale = getResources().getDisplayMetrics().density;
                    int width = Math.round(dp * scale);
                    Log.d("IDMOBILE", toString() + ".init: value=" + dp + " pixels=" + width);
                    setIconWidth(width);
                }
            }
            CharSequence iconPaddingValue = attrs.getAttributeValue(SCHEMA, "iconPadding");
            if (iconPaddingValue != null) {
                String iconPadding = iconPaddingValue.toString();
                Log.d("IDMOBILE", toString() + ".init: iconPadding:" + iconPadding);
                if (iconPadding.startsWith("@") && iconPadding.substring(1).matches("\\d+")) {
                    int resId = Integer.parseInt(iconPadding.substring(1));
                    int width = getResources().getDimensionPixelSize(resId);
                    Log.d("IDMOBILE", toString() + ".init: resId:" + resId + " pixels=" + width);
                    setIconPadding(width);
                } else if (iconPadding.contains("dip")) {
                    String value = iconPadding.substring(0, iconPadding.indexOf("dip"));
                    float dp = Float.parseFloat(value);
                    float scale = getResources().getDisplayMetrics().density;
                    int width = Math.round(dp * scale);
                    Log.d("IDMOBILE", toString() + ".init: value=" + dp + " pixels=" + width);
                    setIconPadding(width);
                }
            }
            CharSequence iconAlphaValue = attrs.getAttributeValue(SCHEMA, "iconAlpha");
            if (iconAlphaValue != null) {
                // A value that is not a number makes parseFloat throw out of the constructor.
                setIconAlpha(Float.parseFloat(iconAlphaValue.toString()));
            }
            CharSequence border = attrs.getAttributeValue(SCHEMA, "frameBorder");
            if (border != null) {
                // Only the exact text "true" adds the border. Any other value leaves the frame
                // background as the layout defines it.
                if (border.toString().equals("true")) {
                    setBorder(true);
                }
            }
        }
        // Position 0 is the blank entry that refresh puts first, so selecting it clears the city.
        // Position p maps to cities index p - 1, so position 3 selects cities.get(2).
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // While cities is null, the adapter holds only "Loading...". A selection then
                // changes nothing and notifies nobody.
                if (cities != null) {
                    if (pos == 0) {
                        city = null;
                        cityPosition = null;
                    } else {
                        city = cities.get(pos - 1);
                        cityPosition = pos;
                    }
                    if (listener != null) {
                        listener.onCitySelected(city);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
                // The listener is told about the cleared selection with a null city.
                city = null;
                cityPosition = null;
                if (listener != null) {
                    listener.onCitySelected(city);
                }
            }
        });
    }

    /**
     * pos is in spinner terms: 0 is the blank entry and the city at index i is at position i + 1.
     * city and cityPosition change only through the spinner's selection callback, not here.
     */
    public void setSelection(int pos) {
        Spinner spinner = findViewById(R.id.spinner);
        spinner.setSelection(pos);
    }

    /**
     * Resource 0 removes the frame background, so passing false clears any border.
     */
    private void setBorder(boolean isBorder) {
        Log.d("IDMOBILE", toString() + ".setBorder: border:" + isBorder);
        View frameLayout = findViewById(R.id.image_frame);
        frameLayout.setBackgroundResource(isBorder ? R.drawable.rounded_border : 0);
    }

    /**
     * Sets every icon property in one call. The image becomes a square of iconWidth pixels, the
     * frame gets iconPadding on all sides, and border=false removes the frame background. A null
     * listener keeps any click listener already on the frame.
     */
    public void setIcon(int resId, int iconWidth, int iconPadding, boolean border, float alpha, OnClickListener listener) {
        Log.d("IDMOBILE", toString() + ".setIcon: width:" + iconWidth + " padding:" + iconPadding);
        ImageView icon = findViewById(R.id.image);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(iconWidth, iconWidth);
        icon.setLayoutParams(imageParams);
        icon.setAlpha(alpha);
        icon.setImageResource(resId);
        FrameLayout frame = findViewById(R.id.image_frame);
        frame.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        if (listener != null) {
            frame.setOnClickListener(listener);
        }
        setBorder(border);
    }

    /**
     * Changes only the drawable; size, padding, alpha and border stay as they are.
     */
    public void setIcon(int resId) {
        ImageView icon = findViewById(R.id.image);
        icon.setImageResource(resId);
    }

    /**
     * Replaces the image's layout parameters with a square of iconWidth by iconWidth pixels.
     */
    public void setIconWidth(int iconWidth) {
        Log.d("IDMOBILE", toString() + ".setIconWidth: width:" + iconWidth);
        View icon = findViewById(R.id.image);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(iconWidth, iconWidth);
        icon.setLayoutParams(imageParams);
    }

    public void setIconPadding(int iconPadding) {
        Log.d("IDMOBILE", toString() + ".setIconPadding: padding:" + iconPadding);
        View frame = findViewById(R.id.image_frame);
        frame.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
    }

    public void setIconAlpha(float alpha) {
        Log.d("IDMOBILE", toString() + ".setIconAlpha: alpha:" + alpha);
        View icon = findViewById(R.id.image);
        icon.setAlpha(alpha);
    }

    /**
     * Gives the label a fixed pixel width and centres it vertically, replacing the layout
     * parameters from the layout file.
     */
    public void setLabelWidth(int labelWidth) {
        Log.d("IDMOBILE", toString() + ".setLabelWidth: width:" + labelWidth);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.CENTER_VERTICAL;
        findViewById(R.id.label).setLayoutParams(labelParams);
    }

    /**
     * The resolved string is also stored in label so that toString shows the text.
     */
    public void setLabel(int resId) {
        label = getContext().getString(resId);
        Log.d("IDMOBILE", toString() + ".setLabel: resId:" + resId + " label=" + label);
        TextView labelText = findViewById(R.id.label);
        labelText.setText(resId);
    }

    public void setLabel(String str) {
        Log.d("IDMOBILE", toString() + ".setLabel: label:" + str);
        this.label = str;
        TextView labelText = findViewById(R.id.label);
        labelText.setText(str);
    }

    /**
     * Clearing cityPosition makes refresh search for the name in the current list. A null or empty
     * city shows the spinner at its blank entry.
     */
    public void setCity(String city) {
        this.city = city;
        this.cityPosition = null;
        refresh();
    }

    /**
     * The list is kept by reference, so later changes to it appear at the next refresh.
     */
    public void setCities(List<String> cities) {
        this.cities = cities;
        // The city is looked up again by name in the new list.
        this.cityPosition = null;
        refresh();
    }

    /**
     * Replaces any click listener that setIcon set on the frame.
     */
    public void setOnIconClickListener(OnClickListener listener) {
        findViewById(R.id.image_frame).setOnClickListener(listener);
    }

    /**
     * Affects only the text field used for cities that are not in the list; the spinner stays
     * selectable.
     */
    public void setWritable(boolean writable) {
        this.writable = writable;
        refresh();
    }

    /**
     * Builds a new adapter on every call so the spinner always matches the current cities. The
     * cities are not loaded yet while the list is null.
     */
    private void refresh() {
        List<String> adapterList = new ArrayList<>();
        if (cities == null) {
            Log.d("IDMOBILE", toString() + ".refresh: cities not loaded");
            adapterList.add("Loading...");
        } else {
            Log.d("IDMOBILE", toString() + ".refresh: " + cities.size() + " cities");
            // The blank first entry shifts every city by one position: index i appears at position
            // i + 1.
            adapterList.add("");
            for (int i = 0; i < cities.size(); i++) {
                adapterList.add(cities.get(i));
            }
            Log.d("IDMOBILE", toString() + ".refresh: cityPosition:" + cityPosition + " city:" + city);
            if (cityPosition == null && city != null) {
                // The first equal name wins and the loop stops there. With cities ["Bern",
                // "Basel"] and city "Basel", cityPosition becomes 2.
                for (int i = 0; cityPosition == null && i < cities.size(); i++) {
                    if (cities.get(i).equals(city)) {
                        cityPosition = i + 1;
                        Log.d("IDMOBILE", toString() + ".refresh: " + city + " found, cityPosition=" + cityPosition);
                    }
                }
            }
        }
        Spinner spinner = findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, adapterList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // There are three outcomes. With no city, the spinner shows its blank entry. With a city
        // that is not found, or whose list is not loaded, the text field shows the name, enabled
        // according to writable. With a city that is found, the spinner selects it.
        if (cityPosition == null) {
            if (city == null || city.isEmpty()) {
                spinner.setVisibility(View.VISIBLE);
                findViewById(R.id.text).setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.GONE);
                findViewById(R.id.text).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.text)).setText(city);
                findViewById(R.id.text).setEnabled(writable);
            }
        } else {
            spinner.setVisibility(View.VISIBLE);
            findViewById(R.id.text).setVisibility(View.GONE);
            Log.d("IDMOBILE", toString() + ".refresh: setSelection to " + cityPosition);
            spinner.setSelection(cityPosition);
        }
    }

    @Override
    public String toString() {
        // Produces text like "CityLayout@1a2b3c(City)", with the label part omitted when no label
        // is set.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + (label == null ? "" : "(" + label + ")");
    }

    /**
     * Reading the text field also stores its text in city, so a later refresh searches the list
     * for the typed name.
     */
    public String getCity() {
        // The text field, shown when the city is not in the list, holds what the user typed.
        if (findViewById(R.id.text).getVisibility() == View.VISIBLE) {
            city = ((EditText) findViewById(R.id.text)).getText().toString();
        }
        return city;
    }

    /**
     * Only one listener is kept; setting another replaces it and null stops notifications.
     */
    public void setOnCitySelectedListener(OnCitySelectedListener listener) {
        this.listener = listener;
    }
}
