/*
 * Tests the results page on a hand-drawn outline file rather than a traced one. traced() saves a
 * photo and a _path.png holding one-pixel square outlines. results() opens the page and waits
 * until the save button shows, which means the fill and the area are done. The area comes either
 * from a PixelLength extra (pixels times length squared) or from a typed reference area (leaf
 * pixels over reference pixels). Other tests check which temporary pictures are deleted, and an
 * outline left open to the border.
 */
package de.weltalin.gisopillar.leafit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * The outline is filled into <photo>_area.png and its area is given in cm², from the
 * pixel length or from the reference.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
	/**
	 * Set by traced and read by results and the tests; each call of traced overwrites them.
	 */
	private String filepath, path, area;

	/** The photo and the outlines the edge detection found: a leaf of 38 x 38 pixels inside, and a reference of 18 x 18. */
	private void traced(boolean reference) throws Exception {
		startMain();
		filepath = photo(picture(true, reference));
		// The outlines lie on a transparent bitmap. The 40-pixel square encloses 38 x 38 = 1444
		// pixels and the 20-pixel square 18 x 18 = 324.
		Bitmap outlines = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		outline(outlines, 100, 100, 40, Constants.PATHLEAF);
		if (reference) {
			outline(outlines, 10, 10, 20, Constants.PATHREFERENCE);
		}
		// Saved next to the photo with its .jpg suffix replaced by _path.png. The _area.png name
		// is derived the same way; the page writes that file later.
		path = Helpers.savePngFromExistingFile(outlines, filepath, "_path", ".jpg");
		area = filepath.replace(".jpg", "_area.png");
	}

	/**
	 * Draws the four sides of a size x size square, setting each corner twice; the inside holds
	 * (size - 2)² pixels.
	 */
	private static void outline(Bitmap picture, int left, int top, int size, int color) {
		for (int i = 0; i < size; i++) {
			picture.setPixel(left + i, top, color);
			picture.setPixel(left + i, top + size - 1, color);
			picture.setPixel(left, top + i, color);
			picture.setPixel(left + size - 1, top + i, color);
		}
	}

	/**
	 * The two file paths are added to whatever extras the caller put in. A visible save button
	 * means the page's background calculation has finished.
	 */
	private ActivityController<Page_Results> results(Intent intent) throws InterruptedException {
		ActivityController<Page_Results> controller = open(Page_Results.class,
				intent.putExtra("FilepathOriginal", filepath).putExtra("FilepathEdges", path));
		await(() -> controller.get().findViewById(R.id.saveResultButton).getVisibility() == View.VISIBLE);
		return controller;
	}

	private static String shownArea(Page_Results page) {
		return ((TextView) page.findViewById(R.id.textViewArea)).getText().toString();
	}

	@Test
	public void areaFromPixelLengthIsShownKeptAndSaved() throws Exception {
		traced(false);
		ActivityController<Page_Results> controller = results(intent(Page_Results.class).putExtra("PixelLength", 0.1));
		// 1444 pixels * 0.1² cm² = 14.44 cm², shown with three decimals.
		assertEquals("Area: 14.440 cm²", shownArea(controller.get()));
		assertTrue(new File(area).exists());

		// The same area must still show after the page is recreated and refocused.
		controller.recreate().windowFocusChanged(true);
		Page_Results page = controller.get();
		assertEquals("Area: 14.440 cm²", shownArea(page));

		page.findViewById(R.id.saveResultButton).performClick();
		Intent save = next(page);
		assertEquals(Page_Save_Result.class.getName(), save.getComponent().getClassName());
		// The area is passed on as a double, with the paths of both pictures so the save page can
		// handle them.
		assertEquals(14.44, save.getDoubleExtra("valueArea", 0), 1e-9);
		assertEquals(path, save.getStringExtra("filepathPath"));
		assertEquals(area, save.getStringExtra("filepathArea"));
	}

	@Test
	public void areaFromReferenceIsShownOnceItsSizeIsTyped() throws Exception {
		traced(true);
		prefs().edit().putInt("methodSize", Constants.REFERENCE).commit();
		ActivityController<Page_Results> controller = results(intent(Page_Results.class)
				.putExtra("ReferenceAreaWidth", 50f).putExtra("ReferenceAreaHeight", 50f));
		// Turned before the reference size is typed, the page asks for it again.
		controller.recreate().windowFocusChanged(true);
		await(() -> controller.get().findViewById(R.id.saveResultButton).getVisibility() == View.VISIBLE);
		Page_Results page = controller.get();
		Button save = page.findViewById(R.id.saveResultButton);
		// Without a reference area typed, the button asks for it, and the empty entry is rejected
		// with the field left open. With "4", 1444 * 4 / 324 ≈ 17.827 cm².
		assertEquals("Set reference cm²", save.getText().toString());
		save.performClick();
		EditText reference = page.findViewById(R.id.inputArea);
		assertEquals(View.VISIBLE, reference.getVisibility());
		type(reference, "");
		assertEquals("Please enter the reference area in cm²!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, reference.getVisibility());
		type(reference, "4");
		// 1444 leaf pixels at 4 cm² for 324 reference pixels
		assertEquals("Area: 17.827 cm²", shownArea(page));
		assertEquals("Save result", save.getText().toString());
	}

	@Test
	public void temporaryPicturesAreKeptOnlyWhenAsked() throws Exception {
		traced(false);
		// With the default preferences, leaving through the options button deletes both the
		// outline and the filled picture.
		results(intent(Page_Results.class).putExtra("PixelLength", 0.1)).get().findViewById(R.id.optionsButton).performClick();
		assertFalse(new File(path).exists());
		assertFalse(new File(area).exists());

		traced(false);
		// keepPath keeps only the outline; the filled picture is still deleted.
		prefs().edit().putBoolean("keepPath", true).commit();
		Page_Results page = results(intent(Page_Results.class).putExtra("PixelLength", 0.1)).get();
		page.findViewById(R.id.newPhotoButton).performClick();
		assertEquals(Page_Take_Photo.class.getName(), next(page).getComponent().getClassName());
		assertTrue(new File(path).exists());
		assertFalse(new File(area).exists());
	}

	@Test
	public void leafOpenToTheBorderIsNotCounted() throws Exception {
		traced(false);
		Bitmap outlines = Helpers.openPhoto(path);
		// Erases the right side of the leaf's square (x = 139, between its corners) and extends
		// the top and bottom edges to x = 319. The fill then runs out to the photo's border.
		for (int y = 101; y < 139; y++) {
			outlines.setPixel(139, y, 0);	// open the leaf's right side ...
		}
		for (int x = 140; x < WIDTH; x++) {
			outlines.setPixel(x, 100, Constants.PATHLEAF);	// ... to the photo's border
			outlines.setPixel(x, 139, Constants.PATHLEAF);
		}
		path = Helpers.savePngFromExistingFile(outlines, filepath, "_path", ".jpg");
		Area leaf = new Area();
		String error = "Oops, i reached the end of the photo and thought i was inside the leaf!";
		// The open outline gives this error text, and the area stays 0.
		assertEquals(error, leaf.calculateArea(path, null, 0, false));
		leaf.setPixelLength(1);
		assertEquals(0, leaf.getAreaFromLength(), 0);

		// The same error must be shown just once, even though the window regains the focus.
		openRefocused(Page_Results.class, intent(Page_Results.class)
				.putExtra("FilepathOriginal", filepath).putExtra("FilepathEdges", path).putExtra("PixelLength", 0.1));
		assertEquals(1, toastsTold());
		assertEquals(error, ShadowToast.getTextOfLatestToast());
	}
}
