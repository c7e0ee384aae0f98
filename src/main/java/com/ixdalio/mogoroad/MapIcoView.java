/*
 * Image view standing for one map marker group: it shows either the icon of a single message's
 * type or a count icon for several messages, and can zoom up with a click sound. setInfoMap picks
 * the bitmap and records whether any message in the group is recent, which isLessOneHour reports.
 * setVisible and resetAnimation post their work to the view's message queue, so they can be called
 * from other threads; clearing the animation there undoes the enlargement that zoomIn keeps after
 * it ends.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SoundEffectConstants;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class MapIcoView extends ImageView
{
	/**
	 * The last container passed to setInfoMap.
	 */
	private MapInfoContainer mMapInfoC;
	/**
	 * True when at least one message in the last container was recent.
	 */
	private boolean mLess1hour;
	private Bitmap[] mBitmapIcons;
	
	public MapIcoView(Context context) 
	{
		super(context);
		

		    this.setSoundEffectsEnabled(true);
		    // Every instance decodes its own 27 bitmaps: indexes 0 to 6 are the single-type icons
		    // in the order of MapInfo's type constants, 7 to 25 the counts 2 to 20, and 26 the
		    // icon for more than twenty.
		    mBitmapIcons = new Bitmap[27];
		    
		    mBitmapIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_travaux_title);
		    mBitmapIcons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_trafic_title);
		    mBitmapIcons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_speed_title);
		    mBitmapIcons[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_travaux_a_title);
		    mBitmapIcons[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_trafic_a_title);
		    mBitmapIcons[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_speed_a_title);
		    mBitmapIcons[6] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_col_title);

		    mBitmapIcons[7] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_2);
		    mBitmapIcons[8] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_3);
		    mBitmapIcons[9] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_4);
		    mBitmapIcons[10] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_5);
		    mBitmapIcons[11] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_6);
		    mBitmapIcons[12] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_7);
		    mBitmapIcons[13] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_8);
		    mBitmapIcons[14] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_9);
		    mBitmapIcons[15] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_10);
		    mBitmapIcons[16] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_11);
		    mBitmapIcons[17] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_12);
		    mBitmapIcons[18] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_13);
		    mBitmapIcons[19] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_14);
		    mBitmapIcons[20] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_15);
		    mBitmapIcons[21] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_16);
		    mBitmapIcons[22] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_17);
		    mBitmapIcons[23] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_18);
		    mBitmapIcons[24] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_19);
		    mBitmapIcons[25] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_20);
		    mBitmapIcons[26] = BitmapFactory.decodeResource(context.getResources(), R.drawable.symb_multi_plus20);

		
	}
	
	public void setVisible(final boolean flag) {
	    post(new Runnable() {
			@Override
			public void run() {
				setVisibility(flag?ImageView.VISIBLE:ImageView.INVISIBLE);
				// Hiding also drops any running or filled-after zoom, so the icon is back at
				// normal size when shown again.
				if(flag==false) {
					MapIcoView.this.clearAnimation();
				}
			}
		});
	}
	public void setInfoMap(MapInfoContainer loc)
	{
		mMapInfoC = loc;
		MapInfo[] mapILoc = loc.getList();
		int nbr=0;
		mLess1hour=false;
		// Every element increments nbr, so after the loop it equals the array length; only the
		// recent flag depends on the entries themselves.
		for(int i=mapILoc.length-1;i>=0;i--)
		{
			if(mapILoc[i].isRecentMessage()==true)
			{
				mLess1hour=true;
			}
			nbr++;
		}
		// Count icons are indexed as nbr+5: 2 messages give 7, 20 give 25, and 35 are capped to 21
		// so they give 26.
		if(nbr>1)
		{
			
			if(nbr>20) nbr = 21; // more than 20 uses the last "20+" icon
			setImageBitmap(mBitmapIcons[nbr+5]);
		}
		else
		{
			// A type outside the seven listed cases leaves the previous bitmap in place.
			switch(loc.getFirst().getType())
			{
			
				case MapInfo.TYPE_TRAVAUX:
					setImageBitmap(mBitmapIcons[0]);
					break;
				case MapInfo.TYPE_TRAFIC:
					setImageBitmap(mBitmapIcons[1]);
					break;
				case MapInfo.TYPE_SPEEDRAP:
					setImageBitmap(mBitmapIcons[2]);
					break;
				case MapInfo.TYPE_A_TRAVAUX:
					setImageBitmap(mBitmapIcons[3]);
					break;
				case MapInfo.TYPE_A_TRAFIC:
					setImageBitmap(mBitmapIcons[4]);
					break;
				case MapInfo.TYPE_A_SPEEDRAP:
					setImageBitmap(mBitmapIcons[5]);
					break;
				case MapInfo.TYPE_COLS:
					setImageBitmap(mBitmapIcons[6]);
					break;
					
			}
		}
	}

	public void resetAnimation()
	{
	    post(new Runnable() {
			@Override
			public void run() {
				MapIcoView.this.clearAnimation();
				MapIcoView.this.invalidate();
			}
		});
	}
	
    public void zoomIn(final Animation.AnimationListener arg)
    {

    	// The set shares its accelerating interpolator with its child, so the scaling speeds up
    	// towards its end.
    	AnimationSet mAnimSet = new AnimationSet(true);
    	mAnimSet.setInterpolator(new AccelerateInterpolator());
    	Animation animation;
    	
    	
    	// Scales from 1x to 3x on both axes around the view's centre.
    	animation = new ScaleAnimation(1.0f, 3.0f, 1.0f, 3.0f, Animation.RELATIVE_TO_SELF,.5f,Animation.RELATIVE_TO_SELF,.5f);
    	animation.setDuration(300);
    	mAnimSet.addAnimation(animation);
        mAnimSet.setAnimationListener(arg);
    	// Keeps the 3x size after the 300 ms run until clearAnimation is called through
    	// resetAnimation or setVisible(false).
    	mAnimSet.setFillAfter(true);
    	
    	startAnimation(mAnimSet);
    	// The click only plays if sound effects are enabled, as set
    	// in the constructor.
    	playSoundEffect(SoundEffectConstants.CLICK);
    }
    
    public boolean isLessOneHour() { return mLess1hour; }

	
}
