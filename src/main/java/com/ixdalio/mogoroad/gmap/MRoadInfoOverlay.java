/*
 * Holds map markers for a Google Maps view and draws them centered on their points. Adds, clear
 * and setAllItems call populate so the base overlay re-reads the items through size and
 * createItem. Taps are forwarded by index to the parent callback. After clean the list is null, so
 * adds and draws do nothing and size reports zero.
 */
package com.ixdalio.mogoroad.gmap;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collection;

public class MRoadInfoOverlay extends ItemizedOverlay {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private IMRoadInfoOverlay mParent;
	
	public static interface IMRoadInfoOverlay {
		public void updateText(int index);
	}

	public MRoadInfoOverlay(Drawable defaultMarker, IMRoadInfoOverlay parent) {
		// boundCenter anchors the marker image's center on the item's point.
		super(boundCenter(defaultMarker));
		mParent = parent;
	}

	protected synchronized OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public synchronized Collection<OverlayItem> getAllItems() {
		return mOverlays;
	}

	public synchronized void setAllItems(Collection<OverlayItem> collection) {
		// The given collection is kept, not copied, and must be an ArrayList or the cast throws.
		mOverlays = (ArrayList<OverlayItem>) collection;
		populate();
	}
	
	public synchronized int size() {
		return mOverlays == null ? 0 : mOverlays.size();
	}
	
	public synchronized void clear() {
		if (mOverlays != null) {
			mOverlays.clear();
		}
		populate();
	}
	
	/**
	 * Unlike clear, this skips populate and leaves the list null for good.
	 */
	public synchronized void clean() {
		if (mOverlays != null) {
			mOverlays.clear();
		}
		mOverlays = null;
	}
	
	// Shadows are never drawn; nothing is drawn once the overlay has been cleaned.
	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (mOverlays != null) {
			super.draw(canvas, mapView, false);
		}
	}

	public synchronized void addOverlay(OverlayItem overlay) {
		if (mOverlays != null) {
			mOverlays.add(overlay);
		}
		populate();
	}
	
	public synchronized void addAllOverlay(Collection overlay) {
		if (mOverlays != null) {
			mOverlays.addAll(overlay);
		}
		populate();
	}

	@Override
	public boolean onTap(int index) {
		// The parent must be non-null here, since the constructor does not check it.
		mParent.updateText(index);
		return super.onTap(index);
	}
}
