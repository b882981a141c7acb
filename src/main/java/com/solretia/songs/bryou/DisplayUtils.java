/*
 * Screen size helpers that read the context's current resources, so both results follow the
 * current orientation.
 */
package com.solretia.songs.bryou;

import android.content.Context;

final class DisplayUtils {

	// Wide when the current width is 600dp or more
	static boolean isWideScreen(Context context) {
		return context.getResources().getConfiguration().screenWidthDp >= 600;
	}

	// The display's width in pixels
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

}
