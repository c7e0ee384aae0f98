/*
 * Shows a fixed 1024×640 map inside a FrameLayout that the user pans by scrolling the whole
 * layout, with stacked children for the map, a tapped-icon popup and two marker circles. A
 * background thread polls every 200 ms to show a loading toast, trigger blink redraws and
 * re-centre on the car after 20 s without touch; all view changes go through mHandler onto the UI
 * thread. Zooming scales only the map child, so while mZoomflag is set every overlay position is a
 * map coordinate times ZOOM_FACTOR minus mTranslateX/Y, recomputed in onAnimationEnd after each
 * zoom.
 */
package com.ixdalio.mogoroad;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Vector;

/**
 * This implement the map view.<br/>
 * <br/>
 *
 */
@SuppressWarnings("rawtypes")
public class MapScrollView extends FrameLayout implements Animation.AnimationListener{
	/**
	 * Size in pixels of the unscaled map child; scroll limits, zoom pivots and the location bounds
	 * check are all measured against these.
	 */
	public static final int MAP_WIDTH=1024,MAP_HEIGHT=640;
	private boolean mRun = true,mZoomflag,mVisible;
	private int mCenterXS,mCenterYS,mScreenW,mScreenH;
    
	/**
	 * Last on-map position of the car marker, shared by all instances; -1 in both means no
	 * position has been placed yet, which keeps the thread's re-centre step from firing.
	 */
	static private int mLocXmap=-1,mLocYmap=-1;
	
	private float mLastMotionX,mLastMotionY;
	private STCore mSTCore;
	private long mInfoLoadTime;
	private static final boolean LOG = SwissTrafficApplication.LOG;
	/**
	 * Replaced in setScreenSize by 2 or 1.5; the zoomed map's size relative to the unzoomed one.
	 */
	private float ZOOM_FACTOR=1.5f;
	/**
	 * mTranslateX/Y is the shift the scale animation applies around its pivot, so a map point m
	 * shows at m*ZOOM_FACTOR - mTranslate in zoomed scroll space; mScrollBeforeZoomX/Y keeps the
	 * scroll at zoom-in for zoomOut.
	 */
	private int mScrollBeforeZoomX,mTranslateX,mTranslateY,mScrollBeforeZoomY;
	
