/*
 * Settings page whose check boxes write boolean preferences, to the same preferences file the save
 * page reads, as soon as they are tapped. onResume loads the boxes from the stored values; when
 * keepSettings is off it instead clears keepPath, keepArea and debugMode, both in the boxes and in
 * storage. The debug box also shows or hides the button that opens the custom debug page, and Done
 * returns to the main page.
 */
package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class Page_Settings extends Activity implements View.OnClickListener{
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor prefEditor;
	private CheckBox checkboxKeepArea, checkboxKeepPath, cbDebugMode, cbKeepSettings;
	private Button customDebugButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_settings);

		// Visible and clickable only while debug mode is on.
		customDebugButton = (Button) findViewById(R.id.buttonCustomDebug);
		
		cbKeepSettings = (CheckBox) findViewById(R.id.cbKeepSettings);
		cbKeepSettings.setOnClickListener(this);
		
		cbDebugMode = (CheckBox) findViewById(R.id.cbDebugMode);
		cbDebugMode.setOnClickListener(this);

		checkboxKeepPath = (CheckBox) findViewById(R.id.checkBoxKeepPath);
		checkboxKeepPath.setOnClickListener(this);

		checkboxKeepArea = (CheckBox) findViewById(R.id.checkBoxKeepArea);
		checkboxKeepArea.setOnClickListener(this);

		Button doneButton = (Button) findViewById(R.id.doneButton);
		doneButton.setOnClickListener(this);

		sharedPref = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
		prefEditor = sharedPref.edit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// see preference setting and update Checkbox
		cbKeepSettings.setChecked(sharedPref.getBoolean("keepSettings", true));
		if(cbKeepSettings.isChecked()){
		checkboxKeepPath.setChecked(sharedPref.getBoolean("keepPath", false));
		checkboxKeepArea.setChecked(sharedPref.getBoolean("keepArea", false));
		cbDebugMode.setChecked(sharedPref.getBoolean("debugMode", false));
		if(cbDebugMode.isChecked()){
			customDebugButton.setVisibility(View.VISIBLE);
			customDebugButton.setOnClickListener(this);
		}else{
			customDebugButton.setVisibility(View.GONE);
		}
		// reset preferences
		}else{
			// This reset runs on every resume while keepSettings is off, so unticking it takes
			// effect the next time the page resumes, not on the tap itself.
			checkboxKeepPath.setChecked(false);
			prefEditor.putBoolean("keepPath", false);
			checkboxKeepArea.setChecked(false);
			prefEditor.putBoolean("keepArea", false);
			cbDebugMode.setChecked(false);
			prefEditor.putBoolean("debugMode", false);
			prefEditor.apply();			
			customDebugButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.doneButton:
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
			break;
		case R.id.cbKeepSettings:
			if(cbKeepSettings.isChecked()){
				// Every tap is written at once with apply, so no separate save step exists.
				prefEditor.putBoolean("keepSettings", true);
			}else{
				prefEditor.putBoolean("keepSettings", false);
			}
			prefEditor.apply();
			break;
		case R.id.checkBoxKeepPath:
			if (checkboxKeepPath.isChecked()){
				prefEditor.putBoolean("keepPath", true);
			}else{
				prefEditor.putBoolean("keepPath", false);
				// Unchecking keepPath also clears logAgent, just as unchecking keepArea clears
				// logArea below.
				prefEditor.putBoolean("logAgent", false);
			}
			prefEditor.apply();
			break;
		case R.id.checkBoxKeepArea:
			if (checkboxKeepArea.isChecked()){
				prefEditor.putBoolean("keepArea", true);
			}else{
				prefEditor.putBoolean("keepArea", false);
				prefEditor.putBoolean("logArea", false);
			}
			prefEditor.apply();
			break;
		case R.id.cbDebugMode:
			// toggle debug mode and the custom debug button
			if(cbDebugMode.isChecked()){
				customDebugButton.setVisibility(View.VISIBLE);
				// The listener is attached only when the button is shown.
				customDebugButton.setOnClickListener(this);
				prefEditor.putBoolean("debugMode", true);
			}else{
				customDebugButton.setVisibility(View.GONE);
				prefEditor.putBoolean("debugMode", false);
			}
			prefEditor.apply();
			break;
		case R.id.buttonCustomDebug:
			Intent customDebug = new Intent(this, Page_Customize_Debug.class);
			startActivity(customDebug);
			break;
		}
	}
}
