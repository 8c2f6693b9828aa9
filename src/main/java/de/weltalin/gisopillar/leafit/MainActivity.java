package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;

/**
 * This one activity handles both spinners and all four buttons, and tells them apart by view id.
 */
public class MainActivity extends ActionBarActivity implements OnItemSelectedListener, OnClickListener {

	// Spinners and preferences
	private Spinner projectSpinner;
	private Spinner methodSize;
	private SharedPreferences sharedPref;
	private Editor prefEditor;
	
	// Variables for user dependent selection or editing of project name
	private EditText editText;
	private String[] projects;
	
	// Filter class for data type of dirs
	FileFilter showFolders = new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Only directories count as projects. Plain files in the app folder never appear in
			// the spinner.
			return file.isDirectory();
		}
	};
	
	
	/**
	 * When activity is created, the display metrics are checked and set to globals.
	 * Projects spinner and size setting spinner are generated.
	 * Furthermore there are button objects created for about and settings buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set app name for logging
		Constants.APP_NAME = getString(R.string.app_name);
		
		// Query screen dimensions and set to constants
		Helpers.checkDisplayMetrics(this.getResources().getDisplayMetrics().widthPixels,
				this.getResources().getDisplayMetrics().heightPixels);
		
		// Set view xml
		setContentView(R.layout.activity_main);
		
		// Create directory in SD card if not already existing
		if (!Helpers.createAppFolder()) {
			Toast t = Toast.makeText(this, "Failed to create app directory!\n Cannot save files!", Toast.LENGTH_LONG);
			t.show();
		}
		
		// Spinner for projects
		projectSpinner = (Spinner) findViewById(R.id.spinnerProject);
		
		// get all folder names from app directory; without a readable app folder there are none
		File[] folders = null;
		if (Constants.APPFOLDERPATH != null) {
			File appfolder = new File(Constants.APPFOLDERPATH);
			folders = appfolder.listFiles(showFolders);
		}
		if (folders == null) {
			folders = new File[0];
		}
		
		// Two fixed entries come first, so folder i is at index i + 2. For example, three folders
		// give an array of length 5 with projects at 2..4.
		projects = new String[folders.length + 2];
		// Add None, New, and existing projects to string array as basis for spinner
		projects[0] = "- None -";
		projects[1] = "- New -";
		for (int i = 0; i < folders.length; i++) {			
			projects[i+2] = folders[i].getName();
		}
		
		ArrayAdapter<String> adapterProjects = new ArrayAdapter<String>(this, R.layout.custom_spinner, projects);
		adapterProjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		projectSpinner.setAdapter(adapterProjects);	
		projectSpinner.setOnItemSelectedListener(this);
		
		// Edit text for user project onselection
		editText = (EditText) findViewById(R.id.editText);
		// The text field stays hidden until "- New -" is selected.
		editText.setVisibility(View.GONE);
		
		// Spinner for method size selection
		methodSize = (Spinner) findViewById(R.id.spinnerMethodSize);
		methodSize.setOnItemSelectedListener(this);
		
		// Add buttons to buttons in main activity
		Button about = (Button) findViewById(R.id.buttonAbout);
		about.setOnClickListener(this);
		Button settings = (Button) findViewById(R.id.buttonSettings);
		settings.setOnClickListener(this);
		Button done = (Button) findViewById(R.id.doneButton);
		done.setOnClickListener(this);
		Button showCsv = (Button) findViewById(R.id.showCSVButton);
		showCsv.setOnClickListener(this);
		
		// Initiate preference variables
		sharedPref = this.getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
		// A single editor is kept and reused for every preference write in this activity.
		prefEditor = sharedPref.edit();
		
		// Get default orientation (needed for camera rotation configuration)
		getDefaultOrientation();
	}
	
	/**
	 * Loads preferences if keep settings is true and applies these.
	 * Otherwise all settings are put to default on top of list.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // keepSettings counts as true when it has never been stored.
	    if (sharedPref.getBoolean("keepSettings", true)) {
	    	// The stored index can point past the list if folders were removed. In that case the
	    	// list falls back to index 0.
	    	if (sharedPref.getInt("lastUsedProject", 0) < projects.length) {
		    	projectSpinner.setSelection(sharedPref.getInt("lastUsedProject", 0));
	    	} else {
	    		projectSpinner.setSelection(0);
	    	}
	    	methodSize.setSelection(sharedPref.getInt("methodSize", 0));
	    } else {
	    	projectSpinner.setSelection(0);
	    	methodSize.setSelection(0);
	    	prefEditor.apply();
	    }
	}
	
	/**
	 * Gets the default orientation of device and saves information in Constants.
	 */
	private void getDefaultOrientation() {
		// Get default screen rotation
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		// Get current orientation
		int orientation = getResources().getConfiguration().orientation;
		// Check if default orientation is landscape
		if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			// A device reporting landscape at rotation 0 or 180, or portrait at 90 or 270, has a
			// natural landscape orientation. All other combinations count as natural portrait.
			Constants.DEFAULTORIENTATION = Configuration.ORIENTATION_LANDSCAPE;
		} else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
			Constants.DEFAULTORIENTATION = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			Constants.DEFAULTORIENTATION = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Reacts to a selection in the project spinner or the method size spinner.
	 * For "- New -" a text field for the project name is shown, otherwise the
	 * FOLDERPATH constant is updated. The method size selection is stored in the preferences.
	 */
	@Override	
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
		// Check if spinner is the spinner for project
		if (parent.getId() == R.id.spinnerProject) {
			
			// Evaluate selected element of list
			if (pos < projects.length) {
				// Entries are matched by label text. After a new project name has been entered,
				// index 0 holds that name, so selecting it takes the project-folder branch below.
				if (projects[pos].equals("- New -")) {
					editText.setVisibility(View.VISIBLE);
					editText.setText(Helpers.getDate("yyyy-MM-dd"));
					editText.setOnEditorActionListener(editorActionListener);
				} else if (projects[pos].equals("- None -")) {
					// User wants to save without assigning to any project
					Constants.FOLDERPATH = Constants.APPFOLDERPATH;
				} else {
					// User defined a project folder so files shall be saved to app folder path plus chosen project folder
					Constants.FOLDERPATH = Constants.APPFOLDERPATH + "/" + projects[pos];
					// Create directory for project if not already existing
					File folder = new File(Constants.FOLDERPATH);
					if (!folder.exists()) {
						// mkdir() creates only one level below APPFOLDERPATH.
						if (folder.mkdir()) {
							Toast t = Toast.makeText(this, "Created directory\n" + Constants.FOLDERPATH, Toast.LENGTH_LONG);
							t.show();
						} else {
							// If the folder cannot be created, files go to the app folder instead
							// of the project folder.
							Constants.FOLDERPATH = Constants.APPFOLDERPATH;
							Toast t = Toast.makeText(this, "Failed to create project directory!\n Using app directory for saving files!", Toast.LENGTH_LONG);
							t.show();
						}
					}
					// Only project folders are remembered; "- None -" and "- New -" leave
					// lastUsedProject unchanged.
					if (sharedPref.getBoolean("keepSettings", true)) {
						prefEditor.putInt("lastUsedProject", pos);
						prefEditor.apply();
					}
				}
			}
		}
		// This is a separate check, not an else branch. The method size is stored even when
		// keepSettings is false.
		if (parent.getId() == R.id.spinnerMethodSize) {
			prefEditor.putInt("methodSize", pos);
			prefEditor.apply();		
		}
	}
		

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	
	/**
	 * Starts new activity (intent) for other view depending on clicked button.
	 */
	@Override
	public void onClick(View v) {
		// Ids not listed here are ignored. The last case needs no break.
		switch (v.getId()) {
			case R.id.buttonSettings:
				Intent settings = new Intent(this, Page_Settings.class);
				startActivity(settings);
				break;
			case R.id.buttonAbout:
				Intent about = new Intent(this, Page_About.class);
				startActivity(about);
				break;
			case R.id.showCSVButton:
				Intent csv = new Intent(this, Page_Show_CSV.class);
				startActivity(csv);
				break;
			case R.id.doneButton:
				Intent photo = new Intent(this, Page_Take_Photo.class);
				startActivity(photo);
		}
	}
	
	
	/**
	 * Listener describing what to do when new project shall be created.
	 * A project is user defined by editing the textview field that appears in
	 * main activity page when User selected New project.
	 */
	OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false for other actions leaves them to the default handling of the text
			// field.
			boolean handled = false;
			// check if the done action was triggered
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				// update project name list with a new user defined project
				projects[0] = editText.getText().toString();
				// set project spinner selection to the newly added project (shows written project text when changed element)
				projectSpinner.setSelection(0);
				// close soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden using the token of the field that fired the action.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// make textview disappear
				editText.setVisibility(View.GONE);
				// The listener is detached here and attached again each time "- New -" is
				// selected.
				editText.setOnEditorActionListener(null);
				handled = true;
			}
			return handled;
		}
	};
	
	
	/**
	 * When activity is no longer visible, call garbage collector.
	 */
	@Override
	protected void onStop() {
		// Garbage collection is requested each time the activity leaves the screen.
		super.onStop();
		// Run garbage collection
		System.gc();
	}
	
}
