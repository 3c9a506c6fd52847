/*
 * Checks that the SR4 screen builds under Robolectric and sets its content view. The content frame
 * should hold exactly one child, the inflated layout's root view.
 */
package com.selvevan.STerminal;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SR4_ActivityTest {
	@Test
	public void opensWithTheSr4Layout() {
		SR4_Activity activity = Robolectric.buildActivity(SR4_Activity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
	}
}
