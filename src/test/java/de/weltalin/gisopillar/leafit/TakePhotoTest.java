/*
 * Tests the camera page against a shadow camera that focuses and takes a picture at once and
 * refuses a second open while one is held. Before each test, one back camera and an accelerometer
 * and magnetometer are registered. openCamera then reaches the page from the main screen and
 * reports the preview surface. The tests read the parameters the shadow captured, the saved JPEG,
 * the spinners' stored choices, the shapes drawn, and how many cameras are held across pause,
 * resume and stop.
 */
package de.weltalin.gisopillar.leafit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page configures the camera, moves the bubble level with the sensors and
 * saves the photo it takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakePhotoTest.LeafCamera.class)
public class TakePhotoTest {

	/**
	 * The camera: it focuses at once and photographs the leaf, noting how it was set up; as a
	 * device's, it can't be opened again while it is held.
	 */
	@Implements(Camera.class)
	public static class LeafCamera extends ShadowCamera {
		/**
		 * The camera parameters at the moment takePicture ran, kept in a static field so a test
		 * can read them after the click.
		 */
		static Camera.Parameters usedParameters;
		/**
		 * Cameras opened and not yet released; the set is static and lives across tests, so
		 * describeDevice clears it first.
		 */
		static final Set<Camera> held = ConcurrentHashMap.newKeySet();
		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open() {
			// While any camera is held, open throws, as a busy device camera refuses a second
			// open.
			if (!held.isEmpty()) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			Camera camera = ShadowCamera.open();
			held.add(camera);
			return camera;
		}

		@Implementation
		protected void release() {
			held.remove(camera);
			super.release();
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Success is reported inside the call itself, with no waiting.
			callback.onAutoFocus(true, camera);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			usedParameters = camera.getParameters();
			// Only the JPEG callback is called, and it gets picture(true, false) encoded; shutter
			// and raw get nothing.
			jpeg.onPictureTaken(jpeg(picture(true, false)), camera);
		}
	}

	private Sensor accelerometer, magnetometer;
	private ShadowSensorManager sensors;

	@Before
	public void describeDevice() {
		LeafCamera.held.clear();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A single back camera with id 0, at an orientation of 90 degrees.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
	}

	private Page_Take_Photo openCamera() {
		MainActivity main = startMain();
		main.findViewById(R.id.doneButton).performClick();
		Page_Take_Photo page = open(Page_Take_Photo.class, next(main)).get();
		SurfaceView preview = page.findViewById(R.id.cameraPreview);
		// The fake holder reports a 320 by 470 surface, the callback that a laid-out preview would
		// send.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
		idle();
		return page;
	}

	@Test
	public void photoIsTakenWithTheKeptSettingsAndSavedInTheProject() {
		// Flash index 2 is stored before the page opens, and the spinner must then show Flash:
		// Off.
		prefs().edit().putInt("flashMode", 2).commit();
		Page_Take_Photo page = openCamera();

		Spinner focus = page.findViewById(R.id.spinnerFocus);
		Spinner flash = page.findViewById(R.id.spinnerFlash);
		assertEquals("Focus: Auto", focus.getSelectedItem());
		assertEquals(4, flash.getCount());
		// There are four flash entries, and the last one is ---.
		assertEquals("---", flash.getItemAtPosition(3));
		assertEquals("Flash: Off", flash.getSelectedItem());
		assertEquals(WIDTH, Constants.PHOTOWIDTH);
		// Once the page is open, the photo size constants hold the camera's size.
		assertEquals(HEIGHT, Constants.PHOTOHEIGHT);

		page.findViewById(R.id.photoButton).performClick();
		assertEquals(WIDTH, LeafCamera.usedParameters.getPictureSize().width);
		assertEquals(HEIGHT, LeafCamera.usedParameters.getPreviewSize().height);
		// The parameters captured at the shot carry the picture width, the preview height and
		// flash off from the stored choice.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, LeafCamera.usedParameters.getFlashMode());
		Intent showPhoto = next(page);
		assertEquals(Page_Show_Photo.class.getName(), showPhoto.getComponent().getClassName());
		String filepath = showPhoto.getStringExtra("Filepath");
		// The photo is saved as PHOTONAME.jpg in FOLDERPATH, and this path goes to the next page.
		assertEquals(new File(Constants.FOLDERPATH, Constants.PHOTONAME + ".jpg").getPath(), filepath);
		Bitmap photo = BitmapFactory.decodeFile(filepath);
		assertEquals(WIDTH, photo.getWidth());
		assertEquals(HEIGHT, photo.getHeight());

		flash.setSelection(1);
		idle();
		// A selection in the flash spinner is stored at once as its index.
		assertEquals(1, prefs().getInt("flashMode", 0));
	}

	@Test
	public void bubbleLevelFollowsTheSensorsAndFocusFrameIsDrawn() {
		Page_Take_Photo page = openCamera();
		BubbleLevel level = page.findViewById(R.id.bubbleLevel);
		Focus focus = page.findViewById(R.id.focus);

		Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		focus.draw(canvas);
		// The focus frame paints at least one rectangle.
		assertTrue(shadowOf(canvas).getRectPaintHistoryCount() > 0);

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {0, 20, -40}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build());
		// With gravity of 9.81 all on z the device lies flat, so the bubble sits at half the view
		// height, within one pixel.
		float flat = bubble(level).centerY;
		assertEquals(level.getHeight() / 2f, flat, 1);
		// 6.9 on both y and z is about 9.81 divided by the square root of 2 on each axis, a tilt
		// of 45 degrees.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 6.9f, 6.9f}).build());
		float tilted = bubble(level).centerY;
		// The low pass filter takes the tilt of 45 degrees in part only.
		assertTrue(tilted + " of " + flat, tilted < flat - 2 && tilted > level.getHeight() / 4f);
	}

	private static ShadowCanvas.CirclePaintHistoryEvent bubble(BubbleLevel level) {
		idle();
		Canvas canvas = new Canvas(Bitmap.createBitmap(level.getWidth(), level.getHeight(), Bitmap.Config.ARGB_8888));
		level.draw(canvas);
		// The bubble is taken to be the first circle the level draws.
		return shadowOf(canvas).getDrawnCircle(0);
	}

	@Test
	public void cameraIsKeptOverAPauseAndReleasedOnStop() {
		MainActivity main = startMain();
		main.findViewById(R.id.doneButton).performClick();
		ActivityController<Page_Take_Photo> page = open(Page_Take_Photo.class, next(main));
		page.pause().resume();
		// open throws while a camera is held, so a single held camera shows that resume kept the
		// camera instead of opening another.
		assertEquals(1, LeafCamera.held.size());
		page.pause().stop();	// before the preview surface came
		// Stopping the page releases the camera even though no preview surface ever came.
		assertEquals(0, LeafCamera.held.size());
	}
}
