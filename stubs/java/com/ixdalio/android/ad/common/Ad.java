/* Stand-in for the ad library's ad type, passed to AdListener. */
package com.ixdalio.android.ad.common;

public interface Ad {
}
