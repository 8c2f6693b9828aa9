/*
 * Tests the save page. It gets the area and the two temporary picture paths from the results page,
 * lets the user set a species and rename the photo, and appends a row to a CSV file in the project
 * folder. The file is today's date, a new file named by the user, or an existing one. A new file
 * gets the header first. The CSV page then reads the rows back. Each way out of the page deletes
 * the temporary pictures unless the matching keep option is set.
 */
package de.weltalin.gisopillar.leafit;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * The result is saved as a row of a CSV file, which the data page reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveResultTest {
	/**
	 * The first line of every new CSV file; the rows follow this column order.
	 */
	private static final String HEADER = "Project-ID,Photo-ID,Species,Leaf_Area_(cm2),Date,Time";
	private File path, area;

	/**
	 * Saves a photo and creates empty _path and _area files named after Constants.PHOTONAME, as
	 * the earlier pages would leave them. createNewFile fails the test if the files already exist.
	 */
	private Page_Save_Result saveResult() throws Exception {
		photo(picture(true, false));
		path = new File(Constants.FOLDERPATH, Constants.PHOTONAME + "_path.png");
		area = new File(Constants.FOLDERPATH, Constants.PHOTONAME + "_area.png");
		assertTrue(path.createNewFile() && area.createNewFile());
		return openSaveResult();
	}

	/**
	 * Passes the same area and paths that the results page would pass.
	 */
	private Page_Save_Result openSaveResult() {
		return open(Page_Save_Result.class, intent(Page_Save_Result.class).putExtra("valueArea", 14.44)
				.putExtra("filepathPath", path.getPath()).putExtra("filepathArea", area.getPath())).get();
	}

	private static List<String> lines(String csv) throws Exception {
		return Files.readAllLines(new File(Constants.FOLDERPATH, csv).toPath());
	}

	@Test
	public void resultIsSavedWithSpeciesAndRenamedPhotoAndShown() throws Exception {
		startMain();
		Page_Save_Result page = saveResult();
		String today = Helpers.getDate("yyyy-MM-dd");
		Spinner csvFiles = page.findViewById(R.id.csvfileSpinner);
		// With no CSV yet, today's date is preselected and "Edit" is second; with a file present,
		// the second entry is "New".
		assertEquals(today, csvFiles.getSelectedItem());
		assertEquals("Edit", csvFiles.getItemAtPosition(1));
		EditText editText = page.findViewById(R.id.editText);

		page.findViewById(R.id.textViewInsertSpecies).performClick();
		assertEquals(View.VISIBLE, editText.getVisibility());
		// The species is taken on Done. Typing a file name renames the photo on disk straight
		// away.
		type(editText, "Quercus robur");
		File photo = new File(Constants.FOLDERPATH, Constants.PHOTONAME + ".jpg");
		page.findViewById(R.id.textViewShowFilename).performClick();
		type(editText, "oak1");
		assertFalse(photo.exists());
		assertTrue(new File(Constants.FOLDERPATH, "oak1.jpg").exists());

		Button save = page.findViewById(R.id.saveButton);
		save.performClick();
		String date = ((TextView) page.findViewById(R.id.textViewShowDate)).getText().toString();
		String time = ((TextView) page.findViewById(R.id.textViewShowTime)).getText().toString();
		// The Project-ID is the CSV name without .csv. The area is written with one decimal (14.44
		// becomes 14.4), and date and time are the ones the page shows.
		assertEquals(Arrays.asList(HEADER, today + ",oak1,Quercus robur,14.4," + date + "," + time), lines(today + ".csv"));
		// After saving, the same button offers a new photo, and the options button appears.
		assertEquals("New photo", save.getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.optionsButton).getVisibility());

		page.findViewById(R.id.showCSVButton).performClick();
		Intent showCsv = next(page);
		assertEquals(path.getPath(), showCsv.getStringExtra("filepathPath"));
		Page_Show_CSV data = open(Page_Show_CSV.class, showCsv).get();
		TableLayout table = data.findViewById(R.id.tableLayout);
		// One header row plus the one saved row.
		assertEquals(2, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(1);
		assertEquals("Quercus robur", ((TextView) row.findViewById(R.id.viewSpecies)).getText().toString());
		assertEquals("14.4", ((TextView) row.findViewById(R.id.viewArea)).getText().toString());
		assertEquals(time, ((TextView) row.findViewById(R.id.viewTime)).getText().toString());

		// The second click starts the camera page and deletes both temporary pictures.
		save.performClick();
		assertEquals(Page_Take_Photo.class.getName(), next(page).getComponent().getClassName());
		assertFalse(path.exists());
		assertFalse(area.exists());
	}

	@Test
	public void newFileIsNamedAndExistingFileGetsRowsOnly() throws Exception {
		startMain();
		// An existing file with its header and one row.
		Files.write(new File(Constants.FOLDERPATH, "trees.csv").toPath(), Arrays.asList(HEADER, "trees,elm,Ulmus,3.0,01.01.2026,10:00"));
		Page_Save_Result page = saveResult();
		Spinner csvFiles = page.findViewById(R.id.csvfileSpinner);
		assertEquals("New", csvFiles.getItemAtPosition(1));
		csvFiles.setSelection(1);
		idle();
		// Choosing "New" and typing "shrubs" creates shrubs.csv with the header. The species is
		// empty, which leaves the empty field between the photo and the area.
		type((EditText) page.findViewById(R.id.editText), "shrubs");
		idle();
		page.findViewById(R.id.saveButton).performClick();
		assertEquals(HEADER, lines("shrubs.csv").get(0));
		assertTrue(lines("shrubs.csv").get(1).startsWith("shrubs," + Constants.PHOTONAME + ",,14.4,"));

		page = openSaveResult();
		csvFiles = page.findViewById(R.id.csvfileSpinner);
		// Selects trees.csv by its name, since its position depends on the listing.
		for (int i = 0; i < csvFiles.getCount(); i++) {
			if (csvFiles.getItemAtPosition(i).equals("trees.csv")) {
				csvFiles.setSelection(i);
			}
		}
		idle();
		page.findViewById(R.id.saveButton).performClick();
		List<String> trees = lines("trees.csv");
		// Only the row is appended: the old two lines plus one, with no second header.
		assertEquals(3, trees.size());
		assertTrue(trees.get(2).startsWith("trees," + Constants.PHOTONAME + ","));

		// keepArea keeps the filled picture; the outline is still deleted when leaving through the
		// options button.
		prefs().edit().putBoolean("keepArea", true).commit();
		page.findViewById(R.id.optionsButton).performClick();
		assertEquals(MainActivity.class.getName(), next(page).getComponent().getClassName());
		assertFalse(path.exists());
		assertTrue(area.exists());
	}

	@Test
	public void lastUsedFileThatIsGoneFallsBackToTheFirst() throws Exception {
		startMain();
		// A stored index past the end of the list falls back to position 0.
		prefs().edit().putInt("lastUsedCsv", 5).commit();
		Spinner csvFiles = saveResult().findViewById(R.id.csvfileSpinner);
		assertEquals(0, csvFiles.getSelectedItemPosition());
	}

	@Test
	public void pageOpenedWithoutAppFolderGoesToTheMainPage() {
		startMain();
		// With the folder paths null, the page finishes at once and starts the launcher instead.
		Constants.APPFOLDERPATH = null;
		Constants.FOLDERPATH = null;
		Page_Save_Result page = open(Page_Save_Result.class, intent(Page_Save_Result.class)).get();
		assertTrue(page.isFinishing());
		assertEquals(MainActivity.class.getName(), next(page).getComponent().getClassName());
	}
}
