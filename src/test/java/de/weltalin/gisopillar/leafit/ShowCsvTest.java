/*
 * Checks the page that lists CSV files from the app folder and its subfolders in a spinner and
 * shows the chosen file as table rows. Each test writes its files after startMain and then reaches
 * the page through the main screen's button with showData. The tests cover which files are listed,
 * how a data line fills the cells, the stored last choice, the text shown when there are no files,
 * and that switching between files doesn't leave them open.
 */
package de.weltalin.gisopillar.leafit;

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
import java.util.Collections;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * Every CSV of the app folder and its project folders is listed, the chosen one shown as a
 * table.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowCsvTest {

	private static Page_Show_CSV showData() {
		MainActivity main = startMain();
		main.findViewById(R.id.showCSVButton).performClick();
		return open(Page_Show_CSV.class, next(main)).get();
	}

	@Test
	public void csvFilesOfAllProjectsAreListedAndShown() throws Exception {
		startMain();
		File appFolder = new File(Constants.APPFOLDERPATH);
		File meadow = new File(appFolder, "meadow");
		// mkdir returns false for a folder that already exists, so both folders must be new; the
		// empty one shows that a folder with no CSV adds nothing to the list.
		assertTrue(meadow.mkdir() && new File(appFolder, "empty").mkdir());
		Files.write(new File(appFolder, "all.csv").toPath(), Collections.singletonList("Project-ID,Photo-ID"));
		// notes.txt is left out of the list, so only names ending in .csv count.
		Files.write(new File(appFolder, "notes.txt").toPath(), Collections.singletonList("-"));
		Files.write(new File(meadow, "meadow.csv").toPath(), Arrays.asList("Project-ID,Photo-ID,Species,Leaf_Area_(cm2),Date,Time",
				"meadow,p1,Trifolium,2.5,01.06.2026,12:00,extra"));

		Page_Show_CSV page = showData();
		Spinner csvFiles = page.findViewById(R.id.csvfileSpinner);
		assertEquals(2, csvFiles.getCount());
		assertEquals("all.csv", csvFiles.getItemAtPosition(0));
		assertEquals("meadow.csv", csvFiles.getItemAtPosition(1));
		TableLayout table = page.findViewById(R.id.tableLayout);
		// all.csv holds only its header line, and the table has one row.
		assertEquals(1, table.getChildCount());

		csvFiles.setSelection(1);
		idle();
		// meadow.csv adds one row for its data line, even though that line has a seventh field
		// with no header.
		assertEquals(2, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(1);
		assertEquals("meadow", ((TextView) row.findViewById(R.id.viewProjectID)).getText().toString());
		assertEquals("Trifolium", ((TextView) row.findViewById(R.id.viewSpecies)).getText().toString());
		assertEquals("12:00", ((TextView) row.findViewById(R.id.viewTime)).getText().toString());
		// lastReadCsv holds the spinner index of the file shown: 1 for meadow.csv.
		assertEquals(1, prefs().getInt("lastReadCsv", 0));

		page.findViewById(R.id.newPhotoButton).performClick();
		assertEquals(Page_Take_Photo.class.getName(), next(page).getComponent().getClassName());
	}

	@Test
	public void noCsvFileIsSaid() {
		Spinner csvFiles = showData().findViewById(R.id.csvfileSpinner);
		assertEquals(1, csvFiles.getCount());
		assertEquals("No Files available", csvFiles.getSelectedItem());
	}

	@Test
	public void shownFilesAreClosedAgain() throws Exception {
		startMain();
		for (String csv : new String[] {"a.csv", "b.csv"}) {
			Files.write(new File(Constants.APPFOLDERPATH, csv).toPath(), Collections.singletonList("Project-ID,Photo-ID"));
		}
		Spinner csvFiles = showData().findViewById(R.id.csvfileSpinner);
		int open = openFiles();
		// Twenty selections switch between index 1 and index 0, so each one reads a file again.
		for (int i = 1; i <= 20; i++) {
			csvFiles.setSelection(i % 2);
			idle();
		}
		// Fewer than ten new descriptors after twenty reads shows that a read doesn't keep its
		// file open.
		assertTrue(openFiles() - open < 10);
	}

	private static int openFiles() {
		// Counts this process's open file descriptors through the Linux /proc entries; list()
		// returns null where /proc doesn't exist.
		return new File("/proc/self/fd").list().length;
	}
}
