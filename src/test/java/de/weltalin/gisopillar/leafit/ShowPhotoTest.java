/*
 * Exercises the page that shows a taken photo: the draggable reference circle, renaming the file,
 * the cut line used first by the NONDESTRUCTIVE method, and the intent passed on to edge
 * detection. Each test stores a methodSize before the page opens with the photo's path, and that
 * value decides whether the button reads Process photo or Cut leaf. Touches are replayed as down,
 * move and up events. The expected intent extras are worked out from the dragged screen points,
 * scaled to the photo size.
 */
package de.weltalin.gisopillar.leafit;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * The photo is shown, renamed, the reference circle and the cut line points follow the
 * touches, and the photo goes on to the edge detection.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPhotoTest {

	private static ActivityController<Page_Show_Photo> showPhoto(int methodSize, String filepath) {
		// Committed before the page is created, so the value is already stored when the page
		// starts.
		prefs().edit().putInt("methodSize", methodSize).commit();
		return open(Page_Show_Photo.class, intent(Page_Show_Photo.class).putExtra("Filepath", filepath));
	}

	private static void drag(Page_Show_Photo page, float fromX, float fromY, float toX, float toY) {
		// A single move jumps from the start point straight to the end point, and the finger lifts
		// there.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	@Test
	public void photoIsRenamedAndProcessedWithTheDraggedReference() throws Exception {
		startMain();
		String filepath = photo(picture(true, false));
		Page_Show_Photo page = showPhoto(Constants.REFERENCE, filepath).get();
		assertNotNull(((ImageView) page.findViewById(R.id.imageView)).getDrawable());
		Point reference = ((ReferenceArea) page.findViewById(R.id.referenceArea)).getPoint();
		// The reference circle starts a quarter of the display width from the left.
		assertEquals(Constants.DISPLAYWIDTH / 4, reference.getX(), 0);

		drag(page, reference.getX(), reference.getY(), 100, 200);
		assertEquals(100, reference.getX(), 0);
		assertEquals(200, reference.getY(), 0);
		// A drag that starts at (300, 20), away from the circle, leaves the circle where it was.
		drag(page, 300, 20, 120, 220);
		assertEquals(100, reference.getX(), 0);

		page.findViewById(R.id.setFilenameButton).performClick();
		EditText name = page.findViewById(R.id.setNewFilenameEditText);
		assertEquals(View.VISIBLE, name.getVisibility());
		// The name box opens holding Constants.PHOTONAME, and typing a new name moves the file.
		assertEquals(Constants.PHOTONAME, name.getText().toString());
		type(name, "oak1");
		File renamed = new File(Constants.FOLDERPATH, "oak1.jpg");
		assertTrue(renamed.exists());
		// The old path no longer exists, so the file was renamed rather than copied.
		assertFalse(new File(filepath).exists());

		Button process = page.findViewById(R.id.processButton);
		assertEquals("Process photo", process.getText().toString());
		process.performClick();
		Intent edgeDetection = next(page);
		assertEquals(Page_Edge_Detection.class.getName(), edgeDetection.getComponent().getClassName());
		assertEquals(renamed.getPath(), edgeDetection.getStringExtra("Filepath"));
		// In portrait the circle's y maps to the photo width and its distance from the right edge
		// maps to the height. With the circle at (100, 200), the width is 200 * WIDTH /
		// DISPLAYHEIGHT and the height is (DISPLAYWIDTH - 100) * HEIGHT / DISPLAYWIDTH.
		assertEquals(200f * WIDTH / Constants.DISPLAYHEIGHT, edgeDetection.getFloatExtra("ReferenceAreaWidth", 0), 0.01);
		assertEquals((Constants.DISPLAYWIDTH - 100f) * HEIGHT / Constants.DISPLAYWIDTH, edgeDetection.getFloatExtra("ReferenceAreaHeight", 0), 0.01);
		// With the reference method, no cut line extras are sent.
		assertFalse(edgeDetection.hasExtra("CutLineUpX"));
	}

	@Test
	@Config(qualifiers = "land")
	public void referenceHeightIsScaledByThePhotoHeightInLandscape() throws Exception {
		startMain();
		Page_Show_Photo page = showPhoto(Constants.REFERENCE, photo(picture(true, false))).get();
		Point reference = ((ReferenceArea) page.findViewById(R.id.referenceArea)).getPoint();
		drag(page, reference.getX(), reference.getY(), 100, 150);
		page.findViewById(R.id.processButton).performClick();
		Intent edgeDetection = next(page);
		// In landscape the axes match: x = 100 is scaled by WIDTH / DISPLAYWIDTH and y = 150 by
		// HEIGHT / DISPLAYHEIGHT.
		assertEquals(100f * WIDTH / Constants.DISPLAYWIDTH, edgeDetection.getFloatExtra("ReferenceAreaWidth", 0), 0.01);
		assertEquals(150f * HEIGHT / Constants.DISPLAYHEIGHT, edgeDetection.getFloatExtra("ReferenceAreaHeight", 0), 0.01);
	}

	@Test
	public void photoIsShownWithinTheScreenWhateverTheirShapes() {
		Constants.PHOTOWIDTH = WIDTH;
		Constants.PHOTOHEIGHT = HEIGHT;
		// On a 2400 by 1080 display, the expected 1440 by 1080 view has a 4:3 shape: it takes the
		// whole 1080 side and stays inside the 2400.
		Helpers.checkDisplayMetrics(2400, 1080);
		assertEquals(1440, Constants.VIEWWIDTH);
		assertEquals(1080, Constants.VIEWHEIGHT);
	}

	@Test
	public void cutLineComesFirstAndFollowsTheTouches() throws Exception {
		startMain();
		Page_Show_Photo page = showPhoto(Constants.NONDESTRUCTIVE, photo(picture(true, false))).get();
		Button process = page.findViewById(R.id.processButton);
		CutLine cutLine = page.findViewById(R.id.cutLine);
		assertEquals("Cut leaf", process.getText().toString());
		assertEquals(View.GONE, cutLine.getVisibility());

		// The first click swaps the reference circle for the cut line and changes the button's
		// label, so only the second click processes.
		process.performClick();
		assertEquals(View.VISIBLE, cutLine.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.referenceArea).getVisibility());
		assertEquals("Process photo", process.getText().toString());
		Point lower = cutLine.getLowerPoint();
		drag(page, lower.getX(), lower.getY(), 250, 300);
		assertEquals(250, lower.getX(), 0);
		assertEquals(300, lower.getY(), 0);

		// The page is drawn before the second click, and the extras it sends must equal the cut
		// line's measurement values.
		draw(page);
		process.performClick();
		Intent edgeDetection = next(page);
		assertEquals(cutLine.getLowerMeasurementX(), edgeDetection.getFloatExtra("CutLineLowX", -1), 0);
		assertEquals(cutLine.getUpperMeasurementY(), edgeDetection.getFloatExtra("CutLineUpY", -1), 0);
		// The lower point was dragged to x = 250, and it has to arrive to the right of the upper
		// point in the extras.
		assertTrue(edgeDetection.getFloatExtra("CutLineLowX", 0) > edgeDetection.getFloatExtra("CutLineUpX", 0));
	}

	@Test
	public void backBeforeCuttingDeletesThePhotoAndLeavesTheCutLineUnsaved() throws Exception {
		startMain();
		String filepath = photo(picture(true, false));
		ActivityController<Page_Show_Photo> page = showPhoto(Constants.NONDESTRUCTIVE, filepath);
		// Back is pressed before any cut, and the page is then paused and stopped, after which the
		// photo file must be gone and no cut line point stored.
		page.get().onBackPressed();
		page.pause().stop();
		assertFalse(new File(filepath).exists());
		assertFalse(prefs().contains("cutLineUpperPointX"));
	}
}