	public MapScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Child order is drawing order: map at index 0, then the tapped-icon view, the
		// most-recent-info circle and the own-position circle on top.
		mMapInfosView = new MapInfosView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MAP_WIDTH, MAP_HEIGHT);
		params.gravity = Gravity.NO_GRAVITY;		
		mMapInfosView.setLayoutParams(params);
		addView(mMapInfosView,0);
		
		mIviewIco = new MapIcoView(context);
		addView(mIviewIco,1);
		
		mCircleView = new CircleView(context, false);
		mCircleView.setVisibility(View.INVISIBLE);
		addView(mCircleView,2);
		
		mCircleMyPosView = new CircleView(context, true);
		mCircleMyPosView.setNoAnimation();
		mCircleMyPosView.setVisibility(View.INVISIBLE);
		addView(mCircleMyPosView,3);
		
		setBackgroundColor(Color.BLACK);
		
		
		// The mHandler and showLoading field initializers run before this constructor body, so
		// both exist by the time the thread first posts.
		mThread = new Thread(){
			@Override
			public void run() {
				try {
					while(mRun){
						// At most one toast per 5 s while data is still missing, and only while
						// the view is visible.
						if (!MogoRoadDataFetcher.getInstance().isDataLoaded() && (System.currentTimeMillis() - mInfoLoadTime > 5000)) {
							mInfoLoadTime = System.currentTimeMillis();
							if(mVisible){
								mHandler.post(showLoading);
							}
						}
						// check the blink of the locaction seen on screen
						if(mMapInfosView!=null && mMapInfosView.switchBlink()){
							mHandler.post(new Runnable() {
								public void run() {
									invalidate();	
								}
							});									
						}
						
						// check if touch screen after 20 secondes
						CarLocationProvider provider = SwissTrafficApplication.getInstance().getCarLocationProvider();
						// Re-centres only after 20 s without a touch; resetting
						// mLastTimeTouchScreen here also spaces repeated re-centres 20 s apart.
						if(provider!=null && 
								provider.isPositionAccurate() && System.currentTimeMillis() - mLastTimeTouchScreen > 20*1000 
								&& (mLocXmap!=-1 || mLocYmap!=-1)){
							mLastTimeTouchScreen = System.currentTimeMillis();
							mHandler.post(new Runnable() {
								public void run() {
									// Unzoomed, scroll so the car point sits at the screen centre,
									// e.g. point 600 on a 480-wide screen scrolls to 360.
									int x = mLocXmap - mScreenW / 2;
									int y = mLocYmap - mScreenH / 2;
									
									if(mZoomflag) {
										// map the reference point (mLocXmap & mLocYmap) into the
										// zoomed view coordinates, then center it on screen
										int screenX = -mTranslateX + (int) (mLocXmap * ZOOM_FACTOR);
										int screenY = -mTranslateY + (int) (mLocYmap * ZOOM_FACTOR);
										
										screenX -= mScreenW / 2;
										screenY -= mScreenH / 2;
										
										MapScrollView.this.scrollTo(screenX,screenY);
									} else {
										MapScrollView.this.scrollTo(x,y);
									}
								}
							});						
						} 
						try{
							Thread.sleep(200);
						}catch(Exception e){
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (LOG) Log.e("IDMOBILE", "MapScrollView.new: EXCEPTION:"+e.getMessage());
					// Any exception ends the loop for good, after which the view no longer blinks,
					// re-centres or shows the loading toast.
					mRun = false;
				}
				if (LOG) Log.e("IDMOBILE", "MapScrollView.new: end thread");		
			}
		};
		mThread.start();
	}
	private Runnable showLoading = new Runnable() {
		public void run() {
			Toast.makeText(MapScrollView.this.getContext(), R.string.LOADING, Toast.LENGTH_SHORT).show();
		}
	};
    private MapInfosView mMapInfosView;
    private Handler mHandler = new Handler();
    private Thread mThread;
    private MapIcoView mIviewIco;
    private CircleView mCircleView, mCircleMyPosView;
    
    /**
     * Only turning visible has a side effect: the icon view's animation is dropped and the icon
     * hidden.
     */
    public void setVisible(boolean yes){
    	this.mVisible = yes;
    	if(yes){
        	mHandler.post(new Runnable() {
				public void run() {
					mIviewIco.clearAnimation();
					mIviewIco.setVisibility(View.INVISIBLE);
					invalidate();
				}
			});
        
    	}    	
    }
    /**
     * Repositions or hides the most-recent circle, then redraws.
     */
    public void notifyNewData(){
    	setMostRecentCircle();
    	mHandler.post(new Runnable() {
			public void run() {
				invalidate();				
			}
		});		
    }
    /**
     * Posted at the front of the queue so the circles hide ahead of work already waiting there.
     */
    private void hideViewsOnMap(){
    	mHandler.postAtFrontOfQueue(new Runnable() {
			public void run() {
				if(mCircleView!=null){
					mCircleView.setVisibility(View.INVISIBLE);
					mCircleView.invalidate();
				}
				if(mCircleMyPosView!=null){
					mCircleMyPosView.setVisibility(View.INVISIBLE);
					mCircleMyPosView.invalidate();
				}
			}
		});
    }
    private Location mLastLoc;
	/**
	 * The stored location is replayed after each zoom and when the activity hides, so the marker
	 * follows the current scale.
	 */
	public void setMyLocationOnScreen(Location location) {
		if(mThread!=null && location!=null){
			if (LOG) Log.d("IDMOBILE", "MapScrollView.setMyLocationOnScreen");
			mLastLoc = location;
			// geographic coord to screen coord conversion
			final int x = (int) ((location.getLongitude()-5.95587d)/0.00458840242669363d + 26.0d);
			final int y = (int) (4d+(47.8084d-location.getLatitude())/0.003130267295597487d+(640-((47.8084d-location.getLatitude())/0.003130267295597487d))*0.00625d);
			
			// populate the screen coordinates to rect
			final int size = (mZoomflag ? (int) ((20*ZOOM_FACTOR)) : 20);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
			params.gravity = Gravity.NO_GRAVITY;
			if (mZoomflag) {
				params.leftMargin = -mTranslateX + (int) ((x - 10) * ZOOM_FACTOR);
				params.topMargin = -mTranslateY + (int) ((y - 10) * ZOOM_FACTOR);
			} else {
				params.leftMargin = x - 10;
				params.topMargin = y - 10;
			}
			
			// A point outside the map leaves the marker and mLocXmap/mLocYmap unchanged, so
			// re-centring keeps using the last on-map point.
			if(x>=0 && x<=MAP_WIDTH && y>=0 && y<=MAP_HEIGHT){
				mHandler.post(new Runnable() {
					public void run() {
						mCircleMyPosView.setLayoutParams(params);
						mCircleMyPosView.setVisibility(View.VISIBLE);
					}
				});
			
				mLocXmap = x;
				mLocYmap = y;
			}
		}		
	}
	/**
	 * Places mCircleView on the first entry flagged most recent and returns; with no such entry
	 * both circles are hidden. Any exception in here is ignored.
	 */
	private void setMostRecentCircle(){
        try{
        	Vector<MapInfoContainer> infosMap = MogoRoadDataFetcher.getInstance().getInfosMap();
            int nbInfos=infosMap.size();          	            
			for(int i=0;i<nbInfos;i++){
					MapInfoContainer mapInfoEl=infosMap.elementAt(i);
					if(mapInfoEl.isMostRecent()){						
						final int size = (mZoomflag ? (int) ((20*ZOOM_FACTOR)) : 20);
						FrameLayout.LayoutParams cvParams = new FrameLayout.LayoutParams(size, size);
						cvParams.gravity = Gravity.NO_GRAVITY;
						int rX, rY;
						int offsetXY = size / 2;
						// The +8 moves from the icon's top-left toward its centre; e.g. xpos 100
						// unzoomed gives rX 108 and a left margin of 98 for the 20 px circle.
						rX = mapInfoEl.getXpos() + 8;
						rY = mapInfoEl.getYpos() + 8;
						if(mZoomflag) {
							cvParams.leftMargin = -mTranslateX + ((int) (rX * ZOOM_FACTOR) - offsetXY);							
							cvParams.topMargin = -mTranslateY + ((int) (rY * ZOOM_FACTOR) - offsetXY);							
						} else {
							cvParams.leftMargin = rX - offsetXY;
							cvParams.topMargin = rY - offsetXY;
						}
						mHandler.post(new Runnable() {
							public void run() {
								mCircleView.setLayoutParams(cvParams);	
								mCircleView.setVisibility(View.VISIBLE);													
							}
						});
						return;
					}
			}
			hideViewsOnMap();					
		}catch(Exception e){		
		}
	}
	public boolean isDrawFilterActive() {
		return mMapInfosView.isDrawFilterActive();
	}
	public void setDrawFilter(boolean DrawFilterActive) {
		mMapInfosView.setDrawFilter(DrawFilterActive);
	}
	/**
	 * Screen size feeds every clamp and pivot, so this must run before panning or zooming; e.g.
	 * 480×320 starts scrolled to (272,160), centring the map.
	 */
	public void setScreenSize(int w, int h){
		mScreenW = w;
		mScreenH = h;
		mCenterXS = (MAP_WIDTH-mScreenW) / 2;
		mCenterYS = (MAP_HEIGHT-mScreenH) / 2;
		ZOOM_FACTOR = MogoRoadMapActivity.HIGH_RES ? 2f : 1.5f;
		this.scrollTo(mCenterXS,mCenterYS);		
	}
	/**
	 * Stops the polling loop and waits for it, roughly one 200 ms sleep at most, before dropping
	 * references.
	 */
	public void clean(){
		mRun = false;
		if(mThread!=null){
			try{
				mThread.join();
			}catch(Exception e){
				
			}
		}					
		mMapInfosView = null;
		mThread = null;
		mSTCore = null;
	}
    /**
     * Returns "lat|lon" for the screen centre: scroll plus half the screen gives a point, taken
     * back out of zoom space when zoomed, then run through the inverse of setMyLocationOnScreen's
     * formulas and clamped to the bounds below.
     */
    public String getCenterViewGeoPos()
    {
    	// get the center position of the screen
    	float x = getScrollX() + mScreenW / 2;
    	float y = getScrollY() + mScreenH / 2;
    	if (mZoomflag) {
    		x += mTranslateX;
    		y += mTranslateY;
    		x = x / ZOOM_FACTOR;
    		y = y / ZOOM_FACTOR;
    	}
    	
    	double lon_minn=5.95587;
		double lon_maxx=10.4938;
		double lat_miny=45.81755;
		double lat_maxy=47.8084;
		
		double scale_long = 0.00458840242669363;
		double scale_lat = 0.003130267295597487;
    	
    	
        double lon = lon_minn + (x - 26) * scale_long;
        double lat = lat_maxy - (y - 8) / 0.99375 * scale_lat;
        
        if(lon<lon_minn)lon=lon_minn;
        if(lon>lon_maxx)lon=lon_maxx;
        if(lat<lat_miny)lat=lat_miny;
        if(lat>lat_maxy)lat=lat_maxy;

        StringBuilder sb = new StringBuilder();
        sb.append(lat);
        sb.append('|');
        sb.append(lon);
        return sb.toString();
    }
    
    /**
     * Hit test in unzoomed map pixels: e.g. touch x 100, scroll 200, mTranslateX 256 at factor 1.5
     * gives (300+256)/1.5 ≈ 370. A hit shows the icon view 4 px up and left of the icon and zooms
     * it; when that animation ends mSTCore opens the info.
     */
    private void checkIconClick(float X,float Y){
    	float pX = X+getScrollX();
		float pY = Y+getScrollY();
		if (mZoomflag) {
			pX += mTranslateX;
			pX /= ZOOM_FACTOR;
			pY += mTranslateY;
			pY /= ZOOM_FACTOR;
		}
		int pXint = (int) pX, pYint = (int) pY;
		Vector<MapInfoContainer> infosMap = MogoRoadDataFetcher.getInstance().getInfosMap();
    	int nbInfos = infosMap.size();
    	int xpos,ypos, sizeRect = (mZoomflag ? (int) ((24*ZOOM_FACTOR)) : 24);
    	for(int i=0;i<nbInfos;i++){
    		xpos = infosMap.elementAt(i).getXpos();
    		ypos = infosMap.elementAt(i).getYpos();
			// The hit area is 24 px square from the icon's top-left, fixed in map pixels whatever
			// the zoom.
			if(pXint>=xpos && pXint<=(xpos+24) && pYint>=ypos && pYint<=(ypos+24)){
				hideViewsOnMap();
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizeRect, sizeRect);
				if(mZoomflag) {
					params.leftMargin = -mTranslateX + (int) (((xpos-4) * ZOOM_FACTOR));
					params.topMargin = -mTranslateY + (int) (((ypos-4) * ZOOM_FACTOR));
				} else {
					params.leftMargin = (xpos-4);
					params.topMargin = (ypos-4);
				}
				params.gravity = Gravity.NO_GRAVITY;
				final MapInfoContainer mic = infosMap.elementAt(i);
				// we set the mic and start zoom action
				
				mIviewIco.setInfoMap(mic);
				mIviewIco.setLayoutParams(params);
				mIviewIco.setVisible(true);
					
				Animation.AnimationListener aL = new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						mSTCore.showInfoMap(mic, false);
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {}
				};
				mIviewIco.zoomIn(aL);				
			}
		}
    }
    public void notifyMapActivityHide(){
    	mIviewIco.setVisible(false);
    	setMostRecentCircle();
    	if (mLastLoc != null) setMyLocationOnScreen(mLastLoc);
    }
    private long mLastTimeTouchScreen;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		int halfW = mScreenW/2, halfH = mScreenH/2;
		// Every event, handled or not, counts as a touch for the thread's 20 s re-centre delay.
		mLastTimeTouchScreen = System.currentTimeMillis();
		try{
			switch(action){
			case MotionEvent.ACTION_DOWN:
				mLastMotionX=x;
				mLastMotionY=y;
				mMapInfosView.notifyScrolling();
				checkIconClick(x, y);
				return true;
			case MotionEvent.ACTION_UP:
				mMapInfosView.notifyEndScrolling();
				return true;
			case MotionEvent.ACTION_MOVE:
				int deltaX,deltaY;
	    		
				// Delta is previous minus current, so dragging the finger right scrolls the map
				// left.
				deltaX=(int)(mLastMotionX-x);
				mLastMotionX=x;
				deltaY=(int)(mLastMotionY-y);
				mLastMotionY=y;
				
				if(deltaX!=0){
					// Zoomed panning is unclamped; unzoomed, the map may scroll at most half a
					// screen past each edge, e.g. width 480 keeps scrollX between -240 and 784.
					if (mZoomflag) {
						scrollBy(deltaX,0);
					} else {	    				
						if(deltaX<0){
							if(getScrollX() + deltaX > -halfW) {
								scrollBy(deltaX,0);
							}
						}			    			    		
						if(deltaX>0){
							if(getScrollX()+deltaX<(MAP_WIDTH-mScreenW)+halfW){
								scrollBy(deltaX,0);
							}
						}
					}
				}
		    	if(deltaY!=0){
		    		if (mZoomflag) {
						scrollBy(0,deltaY);
		    		} else {  
		    			if(deltaY<0){
			    			if(getScrollY() + deltaY > -halfH) {
			    				scrollBy(0,deltaY);
			    			}
			    		}			    			    		
			    		if(deltaY>0){
			    			if(getScrollY()+deltaY<(MAP_HEIGHT-mScreenH)+halfH){
			    				scrollBy(0,deltaY);
			    			}
			    		}
		    		}
		    	}
				
				mMapInfosView.notifyScrolling();
				return true;
			}
    	}catch(Exception e){
    		
    	}
    	// Reached for other actions, or after an exception in the handlers above.
    	return super.onTouchEvent(event);
    }
	/**
	 * Scales the map child around the screen centre, given as a fraction of the map size, and
	 * keeps it scaled through fillAfter; the scroll is left unchanged. mTranslateX = centre*(F-1),
	 * e.g. centre 512 at 1.5 gives 256.
	 */
	public void zoomIn() {
		if (mZoomflag) return;
		hideViewsOnMap();
		try {
			mZoomflag = true;
			AnimationSet s = new AnimationSet(true);
			s.setInterpolator(new AccelerateInterpolator());
			float pivotX, pivotY;
			pivotX = (getScrollX() + mScreenW / 2) / (float)(MAP_WIDTH);
			pivotY = (getScrollY() + mScreenH / 2) / (float)(MAP_HEIGHT);
			
			mScrollBeforeZoomX = getScrollX();
			mScrollBeforeZoomY = getScrollY();
			
			int absoluteCenterX = getScrollX() + mScreenW / 2;
			int absoluteCenterY = getScrollY() + mScreenH / 2;
			mTranslateX = (int) (absoluteCenterX * ZOOM_FACTOR - absoluteCenterX);
			mTranslateY = (int) (absoluteCenterY * ZOOM_FACTOR - absoluteCenterY);
			
			Animation a = new ScaleAnimation(1, ZOOM_FACTOR, 1, ZOOM_FACTOR, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
			a.setDuration(300);
			s.addAnimation(a);
			s.setAnimationListener(this);
			s.setFillAfter(true);
			if(mMapInfosView!=null){
				mMapInfosView.startAnimation(s);
			}
		} catch (Exception e) {
			
		}
	}
	/**
	 * Converts panning done while zoomed back to unzoomed pixels before scaling down, e.g. 150 px
	 * zoomed becomes 100 at factor 1.5; fillAfter false lets the map return to normal size.
	 */
	public void zoomOut() {
		if (!mZoomflag) return;
		hideViewsOnMap();
		mZoomflag = false;
			AnimationSet s = new AnimationSet(true);
			s.setInterpolator(new DecelerateInterpolator());
			float pivotX, pivotY;
			pivotX = (getScrollX() + mScreenW / 2) / (float)(MAP_WIDTH);
			pivotY = (getScrollY() + mScreenH / 2) / (float)(MAP_HEIGHT);
			
			float diffX = getScrollX() - mScrollBeforeZoomX;
			float diffY = getScrollY() - mScrollBeforeZoomY;
			
			Animation a = new ScaleAnimation(ZOOM_FACTOR, 1, ZOOM_FACTOR, 1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
			a.setDuration(300);
			s.addAnimation(a);
			s.setAnimationListener(this);
			s.setFillAfter(false);
			MapScrollView.this.scrollTo(mScrollBeforeZoomX + (int) (diffX/ZOOM_FACTOR), mScrollBeforeZoomY + (int) (diffY/ZOOM_FACTOR));
			if(mMapInfosView!=null){
				mMapInfosView.startAnimation(s);
			}
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		setMostRecentCircle();
    	if (mLastLoc != null) setMyLocationOnScreen(mLastLoc);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	
	public long getLastTouchTime() {
		return mLastTimeTouchScreen;
	}
	
	/**
	 * Needed before a tapped icon finishes its animation, since the listener in checkIconClick
	 * calls it.
	 */
	public void setSTCore(STCore stCore) {
		mSTCore = stCore;
	}
}
