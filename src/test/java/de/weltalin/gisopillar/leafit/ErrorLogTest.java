/*
 * Adds two entries through ErrorLog.addEntry and reads back today's Errorlog file. It checks that
 * the device header comes first and appears only once, and that the entries follow in order, each
 * with a timestamp.
 */
package de.weltalin.gisopillar.leafit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * The error log of the day, with the device header first and a dated line per entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

	@Test
	public void entriesGoToTheDailyFileBelowOneHeader() throws Exception {
		startMain();
		assertTrue(ErrorLog.addEntry("first"));
		assertTrue(ErrorLog.addEntry("second"));

		File log = new File(Constants.APPFOLDERPATH, "Errorlog_" + Helpers.getDate("yyyy-MM-dd") + ".txt");
		List<String> lines = Files.readAllLines(log.toPath());
		assertTrue(lines.get(0).startsWith("Manufacturer: "));
		assertTrue(lines.contains("App version: 0.6"));
		assertTrue(lines.contains("Default orientation: Portrait"));
		// Two entries were added, but the header must have been written only once.
		assertEquals(1, lines.stream().filter(line -> line.startsWith("Manufacturer: ")).count());
		// Each entry is prefixed with a timestamp of the form "yyyy-MM-dd HH:mm:ss: ".
		String dated = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d: ";
		assertTrue(lines.get(lines.size() - 2).matches(dated + "first"));
		assertTrue(lines.get(lines.size() - 1).matches(dated + "second"));
	}
}
