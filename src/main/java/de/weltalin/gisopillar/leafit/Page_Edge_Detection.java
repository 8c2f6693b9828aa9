package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This class takes the path of a given picture containing a leaf as parameter.
 * The picture at the given path will be loaded to be processed. The progress
 * is shown in subsequent steps. After loading the picture, it will be
 * converted to gray scale. Blurring and edge intensifying is applied twice
 * to find the edges of the leaf. A picture containing all edge information is
 * shown after this process. Depending on the chosen size method the user can
 * get the result directly or set a distance in centimeters (manual mode)
 * after looking at the displayed edge image. The user can also choose a new
 * photo or go back to the options.
 */
public class Page_Edge_Detection extends Activity implements View.OnClickListener {
	/**
	 * step counts showStep calls. runEdgeDetection makes five of them, which matches totalSteps
	 * and the progress bar maximum.
	 */
	private int step = 0;
	private int totalSteps = 5;
	private Handler handler;
	private ProgressBar progressBar;
	private ProgressBar progressSteps;
	private ImageView photoViewOriginal;
	private ImageView photoViewCalculated;
	private String filepathOriginal;
	private String filepathEdges;
	private float[] areaReference;
	private float[] cutLineUp;
	private float[] cutLineLow;
	private String error;
	private ManualSize manualSize;
	private GestureDetector gestureDetector;
	private Button newPhotoButton;
	private Button optionsButton;
	private Button resultsButton;
	private EditText inputSize;
	private SharedPreferences sharedPref;
	private Thread edgeDetection;

