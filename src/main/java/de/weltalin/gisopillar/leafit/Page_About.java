package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.os.Bundle;

/**
 * About page: shows the app's name, its version and what it does.
 */
public class Page_About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_about);
	}
}
