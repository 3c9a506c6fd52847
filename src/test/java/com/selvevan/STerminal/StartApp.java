/*
 * Starts the app's launcher activity and then the SR4 screen under Robolectric, and prints a rough
 * text dump of each to standard output. The launcher activity is found through the package manager
 * from the application id, so it follows whatever activity the manifest marks for launch. Each
 * screen is shown as its class name and title followed by the text of every visible text view.
 */
package com.selvevan.STerminal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the Android launcher's part in Robolectric and prints each screen.
 * Run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		// The launcher class is loaded by name from the intent's component and started with that
		// same intent.
		show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get());
		Intent sr4 = new Intent(RuntimeEnvironment.getApplication(), SR4_Activity.class);
		show(Robolectric.buildActivity(SR4_Activity.class, sr4).setup().get());
	}

	private static void show(Activity activity) {
		// The local class name is given relative to the app package.
		System.out.println("== " + activity.getLocalClassName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	/**
	 * A hidden view ends the walk for its whole subtree. Buttons and other TextView subclasses
	 * print their text too. Group children are printed depth-first in child order.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
