/*
 * Drives the edge detection page over synthetic photos from Pages.picture and checks its outputs:
 * the traced outline saved as <photo>_path.png, the order of labels on the results button, and the
 * extras of the intent handed to Page_Results. Other tests call ManualSize, Circumference and
 * Agent directly on small bitmaps. Every test first calls startMain, which creates the app folder
 * and sets FOLDERPATH; photo() saves into that folder. Background tracing counts as finished once
 * the results button becomes visible.
 */
package de.weltalin.gisopillar.leafit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * The outline is traced into <photo>_path.png, then the size is set by hand or the
 * reference goes straight to the results.
 */
@RunWith(RobolectricTestRunner.class)
public class EdgeDetectionTest {

	/**
	 * Passes the extras the page before would pass, then runs the main looper until the results
	 * button is visible. That is the sign that tracing is done, so callers can read _path.png
	 * right after this returns.
	 */
	private static Page_Edge_Detection detectEdges(String filepath, float referenceWidth, float referenceHeight) throws InterruptedException {
		Intent intent = intent(Page_Edge_Detection.class).putExtra("Filepath", filepath)
				.putExtra("ReferenceAreaWidth", referenceWidth).putExtra("ReferenceAreaHeight", referenceHeight);
		Page_Edge_Detection page = open(Page_Edge_Detection.class, intent).get();
		await(() -> page.findViewById(R.id.resultsButton).getVisibility() == View.VISIBLE);
		return page;
	}

	/**
	 * Counts pixels whose whole ARGB value equals color, so alpha must match too. A 320 x 240
	 * picture takes 76800 checks.
	 */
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
		// Must run first: it sets FOLDERPATH, which photo() below saves into.
		startMain();
		String filepath = photo(picture(true, false));
		Page_Edge_Detection page = detectEdges(filepath, 0, 0);
		String path = filepath.replace(".jpg", "_path.png");
		// No toast means the detection reported no error.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The outline is closed: filled, it holds the leaf's pixels, about PI * 70 * 50.
		Area area = new Area();
		// calculateArea returns null on success and an error text otherwise. With a pixel length
		// of 1 the area comes out in pixels: PI * 70 * 50 ≈ 10996, give or take 500.
		assertNull(area.calculateArea(path, null, 0, false));
		area.setPixelLength(1);
		assertEquals(Math.PI * 70 * 50, area.getAreaFromLength(), 500);

