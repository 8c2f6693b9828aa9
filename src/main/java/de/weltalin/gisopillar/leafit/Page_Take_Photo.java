package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The page where the user can take the photos.
 *
 */
public class Page_Take_Photo extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SensorEventListener {
	private SurfaceView cameraPreview;
	private SurfaceHolder previewHolder;
	private Focus focus;
	
	private Spinner spinnerFocusMode;
	private String[] focusModes;
	private Spinner spinnerFlashMode;
	private String[] flashModes;
	
	private SensorManager sensorManager;
	private Sensor accelerationSensor;
	private Sensor magneticSensor;
	private float[] accelerationValues;
	private float[] magneticValues;
	private float[] inclinationMatrix = new float[16]; // Inclination matrix
	private float[] rotationMatrix = new float[16]; // Rotation matrix
	private float[] orientation = new float[3]; // Orientation angles in radians
	private BubbleLevel bubbleLevel;
	
	private Camera camera;
	private boolean cameraOn = false;
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor prefEditor;
	
	
	/**
	 * Called when the activity is first created. Assign variables.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_take_photo);
        
        // The rest of onCreate still runs after this intent is started, so the views and sensors
        // below are set up either way.
        if (Constants.APPFOLDERPATH == null) { // app folder not set, open the main activity
        	Intent options = new Intent(this, MainActivity.class);
	        startActivity(options);
        }
        
        // Get content view elements
        cameraPreview = (SurfaceView)findViewById(R.id.cameraPreview);
        focus = (Focus)findViewById(R.id.focus);
        spinnerFocusMode = (Spinner)findViewById(R.id.spinnerFocus);
        spinnerFocusMode.setOnItemSelectedListener(this);
        Button photoButton = (Button)findViewById(R.id.photoButton);
        photoButton.setOnClickListener(this);
        spinnerFlashMode = (Spinner)findViewById(R.id.spinnerFlash);
        spinnerFlashMode.setOnItemSelectedListener(this);
        
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		accelerationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		bubbleLevel = (BubbleLevel)findViewById(R.id.bubbleLevel);
		
		sharedPref = getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
	    prefEditor = sharedPref.edit();
    }
	
	/**
	 * Called when the activity is resumed. Opens the camera and registers the sensor listeners.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		// The camera is opened before the surface callback is added, so surfaceChanged finds it
		// non-null and can configure it. After a pause without a stop it is still held.
		if (camera == null)
			camera = Camera.open();
		
        if (cameraPreview != null) {
        	previewHolder = cameraPreview.getHolder();
        	// onPause removes this callback again, so each resume leaves exactly one registration
        	// on the holder.
        	previewHolder.addCallback(surfaceCallback);
        }
        
		if (accelerationSensor != null) {
			sensorManager.registerListener(this, accelerationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (magneticSensor != null) {
			sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
    }
    
	/**
	 * Called when the activity loses focus.
	 */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	if (previewHolder != null) {
			previewHolder.removeCallback(surfaceCallback);
			// Cleared so the next onResume fetches the holder again before adding the callback.
			previewHolder = null;
    	}
    	// Removes both sensor registrations at once, which stops bubble level updates while
    	// paused.
    	sensorManager.unregisterListener(this);
    }
    
    /**
	 * Called when the activity is no longer visible.
	 */
    @Override
    protected void onStop() {
        super.onStop();
        
        // The camera is released even if its preview never started.
        if (camera != null) {
        	camera.stopPreview();
        	camera.release();
        	camera = null;
        	cameraOn = false;
        }
        System.gc();
    }
    
    /**
     * Surface holder callback, starts the camera preview.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (camera != null) {
				// Preview parameters such as the preview size must not change while a preview
				// runs, and surfaceChanged can fire more than once.
				if (cameraOn) {
					camera.stopPreview();
					cameraOn = false;
				}
				
				// Configuring comes first so the new sizes, modes and orientation apply to the
				// preview started next.
				configureCamera(holder);
				startCameraPreview(holder);
			}
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};
	
	/**
	 * Configure the camera (set sizes, focus and flash modes, focus areas...).
	 * 
	 * @param holder The SurfaceHolder from the surfaceChanged callback.
	 */
	@SuppressWarnings("deprecation")
	private void configureCamera(SurfaceHolder holder) {
		Camera.Parameters parameters = camera.getParameters();
		
		// If no size is narrower than 1000 pixels, index 0 is kept. For example, listed widths
		// 3264, 2048, 960 give 960.
		List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes(); // use the first size narrower than 1000 pixels
		int pictureSize = 0;
		for (int i=0; i<pictureSizes.size(); i++) {
			if (pictureSizes.get(i).width < 1000) {
				pictureSize = i;
				// Setting i to the list size ends the loop at the first match.
				i = pictureSizes.size();
			}
		}
		parameters.setPictureSize(pictureSizes.get(pictureSize).width, pictureSizes.get(pictureSize).height);
		
		// Stored before the preview-size search below, which compares preview ratios against this
		// photo ratio.
		Constants.PHOTOWIDTH = parameters.getPictureSize().width;
		Constants.PHOTOHEIGHT = parameters.getPictureSize().height;
		Helpers.updateViewConstants();
		
		Helpers.checkDisplayMetrics(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		int previewSize = 0;
		for (int i=0; i<previewSizes.size(); i++) {
			// Ratios are compared exactly. For example, 1280x960 matches 640x480 at 1.333; with no
			// match, the first preview size is kept.
			if (((float)previewSizes.get(i).width/previewSizes.get(i).height) ==
					(float)Constants.PHOTOWIDTH/Constants.PHOTOHEIGHT) { // find size which ratio is equal to the photo's size ratio
				previewSize = i;
				i = previewSizes.size();
			}
		}
		parameters.setPreviewSize(previewSizes.get(previewSize).width, previewSizes.get(previewSize).height);
		
		// Example: on a 1920x1080 display a 640x480 preview gives 1080*640/480 = 1440 by 1080.
		int[] holderSize = getHolderSize(parameters.getPreviewSize());
		holder.setFixedSize(holderSize[0], holderSize[1]);
		
		List<String> listFocusModes = parameters.getSupportedFocusModes(); // find supported focus modes (auto, macro or continuous-picture only)
		if (listFocusModes != null) {
			int focusSize = 0;
			// The first pass counts so the arrays are sized exactly. The second pass fills them in
			// list order, so a spinner position indexes focusModes directly.
			for (int i=0; i<listFocusModes.size(); i++) { // count supported focus modes
				if (listFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_AUTO)
						|| listFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_MACRO)
						|| listFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					focusSize++;
				}
			}
			if (focusSize > 0) {
				int nr = 0;
				focusModes = new String[focusSize]; // store supported focus modes
				String[] focusModesForSpinner = new String[focusSize]; // store *named* supported focus modes
				for (int i=0; i<listFocusModes.size(); i++) {
					if (listFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						focusModes[nr] = Camera.Parameters.FOCUS_MODE_AUTO;
						focusModesForSpinner[nr] = "Focus: Auto";
						nr++;
					} else if (listFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
						focusModes[nr] = Camera.Parameters.FOCUS_MODE_MACRO;
						focusModesForSpinner[nr] = "Focus: Macro";
						nr++;
					} else if (listFocusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						focusModes[nr] = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
						focusModesForSpinner[nr] = "Focus: Cont.Pic";
						nr++;
					}
				}
				
				ArrayAdapter<String> adapterFocusModes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, focusModesForSpinner);
				adapterFocusModes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerFocusMode.setAdapter(adapterFocusModes);
				
				// keepSettings counts as on when it was never stored. The saved position is an
				// index into this device's list, written by onItemSelected.
				if (!sharedPref.getBoolean("keepSettings", true)) { // reset focus mode if keep settings is not on
					spinnerFocusMode.setSelection(0);
				} else {
					spinnerFocusMode.setSelection(sharedPref.getInt("focusMode", 0));
				}
			} else {
				spinnerFocusMode.setVisibility(View.GONE);
			}
		} else {
			spinnerFocusMode.setVisibility(View.GONE);
		}
		
		List<String> listFlashModes = parameters.getSupportedFlashModes(); // find supported flash modes
		// Flash slots are fixed: 0 auto, 1 on, 2 off, 3 torch. A saved position therefore names
		// the same mode on every run.
		flashModes = new String[4];
		String[] flashModesForSpinner = new String[4]; // store supported flash modes in spinner-String format
		if (listFlashModes != null) {
			for (int i=0; i<listFlashModes.size(); i++) {
				if (listFlashModes.get(i).equals(Camera.Parameters.FLASH_MODE_AUTO)) {
					flashModesForSpinner[0] = "Flash: Auto";
					flashModes[0] = Camera.Parameters.FLASH_MODE_AUTO;
				} else if (listFlashModes.get(i).equals(Camera.Parameters.FLASH_MODE_ON)) {
					flashModesForSpinner[1] = "Flash: On";
					flashModes[1] = Camera.Parameters.FLASH_MODE_ON;
				} else if (listFlashModes.get(i).equals(Camera.Parameters.FLASH_MODE_OFF)) {
					flashModesForSpinner[2] = "Flash: Off";
					flashModes[2] = Camera.Parameters.FLASH_MODE_OFF;
				} else if (listFlashModes.get(i).equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					flashModesForSpinner[3] = "Flash: Torch";
					flashModes[3] = Camera.Parameters.FLASH_MODE_TORCH;
				}
			}
			
			for (int i=0; i<flashModes.length; i++) { // unsupported modes are shown as placeholders and fall back to off
				if (flashModesForSpinner[i] == null || flashModes[i] == null) {
					flashModesForSpinner[i] = "---";
					flashModes[i] = Camera.Parameters.FLASH_MODE_OFF;
				}
			}
			
			// After the fill-in above, all four slots are set, so the spinner always has four
			// entries.
			ArrayAdapter<String> adapterFlashModes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, flashModesForSpinner);
			adapterFlashModes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerFlashMode.setAdapter(adapterFlashModes);
			
			if (!sharedPref.getBoolean("keepSettings", true)) { // reset flash mode if keep settings is not on
				spinnerFlashMode.setSelection(0);
			} else {
				spinnerFlashMode.setSelection(sharedPref.getInt("flashMode", 0));
			}
		} else {
			spinnerFlashMode.setVisibility(View.GONE);
		}
		
		// Continuous-picture is preferred and auto is the fallback. The loop keeps going after
		// auto, so a later continuous-picture entry still wins.
		if (!parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			List<String> focusModes = parameters.getSupportedFocusModes(); // find supported focus modes
			if (focusModes != null) {
				for (int i=0; i<focusModes.size(); i++) {
					if (focusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						// Ends the loop once continuous-picture is chosen.
						i = focusModes.size();
					} else if (focusModes.get(i).equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
				}
			}
		}
		
		// The same rectangle is shown by the focus view and passed to the camera as its focus
		// area.
		final Rect touchRect = focus.calculateFocusArea(Constants.DISPLAYWIDTH, Constants.DISPLAYHEIGHT);
		focus.setFocus(touchRect, Constants.DISPLAYWIDTH, Constants.DISPLAYHEIGHT);
		if (parameters.getMaxNumFocusAreas() > 0) {
			// Camera.Area weights range from 1 to 1000.
			final Camera.Area focusArea = new Camera.Area(touchRect, 500);
			final ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(0, focusArea);
			parameters.setFocusAreas(focusAreas);
		} else {
			// With no focus areas, the remaining parameters are still applied below.
			Toast.makeText(this, "No focus available!", Toast.LENGTH_LONG).show();
			ErrorLog.addEntry("configureCamera: MaxNumFocusAreas = " + parameters.getMaxNumFocusAreas());
			Log.e(Constants.APP_NAME, "configureCamera: MaxNumFocusAreas = " + parameters.getMaxNumFocusAreas());
		}
		
		// On failure this returns before the display orientation is set. surfaceChanged still
		// starts the preview afterwards.
		try { // setParameters may throw an exception here
			camera.setParameters(parameters);
		} catch (Exception e) {
			ErrorLog.addEntry("configureCamera: Exception caused by camera.setParameters()!");
			Log.e(Constants.APP_NAME, "configureCamera: Exception caused by camera.setParameters()!");
			e.printStackTrace();
			
			return;
		}
		
		Camera.CameraInfo info = new Camera.CameraInfo(); // fix rotation for different devices
		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		int dRotation = this.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (dRotation) {
	    case Surface.ROTATION_0: degrees = 0; break;
	    case Surface.ROTATION_90: degrees = 90; break;
	    case Surface.ROTATION_180: degrees = 180; break;
	    case Surface.ROTATION_270: degrees = 270; break;
		}
		// Example for the back camera: sensor orientation 90 gives 90 at display rotation 0 and 0
		// at rotation 90. Adding 360 keeps the value from going negative before the modulo.
		int cameraRotation = (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(cameraRotation);
	}
	
	/**
	 * Calculate the size of the surface holder and return it.
	 * 
	 * @param previewSize The camera preview size.
	 * @return The size of the holder (width and height).
	 */
	private int[] getHolderSize(Camera.Size previewSize) {
		// Products are formed in int before dividing, so the only truncation comes from the final
		// division.
		int[] holderSize = new int[2];
		
		if (Constants.DISPLAYWIDTH > Constants.DISPLAYHEIGHT) {
			if (((float)previewSize.width/previewSize.height) >= ((float)Constants.DISPLAYWIDTH/Constants.DISPLAYHEIGHT)) {
				holderSize[0] = Constants.DISPLAYWIDTH;
				holderSize[1] = Constants.DISPLAYWIDTH*previewSize.height/previewSize.width;
			} else {
				holderSize[0] = Constants.DISPLAYHEIGHT*previewSize.width/previewSize.height;
				holderSize[1] = Constants.DISPLAYHEIGHT;
			}
		} else {
			// In portrait, the preview's width and height swap roles in the fit calculation.
			if (((float)previewSize.height/previewSize.width) <= ((float)Constants.DISPLAYWIDTH/Constants.DISPLAYHEIGHT)) {
				holderSize[0] = Constants.DISPLAYHEIGHT*previewSize.height/previewSize.width;
				holderSize[1] = Constants.DISPLAYHEIGHT;
			} else {
				holderSize[0] = Constants.DISPLAYWIDTH;
				holderSize[1] = Constants.DISPLAYWIDTH*previewSize.width/previewSize.height;
			}
		}
		
		return holderSize;
	}
	
	/**
	 * Starts the preview of the camera (start camera hardware).
	 * 
	 * @param holder The SurfaceHolder from the surfaceChanged callback.
	 */
	private void startCameraPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			ErrorLog.addEntry("startCameraPreview: Exception caused by setPreviewDisplay()");
			Log.e(Constants.APP_NAME, "Exception caused by setPreviewDisplay()");
			e.printStackTrace();
			return;
		}
		camera.startPreview();
		// surfaceChanged checks this flag before stopping the preview.
		cameraOn = true;
	}

	/**
	 * Take photo button pushed, take a picture with the camera and store the data.
	 * 
	 * @param v View on which the user clicked.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.photoButton:
			if (camera != null) {
				// The picture is taken only when autofocus succeeds. On failure nothing happens,
				// and the button has to be pressed again.
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							// This camera is the callback parameter, which shadows the field.
							camera.takePicture(null, null, jpegCallback);
						}
					}
				});
			} else {
				Toast.makeText(this, "No camera available!", Toast.LENGTH_LONG).show();
				ErrorLog.addEntry("onClick: camera == null");
				Log.e(Constants.APP_NAME, "onClick: camera == null");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Picture data is returned here after you take the picture.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			File folder = new File(Constants.FOLDERPATH);
			if (!folder.exists()) {
				// mkdir creates only the last folder level. If it fails, the save below is still
				// attempted with this path.
				if (!folder.mkdir()) {
					Toast.makeText(Page_Take_Photo.this, "Couldn't find a folder and couldn't create a new one!\n Cannot save files!", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Page_Take_Photo.this, "Couldn't find a folder!\n Saving files to "+folder.getPath()+"!", Toast.LENGTH_LONG).show();
					Constants.FOLDERPATH = folder.getPath();
				}
			}
			
			String filepath = Helpers.saveDataToNewJpg(folder.getPath(), data);
			// A null path means the save failed. This is only logged, and no toast is shown.
			if (filepath != null) {
				Intent showPhoto = new Intent(Page_Take_Photo.this, Page_Show_Photo.class);
				showPhoto.putExtra("Filepath", filepath);
				startActivity(showPhoto);
			} else {
				ErrorLog.addEntry("jpegCallback: Error saving photo!");
				Log.e(Constants.APP_NAME, "jpegCallback: Error saving photo!");
			}
		}
	};
	
	/**
	 * Change in spinner selection (aka item selected), set the new flash or focus mode for the camera.
	 * 
	 * @param parent The AdapterView where the selection happened (the spinner).
	 * @param view The View within the AdapterView that was clicked.
	 * @param pos Position of selected item.
	 * @param id Row id of selected item.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent.getId() == R.id.spinnerFlash) {
			// Positions are checked against the mode arrays filled by configureCamera, so an index
			// past their end is ignored.
			if (pos < flashModes.length) {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters != null) {
					parameters.setFlashMode(flashModes[pos]);
					// The position is stored before setParameters, so it stays saved even if that
					// call throws.
					if (sharedPref.getBoolean("keepSettings", true)) {
						prefEditor.putInt("flashMode", pos);
						prefEditor.apply();
					}
					camera.setParameters(parameters);
				}
			}
		}
		if (parent.getId() == R.id.spinnerFocus) {
			if (pos < focusModes.length) {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters != null) {
					parameters.setFocusMode(focusModes[pos]);
					if (sharedPref.getBoolean("keepSettings", true)) {
						prefEditor.putInt("focusMode", pos);
						prefEditor.apply();
					}
					camera.setParameters(parameters);
				}
			}
		}
	}
	
	/**
	 * Called when no item from the spinner is selected (not used, stays empty).
	 * 
	 * @param arg0 Refers to the spinner.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// not needed
	}
	
	/**
	 * Get the new value from the sensor, save it in an array and filter it. Calculate angles.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// All three axes use the same smoothing factor.
		final float alpha[] = {0.145f, 0.145f, 0.145f};
		
		if (event.sensor == accelerationSensor) {
			// The values are copied because the event's values array may be reused for later
			// events.
			accelerationValues = Filter.lowPass(event.values.clone(), accelerationValues, alpha);
		}
		
		if (event.sensor == magneticSensor) {
			magneticValues = Filter.lowPass(event.values.clone(), magneticValues, alpha);
		}
		
		// Both sensors must have reported at least once. getRotationMatrix returns false when no
		// valid matrix exists, and then the level is not updated.
		if (accelerationValues != null && magneticValues != null
				&& SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerationValues, magneticValues)) {
			// Index 1 is pitch and index 2 is roll, both in radians. The azimuth at index 0 is not
			// used.
			orientation = SensorManager.getOrientation(rotationMatrix, orientation);
			bubbleLevel.setPitchAndRoll(orientation[1], orientation[2]);
		}
	}

	/**
	 * Called when sensor accuracy changes (not used).
	 * 
	 * @param sensor The affected sensor.
	 * @param accuracy The new sensor accuracy.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not needed
	}
}
