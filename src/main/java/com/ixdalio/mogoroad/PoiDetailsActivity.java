/*
 * Shows one point of interest: an image, title, type and text taken from the launching intent,
 * plus actions to open its link or close. The five values live in fields, are saved to the
 * instance state bundle and read back on restore. Each path ends in populate, which fills the
 * views and hides empty ones.
 */
package com.ixdalio.mogoroad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.android.util.AppUtil;
import com.ixdalio.android.util.ViewUtil;
import com.ixdalio.mogoroad.repository.PoiRepository;

import java.io.File;

public class PoiDetailsActivity extends Activity {

    private String image;
    private String type;
    private String title;
    private String text;
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an intent the fields stay null, and populate hides the title, type and text.
        Intent intent = getIntent();
        if (intent != null) {
            image = intent.getStringExtra("image");
            type = intent.getStringExtra("type");
            title = intent.getStringExtra("title");
            text = intent.getStringExtra("text");
            link = intent.getStringExtra("link");
        }

        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.poi_details);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        // Runs after setContentView because populate looks up views in that layout.
        populate(type, image, title, text, link);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate on recreation, so the views are filled a second time, now from
        // the saved values.
        image = savedInstanceState.getString("image");
        type = savedInstanceState.getString("type");
        title = savedInstanceState.getString("title");
        text = savedInstanceState.getString("text");
        link = savedInstanceState.getString("link");

        populate(type, image, title, text, link);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("image", image);
        outState.putString("type", type);
        outState.putString("title", title);
        outState.putString("text", text);
        outState.putString("link", link);
        super.onSaveInstanceState(outState);
    }

    private void populate(String type, String image, String title, String text, String link) {
        // Stores the link for onClickOnVisit, which reads the field rather than a parameter.
        this.link = link;
        // The repository resolves the image value to a local file, which the view loads by file
        // URI.
        File imageFile = PoiRepository.getInstance(this).getImageFile(image);
        ((ImageView) findViewById(R.id.image)).setImageURI(Uri.fromFile(imageFile));

        if (title == null || title.isEmpty()) {
            findViewById(R.id.title).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.title)).setText(title);
        }

        if (type == null || type.isEmpty()) {
            Log.d("IDMOBILE", "no type");
            findViewById(R.id.type).setVisibility(View.GONE);
        } else {
            Log.d("IDMOBILE", "type: " + type);
            ((TextView)findViewById(R.id.type)).setText(type);
        }

        // Text counts as HTML when it starts with "<" or contains an anchor tag. "<p>Hi</p>" and
        // "See <a href=...>site</a>" are rendered with clickable links, while "Hi <b>you</b>" is
        // shown as raw text.
        if (text == null || text.isEmpty()) {
            findViewById(R.id.text).setVisibility(View.GONE);
        } else  if (text.startsWith("<") || text.contains("<a ")) {
            // text contains HTML: render it and make links clickable
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){
                ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(text));
            }
            ((TextView)findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            ((TextView)findViewById(R.id.text)).setText(text);
        }
    }

    /**
     * Opens the stored link through AppUtil, then closes this screen. The View parameter fits a
     * click handler signature.
     */
    public void onClickOnVisit(View v) {
        startActivity(AppUtil.getUrlIntent(link));
        finish();
    }

    public void onClickOnClose(View v) {
        finish();
    }

}
