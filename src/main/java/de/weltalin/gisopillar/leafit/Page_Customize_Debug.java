/*
 * Shows five debug checkboxes tied to boolean keys in the app's private shared preferences and
 * writes each click back through one editor. onCreate wires the views and opens the preferences,
 * onResume fills the boxes, and onClick stores changes. Agent logging is kept tied to edge saving:
 * ticking it also ticks edges, and unticking edges unticks it. The done button opens
 * Page_Settings.
 */
package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class Page_Customize_Debug extends Activity implements View.OnClickListener {
	private SharedPreferences sharedPref;
	/**
	 * Created once in onCreate and reused by every handler; each branch ends with apply so its
	 * puts are stored.
	 */
	private SharedPreferences.Editor prefEditor;

	private CheckBox checkboxLogAgent;
	private CheckBox checkboxLogArea;
	private CheckBox checkboxGray;
	private CheckBox checkboxBlur;
	private CheckBox checkboxEdge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_customize_debug);

		checkboxLogAgent = (CheckBox) findViewById(R.id.checkBoxLogAgent);
		checkboxLogAgent.setOnClickListener(this);
		checkboxLogArea = (CheckBox) findViewById(R.id.checkBoxLogArea);
		checkboxLogArea.setOnClickListener(this);
		checkboxGray = (CheckBox) findViewById(R.id.checkBoxGray);
		checkboxGray.setOnClickListener(this);
		checkboxBlur = (CheckBox) findViewById(R.id.checkBoxBlur);
		checkboxBlur.setOnClickListener(this);
		checkboxEdge = (CheckBox) findViewById(R.id.checkBoxEdge);
		checkboxEdge.setOnClickListener(this);

		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		sharedPref = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
		prefEditor = sharedPref.edit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// keepSettings defaults to true when absent, so a first run shows the stored values, each
		// of which defaults to false.
		if (sharedPref.getBoolean("keepSettings", true)) {
			checkboxLogAgent.setChecked(sharedPref.getBoolean("logAgent", false));
			checkboxLogArea.setChecked(sharedPref.getBoolean("logArea", false));
			checkboxGray.setChecked(sharedPref.getBoolean("saveGray", false));
			checkboxBlur.setChecked(sharedPref.getBoolean("saveBlur", false));
			checkboxEdge.setChecked(sharedPref.getBoolean("saveEdges", false));
		} else {
			checkboxLogAgent.setChecked(false);
			prefEditor.putBoolean("logAgent", false);
			checkboxLogArea.setChecked(false);
			prefEditor.putBoolean("logArea", false);
			checkboxGray.setChecked(false);
			prefEditor.putBoolean("saveGray", false);
			checkboxBlur.setChecked(false);
			prefEditor.putBoolean("saveBlur", false);
			checkboxEdge.setChecked(false);
			prefEditor.putBoolean("saveEdges", false);
			
			prefEditor.apply();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.doneButton:
			Intent done = new Intent(this, Page_Settings.class);
			startActivity(done);
			break;
		case R.id.checkBoxLogAgent:
			if (checkboxLogAgent.isChecked()) {
				prefEditor.putBoolean("logAgent", true);
				// keepPath is set here but no box on this page shows it, and unticking the agent
				// log later leaves keepPath and saveEdges true.
				prefEditor.putBoolean("saveEdges", true);
				prefEditor.putBoolean("keepPath", true);
				checkboxEdge.setChecked(true);
			} else {
				prefEditor.putBoolean("logAgent", false);
			}
			prefEditor.apply();
			break;
		case R.id.checkBoxLogArea:
			if (checkboxLogArea.isChecked()) {
				prefEditor.putBoolean("logArea", true);
				// keepPath and keepArea stay true after this box is unticked.
				prefEditor.putBoolean("keepPath", true);
				prefEditor.putBoolean("keepArea", true);
			} else {
				prefEditor.putBoolean("logArea", false);
			}
			prefEditor.apply();
			break;
		case R.id.checkBoxGray:
			if (checkboxGray.isChecked()) {
				prefEditor.putBoolean("saveGray", true);
			} else {
				prefEditor.putBoolean("saveGray", false);
			}
			prefEditor.apply();
			break;
		case R.id.checkBoxBlur:
			if (checkboxBlur.isChecked()) {
				prefEditor.putBoolean("saveBlur", true);
			} else {
				prefEditor.putBoolean("saveBlur", false);
			}
			prefEditor.apply();
			break;
		case R.id.checkBoxEdge:
			if (checkboxEdge.isChecked()) {
				prefEditor.putBoolean("saveEdges", true);
			} else {
				prefEditor.putBoolean("saveEdges", false);
				// setChecked does not call onClick, so logAgent must be stored by hand on the next
				// line.
				checkboxLogAgent.setChecked(false);
				prefEditor.putBoolean("logAgent", false);
			}
			prefEditor.apply();
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc(); // suggest run garbage collection
	}

}
