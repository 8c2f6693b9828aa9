/*
 * Shows the photographed leaf and its edge picture, computes the leaf area on a background thread,
 * and then lets the user save the result, take a new photo or open the options. The file paths
 * arrive as intent extras. So do either the reference size or a pixel length, depending on the
 * "methodSize" preference. Each time the window regains focus the pictures are redrawn, and the
 * calculation is started once. A Handler brings its result back to the UI thread, which fills
 * filepathArea and valueArea and shows the buttons. With the reference method, the area value
 * appears only after the user types the reference area in cm². Generated files are deleted on
 * leaving unless preferences keep them.
 */
package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class Page_Results extends Activity implements View.OnClickListener {
    private String filepathOriginal;
    private ImageView photoViewOriginal;
    /**
     * Path of the picture with the detected edges. It is set to null after deletion so it is not
     * deleted twice.
     */
    private String filepathPath;
    /**
     * Path of the picture produced by the calculation. It stays null until the calculation
     * finishes, and is null again after deletion. A non-null value tells onWindowFocusChanged that
     * a finished result can be shown.
     */
    private String filepathArea;
    private ImageView photoViewCalculated;
    private SharedPreferences sharedPref;
    /**
     * Leaf area in cm². It comes either from the pixel length or from the reference area the user
     * enters.
     */
    private double valueArea;
    private Area area;
    /**
     * Allocated only for the reference method. Otherwise it stays null and is passed to
     * calculateArea as null.
     */
    private float[] areaReference;
    private Button newPhotoButton;
    private Button optionsButton;
    private Button saveResultButton;
    private EditText inputArea;
    private TextView textViewArea;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * Written by the calculation thread and read afterwards in the runnable posted to the UI
     * thread.
     */
    private String error;
    /**
     * Non-null once the calculation has been started. This keeps a second thread from starting
     * when focus returns.
     */
    private Thread calculation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_results);

        // startActivity does not finish this page, so the setup below still runs.
        if (Constants.APPFOLDERPATH == null) {
            // Change to MainActivity
            Intent options = new Intent(this, MainActivity.class);
            startActivity(options);
        }

        photoViewOriginal = findViewById(R.id.imageViewOriginal);
        photoViewCalculated = findViewById(R.id.imageViewCalculated);

        Intent intent = getIntent();
        filepathOriginal = intent.getStringExtra("FilepathOriginal");
        // Missing paths are only reported here. A null edge path later stops onWindowFocusChanged
        // before any calculation.
        if (filepathOriginal == null) {
            Toast.makeText(this, "Error loading photo of leaf!", Toast.LENGTH_LONG).show();
            Log.e(Constants.APP_NAME, "Page_Results: Error loading photo of leaf! Filepath == null");
            ErrorLog.addEntry("Page_Results: Error loading photo of leaf! Filepath == null");
        }
        filepathPath = intent.getStringExtra("FilepathEdges");
        if (filepathPath == null) {
            Toast.makeText(this, "Error loading picture containing the edges!", Toast.LENGTH_LONG).show();
            Log.e(Constants.APP_NAME, "Page_Results: Error loading picture containing the edges! Filepath == null");
            ErrorLog.addEntry("Page_Results: Error loading picture containing the edges! Filepath == null");
        }

        progressBar = findViewById(R.id.progressBar);

        sharedPref = getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);

        area = new Area();

        // With no stored method the default 0 is compared against Constants.REFERENCE. Missing
        // size extras become 0.
        if (sharedPref.getInt("methodSize", 0) == Constants.REFERENCE) {
            areaReference = new float[2];
            areaReference[0] = intent.getFloatExtra("ReferenceAreaWidth", 0);
            areaReference[1] = intent.getFloatExtra("ReferenceAreaHeight", 0);
        } else {
            area.setPixelLength(intent.getDoubleExtra("PixelLength", 0));
        }

        newPhotoButton = findViewById(R.id.newPhotoButton);
        // The buttons and the area text stay hidden until a result exists.
        newPhotoButton.setVisibility(View.GONE);
        newPhotoButton.setOnClickListener(this);
        optionsButton = findViewById(R.id.optionsButton);
        optionsButton.setVisibility(View.GONE);
        optionsButton.setOnClickListener(this);
        saveResultButton = findViewById(R.id.saveResultButton);
        saveResultButton.setVisibility(View.GONE);
        saveResultButton.setOnClickListener(this);

        textViewArea = findViewById(R.id.textViewArea);
        textViewArea.setVisibility(View.GONE);

        inputArea = findViewById(R.id.inputArea);
        inputArea.setVisibility(View.GONE);

        // Created on the UI thread, so runnables posted to it run there and may touch views.
        handler = new Handler();

        // Restores the reference area typed on an earlier visit. It falls back to "0" when nothing
        // is stored.
        if (sharedPref.getBoolean("keepSettings", true)) {
            inputArea.setText(sharedPref.getString("inputArea", "0"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored only in reference mode, the only mode in which inputArea is used.
        if (sharedPref.getBoolean("keepSettings", true) && sharedPref.getInt("methodSize", 0) == Constants.REFERENCE) {
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putString("inputArea", inputArea.getText().toString());
            prefEditor.apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.gc();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a finished result is stored, so after recreation the picture and value are reused
        // instead of recalculated. The area text is shown once the result is finished, which with
        // the reference method is after the reference size is entered.
        if (filepathArea != null && textViewArea.getVisibility() == View.VISIBLE){
            outState.putString("filepathArea", filepathArea);
            outState.putDouble("valueArea", valueArea);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // If no finished result was saved, getString gives null and getDouble gives 0. The
        // calculation then starts again in onWindowFocusChanged.
        filepathArea = savedInstanceState.getString("filepathArea");
        valueArea = savedInstanceState.getDouble("valueArea");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs every time the window regains focus; filepathArea decides between showing the
        // stored result and starting the calculation, if it has not been started yet.
        if (hasFocus) {
            // To determine if the screen density is correct / should be corrected
            Helpers.checkDisplayMetrics(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);

            // The orientation is passed along so each photo is drawn to suit portrait or
            // landscape.
            Helpers.showPhoto(photoViewOriginal, filepathOriginal,
                    getResources().getConfiguration().orientation);

            if (filepathPath != null) {
                Helpers.showPhoto(photoViewCalculated, filepathPath,
                        getResources().getConfiguration().orientation);
            } else {
                Toast.makeText(this, "Photo with path doesn't exist!", Toast.LENGTH_LONG).show();
                // Without the edge picture there is nothing to calculate on, so the calculation is
                // not started.
                return;
            }

            // A restored or already finished result is shown directly instead of being
            // recalculated.
            if (filepathArea != null) {
                Helpers.showPhoto(photoViewCalculated, filepathArea,
                        getResources().getConfiguration().orientation);

                progressBar.setVisibility(View.GONE);
                newPhotoButton.setVisibility(View.VISIBLE);
                optionsButton.setVisibility(View.VISIBLE);
                saveResultButton.setVisibility(View.VISIBLE);
                textViewArea.setVisibility(View.VISIBLE);
                textViewArea.setText("Area: " + String.format(Locale.US, "%.3f", valueArea) + " cm\u00B2");
            } else if (calculation == null) {
                // The calculation runs once per page, however often the window regains focus.
                Runnable runnable = new Runnable() {
                    public void run() {
                        // The last flag is true only when both debugMode and logArea are set. The
                        // non-short-circuit & still reads both preferences.
                        error = area.calculateArea(filepathPath, areaReference, sharedPref.getInt("methodSize", 0),
                                sharedPref.getBoolean("debugMode", false) &
                                        sharedPref.getBoolean("logArea", false));

                        // Views may only be changed on the UI thread, so all display work after
                        // the calculation is posted through the handler.
                        handler.post(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Show errors
                                if (error != null) {
                                    Toast.makeText(Page_Results.this, error, Toast.LENGTH_LONG).show();
                                }

                                // A null path means the calculation produced no area picture. In
                                // that case only the error branch below runs.
                                filepathArea = area.getNewFilepath();
                                if (filepathArea != null) {
                                    Helpers.showPhoto(photoViewCalculated, filepathArea,
                                            getResources().getConfiguration().orientation);
                                    newPhotoButton.setVisibility(View.VISIBLE);
                                    optionsButton.setVisibility(View.VISIBLE);
                                    saveResultButton.setVisibility(View.VISIBLE);
                                    // The reference method needs the user's reference area before
                                    // a value exists. The save button is relabelled so its first
                                    // press opens that input.
                                    if (sharedPref.getInt("methodSize", 0) == Constants.REFERENCE) {
                                        saveResultButton.setText("Set reference cm\u00B2");
                                    } else {
                                        // In the pixel-length method the area follows directly
                                        // from the calculation, so it is shown at once.
                                        valueArea = area.getAreaFromLength();
                                        textViewArea.setVisibility(View.VISIBLE);
                                        textViewArea.setText("Area: " + String.format(Locale.US, "%.3f", valueArea) + " cm\u00B2");
                                    }
                                } else {
                                    Toast.makeText(Page_Results.this, "Error loading picture containing the area!",
                                            Toast.LENGTH_LONG).show();
                                    Log.e(Constants.APP_NAME, "Page_Results: Error loading picture containing the area! Filepath == null");
                                    ErrorLog.addEntry("Page_Results: Error loading picture containing the area! Filepath == null");
                                }
                            }
                        });

                    }
                };
                calculation = new Thread(runnable);
                calculation.start();
            }
        } else {
            // Losing focus drops the bitmaps. They are drawn again from the files when focus
            // returns.
            photoViewOriginal.setImageBitmap(null);
            photoViewCalculated.setImageBitmap(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Delete files if they shouldn't be kept
        if (v.getId() == R.id.newPhotoButton || v.getId() == R.id.optionsButton) {
            if (!sharedPref.getBoolean("keepPath", false) && filepathPath != null) {
                Helpers.deleteFile(filepathPath);
                // Nulling the path keeps later handlers from reusing a deleted file.
                filepathPath = null;
            }
            if (!sharedPref.getBoolean("keepArea", false) && filepathArea != null) {
                Helpers.deleteFile(filepathArea);
                filepathArea = null;
            }
        }

        if (v.getId() == R.id.newPhotoButton) {
            Intent newPhoto = new Intent(this, Page_Take_Photo.class);
            startActivity(newPhoto);
        } else if (v.getId() == R.id.optionsButton) {
            Intent options = new Intent(this, MainActivity.class);
            startActivity(options);
        } else if (v.getId() == R.id.saveResultButton) {
            // The button label serves as state. The first press in reference mode opens the input
            // and switches the label to "Save result". The next press opens the saving page.
            if (saveResultButton.getText().equals("Set reference cm\u00B2")) {
                inputArea.setVisibility(View.VISIBLE);
                inputArea.setOnEditorActionListener(editorActionListener);
                saveResultButton.setText("Save result");
            } else {
                Intent save = new Intent(this, Page_Save_Result.class);
                // Page_Save_Result receives the value together with both picture paths.
                save.putExtra("valueArea", valueArea);
                save.putExtra("filepathPath", filepathPath);
                save.putExtra("filepathArea", filepathArea);
                startActivity(save);
            }
        }
    }

    /*
     * Listener for the input when the reference area is used
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView inputSize, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the Done action of the keyboard is handled. Other actions fall through to
            // return false, leaving them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    // The text is parsed as a float. For example "4.5" gives 4.5f, which Area
                    // turns into the leaf area. Empty or non-numeric text throws
                    // NumberFormatException.
                    valueArea = area.getAreaFromRefArea(Float.valueOf(inputSize.getText().toString()));
                } catch (NumberFormatException e) {
                    // An empty or non-numeric entry keeps the field open for a number.
                    Toast.makeText(Page_Results.this, "Please enter the reference area in cm\u00B2!", Toast.LENGTH_LONG).show();
                    // Returning true marks the action as handled while the field stays visible for
                    // another attempt.
                    return true;
                }

                // For hide the keyboard at the end
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the field disappears, so it is not left open over
                // the result.
                imm.hideSoftInputFromWindow(inputSize.getWindowToken(), 0);
                // After a valid entry the input field is replaced by the area text, which
                // onSaveInstanceState then treats as a finished result.
                inputArea.setVisibility(View.GONE);

                textViewArea.setVisibility(View.VISIBLE);
                textViewArea.setText("Area: " + String.format(Locale.US, "%.3f", valueArea) + " cm\u00B2");

                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this page. The cleanup below still runs because it comes
        // after the call.
        super.onBackPressed();

        // Delete file if it shouldn't be kept
        if (!sharedPref.getBoolean("keepArea", false) && filepathArea != null) {
            Helpers.deleteFile(filepathArea);
            filepathArea = null;
        }
    }
}
