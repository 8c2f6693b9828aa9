package de.weltalin.gisopillar.leafit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * Job 9: the outline is traced into <photo>_path.png, then the size is set by hand or the
 * reference goes straight to the results.
 */
@RunWith(RobolectricTestRunner.class)
public class EdgeDetectionTest {

	private static Page_Edge_Detection detectEdges(String filepath, float referenceWidth, float referenceHeight) throws InterruptedException {
		Intent intent = intent(Page_Edge_Detection.class).putExtra("Filepath", filepath)
				.putExtra("ReferenceAreaWidth", referenceWidth).putExtra("ReferenceAreaHeight", referenceHeight);
		Page_Edge_Detection page = open(Page_Edge_Detection.class, intent).get();
		await(() -> page.findViewById(R.id.resultsButton).getVisibility() == View.VISIBLE);
		return page;
	}

	private static int pixels(String filepath, int color) {
		Bitmap picture = Helpers.openPhoto(filepath);
		int count = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				count += picture.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void outlineIsTracedAndSizeIsSetByHand() throws Exception {
		startMain();
		String filepath = photo(picture(true, false));
		Page_Edge_Detection page = detectEdges(filepath, 0, 0);
		String path = filepath.replace(".jpg", "_path.png");
		assertNull(ShadowToast.getTextOfLatestToast());
		// The outline is closed: filled, it holds the leaf's pixels, about PI * 70 * 50.
		Area area = new Area();
		assertNull(area.calculateArea(path, null, 0, false));
		area.setPixelLength(1);
		assertEquals(Math.PI * 70 * 50, area.getAreaFromLength(), 500);

		Button results = page.findViewById(R.id.resultsButton);
		assertEquals("Set size", results.getText().toString());
		results.performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.manualSize).getVisibility());
		assertEquals("Set cm", results.getText().toString());
		draw(page);
		results.performClick();
		EditText centimeters = page.findViewById(R.id.inputSize);
		assertEquals(View.VISIBLE, centimeters.getVisibility());
		type(centimeters, "5");
		assertEquals("Get result", results.getText().toString());
		results.performClick();

		Intent result = next(page);
		assertEquals(Page_Results.class.getName(), result.getComponent().getClassName());
		assertEquals(filepath, result.getStringExtra("FilepathOriginal"));
		assertEquals(path, result.getStringExtra("FilepathEdges"));
		// The two points lie half the display height apart less their radii, a tenth of its width each.
		float line = (Constants.DISPLAYHEIGHT / 2f - Constants.DISPLAYWIDTH / 5f) * Constants.PHOTOWIDTH / Constants.VIEWHEIGHT;
		assertEquals(5 / line, result.getDoubleExtra("PixelLength", 0), 1e-4);
	}

	@Test
	public void referenceAndLeafAreTracedWithTheDebugPicturesAndLog() throws Exception {
		startMain();
		prefs().edit().putInt("methodSize", Constants.REFERENCE).putBoolean("debugMode", true).putBoolean("saveGray", true)
				.putBoolean("saveBlur", true).putBoolean("saveEdges", true).putBoolean("logAgent", true).commit();
		String filepath = photo(picture(true, true));
		Page_Edge_Detection page = detectEdges(filepath, 100, 100);
		String path = filepath.replace(".jpg", "_path.png");
		assertTrue(pixels(path, Constants.PATHLEAF) > 300);
		assertTrue(pixels(path, Constants.PATHREFERENCE) > 100);
		for (String debug : new String[] {"_gray", "_blur1", "_blur2", "_edges"}) {
			assertTrue(debug, new File(filepath.replace(".jpg", debug + ".png")).exists());
		}
		String log = new String(Files.readAllBytes(new File(Constants.APPFOLDERPATH, "Errorlog_" + Helpers.getDate("yyyy-MM-dd") + ".txt").toPath()));
		assertTrue(log.contains("Starting at") && log.contains("I did it!"));

		Button results = page.findViewById(R.id.resultsButton);
		assertEquals("Get result", results.getText().toString());
		results.performClick();
		Intent result = next(page);
		assertEquals(path, result.getStringExtra("FilepathEdges"));
		assertEquals(100, result.getFloatExtra("ReferenceAreaWidth", 0), 0);
		assertFalse(result.hasExtra("PixelLength"));
	}

	@Test
	public void photoWithoutLeafTellsTheError() throws Exception {
		startMain();
		Bitmap edgeOnly = picture(false, false);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < 100; y++) {
				edgeOnly.setPixel(x, y, 0xFF3C3C32);
			}
		}
		String filepath = photo(edgeOnly);
		detectEdges(filepath, 0, 0);
		assertEquals("Damn, couldn't detect the surroundings! I was stuck!", ShadowToast.getTextOfLatestToast());
	}
}
