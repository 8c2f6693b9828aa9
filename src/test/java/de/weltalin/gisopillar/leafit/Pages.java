package de.weltalin.gisopillar.leafit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: pages opened as the app opens them, the user's typing, the leaf photo the
 * camera would deliver, and waiting for the pages' background work.
 */
class Pages {
	static final int WIDTH = 320, HEIGHT = 240;	// the picture size the app picks from ShadowCamera's list

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LeafIt", Context.MODE_PRIVATE);
	}

	/** Starts the launcher page, which makes the app folder and, with "- None -", sets FOLDERPATH. */
	static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Opens a page with the intent the page before hands on, and gives its window the focus. */
	static <T extends Activity> ActivityController<T> open(Class<T> page, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup().windowFocusChanged(true);
		idle();
		return controller;
	}

	/** Opens a page whose window gets, loses and regains the focus at once, as when the notification shade is pulled down. */
	static <T extends Activity> T openRefocused(Class<T> page, Intent intent) {
		return Robolectric.buildActivity(page, intent).setup().windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true).get();
	}

	/** Waits for the page's background work to tell its first message, then as long again, and counts the messages. */
	static int toastsTold() throws InterruptedException {
		long start = System.currentTimeMillis();
		await(() -> ShadowToast.shownToastCount() > 0);
		Thread.sleep(System.currentTimeMillis() - start + 1000);
		idle();
		return ShadowToast.shownToastCount();
	}

	static Intent intent(Class<? extends Activity> page) {
		return new Intent(RuntimeEnvironment.getApplication(), page);
	}

	static Intent next(Activity page) {
		return shadowOf(page).getNextStartedActivity();
	}

	/** Draws the page as the screen shows it, which places the measuring points of its views. */
	static void draw(Activity page) {
		View screen = page.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text and presses the keyboard's Done key. */
	static void type(EditText field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Runs the main looper until the page's background work is done. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("background work did not finish");
			}
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * A light picture at the camera's picture size; if asked, with a dark elliptic leaf right of
	 * the middle and a dark square reference of 40 x 40 pixels near the top left corner.
	 */
	static Bitmap picture(boolean leaf, boolean reference) {
		Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				double dx = (x - 200) / 70.0, dy = (y - 130) / 50.0;
				boolean dark = leaf && dx * dx + dy * dy <= 1 || reference && x >= 20 && x < 60 && y >= 20 && y < 60;
				picture.setPixel(x, y, dark ? Color.rgb(30, 90, 30) : Color.rgb(230, 230, 220));
			}
		}
		return picture;
	}

	static byte[] jpeg(Bitmap picture) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
		return bytes.toByteArray();
	}

	/** Saves a photo into the project folder as the camera page does, and returns its path. */
	static String photo(Bitmap picture) throws IOException {
		Constants.PHOTOWIDTH = WIDTH;
		Constants.PHOTOHEIGHT = HEIGHT;
		Helpers.updateViewConstants();
		String path = Helpers.saveDataToNewJpg(Constants.FOLDERPATH, jpeg(picture));
		if (path == null) {
			throw new IOException("photo not saved");
		}
		return path;
	}
}
