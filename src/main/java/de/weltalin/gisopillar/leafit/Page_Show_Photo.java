package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * This activity shows a photo and takes the ReferenceArea and the cut lines as input
 *
 */
public class Page_Show_Photo extends Activity implements View.OnClickListener{
private ImageView photoView;
	
	private String filepath;
	
	private EditText setNewFilename;
	
	private Button processButton;
	
	private ReferenceArea referenceArea;
	
	private CutLine cutLine;
	
	private GestureDetector gestureDetector; 
	
	private SharedPreferences sharedPref;
	
	private SharedPreferences.Editor prefEditor;
	
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			
			if(actionId == EditorInfo.IME_ACTION_DONE){
				
				/** Renames the photo */	
				File oldPhoto = new File(filepath);
				// filepath points to the new name for processing and for the delete on back once the
				// rename succeeds.
				// Example: "leaf1" gives FOLDERPATH + "/leaf1.jpg".
				filepath = Constants.FOLDERPATH+"/"+setNewFilename.getText().toString()+".jpg";
				File newPhoto = new File(filepath);
				if (oldPhoto.renameTo(newPhoto)) {
					/** Saves name of photo (for going back) */
					Constants.PHOTONAME = setNewFilename.getText().toString();
				} else {
					// A failed rename keeps the photo, and filepath, at the old name.
					filepath = oldPhoto.getPath();
				}

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Consumes only the Done action; any other action is left to the default handling.
				handled = true;
				
			}
			return handled;
		}
	};
	
	
	
	/**
	 * Sets up the views and buttons of this activity
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_show_photo);
		
		/** If the app folder is unknown, move to the MAIN menu */
		if(Constants.APPFOLDERPATH == null){
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
		}
		
		/** Instantiate ImageView-View */
		photoView = (ImageView) findViewById(R.id.imageView);
		
		/** Reads the filepath of the photo */
		filepath = getIntent().getStringExtra("Filepath");
		
		// Only reports the problem; setup goes on with a null filepath.
		if(filepath == null){
			Toast.makeText(this, "Error loading photo of leaf!", Toast.LENGTH_LONG).show();
			Log.e(Constants.APP_NAME, "Page_Show_Photo: Error loading photo of leaf! Filepath == null");
			ErrorLog.addEntry( "Page_Show_Photo: Error loading photo of leaf! Filepath == null");
		}
		
		/** Connects the to xml element */
		final Button optionsButton = (Button) findViewById(R.id.optionsButton);
		optionsButton.setOnClickListener(this);
		
		/** Connects the to xml element */
		processButton = (Button) findViewById(R.id.processButton);
		processButton.setOnClickListener(this);
		
		/** Connects the to xml element */
		Button filenameButton = (Button) findViewById(R.id.setFilenameButton);
		filenameButton.setOnClickListener(this);
		
		/** Connects the to xml element */
		referenceArea = (ReferenceArea) findViewById(R.id.referenceArea);
		// Stays hidden until the window has focus and its size is known (see
		// onWindowFocusChanged).
		referenceArea.setVisibility(View.GONE);
		
		/** Connects the to xml element */
		setNewFilename = (EditText) findViewById(R.id.setNewFilenameEditText);
		setNewFilename.setVisibility(View.GONE);
		
		/** Connects the to xml element */
		cutLine = (CutLine) findViewById(R.id.cutLine);
		// Shown only after a "Cut leaf" press. Its visibility decides which overlay onTouchEvent
		// moves.
		cutLine.setVisibility(View.GONE);
		
		
		/** Makes the SharedPrefs available */
		sharedPref = getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPref.edit();

		/** Check methode so that correct text is shown */
		if(sharedPref.getInt("methodSize",0)==Constants.NONDESTRUCTIVE){
			// onClick compares the button text with this literal to choose the step, so the two
			// strings must stay identical.
			processButton.setText("Cut leaf");
		}else
			processButton.setText("Process photo");		
	}
	
	/**
	 * Shows the photo and the reference area once the window has its size
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		/** The code inside should run only when the window
		 * gets the focus
		 */
		if(hasFocus){

			/** Check to get actual resolution */
			Helpers.checkDisplayMetrics(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

			/** Reads the photo and reduces the image to the given size
			 * The scaling factor is calculated based on the screen resolution
			 */
			Helpers.showPhoto(photoView, filepath, 
					getResources().getConfiguration().orientation);
			
			/** Makes reference area visible */
			referenceArea.setVisibility(View.VISIBLE);	
			
			// Created here, so onTouchEvent checks it for null before focus is first gained.
			gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
			
			/** Init for reference area */
			float x, y, r;
			
			/** Determines that x is left side, etc. Does not
			 * depend on portrait or landscape
			 */
			if(Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT){
				// Example: 1920x1080 gives a centre at (960, 270) with radius 96. Portrait
				// 1080x1920 gives (270, 960) with radius 96.
				x = Constants.DISPLAYWIDTH/2;
				y = Constants.DISPLAYHEIGHT/4;
				r = x/10;
			}else{
				x = Constants.DISPLAYWIDTH/4;
				y = Constants.DISPLAYHEIGHT/2;
				r = y/10;
			}
						
			/** Loads the last reference point and radius depending on surface resolution if the user wants this
			 * otherwise or when sharedPrefs are empty, it uses the default position */
			if(sharedPref.getBoolean("keepSettings", true)){

				/** Used to convert navigation bar to non-navigation bar view */
				if(sharedPref.getInt("refDisplWidth", Constants.DISPLAYWIDTH) == Constants.DISPLAYWIDTH){
						// Same width as when saved: the stored point is reused as is.
						referenceArea.initView(sharedPref.getFloat("refPointX", x), 
								sharedPref.getFloat("refPointY", y), 
								sharedPref.getFloat("refPointR", r));
				}else{
					/** Used to convert navigation bar to non-navigation bar view */
						referenceArea.initView(sharedPref.getFloat("refPointY", y), 
								sharedPref.getFloat("refPointX", Constants.DISPLAYWIDTH-x), 
								sharedPref.getFloat("refPointR", r));
					
				}
			}else{

				/** Determines the point and the radius to draw the circle */
				referenceArea.initView(x, y, r);
			}			
		}else{
			// Drops the bitmap while the window is unfocused; it is reloaded on the next focus
			// gain.
			photoView.setImageBitmap(null);
		}	
	}
	
	/**
	 * Saves the last settings if indicated by the user
	 */
	@Override
	public void onPause(){
		// Values saved here are read back on focus gain and on the next "Cut leaf" press.
		super.onPause();
	
		/** Checks out if the setting should be saved or not */
		if(sharedPref.getBoolean("keepSettings", true)){			

			/** Save the actual setting either in portrait or landscape */
			prefEditor.putFloat("refPointX", referenceArea.getPoint().getX());
			prefEditor.putFloat("refPointY", referenceArea.getPoint().getY());
			prefEditor.putFloat("refPointR", referenceArea.getPoint().getR());
			
			/** Saves the displaywidth to be able to convert notification bar view to non-notification bar view */
			prefEditor.putInt("refDisplWidth", Constants.DISPLAYWIDTH);

			/** If the cutLine is placed (shown after "Cut leaf", methode of size measures 2) */
			if(cutLine.getVisibility() == View.VISIBLE){

				/** Saves the values into sharedPrefs */
				prefEditor.putFloat("cutLineUpperPointX", cutLine.getUpperPoint().getX());
				// Written only once "Cut leaf" has placed the cut line.
				prefEditor.putFloat("cutLineUpperPointY", cutLine.getUpperPoint().getY());
				prefEditor.putFloat("cutLineUpperPointR", cutLine.getUpperPoint().getR());
				prefEditor.putFloat("cutLineLowerPointX", cutLine.getLowerPoint().getX());
				prefEditor.putFloat("cutLineLowerPointY", cutLine.getLowerPoint().getY());
				prefEditor.putFloat("cutLineLowerPointR", cutLine.getLowerPoint().getR());
			}

			/** Finally, commit the value in sharedPrefs */
			prefEditor.apply();
		}	
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}
	

	@Override
	public void onClick(View v) {
			
		switch (v.getId()) {

		case R.id.optionsButton:

			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);

			break;
			
		case R.id.setFilenameButton:
			setNewFilename.setVisibility(View.VISIBLE);

			setNewFilename.setText(Constants.PHOTONAME);

			setNewFilename.setOnEditorActionListener(editorActionListener);
			break;
			
		case R.id.processButton:
			/** Move to "Measure leaf" - Activity 		 */
			if(processButton.getText().equals("Cut leaf")){
				// First press: swaps the reference area for the cut line and renames the button,
				// so the next press goes to the else branch.
				cutLine.setVisibility(View.VISIBLE);
				referenceArea.setVisibility(View.GONE);	
	
				/** Check methode so that correct text is shown */
				processButton.setText("Process photo");	

				/** Init for cut line */
				float x, y, r;
				
				/** Check to get actual resolution */
				Helpers.checkDisplayMetrics(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

				/** Determines that x is left side, etc. Does not
				 * depend on portrait or landscape
				 */
				x = Constants.DISPLAYWIDTH;
				// Default example for 1080x1920: the upper point is (270, 480) and the lower point
				// is (810, 480), each with radius 108.
				y = Constants.DISPLAYHEIGHT;
				
				/** If there are "settings" from the cutLine from before, open it */
				if(sharedPref.getBoolean("keepSettings", true)){
					cutLine.initView(sharedPref.getFloat("cutLineUpperPointX", x/4), 
							sharedPref.getFloat("cutLineUpperPointY", y/4), 
							sharedPref.getFloat("cutLineUpperPointR", x/10), 
							sharedPref.getFloat("cutLineLowerPointX", 3*x/4), 
							sharedPref.getFloat("cutLineLowerPointY", y/4), 
							sharedPref.getFloat("cutLineLowerPointR", x/10));
				}else{
					/** Open the 2 points in the upper quarter of the surface with a radius of a tenth of its width */
					cutLine.initView((x/4),
							(y/4), 
							(x/10), 
							(3*x/4), 
							(y/4), 
							(x/10));
				}
			}else{
				Intent process = new Intent(this, Page_Edge_Detection.class);
				// Reference area size is always passed; cut line extras are added only for size
				// method 2.
				process.putExtra("Filepath", filepath);
				process.putExtra("ReferenceAreaWidth", referenceArea.getAreaWidth());
				process.putExtra("ReferenceAreaHeight", referenceArea.getAreaHeight());
	
				if(sharedPref.getInt("methodSize",0)==Constants.NONDESTRUCTIVE){
					process.putExtra("CutLineUpX", cutLine.getUpperMeasurementX());
					process.putExtra("CutLineUpY", cutLine.getUpperMeasurementY());
					process.putExtra("CutLineLowX", cutLine.getLowerMeasurementX());
					process.putExtra("CutLineLowY", cutLine.getLowerMeasurementY());
				}
				startActivity(process);
			}
			break;
		default:
			break;
			}
	}
	
	/**
	 * Eventlistener for the back-button
	 * Deletes the photo when going back
	 */
	@Override
	public void onBackPressed() {
		/** Moves to the parent "Page_Take_Photo" - Activity */
		super.onBackPressed();
		// The photo is removed only when leaving by back. Clearing filepath prevents a second
		// delete.
		if(filepath != null){
			Helpers.deleteFile(filepath);
			filepath = null;
		}		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only one overlay is handled: the reference area wins if visible, otherwise the cut line.
		// Raw screen coordinates are used.
		boolean eventConsumed = false;
		
		if(referenceArea.getVisibility() == View.VISIBLE){
			
			Point refPoint = referenceArea.getPoint();		
			
			/** Query the action of the touch event */
			int eventaction = event.getActionMasked();

			/** Processes each kind of accessed events */
			switch (eventaction) {

			/** On touch down, set the point selected or not */
			case MotionEvent.ACTION_DOWN:
				// A point is selected only if the touch starts inside it. The next ACTION_DOWN
				// resets the selection.
				refPoint.select(refPoint.isInsideArea(event.getRawX(), event.getRawY()));
				break;

			/** On move, redefine touched point */
			case MotionEvent.ACTION_MOVE:
				if(refPoint.isSelected()){
					referenceArea.setPoint(event.getRawX(), event.getRawY());
				}
				break;

			/** Other than that, the event is not handled */
			default:
				// Other actions return false without reaching the gesture detector or super.
				return eventConsumed;
			}
		} else
		if(cutLine.getVisibility() == View.VISIBLE){
			
			Point upPoint = cutLine.getUpperPoint();
			Point lowPoint = cutLine.getLowerPoint();
			
			/** Query the action of the touch event */
			int eventaction = event.getActionMasked();

			/** Processes each kind of accessed events */
			switch (eventaction) {

			/** On touch down, set the point selected or not */
			case MotionEvent.ACTION_DOWN:
				upPoint.select(upPoint.isInsideArea(event.getRawX(), event.getRawY()));
				lowPoint.select(lowPoint.isInsideArea(event.getRawX(), event.getRawY()));
				break;

			/** On move, redefine touched point */
			case MotionEvent.ACTION_MOVE:
				// If both points were hit on touch down, only the upper one follows the finger.
				if(upPoint.isSelected()){
					cutLine.setUpperPoint(event.getRawX(), event.getRawY());
				}
				else if(lowPoint.isSelected()){
					cutLine.setLowerPoint(event.getRawX(), event.getRawY());
				}
				break;

			/** Other than that, the event is not handled */
			default:
				return eventConsumed;
			}
		} 
		
		
		if (gestureDetector != null) {
		    gestureDetector.onTouchEvent(event);
		}
		
		// The result of this call is what the method returns for handled down and move events.
		eventConsumed = super.onTouchEvent(event);
		
		return eventConsumed;
	}

}