		// The one button steps through the manual size: "Set size" shows the measuring view, "Set
		// cm" then shows the input field, and after typing it reads "Get result".
		Button results = page.findViewById(R.id.resultsButton);
		assertEquals("Set size", results.getText().toString());
		results.performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.manualSize).getVisibility());
		assertEquals("Set cm", results.getText().toString());
		// Drawing places the measuring points, and the expected pixel length below depends on
		// them.
		draw(page);
		results.performClick();
		EditText centimeters = page.findViewById(R.id.inputSize);
		assertEquals(View.VISIBLE, centimeters.getVisibility());
		// type also presses Done, so the 5 cm are taken without another click.
		type(centimeters, "5");
		assertEquals("Get result", results.getText().toString());
		results.performClick();

		Intent result = next(page);
		assertEquals(Page_Results.class.getName(), result.getComponent().getClassName());
		assertEquals(filepath, result.getStringExtra("FilepathOriginal"));
		assertEquals(path, result.getStringExtra("FilepathEdges"));
		// The two points lie half the display height apart less their radii, a tenth of its width each.
		float line = (Constants.DISPLAYHEIGHT / 2f - Constants.DISPLAYWIDTH / 5f) * Constants.PHOTOWIDTH / Constants.VIEWHEIGHT;
		// The pixel length is the typed 5 cm divided by the line's length in photo pixels, matched
		// to 1e-4.
		assertEquals(5 / line, result.getDoubleExtra("PixelLength", 0), 1e-4);
	}

	@Test
	public void referenceAndLeafAreTracedWithTheDebugPicturesAndLog() throws Exception {
		startMain();
		// With REFERENCE as the size method there is no manual step, so the button shows "Get
		// result" at once and no PixelLength is passed on. The debug flags make the page save its
		// intermediate pictures, and logAgent writes the tracing steps to the log.
		prefs().edit().putInt("methodSize", Constants.REFERENCE).putBoolean("debugMode", true).putBoolean("saveGray", true)
				.putBoolean("saveBlur", true).putBoolean("saveEdges", true).putBoolean("logAgent", true).commit();
		String filepath = photo(picture(true, true));
		Page_Edge_Detection page = detectEdges(filepath, 100, 100);
		String path = filepath.replace(".jpg", "_path.png");
		// Leaf and reference are traced in different colours. The 40 x 40 square has a perimeter
		// of 156 pixels and the ellipse about 380, so these lower bounds ask for most of each
		// outline.
		assertTrue(pixels(path, Constants.PATHLEAF) > 300);
		assertTrue(pixels(path, Constants.PATHREFERENCE) > 100);
		for (String debug : new String[] {"_gray", "_blur1", "_blur2", "_edges"}) {
			assertTrue(debug, new File(filepath.replace(".jpg", debug + ".png")).exists());
		}
		// Reads today's error log, which the logAgent option fills with the start and end
		// messages.
		String log = log();
		assertTrue(log.contains("Starting at") && log.contains("I did it!"));

		Button results = page.findViewById(R.id.resultsButton);
		assertEquals("Get result", results.getText().toString());
		results.performClick();
		Intent result = next(page);
		assertEquals(path, result.getStringExtra("FilepathEdges"));
		// The reference size is forwarded unchanged, and the size comes from it instead of a pixel
		// length.
		assertEquals(100, result.getFloatExtra("ReferenceAreaWidth", 0), 0);
		assertFalse(result.hasExtra("PixelLength"));
	}

	@Test
	public void blackReferenceOnWhiteIsTracedRoundAndGivesTheArea() throws Exception {
		startMain();
		prefs().edit().putInt("methodSize", Constants.REFERENCE).commit();
		// Turns the picture white and recolours its dark pixels. Those inside x < 60 and y < 60
		// are the reference square (20..59) and become black; the leaf, which starts at x = 130,
		// becomes a second dark green. The exact comparison works because the bitmap is not yet
		// compressed.
		Bitmap picture = picture(true, true);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				boolean dark = picture.getPixel(x, y) == Color.rgb(30, 90, 30);
				picture.setPixel(x, y, !dark ? Color.WHITE : x < 60 && y < 60 ? Color.BLACK : Color.rgb(20, 90, 30));
			}
		}
		String filepath = photo(picture);
		Page_Edge_Detection page = detectEdges(filepath, 100, 90);
		assertTrue(pixels(filepath.replace(".jpg", "_path.png"), Constants.PATHREFERENCE) > 100);

		page.findViewById(R.id.resultsButton).performClick();
		Page_Results results = open(Page_Results.class, next(page)).get();
		await(() -> results.findViewById(R.id.saveResultButton).getVisibility() == View.VISIBLE);
		results.findViewById(R.id.saveResultButton).performClick();
		type(results.findViewById(R.id.inputArea), "4");
		// The regex strips everything but digits and points, including "²". The expected value is
		// 4 * 10996 / 1600 ≈ 27.5 cm², within 3.
		String area = ((TextView) results.findViewById(R.id.textViewArea)).getText().toString();
		// the leaf holds about 7 times the square's 1600 pixels
		assertEquals(4 * Math.PI * 70 * 50 / 1600, Double.parseDouble(area.replaceAll("[^0-9.]", "")), 3);
	}

	@Test
	public void photoWithoutLeafTellsTheErrorOnce() throws Exception {
		startMain();
		Bitmap edgeOnly = picture(false, false);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < 200 - x; y++) {
				// Fills every pixel with y < 200 - x, which gives one dark edge running from (0,
				// 200) to (200, 0), border to border, with no closed outline in it.
				edgeOnly.setPixel(x, y, 0xFF3C3C32);	// one slanted edge from border to border
			}
		}
		// Focus is gained, lost and gained again, yet the error must be shown only once.
		openRefocused(Page_Edge_Detection.class, intent(Page_Edge_Detection.class).putExtra("Filepath", photo(edgeOnly)));
		assertEquals(1, toastsTold());
		assertEquals("Damn, couldn't detect the surroundings! I was stuck!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptySizeIsNeitherTakenNorKeptIntoACrash() throws Exception {
		startMain();
		// An empty stored size must not be taken as the default value.
		prefs().edit().putString("inputSize", "").commit();
		Page_Edge_Detection page = detectEdges(photo(picture(true, false)), 0, 0);
		Button results = page.findViewById(R.id.resultsButton);
		results.performClick();
		draw(page);
		results.performClick();
		EditText centimeters = page.findViewById(R.id.inputSize);
		// An empty entry brings the prompt, and the field stays open for another try.
		type(centimeters, "");
		assertEquals("Please enter the size in cm!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, centimeters.getVisibility());
	}

	@Test
	public void measuredLineIsTheSameWhicheverWayThePointsLie() {
		startMain();
		ManualSize size = new ManualSize(RuntimeEnvironment.getApplication());
		size.initView(40, 20, 10, 100, 100, 10);
		size.setCentimeters(1);
		// The pixel length is read only after each draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		size.draw(canvas);
		double length = size.getPixelLength();
		// Swaps which point is upper and which is lower. The length must match the first one to
		// 1e-9, so it depends only on the distance between the points.
		size.setUpperPoint(100, 100);
		size.setLowerPoint(40, 20);
		size.draw(canvas);
		assertEquals(length, size.getPixelLength(), 1e-9);
	}

	@Test
	public void steepCutLineReachesItsLowerPoint() throws Exception {
		startMain();
		String filepath = photo(picture(false, false));
		Circumference leaf = new Circumference();
		assertNull(leaf.loadPhoto(filepath));
		// The line drops 180 pixels over 10 across. Its middle (105, 110) and its lower end (110,
		// 200) must both be white in _cutLine.png.
		leaf.drawCut(new float[] {100, 20}, new float[] {110, 200});
		Bitmap cut = Helpers.openPhoto(filepath.replace(".jpg", "_cutLine.png"));
		assertEquals(Color.WHITE, cut.getPixel(105, 110));
		assertEquals(Color.WHITE, cut.getPixel(110, 200));
	}

	private static String log() throws Exception {
		// The log file is named after today's date in the app folder, the same file ErrorLogTest
		// reads.
		return new String(Files.readAllBytes(new File(Constants.APPFOLDERPATH, "Errorlog_" + Helpers.getDate("yyyy-MM-dd") + ".txt").toPath()));
	}

	/**
	 * Hands the Agent an edge bitmap directly, without any photo on disk.
	 */
	private static Agent agent(Bitmap edges) {
		Agent agent = new Agent();
		agent.setPhoto(edges);
		return agent;
	}

	private static Bitmap dark(int size) {
		Bitmap edges = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// An all-black bitmap; tests draw white edge pixels onto it.
		edges.eraseColor(Color.BLACK);
		return edges;
	}

	@Test
	public void agentClosesItsWalkOnTheStartPixel() {
		startMain();
		// A square outline from 10 to 50 on all four sides. Starting at (10, 45) on its left side,
		// the walk must go round and end on its start pixel, which returns null.
		Bitmap ring = dark(60);
		for (int i = 10; i <= 50; i++) {
			ring.setPixel(i, 10, Color.WHITE);
			ring.setPixel(i, 50, Color.WHITE);
			ring.setPixel(10, i, Color.WHITE);
			ring.setPixel(50, i, Color.WHITE);
		}
		assertNull(agent(ring).findObject(10, 45, Constants.PATHLEAF, false));
	}

	@Test
	public void agentTurnsTowardsTheOnlyBrightSide() throws Exception {
		startMain();
		Bitmap edges = dark(40);
		edges.setPixel(20, 29, Color.rgb(100, 100, 100));	// dim, straight ahead
		edges.setPixel(22, 29, Color.WHITE);	// bright, ahead on the right: the agent steps there, then sees only the dim one
		// null means the walk ended without an error. The log must record the switch of direction.
		assertNull(agent(edges).findObject(20, 30, Constants.PATHLEAF, true));
		String log = log();
		assertTrue(log, log.contains("Switched to l"));
	}
}
