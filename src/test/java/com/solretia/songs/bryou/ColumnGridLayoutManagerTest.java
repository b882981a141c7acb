/*
 * Checks how the column grid manager picks its span count from the screen width in dp and the
 * RecyclerView's 2000-pixel width, with 2 given as the minimum. Each test sets screen qualifiers,
 * lays the list out in a real activity, and reads the resulting span count.
 */
package com.solretia.songs.bryou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	// A RecyclerView 2000 pixels wide with a grid of at least two columns, laid out in an activity
	private static ColumnGridLayoutManager layOut() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		final RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(manager);
		activity.setContentView(recycler, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
		// Idling the main looper runs the pending layout pass, so the span count read afterwards
		// reflects the laid-out width.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	@Config(qualifiers = "w400dp-h800dp-mdpi")
	public void narrowScreenKeepsTheMinimum() {
		// At 400dp the computed count falls back to the minimum of 2 columns.
		assertEquals(2, layOut().getSpanCount());
	}

	@Test
	@Config(qualifiers = "w820dp-h1000dp-mdpi")
	public void wideScreenFitsColumnsToTheScreen() {
		// Screen 820 / 2 gives 410; 2000 / 5 = 400 is the closest item width
		assertEquals(5, layOut().getSpanCount());
	}

}
