/* Stand-in for the popup service's popup: the stand-in manager never hands one out. */
package com.ixdalio.android.popup;

public class Popup {

	private int type;

	public int getType() {
		return type;
	}
}
