package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * This activity shows a CSV-file in a table format
 *
 */
public class Page_Show_CSV extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener {


	/** An array of csv-Files */
	private File[] csvFiles;
	
	/** The names of the csv-Files */
	private String[] csvEntries;
	
	/** The path of the species picture */
	private String filepathPath;
	
	/** The path of the reference area picture */
	private String filepathArea;
	
	/**
	 * Kept for the whole activity so onCreate and onSelection read the same "keepSettings" flag.
	 */
	private SharedPreferences sharedPref;
	
	/**
	 * One editor reused by onItemSelected; each write there ends in apply().
	 */
	private SharedPreferences.Editor prefEditor;

	
	/** FileFilter that accepts all directories */
	FileFilter showFolders = new FileFilter() {
	    // Lists only the direct subfolders of the app folder; deeper folders are not searched.
	    public boolean accept(File file) {
	        return file.isDirectory();
	    }
	};
	
	
	/** FilenameFilter that accepts all *.csv files */
	FilenameFilter showCsvs = new FilenameFilter() {
		// The match is case-sensitive, so "x.CSV" is not listed.
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".csv");
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_show_csv);
		
		/** If the app folder is unknown, move to the MAIN menu */
		if(Constants.APPFOLDERPATH == null){
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
			// Leaves before anything below uses the null folder path.
			return;
		}
		
		//Creating objects
		/** The spinner to select a saved csvfile */
		Spinner csvFileSpinner = (Spinner) findViewById(R.id.csvfileSpinner);
		
		/** getIntent */
		Intent intent = getIntent();
		
		//Initializing variables
		/** Filepath of the species picture */
		filepathPath = intent.getStringExtra("filepathPath");
		
		/** Filepath of the reference area picture */
		filepathArea = intent.getStringExtra("filepathArea");
		
		
		/** Checks if there are folders in the app folder 
		 * if yes collect the csv files of the app folder and of these folders  */
		File appFolder = new File(Constants.APPFOLDERPATH);
		File[] folders = appFolder.listFiles(showFolders);
		if(folders.length > 0){
			/** Saves the csv files of each folder */
			File[][] csvsInFolders;
			// Slot 0 holds the CSVs of the app folder itself and slot f+1 those of folders[f]. The
			// flat list built below keeps this order, e.g. 2 root files and 3 in the first folder
			// give positions 0-1 and 2-4.
			csvsInFolders = new File[folders.length+1][];
			
			/** Counts how many csv files exist */
			int totalCsvs = 0;
			csvsInFolders[0] = appFolder.listFiles(showCsvs);
			totalCsvs += csvsInFolders[0].length;
			/**
			 * Saves for each entry in folders the csv files
			 * the index for the 1d array is the position of this entry +1 
			 * the index for the 2d array is the position of the file in the folder
			 */
			for (int f=0; f < folders.length; f++){
				/** Writes all csv files in the respective folder
				 * into the 2d array */
				csvsInFolders[f+1] = folders[f].listFiles(showCsvs);		
				/** Sums up the number of additional entries */	
				totalCsvs += csvsInFolders[f+1].length;
			}		
			
			/** Creates an 1d array (csvFiles), to save all csv files into. */
			csvFiles = new File[totalCsvs];
			/** Helper for the actual position in csvFiles, also used to exit the loop */
			int total = 0;
			/** Helper for the actual folder */
			int folder = 0;
			/** Helper for the actual position in the folder */
			int file = 0;
			/**
			 * For all entries in folders write all files in the specific folder into csvFiles
			 */
			while(total < totalCsvs){
				/** New Folder entry, when all elements in this folder are saved */
				if(file >= csvsInFolders[folder].length){
					/**Jump to the next folder **/
					folder++;
					/**Reset the file counter */
					file = 0;
				}
				/**
				 *  If the folder has elements, take the current file */
				if(csvsInFolders[folder].length > 0){
					/** Saves the file of the current folder entry in the array of csvFiles */
					csvFiles[total] = csvsInFolders[folder][file];
					
					/** Counts up  */
					total++;
				}
				/**
				 * Counts the files in the current folder
				 */
				file++;
			}			
			
		}else {
			/** Creates a file instance of the data folder */
			File folder = new File(Constants.FOLDERPATH);
			/**
			 * Saves all files in the data folder,
			 * filtered for *.csv files 
			 */
			csvFiles = folder.listFiles(showCsvs);
		}
		
		/** If files are available, set listener */
		if (csvFiles.length > 0) {
			// csvEntries[i] is the name of csvFiles[i], so a spinner position indexes both arrays.
			csvEntries = new String[csvFiles.length];
			
			for (int i = 0; i < csvEntries.length; i++) {
				csvEntries[i] = csvFiles[i].getName();
			}

			/** Set a listener for the spinner */
			csvFileSpinner.setOnItemSelectedListener(this);
			
		/** If no files are available, present "No Files available" */	
		} else {
			// The placeholder has no file behind it. The listener is not set in this branch, so
			// selecting it never reaches csvFiles, which is empty.
			csvEntries = new String[1];
			csvEntries[0] = "No Files available";
		}

		/** Set all entries for the spinner */
		ArrayAdapter<String> adapterCsvEntries = new ArrayAdapter<String>(this,
				R.layout.custom_spinner, csvEntries);
		/** Setting the layout to choose a saved csv-file */
		adapterCsvEntries
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		/** Apply the adapter to the spinner */
		csvFileSpinner.setAdapter(adapterCsvEntries);

		/** Makes the SharedPrefs accessible */
		sharedPref = getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
		// The stored index is used only if it is still below the entry count. The number of files
		// may have shrunk since it was saved.
		prefEditor = sharedPref.edit();

		/** Checks out if the setting should be saved or not */
		if(sharedPref.getBoolean("keepSettings", true)&&sharedPref.getInt("lastReadCsv", 0)<csvEntries.length){
			
			/** If yes set the selection of the spinner to the last one */
			csvFileSpinner.setSelection(sharedPref.getInt("lastReadCsv", 0));
		} else{
			
			/** if no set the selection of the spinner to the first entry - default */
			csvFileSpinner.setSelection(0);
		}
		
		/** The button to set the options */
		Button options = (Button) findViewById(R.id.optionsButton);
		options.setOnClickListener(this);
		
		/** The button to set start the new photo activity */
		Button newPhoto = (Button) findViewById(R.id.newPhotoButton);
		newPhoto.setOnClickListener(this);
	}

	/**
	 * Function to read in the given CSV file
	 * 
	 */
	private void readAndShowCsvFile(File csvFile) {
		/** Read the file */
		try {
			
			/** The BR to read the File */
			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			
			/** The current line of the file */
			String line;

			/** For each row and each character in the csv */
			String word = "";
			// word is declared outside the line loop. It is empty again at the start of each line
			// because the last character always flushes it.
			char a;
			
			try {
				
				/** Find TableLayout defined in View and clear all existing rows */
				TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
				// Clears the rows of the previously shown file, since rows are appended.
				tl.removeAllViews();


				while ((line = reader.readLine()) != null) {

					/** Creates a new TableRow */
					TableRow tableRow = (TableRow) LayoutInflater.from(this)
							.inflate(R.layout.csv_table_row, null);


					/** Cycles through string*/
					int view = 0;
					// Plain comma splitting with no quote handling: "P1,7,Oak" fills the first
					// three columns with "P1", "7" and "Oak". An empty line still adds a row, with
					// the row layout's default texts.
					for (int c = 0; c < line.length(); c++) {
						a = line.charAt(c);
						// The last character is added to the word unless it is a comma, so "a,b,"
						// gives "a" and "b".
						if (a != ',' && c != (line.length() - 1)) {// If char is not a comma or the last position in string, add char to word
							word += line.charAt(c);						
						} else {
							if (c == (line.length() - 1) && a != ',') {// If char is the last position of string
								word += line.charAt(c); 
							}
	
							/**Fills the correct field with the specified word */
							switch (view) {
							case 0:
								((TextView) tableRow.findViewById(R.id.viewProjectID))
										.setText(word);
								break;
							case 1:
								((TextView) tableRow.findViewById(R.id.viewPhotoID))
										.setText(word);
								break;
							case 2:
								((TextView) tableRow.findViewById(R.id.viewSpecies))
										.setText(word);
								break;
							case 3:
								((TextView) tableRow.findViewById(R.id.viewArea))
										.setText(word);
								break;
							case 4:
								((TextView) tableRow.findViewById(R.id.viewDate))
										.setText(word);
								break;
							case 5:
								((TextView) tableRow.findViewById(R.id.viewTime))
										.setText(word);
								break;
							default:
								// A seventh field ends the scan of this line: c is set to the
								// length, so the for loop stops after this pass. That field and
								// any later ones are dropped.
								c = line.length();
								break;
							}
	
							view++;
							word = "";
	
						}
					}
	
					/** Adds the new row to the table (GUI) */
					tl.addView(tableRow);
				}
			} catch (IOException e) {
				// Rows added before the failure stay in the table.
				ErrorLog.addEntry("readAndShowCsvFile: Error reading "+csvFile.getName());
				Log.e(Constants.APP_NAME, "readAndShowCsvFile: Error reading "+csvFile.getName());
				e.printStackTrace();
			} finally {
				// The file is closed whether the read succeeded or not.
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			ErrorLog.addEntry("readAndShowCsvFile: File "+csvFile.getName()+" not found!");
			Log.e(Constants.APP_NAME, "readAndShowCsvFile: File "+ csvFile.getName()+ " not found!");
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		/** If item was selected in spinner */
		if(parent.getId() == R.id.csvfileSpinner){
			/** Read and show this file in a new table */
			/** Only for positions of existing entries */
			if(pos<csvEntries.length){
				// csvFiles and csvEntries share indices (see onCreate), so pos selects the
				// matching file.
				readAndShowCsvFile(csvFiles[pos]);	
				
				/** Saves the last csv-file if wished by the user */
				if(sharedPref.getBoolean("keepSettings", true)){
					// Read back in onCreate to restore the spinner selection.
					prefEditor.putInt("lastReadCsv", pos);
					prefEditor.apply();
				}
			}
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {			
	}

	@Override
	public void onClick(View v){
		// Check which Button was pressed
		if (v.getId() == R.id.optionsButton||v.getId() == R.id.newPhotoButton) {

			/** Deletes the pictures unless the user wants to keep them */
			if(!sharedPref.getBoolean("keepPath", false)&&filepathPath!=null){
				// Set to null so a second button press does not try to delete the same file again.
				Helpers.deleteFile(filepathPath);
				filepathPath = null;
			}
			if(!sharedPref.getBoolean("keepArea", false)&&filepathArea!=null){
				Helpers.deleteFile(filepathArea);
				filepathArea = null;
			}	
			
		} 
		
		// Runs after the optional deletion above, so both buttons clean up before leaving.
		if(v.getId() == R.id.optionsButton){
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
		}
		
		if(v.getId() == R.id.newPhotoButton){
			Intent photo = new Intent(this, Page_Take_Photo.class);
			startActivity(photo);
		}	
		

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

}
