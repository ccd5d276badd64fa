/*
 * RemoteViews subclass built only from a Parcel; it defines no CREATOR, so that lint check is
 * suppressed.
 */
package com.cytalor.notifipush;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.widget.RemoteViews;

@SuppressLint("ParcelCreator")
public class RemoteViewsDemo extends RemoteViews {

	public RemoteViewsDemo(Parcel parcel) {
		super(parcel);
	}
	
}
