/*
 * Shows one leaf-area measurement with its photo name, species, date and time, and appends it as a
 * row to a CSV file picked or named through a spinner. One hidden EditText is shared by three
 * fields: activatedEditText records which field the next Done press updates, and the editor
 * listener writes the text back, hides the field and detaches itself. The save button's label is
 * the page's state: "Save" appends the row, after which it reads "New photo" and the Options and
 * Show data buttons appear. Leaving through New photo or Options deletes the path and area files
 * named in the intent unless the keepPath or keepArea preference is set.
 */
package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

public class Page_Save_Result extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	// Declarations
	private Spinner csvFileSpinner;
	/**
	 * Spinner labels are either the folder's .csv files followed by "New", or, when there are
	 * none, a suggested name followed by "Edit"; slot 0 can be overwritten by a typed name.
	 */
	private String[] csvEntries;
	/**
	 * Name of the target file inside Constants.FOLDERPATH; it may lack the .csv suffix until Save
	 * adds it.
	 */
	private String csvFilepath;
	/**
	 * Paths received from the intent; either may be null, and each is set to null once deleted so
	 * it is never deleted twice.
	 */
	private String filepathPath;
	private String filepathArea;
	private TextView photoId;
	/**
	 * Area from the intent, 0 when the extra is missing.
	 */
	private double valueArea;
	private TextView insertSpecies, date, time;
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor prefEditor;
	private Button saveButton, optionsButton, showCsvButton;
	private EditText editText;
	/**
	 * Which field the shared EditText currently edits: "csvfileSpinner", "photoID",
	 * "insertSpecies", or null when none.
	 */
	private String activatedEditText;
	
	// View results
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_save_result);
		
		// start from main page
		if(Constants.APPFOLDERPATH == null){
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
			// Leaves before anything below uses the null folder paths.
			finish();
			return;
		}

		// File saving
		// Spinner for file selection
		csvFileSpinner = (Spinner) findViewById(R.id.csvfileSpinner);
		csvFileSpinner.setOnItemSelectedListener(this);
		// read existing files
		File folder = new File(Constants.FOLDERPATH);
		// The filter is a field, so it is already initialised when onCreate runs.
		File[] csvFiles = folder.listFiles(showCsvs);
		// more meaningful names when creating csvFile
		if(csvFiles.length == 0){
			csvEntries = new String[2];
			// If both paths have the same length the date is suggested; otherwise the part after
			// APPFOLDERPATH and its separator is used, e.g. "/x/app" and "/x/app/proj1" give
			// substring(7, 12) = "proj1".
			if(Constants.FOLDERPATH.length() - Constants.APPFOLDERPATH.length() == 0){
				csvEntries[0] = Helpers.getDate("yyyy-MM-dd");
			} else{
				csvEntries[0] = Constants.FOLDERPATH.substring(Constants.APPFOLDERPATH.length()+1, Constants.FOLDERPATH.length());
			}
			csvEntries[1] = "Edit";
		} else{
			// One extra slot holds the "New" entry at the end.
			csvEntries = new String[csvFiles.length+1];
			for (int i = 0; i < csvFiles.length; i++) {
				csvEntries[i] = csvFiles[i].getName();
			}
			csvEntries[csvFiles.length] = "New";
		}
		ArrayAdapter<String> adapterCsvEntries = new ArrayAdapter<String>(this, R.layout.custom_spinner, csvEntries);
		adapterCsvEntries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		csvFileSpinner.setAdapter(adapterCsvEntries);
		// shared preferences
		sharedPref = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
		prefEditor = sharedPref.edit();
		// keepSettings defaults to true, the same default the settings page uses.
		if(!sharedPref.getBoolean("keepSettings", true)){
			csvFileSpinner.setSelection(0);
			csvFilepath = csvEntries[0];
		}else{
			// set last used csv file at spinner, or the first one if there are fewer entries now
			int lastUsedCsv = sharedPref.getInt("lastUsedCsv", 0);
			if (lastUsedCsv >= csvEntries.length) {
				lastUsedCsv = 0;
			}
			csvFileSpinner.setSelection(lastUsedCsv);
			csvFilepath = csvEntries[lastUsedCsv];
		}

		// results to save and display
		photoId = (TextView) findViewById(R.id.textViewShowFilename);
		photoId.setText(Constants.PHOTONAME);
		photoId.setOnClickListener(this);
		insertSpecies = (TextView) findViewById(R.id.textViewInsertSpecies);
		insertSpecies.setOnClickListener(this);
		TextView textViewValueArea = (TextView) findViewById(R.id.textViewValueArea);
		Intent intent = getIntent();
		valueArea = intent.getDoubleExtra("valueArea", 0);
		// Locale.US keeps a decimal point rather than a comma, so the same formatting can go into
		// a comma-separated row; e.g. 12.345 shows as 12.3.
		textViewValueArea.setText(String.format(Locale.US, "%.1f", valueArea));
		date = (TextView) findViewById(R.id.textViewShowDate);
		// Date and time are taken when the page is created, not when Save is pressed, and are
		// carried across recreation by the saved instance state.
		date.setText(Helpers.getDate("dd.MM.yyyy"));
		time = (TextView) findViewById(R.id.textViewShowTime);
		time.setText(Helpers.getDate("HH:mm"));

		editText = (EditText) findViewById(R.id.editText);
		// Hidden until one of the three editable items is tapped or chosen.
		editText.setVisibility(View.GONE);
		// "Save" button
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		// "Options" button
		optionsButton = (Button) findViewById(R.id.optionsButton);
		// Options and Show data stay hidden and without a click listener until a row has been
		// written.
		optionsButton.setVisibility(View.GONE);
		// "Show data" button
		showCsvButton = (Button) findViewById(R.id.showCSVButton);
		showCsvButton.setVisibility(View.GONE);
		
		// get file paths for deletion
		filepathPath = intent.getStringExtra("filepathPath");
		filepathArea = intent.getStringExtra("filepathArea");
	} // onCreate

	// FilenameFilter
	FilenameFilter showCsvs = new FilenameFilter() {
		// only files .csv
		public boolean accept(File dir, String filename) {
			// The match is case-sensitive, so a name ending in .CSV is not listed.
			return filename.endsWith(".csv");
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The button label and both visibilities together record whether the row was already
		// saved.
		outState.putInt("csvFileSelection", csvFileSpinner.getSelectedItemPosition());
		outState.putString("csvFilepath", csvFilepath);
		outState.putCharSequence("photoId", photoId.getText());
		outState.putCharSequence("species", insertSpecies.getText());
		outState.putCharSequence("date", date.getText());
		outState.putCharSequence("time", time.getText());
		outState.putCharSequence("stateSaveButton", saveButton.getText());
		outState.putInt("visibilityOptions", optionsButton.getVisibility());
		outState.putInt("visibilityCSV", showCsvButton.getVisibility());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		csvFileSpinner.setSelection(savedInstanceState.getInt("csvFileSelection"));
		csvFilepath = savedInstanceState.getString("csvFilepath");
		// Slot 0 is the one the editor listener overwrites with a typed name, so it is refreshed
		// here to match the restored file name when it is the selected one.
		if (savedInstanceState.getInt("csvFileSelection") == 0)
			csvEntries[0] = csvFilepath;
		photoId.setText(savedInstanceState.getCharSequence("photoId"));
		insertSpecies.setText(savedInstanceState.getCharSequence("species"));
		date.setText(savedInstanceState.getCharSequence("date"));
		time.setText(savedInstanceState.getCharSequence("time"));
		saveButton.setText(savedInstanceState.getCharSequence("stateSaveButton"));
		// These buttons get listeners only here or after a save, so a restored visible button
		// needs one attached again.
		if (savedInstanceState.getInt("visibilityOptions") == View.VISIBLE){
			optionsButton.setVisibility(View.VISIBLE);
			optionsButton.setOnClickListener(this);
		}
		if (savedInstanceState.getInt("visibilityCSV") == View.VISIBLE){
			showCsvButton.setVisibility(View.VISIBLE);
			showCsvButton.setOnClickListener(this);
		}
		
	}

	// Actions when item from Spinner is selected
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// pos is checked against csvEntries because it indexes that array below.
		if (parent.getId() == R.id.csvfileSpinner && pos < csvEntries.length) {
			// "Edit" or "New"
			if(csvEntries[pos].equals("Edit") || csvEntries[pos].equals("New")){
				activatedEditText = "csvfileSpinner";
				editText.setVisibility(View.VISIBLE);
				editText.setOnEditorActionListener(editorActionListener);
			}else{
				csvFilepath = csvEntries[pos];
			}
			// The position is stored even for the placeholders, so the next visit reopens the same
			// choice.
			if(sharedPref.getBoolean("keepSettings", true)){
				prefEditor.putInt("lastUsedCsv", pos);
				prefEditor.apply();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	} // onNothingSelected

	// Handle clicks
	@Override
	public void onClick(View v) {
		// Click to insert species
		if (v.getId() == R.id.textViewInsertSpecies) {
			activatedEditText = "insertSpecies";
			editText.setVisibility(View.VISIBLE);
			editText.setOnEditorActionListener(editorActionListener);
		// Click to change photo filename
		}else if (v.getId() == R.id.textViewShowFilename) {
			activatedEditText = "photoID";
			editText.setVisibility(View.VISIBLE);
			editText.setOnEditorActionListener(editorActionListener);
		// Click "Save"
		} else if (v.getId() == R.id.saveButton && csvFilepath != null) {
			// save button shows "Save"
			if(saveButton.getText().equals("Save")){

			// create new csv file if it doesn't exist yet
			if (csvFilepath.length() <= 4 || !csvFilepath.substring(csvFilepath.length() - 4, csvFilepath.length()).equals(".csv")) {
				// Adds .csv unless the name is longer than four characters and already ends with
				// it: "proj1" becomes "proj1.csv", while a bare ".csv" becomes ".csv.csv".
				csvFilepath = csvFilepath + ".csv";
			}
			// A file that does not exist yet gets the header row first, so the column names come
			// before any data.
			File csvFile = new File(Constants.FOLDERPATH + "/" + csvFilepath);
			if (!csvFile.exists()) {
				try {
					BufferedWriter buf;
					// If creating the file fails, the error is only logged and the row write below
					// is still attempted.
					csvFile.createNewFile();
					// add table headings
					buf = new BufferedWriter(new FileWriter(csvFile, true));
					buf.append("Project-ID,Photo-ID,Species,Leaf_Area_(cm2),Date,Time");
					buf.newLine();
					buf.close();
				} catch (IOException e) {
					Log.e(Constants.APP_NAME, "Page_Save_Results: Error creating new csv file: " + csvFilepath);
					ErrorLog.addEntry("Page_Save_Results: Error creating new csv file: " + csvFilepath);
					e.printStackTrace();
				}
			}// csvFile doesn't exist
			// Write new entry in csvFile
			try {
				// Append mode keeps the rows already in the file.
				BufferedWriter buf = new BufferedWriter(new FileWriter(csvFile, true));
				// get current project id from csv filename
				String projectId = csvEntries[csvFileSpinner.getSelectedItemPosition()];
				if (projectId.length() > 4 && projectId.substring(projectId.length() - 4, projectId.length()).equals(".csv")) {
					projectId = projectId.substring(0, projectId.length() - 4);
				}
				// write data to csvFile
				buf.append(projectId + "," + photoId.getText() + "," + insertSpecies.getText() + "," + String.format(Locale.US, "%.1f", valueArea)
						+ "," + date.getText() + "," + time.getText());
				// Each row ends with the platform line separator, like the header.
				buf.newLine();
				buf.close();

				// inform user
				Toast.makeText(this, "New entry added to " + csvFilepath, Toast.LENGTH_LONG).show();
				// enable new photo
				saveButton.setText("New photo");
				// The label changes only after a successful write, so a second tap starts a new
				// photo instead of appending the row again; on an IOException it stays "Save" and
				// the tap can be retried.
				optionsButton.setVisibility(View.VISIBLE);
				optionsButton.setOnClickListener(this);
				showCsvButton.setVisibility(View.VISIBLE);
				showCsvButton.setOnClickListener(this);
				
			} catch (IOException e) {
				Log.e(Constants.APP_NAME, "Page_Save_Results: Error creating new csv entry!");
				ErrorLog.addEntry("Page_Save_Results: Error creating new csv entry!");
				e.printStackTrace();
			}
			// Click "New photo"	
			} else if(saveButton.getText().equals("New photo")){
					// delete path and area files unless they should be kept
					if(!sharedPref.getBoolean("keepPath", false) && filepathPath != null){
						// The file is deleted only when its keep preference is off; clearing the
						// field stops Options from deleting it again.
						Helpers.deleteFile(filepathPath);
						filepathPath = null;
					}
					if(!sharedPref.getBoolean("keepArea", false) && filepathArea != null){
						Helpers.deleteFile(filepathArea);
						filepathArea = null;
					}
					Intent photo = new Intent(this, Page_Take_Photo.class);
					startActivity(photo);
				}
		// Click "Options"
		}else if(v.getId() == R.id.optionsButton){
			// Same cleanup as New photo before returning to the main page.
			if(!sharedPref.getBoolean("keepPath", false) && filepathPath != null){
				Helpers.deleteFile(filepathPath);
				filepathPath = null;
			}
			if(!sharedPref.getBoolean("keepArea", false) && filepathArea != null){
				Helpers.deleteFile(filepathArea);
				filepathArea = null;
			}
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
		// Click "Show data"
		}else if(v.getId() == R.id.showCSVButton){
			Intent showCsv = new Intent(this, Page_Show_CSV.class);
			// Forwards the paths still held, which are null if they were already deleted here.
			showCsv.putExtra("filepathPath", filepathPath);
			showCsv.putExtra("filepathArea", filepathArea);
			startActivity(showCsv);			
		}
	} // onClick

	// Handler for keyboard "Enter"
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action with an active field is handled; returning false lets any other
			// action take its default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE && activatedEditText != null) {
				// update csv file
				if (activatedEditText.equals("csvfileSpinner")) {
					// The typed name replaces slot 0 of the spinner list and slot 0 is selected,
					// so Save targets it; the suffix is added when saving.
					csvFilepath = editText.getText().toString();
					csvEntries[0] = editText.getText().toString();
					csvFileSpinner.setSelection(0);
					// hide keyboard and EditText
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Every branch ends the same way: keyboard hidden, field cleared and hidden,
					// listener detached, so the next edit must reactivate it.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					activatedEditText = null;
					editText.setVisibility(View.GONE);
					editText.setOnEditorActionListener(null);
					return true;
					// update photo filename
				} else if (activatedEditText.equals("photoID")) {
					// rename photo
					File oldPhoto = new File(Constants.FOLDERPATH + "/" + Constants.PHOTONAME + ".jpg");
					File newPhoto = new File(Constants.FOLDERPATH + "/" + editText.getText().toString() + ".jpg");
					// The saved rows name the photo, so the name changes only with the file.
					if (oldPhoto.renameTo(newPhoto)) {
						Constants.PHOTONAME = editText.getText().toString();
						photoId.setText(Constants.PHOTONAME);
					}
					// hide keyboard and EditText
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					activatedEditText = null;
					editText.setVisibility(View.GONE);
					editText.setOnEditorActionListener(null);
					return true;
					// update species name
				} else if (activatedEditText.equals("insertSpecies")) {
					// The species text goes into the saved row exactly as typed.
					insertSpecies.setText(editText.getText().toString());
					// hide keyboard and EditText
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					activatedEditText = null;
					editText.setVisibility(View.GONE);
					editText.setOnEditorActionListener(null);
					return true;
				}
			}
			return false;
		} // onEditorAction
	}; // TextView.OnEditorActionListener

	@Override
	protected void onStop(){
		super.onStop();
		// This is only a request to the VM to collect garbage each time the page stops.
		System.gc();
	}
}// Page_Save_Result
