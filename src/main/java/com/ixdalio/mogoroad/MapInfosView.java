package com.ixdalio.mogoroad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.ixdalio.mogoroad.customgui.UnscaledBitmapLoader;

import java.lang.reflect.Method;
import java.util.Vector;

public class MapInfosView extends ImageView
{
    private Bitmap[] mBitmapIcons;
    private Bitmap mBitmapBack;
    private Rect   mRectDst = new Rect(0, 0, 0, 0);
    private MapInfoContainer mInfCont;
    private boolean blinkFlag;
    private long blinkTime;
    private int mDelta;
    private boolean mDrawFilterActive = true;
    private boolean isScrolling;

    private static Method msetDensity;
    static
    {
        try
        {
            // The method is looked up by reflection so the class still loads where Canvas has no
            // setDensity(int). In that case msetDensity stays null and onDraw skips the call.
            msetDensity = Canvas.class.getMethod("setDensity", Integer.TYPE);
        }
        catch (NoSuchMethodException nsme) { }
    }

    private static void setDensity(Canvas canvas, int density)
    {
        try
        {
            // Any failure of the call is swallowed, and drawing continues with the canvas's own
            // density.
            msetDensity.invoke(canvas, density);
        }
        catch (Throwable t) { }
    }

    /**
     * Constructor to use when creating the view from code.
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public MapInfosView(Context context)
    {
        super(context);
        mInfCont = null;
        init(context);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes that were specified
     * in the XML file.
     * This version uses a default style of 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public MapInfosView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    	init(context);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style.
     * This is called when a view is being constructed from an XML file, supplying attributes that were specified in the
     * XML file.
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (besides what is included
     *        in the theme). This may either be an attribute resource, whose value will be retrieved from the current
     *        theme, or an explicit style resource.
     */
    public MapInfosView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    	init(context);
    }

    /**
     * Recycles and drops all bitmaps. init only loads bitmaps whose fields are null. Exceptions
     * during recycling are ignored.
     */
    public void clean()
    {
        try
        {
            if(mBitmapBack != null)
                mBitmapBack.recycle();
            mBitmapBack = null;
            if(mBitmapIcons != null)
            {
                // Every slot is assumed non-null here. A null slot throws, and the catch below
                // then leaves the rest of the array unrecycled.
                for(int i=0; i<mBitmapIcons.length; i++)
                {
                    mBitmapIcons[i].recycle();
                    mBitmapIcons[i] = null;
                }
            }
            mBitmapIcons = null;
        }
        catch (Exception ex)
        {
        }
    }

    private void init(Context context)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // CENTER shows the image at its own size without scaling it to the view.
        setScaleType(ImageView.ScaleType.CENTER);
        if(mBitmapBack == null)
        {
            if(AppLocale.getLang().equals("en"))
                mBitmapBack = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                        R.drawable.map10248coul_de, options) ;
            if(AppLocale.getLang().equals("fr"))
                mBitmapBack = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                        R.drawable.map10248coul_fr, options) ;
            if(AppLocale.getLang().equals("de"))
                mBitmapBack = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                        R.drawable.map10248coul_de, options) ;
            if(AppLocale.getLang().equals("it"))
                mBitmapBack = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                        R.drawable.map10248coul_it, options) ;
        }
        if(mBitmapIcons == null)
        {
            // There are 27 slots. Slots 0 to 6 hold the single-item icons indexed by type, slots 7
            // to 25 hold the icons for 2 to 20 grouped items, and slot 26 holds the icon for more
            // than 20.
            mBitmapIcons = new Bitmap[27];
            mBitmapIcons[0] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                    R.drawable.symb_travaux_title, options) ;
            mBitmapIcons[1] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                    R.drawable.symb_trafic_title, options) ;
            mBitmapIcons[2] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                    R.drawable.symb_speed_title, options) ;
            mBitmapIcons[3] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                    R.drawable.symb_travaux_a_title, options) ;
            mBitmapIcons[4] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                    R.drawable.symb_trafic_a_title, options) ;
            mBitmapIcons[5] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                    R.drawable.symb_speed_a_title, options) ;
            mBitmapIcons[6] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_col_title, options) ;
            mBitmapIcons[7] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_2, options) ;
            mBitmapIcons[8] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_3, options) ;
            mBitmapIcons[9] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_4, options) ;
            mBitmapIcons[10] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_5, options) ;
            mBitmapIcons[11] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_6, options) ;
            mBitmapIcons[12] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_7, options) ;
            mBitmapIcons[13] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_8, options) ;
            mBitmapIcons[14] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_9, options) ;
            mBitmapIcons[15] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_10, options) ;
            mBitmapIcons[16] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_11, options) ;
            mBitmapIcons[17] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_12, options) ;
            mBitmapIcons[18] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_13, options) ;
            mBitmapIcons[19] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_14, options) ;
            mBitmapIcons[20] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_15, options) ;
            mBitmapIcons[21] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_16, options) ;
            mBitmapIcons[22] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_17, options) ;
            mBitmapIcons[23] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_18, options) ;
            mBitmapIcons[24] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_19, options) ;
            mBitmapIcons[25] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_20, options) ;
            mBitmapIcons[26] = UnscaledBitmapLoader.loadFromResource(context.getResources(),
                	R.drawable.symb_multi_plus20, options) ;
        }
        mDelta = -4;
    }

    public boolean switchBlink()
    {
    	// While scrolling the blink phase is frozen and the method reports no change.
    	if(isScrolling)
    		return false;
    	
        // The flag toggles at most once every 600 ms. It returns true only when the flag has
        // changed, so the caller knows a redraw is due. Because blinkTime starts at 0, the first
        // call always toggles.
        if((System.currentTimeMillis() - blinkTime) > 600)
        {
            blinkTime = System.currentTimeMillis();
            blinkFlag = ! blinkFlag;
            return true;
        }
        return false;
    }
    
    /**
     * Scrolling turns the draw filter off and freezes blinking until notifyEndScrolling restores
     * both.
     */
    synchronized public void notifyScrolling()
    {
    	mDrawFilterActive = false;
    	isScrolling = true;
    }
    
    synchronized public void notifyEndScrolling()
    {
    	mDrawFilterActive = true;
    	isScrolling = false;
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
        // Reloads the bitmaps that an earlier detach released.
        init(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
        // The bitmaps are released as soon as the view leaves its window.
        clean();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(msetDensity != null)
        {
            // A density of 0 stops the canvas from scaling bitmaps by density, so the unscaled
            // bitmaps are drawn at their pixel size.
            setDensity(canvas, 0);
        }

        // The background is drawn first so that the icons land on top of it.
        canvas.drawBitmap(mBitmapBack, 0f, 0f, null);

        MogoRoadDataFetcher fetch = MogoRoadDataFetcher.getInstance();

        if(fetch == null)
            return;

        Vector<MapInfoContainer> infsMap = fetch.getInfosMap();
        if(infsMap == null)
            return;
        int size = infsMap.size();
        // Any exception ends the pass; icons already drawn stay on the canvas, and the error is
        // logged.
        try
        {
            for(int i=0; i<size; i++)
            {
                mInfCont = infsMap.elementAt(i);
                if(mInfCont == null)
                    continue;
                // Recent items are skipped whenever blinkFlag is set, so they appear and disappear
                // as switchBlink toggles the flag.
                if(mInfCont.isRecent())
                {
                    if(blinkFlag)
                        continue;
                }
                // Each icon is drawn into a 24x24 box shifted by mDelta (-4) from the item
                // position. For example, x=100 and y=50 give left 96, right 120, top 46 and bottom
                // 70.
                mRectDst.top = mInfCont.getYpos() + mDelta;
                mRectDst.left = mInfCont.getXpos() + mDelta;
                mRectDst.right = mRectDst.left + 24;
                mRectDst.bottom = mRectDst.top + 24;
                if(mInfCont.isMultiple())
                {
                    int sz = mInfCont.getSize();
                    if(sz > 20)
                        sz = 21;
                    // Multi-item counts map onto slots 7 to 26: a count of 2 gives slot 7, 20
                    // gives slot 25, and any count above 20 is clamped to 21 so it lands on slot
                    // 26, the "plus20" icon.
                    canvas.drawBitmap(mBitmapIcons[sz + 5], null, mRectDst, null);
                }
                else
                {
                    // Single items use their type directly as the slot index, so the type must be
                    // within 0..6 to reach a single-item icon.
                    canvas.drawBitmap(mBitmapIcons[mInfCont.getType()], null, mRectDst, null);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("IDMOBILE", "MapInfosView.onDraw: Exception drawing MapInfoView", ex);
            if (SwissTrafficApplication.LOG) ex.printStackTrace();
        }
   }

   	public boolean isDrawFilterActive()
   	{
   		return mDrawFilterActive;
   	}

   	/**
   	 * This value is overwritten by the next notifyScrolling or notifyEndScrolling call.
   	 */
   	public void setDrawFilter(boolean drawFilterActive)
   	{
   		mDrawFilterActive = drawFilterActive;
   	}
}
