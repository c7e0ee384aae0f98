/*
 * Lists news items stored in shared preferences under "NEWS" as one dollar-separated string,
 * showing each date above a summary cut to fifty characters, and opens the full text in
 * SimpleTextActivity when a row is tapped. onCreate parses the string into two parallel arrays,
 * mDates and mNews, which the inner adapter reads by position. When nothing is stored, onStart
 * shows a dialog whose OK button finishes the activity. The background service helper is told each
 * time the screen resumes and pauses.
 */
package com.ixdalio.mogoroad;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.android.util.PreferencesUtil;
import com.ixdalio.android.util.ViewUtil;

public class ListNewsActivity extends ListActivity
{
    /**
     * Parallel to mDates: index i of both arrays describes one entry.
     */
    private String[] mNews;
    private String[] mDates;
    /**
     * Set only when no news is stored; read in onStart to decide whether to show the empty dialog.
     */
    private boolean mShowEmpty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        AppLocale.setLocale(this);
        ViewUtil.setDecorFitsSystemWindowsAndBars(getWindow());
        setContentView(R.layout.newslist);
        ViewUtil.applyWindowInsets(findViewById(R.id.root));

        TextView txtView = findViewById(R.id.TitleNewsList);
        txtView.setText(R.string.NEWS_TITLE);

        SharedPreferences p = PreferencesUtil.getPreferences(this);
        String s = p.getString("NEWS", null);
        if(s!=null)
        {
            // Stored as alternating date$text$date$text...
            String sList[] = s.split("\\$");
            // Entries come in date/text pairs, so 6 parts give 3 entries, read from parts 0-1, 2-3
            // and 4-5. A last empty text is dropped by split, so 5 parts give a third entry with
            // an empty text.
            int iSize = sList.length;
            int iSize2 = (iSize+1)/2;
            mNews = new String[iSize2];
            mDates = new String[iSize2];
            // Reused from here on as the write index into both arrays.
            iSize2=0;
            for(int i=0;i<iSize;i+=2)
            {
                mDates[iSize2] = sList[i];
                mNews[iSize2] = i+1<iSize ? sList[i+1] : "";
                iSize2++;
            }
        }
        else
        {
            // One slot each, both left null, so the adapter still reports a single row behind the
            // dialog.
            mNews = new String[1];
            mDates = new String[1];
            mShowEmpty = true;
        }
        setListAdapter(new NewsListAdapter(this));
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Each onStart while this flag is set shows a new dialog; only its OK button finishes the
    	// activity.
    	if(mShowEmpty == true) {
    		
    			new AlertDialog.Builder(this)
        		.setIcon(R.drawable.icondial)
    			.setTitle(this.getResources().getString(R.string.NEWS_TITLE))
    			.setMessage(this.getResources().getString(R.string.NEWS_EMPTY))
        		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int whichButton) 
        			{
        				finish();
        			}
        		})
        		.create().show();
    		
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // The helper is notified before super.onPause, mirroring onResume, where it is notified
        // after super.onResume.
        SwissTrafficApplication.getInstance().getBackgroundServiceHelper().onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView lv,View v, int position, long id)
    {
        super.onListItemClick(lv, v, position, id);
        Intent in = new Intent(this, SimpleTextActivity.class);
        // getItemId returns the position, so the id is the row index into mDates and mNews.
        int i = (int)id;
        in.putExtra("title", mDates[i]);
        // The full, untruncated text is passed, preceded by a newline; the date becomes the title.
        in.putExtra("txt","\n"+ mNews[i]);
        startActivity(in);
    }

    /**
     * Adapter over the outer activity's arrays: its count follows mNews and each row is a
     * NewsView.
     */
    private class NewsListAdapter extends BaseAdapter
    {
    	private Context mContext;
    	
    	public NewsListAdapter(Context ctx)
    	{
    		mContext = ctx;
    	}
    	
        @Override
        public int getCount()
        {
            if(mNews==null) return 0;
            return mNews.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not an entry; lookups go through the arrays by
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String res = mNews[position];
            // A 60-character text shows its first 50 characters followed by "...", while texts of
            // 50 or fewer characters, or null, pass unchanged.
            if(res!=null && res.length()>50)
                res = res.substring(0,50) +"...";

            NewsView bv;
            if (convertView == null) 
            {
            	bv = new NewsView(mContext,mDates[position], res);
            } 
            else
            {
                // Recycled rows are only ever NewsView instances created below, so the cast holds
                // and just the two texts are replaced.
                bv = (NewsView) convertView;
                bv.setDate(mDates[position]);
                bv.setSummary(res);
            }
            return bv;
        }
    }

    /**
     * Row view stacking the date at 18sp above the summary at 15sp, both filling the row's width.
     */
    private class NewsView extends LinearLayout 
    {

        private TextView mDate;
        private TextView mSummary;

       public NewsView(Context context, String date, String summary){
           super(context);

           this.setOrientation(VERTICAL);

           mDate = new TextView(context);
           mDate.setText(date);              
           mDate.setTextSize(18);
           addView(mDate, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

           mSummary = new TextView(context);
           mSummary.setText(summary);
           mSummary.setTextSize(15);
           addView(mSummary, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
       }

       public void setDate(String newDate){
           mDate.setText(newDate);
       }

       public void setSummary(String newSummary){
           mSummary.setText(newSummary);
       }

    }
}
