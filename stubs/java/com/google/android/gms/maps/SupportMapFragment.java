/*
 * Stand-in for the Maps SDK's map fragment: it shows an empty FrameLayout and hands out a GoogleMap
 * stand-in that draws nothing and only keeps what the app puts on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	/** Calls back on the main thread once the caller's current work is done, if this fragment is still added. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					callback.onMapReady(map);
				}
			}
		});
	}

	/** Deactivates the map's location source, as the map goes away with the fragment. */
	@Override
	public void onDestroy() {
		map.setMyLocationEnabled(false);
		super.onDestroy();
	}
}