	/**
	 * Runs on a worker thread. error and filepathEdges are written here and read on the UI thread
	 * in postCirumferenceDone.
	 */
	Runnable runEdgeDetection = new Runnable() {
		@Override
		public void run() {
			// Set up detection for leaves
			final Circumference circumference = new Circumference();

			// Load photo in the background, because it takes a while
			error = circumference.loadPhoto(filepathOriginal);

			// On a load error only the message is shown. No processing stage runs and
			// postCirumferenceDone is not posted.
			if (error != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Page_Edge_Detection.this, error,
								Toast.LENGTH_LONG).show();
					}
				});
			} else {
				// Gray scale
				showStep();
				// An intermediate image is saved only when debugMode and its own save flag are
				// both on. The non-short-circuit & reads both flags but gives the same result as
				// &&.
				circumference
						.grayScale(sharedPref.getBoolean("debugMode", false)
								& sharedPref.getBoolean("saveGray", false));

				// Blur and intensify the edges twice
				showStep();
				circumference
						.blurAndIntenseEdges(
								Constants.BLURTHRESHOLDLOW,
								1,
								sharedPref.getBoolean("debugMode", false)
										& sharedPref.getBoolean("saveBlur",
												false));
				showStep();
				circumference
						.blurAndIntenseEdges(
								Constants.BLURTHRESHOLDHIGH,
								2,
								sharedPref.getBoolean("debugMode", false)
										& sharedPref.getBoolean("saveBlur",
												false));

				// Edit picture with cut line for calculation
				showStep();
				// cutLineUp and cutLineLow are only allocated when methodSize is 2, so drawCut
				// must stay behind this same check.
				if (sharedPref.getInt("methodSize", 0) == Constants.NONDESTRUCTIVE)
					circumference.drawCut(cutLineUp, cutLineLow);

				// Calculate gradients
				circumference
						.getGradients(
								sharedPref.getInt("methodSize", 0),
								areaReference,
								sharedPref.getBoolean("debugMode", false)
										& sharedPref.getBoolean("saveEdges",
												false));
				showStep();

				// Find leaf on the given picture
				// findLeaf's message is shown alongside the edge image, not instead of it. A null
				// edge path is reported separately.
				error = circumference
						.findLeaf(
								sharedPref.getInt("methodSize", 0),
								sharedPref.getBoolean("debugMode", false)
										& sharedPref.getBoolean("logAgent",
												false));
				filepathEdges = circumference.getNewFilepath();

				// Post work of circumference is done to UI thread
				handler.post(postCirumferenceDone);
			}
		}
	};
	
	/**
	 * Keeps the value within the maximum set from totalSteps.
	 */
	Runnable postStep = new Runnable() {
		@Override
		public void run() {
			if (step <= totalSteps) {
				progressSteps.setProgress(step);
			}
		}
	};

	Runnable postCirumferenceDone = new Runnable() {
		@Override
		public void run() {
			progressBar.setVisibility(View.GONE);
			progressSteps.setVisibility(View.GONE);
			if (error != null) {
				Toast toast = Toast.makeText(Page_Edge_Detection.this, error,
						Toast.LENGTH_LONG);
				toast.show();
			}
			if (filepathEdges != null) {
				Helpers.showPhoto(photoViewCalculated, filepathEdges,
						getResources().getConfiguration().orientation);
				newPhotoButton.setVisibility(View.VISIBLE);
				optionsButton.setVisibility(View.VISIBLE);
				// methodSize 1 passes reference area extras straight to the results page. Every
				// other value goes through manual sizing first. onClick compares the button text
				// against these exact strings.
				if (sharedPref.getInt("methodSize", 0) == Constants.REFERENCE) {
					resultsButton.setText("Get result");
					resultsButton.setVisibility(View.VISIBLE);
				} else {
					resultsButton.setText("Set size");
					resultsButton.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(Page_Edge_Detection.this,
						"Error loading picture containing the edges!",
						Toast.LENGTH_LONG).show();
				Log.e(Constants.APP_NAME,
						"Page_Edge_Detection: Error loading picture containing the edges! Filepath == null");
				ErrorLog.addEntry("Page_Edge_Detection: Error loading picture containing the edges! Filepath == null");
			}
		}
	};
	
	/**
	 * Only the Done action applies the typed centimeters and hides the keyboard. Other actions
	 * return false so default handling continues.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView inputSize, int actionId, KeyEvent event) {
	        boolean handled = false;
	        
	        if (actionId == EditorInfo.IME_ACTION_DONE) {
				try {
					manualSize.setCentimeters(Float.valueOf(inputSize.getText().toString()));
				} catch (NumberFormatException e) {
					// An empty or non-numeric entry keeps the field open for a number.
					Toast.makeText(Page_Edge_Detection.this, "Please enter the size in cm!", Toast.LENGTH_LONG).show();
					return true;
				}
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputSize.getWindowToken(), 0);
				
				handled = true;
	        }
	        return handled;
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the user interface for this page
		setContentView(R.layout.page_edge_detection);
		
		// Return to main activity if the app folder path is not set
		if (Constants.APPFOLDERPATH == null) {
			Intent options = new Intent(this, MainActivity.class);
			startActivity(options);
		}

		// Set up the picture views
		photoViewOriginal = (ImageView) findViewById(R.id.imageViewOriginal);
		photoViewCalculated = (ImageView) findViewById(R.id.imageViewCalculated);
		Intent intent = getIntent();
		filepathOriginal = intent.getStringExtra("Filepath");
		if (filepathOriginal == null) {
			Toast.makeText(this, "Error loading photo of leaf!",
					Toast.LENGTH_LONG).show();
			Log.e(Constants.APP_NAME,
					"Page_Edge_Detection: Error loading photo of leaf! Filepath == null");
			ErrorLog.addEntry("Page_Edge_Detection: Error loading photo of leaf! Filepath == null");
		}

		// Set up the progress bars for the long time running background
		// processes in the photoView
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressSteps = (ProgressBar) findViewById(R.id.progressBarHorizontal);
		// The maximum must equal the number of showStep calls in runEdgeDetection.
		progressSteps.setMax(totalSteps);
		
		// Set up the buttons
		newPhotoButton = (Button) findViewById(R.id.newPhotoButton);
		newPhotoButton.setVisibility(View.GONE);
		newPhotoButton.setOnClickListener(this);
		optionsButton = (Button) findViewById(R.id.optionsButton);
		optionsButton.setVisibility(View.GONE);
		optionsButton.setOnClickListener(this);
		resultsButton = (Button) findViewById(R.id.resultsButton);
		resultsButton.setVisibility(View.GONE);
		resultsButton.setOnClickListener(this);

		// Set up to post work to the UI thread
		handler = new Handler();

		// Set up the manual size view
		manualSize = (ManualSize) findViewById(R.id.manualSize);
		manualSize.setVisibility(View.GONE);

		// Set up the gesture detector
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener());

		// Set up the user input field
		inputSize = (EditText) findViewById(R.id.inputSize);
		inputSize.setVisibility(View.GONE);
		
		// Set up the shared preferences
		sharedPref = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);

		// Read the size of the reference area passed with the intent
		areaReference = new float[2];
		// A missing extra reads as 0.
		areaReference[0] = intent.getFloatExtra("ReferenceAreaWidth", 0);
		areaReference[1] = intent.getFloatExtra("ReferenceAreaHeight", 0);

		// Read the positions of the cut line passed with the intent
		if (sharedPref.getInt("methodSize", 0) == Constants.NONDESTRUCTIVE) {
			cutLineUp = new float[2];
			cutLineLow = new float[2];
			cutLineUp[0] = intent.getFloatExtra("CutLineUpX", 0);
			cutLineUp[1] = intent.getFloatExtra("CutLineUpY", 0);
			cutLineLow[0] = intent.getFloatExtra("CutLineLowX", 0);
			cutLineLow[1] = intent.getFloatExtra("CutLineLowY", 0);
		}
		
		// Read the settings from shared preferences if user chose to do so 
		if (sharedPref.getBoolean("keepSettings", true)) {
			// The centimeters are stored as a string and applied both to the field and to
			// manualSize.
			inputSize.setText(sharedPref.getString("inputSize", "0"));
			try {
				manualSize.setCentimeters(Float.valueOf(sharedPref.getString("inputSize", "0")));
			} catch (NumberFormatException e) {
				// A size stored empty or non-numeric leaves the centimeters at 0.
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Store the position of the points and the size in cm if the user chose to do so
		if (sharedPref.getBoolean("keepSettings", true) && manualSize.getUpperPoint() != null) {
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			prefEditor.putFloat("upperPointX", manualSize.getUpperPoint().getX());
			prefEditor.putFloat("upperPointY", manualSize.getUpperPoint().getY());
			prefEditor.putFloat("upperPointR", manualSize.getUpperPoint().getR());
			prefEditor.putFloat("lowerPointX", manualSize.getLowerPoint().getX());
			prefEditor.putFloat("lowerPointY", manualSize.getLowerPoint().getY());
			prefEditor.putFloat("lowerPointR", manualSize.getLowerPoint().getR());
			prefEditor.putString("inputSize", inputSize.getText().toString());
			prefEditor.apply();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops queued progress and completion posts. This does not stop the worker thread.
		handler.removeCallbacks(postStep);
		handler.removeCallbacks(postCirumferenceDone);
		System.gc(); // suggest run garbage collection
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Pass filepath of calculated edges to load again after changing layout
		if (filepathEdges != null)
			outState.putString("filepathEdges", filepathEdges);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Get filepath of calculated edges to load again after changing layout
		filepathEdges = savedInstanceState.getString("filepathEdges");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// With an edge path already known, only the views are rebuilt for the current orientation.
		// Otherwise a processing thread is started, unless one has already run or is running.
		if (hasFocus) {
			/*
			 * Check the display size after replacing the activity via intent
			 * otherwise it has non initial size in onCreate method
			 */
			Helpers.checkDisplayMetrics(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			
			// Show original photo in photo view
			Helpers.showPhoto(photoViewOriginal, filepathOriginal,
					getResources().getConfiguration().orientation);

			// Show photo here according to new orientation settings
			if (filepathEdges != null) {
				Helpers.showPhoto(photoViewCalculated, filepathEdges,
						getResources().getConfiguration().orientation);
				
				progressBar.setVisibility(View.GONE);
				progressSteps.setVisibility(View.GONE);
				newPhotoButton.setVisibility(View.VISIBLE);
				optionsButton.setVisibility(View.VISIBLE);
				if (sharedPref.getInt("methodSize", 0) == Constants.REFERENCE) {
					resultsButton.setText("Get result");
					resultsButton.setVisibility(View.VISIBLE);
				} else {
					resultsButton.setText("Set size");
					resultsButton.setVisibility(View.VISIBLE);
				}
			} else if (edgeDetection == null) {
				// Start background processing of leaf, once per page
				edgeDetection = new Thread(runEdgeDetection);
				edgeDetection.start();
			}
		} else {
			// Images are dropped while the window is unfocused and reloaded from file on the next
			// focus gain.
			photoViewOriginal.setImageBitmap(null);
			photoViewCalculated.setImageBitmap(null);
		}
	}
	
	/**
	 * Called on the worker thread. The increment happens there, and postStep reads the value on
	 * the UI thread.
	 */
	private void showStep() {
		step++;
		handler.post(postStep);
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		// The edge file is kept only when debugMode and keepPath are both on.
		case R.id.optionsButton:
			// Delete existing calculated edge image to use new one next call of
			// this page
			if (!(sharedPref.getBoolean("debugMode", false) & sharedPref.getBoolean("keepPath", false)))
				Helpers.deleteFile(filepathEdges);

			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.newPhotoButton:
			// Delete existing calculated edge image to use new one next call of
			// this page
			if (!(sharedPref.getBoolean("debugMode", false) & sharedPref.getBoolean("keepPath", false)))
				Helpers.deleteFile(filepathEdges);

			intent = new Intent(this, Page_Take_Photo.class);
			startActivity(intent);
			break;
		case R.id.resultsButton:
			// The button text holds the state. "Set size" shows the draggable points, "Set cm"
			// asks for centimeters, and "Get result" opens the results page.
			if (resultsButton.getText().equals("Set size")) {
				manualSize.setVisibility(View.VISIBLE);
				
				newPhotoButton.setVisibility(View.GONE);
				optionsButton.setVisibility(View.GONE);
				
				Helpers.checkDisplayMetrics(
						getResources().getDisplayMetrics().widthPixels,
						getResources().getDisplayMetrics().heightPixels);
				// Default points sit at half the width, a quarter and three quarters of the height
				// down, with a radius of a tenth of the width. For example, 1080x1920 gives upper
				// (540, 480), lower (540, 1440) and radius 108.
				final float displayWidth = Constants.DISPLAYWIDTH;
				final float displayHeight = Constants.DISPLAYHEIGHT;

				if (sharedPref.getBoolean("keepSettings", true)) {
					manualSize
							.initView(sharedPref.getFloat("upperPointX", displayWidth/2),
									sharedPref.getFloat("upperPointY", displayHeight/4),
									sharedPref.getFloat("upperPointR", displayWidth/10),
									sharedPref.getFloat("lowerPointX", displayWidth/2),
									sharedPref.getFloat("lowerPointY", displayHeight/4*3),
									sharedPref.getFloat("lowerPointR", displayWidth/10));
				} else {
					manualSize
							.initView(displayWidth/2, displayHeight/4,
									displayWidth/10, displayWidth/2, displayHeight/4*3,
									displayWidth/10);
				}

				resultsButton.setText("Set cm");
			} else if (resultsButton.getText().equals("Set cm")) {
				inputSize.setVisibility(View.VISIBLE);
				inputSize.setOnEditorActionListener(editorActionListener);
				
				resultsButton.setText("Get result");
				
				newPhotoButton.setVisibility(View.VISIBLE);
				optionsButton.setVisibility(View.VISIBLE);
			} else {
				intent = new Intent(this, Page_Results.class);

				// Pass filepath and size of area of reference leaf
				intent.putExtra("FilepathOriginal", filepathOriginal);
				intent.putExtra("FilepathEdges", filepathEdges);
				// The results page receives either the reference area size (methodSize 1) or the
				// pixel length measured by manualSize.
				if (sharedPref.getInt("methodSize", 0) == Constants.REFERENCE) {
					intent.putExtra("ReferenceAreaWidth", areaReference[0]);
					intent.putExtra("ReferenceAreaHeight", areaReference[1]);
				} else {
					intent.putExtra("PixelLength", manualSize.getPixelLength());
				}

				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// While sizing, a point selected on ACTION_DOWN follows the drag, and the upper point wins
		// if both are hit. Raw screen coordinates match the display-sized defaults. Other actions
		// return false and skip the gesture detector.
		if (manualSize.getVisibility() == View.VISIBLE) {
			Point upperPoint = manualSize.getUpperPoint();
			Point lowerPoint = manualSize.getLowerPoint();

			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				upperPoint.select(upperPoint.isInsideArea(e.getRawX(),
						e.getRawY()));
				lowerPoint.select(lowerPoint.isInsideArea(e.getRawX(),
						e.getRawY()));
				break;
			case MotionEvent.ACTION_MOVE:
				if (upperPoint.isSelected())
					manualSize.setUpperPoint(e.getRawX(),
							e.getRawY());
				else if (lowerPoint.isSelected())
					manualSize.setLowerPoint(e.getRawX(),
							e.getRawY());
				break;
			default:
				return false;
			}
		}

		gestureDetector.onTouchEvent(e);
		return super.onTouchEvent(e);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back deletes the edge image unless keepPath is set, without checking debugMode as the
		// buttons do.
		if (!sharedPref.getBoolean("keepPath", false) && filepathEdges != null) {
			Helpers.deleteFile(filepathEdges);
			filepathEdges = null;
		}
	}

}
