/*
 * Shows a screen built from the activity_sr4 layout and adds no behaviour of its own.
 */
package com.selvevan.STerminal;

import android.app.Activity;
import android.os.Bundle;

public class SR4_Activity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sr4);
	}

}
