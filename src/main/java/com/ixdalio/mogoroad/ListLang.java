/*
 * Shows a fixed list of four language names and, when a row is tapped, returns the matching
 * language code to the calling activity as a "lang" extra with RESULT_OK, then closes. The labels
 * live in a static array built once per process, and window insets are applied only on the first
 * start of each instance.
 */
package com.ixdalio.mogoroad;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixdalio.android.util.ViewUtil;

public class ListLang extends ListActivity
{
	/**
	 * Shared by every instance and filled lazily in onCreate, so later creations reuse the same
	 * array.
	 */
	private static String[] LANGUES =null;
	
	private boolean windowsInsetsApplied = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        AppLocale.setLocale(this);
       
        this.setTitle(this.getResources().getString(R.string.LANG));
        if(LANGUES==null)
        {
            LANGUES = new String[4];
            LANGUES[0] = "English (w German)";
            LANGUES[1] = "Deutsch";
            LANGUES[2] = "Fran\u00e7ais";
            LANGUES[3] = "Italiano";
        	
        }
        setListAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,LANGUES));
        ListView listView = getListView(); 
        listView.setOnItemClickListener(new OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,long arg3) 
			{
				Intent intent = new Intent();
				// The tapped row's position picks the code, so the order of LANGUES must match
				// these cases: row 2 ("Français") yields "fr".
				switch (index) 
				{
					case 0:
					{
						intent.putExtra("lang", "en");
						break;
					}
					case 1:
					{
						intent.putExtra("lang", "de");
						break;
					}
					case 2:
					{
						intent.putExtra("lang", "fr");
						break;
					}
					case 3:
					{
						intent.putExtra("lang", "it");
						break;
					}
				}
				ListLang.this.setResult(RESULT_OK, intent);
				ListLang.this.finish();
			}
        });
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground; the flag keeps the insets from being
		// applied more than once per instance.
		if (!windowsInsetsApplied){
			windowsInsetsApplied = true;
			ViewGroup decorView = getWindow().findViewById(android.R.id.content);
			// No layout is set in onCreate, so the first child of the content frame is the list
			// view that ListActivity supplies.
			View rootChild = decorView.getChildAt(0);
			ViewUtil.applyWindowInsets(rootChild);
		}
	}
}
