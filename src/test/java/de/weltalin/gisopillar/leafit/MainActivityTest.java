/*
 * Tests the launcher page. Starting it creates the LeafIt folder on external storage, lists the
 * project subfolders after two fixed entries, and fills the size-method spinner. Choosing "- New
 * -" asks for a name and creates that folder. The chosen project and size method go into the
 * "LeafIt" preferences and are restored on the next start; with keepSettings off, the project is
 * neither restored nor stored. Each test builds its own files before startMain, because the lists
 * are read when the page starts.
 */
package de.weltalin.gisopillar.leafit;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * Start, choose or create a project, choose the size method, about.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The same folder that startMain stores as APPFOLDERPATH.
	 */
	private static File appFolder() {
		return new File(Environment.getExternalStorageDirectory(), "LeafIt");
	}

	@Test
	public void startMakesAppFolderAndListsProjectsAndMethods() throws Exception {
		// Made before the start so the list sees them: a folder, which becomes a project, and a
		// plain file, which must not be listed.
		assertTrue(new File(appFolder(), "plot1").mkdirs());
		assertTrue(new File(appFolder(), "notes.txt").createNewFile());
		MainActivity main = startMain();

		assertEquals(appFolder().getPath(), Constants.APPFOLDERPATH);
		// With "- None -" chosen, photos go into the app folder itself.
		assertEquals(Constants.APPFOLDERPATH, Constants.FOLDERPATH);
		Spinner projects = (Spinner) main.findViewById(R.id.spinnerProject);
		// Two fixed entries plus plot1; notes.txt is left out.
		assertEquals(3, projects.getCount());
		assertEquals("- None -", projects.getItemAtPosition(0));
		assertEquals("- New -", projects.getItemAtPosition(1));
		assertEquals("plot1", projects.getItemAtPosition(2));
		Spinner methods = (Spinner) main.findViewById(R.id.spinnerMethodSize);
		assertEquals(3, methods.getCount());
		// The spinner positions match the method constants, so a stored position selects the
		// method.
		assertEquals("Reference area", methods.getItemAtPosition(Constants.REFERENCE).toString());
		assertEquals("Cut line", methods.getItemAtPosition(Constants.NONDESTRUCTIVE).toString());
	}

	@Test
	public void startWithAFileInPlaceOfTheAppFolderListsNoProjects() throws Exception {
		// A file in place of the folder leaves only the two fixed entries.
		assertTrue(appFolder().getParentFile().isDirectory() && appFolder().createNewFile());
		Spinner projects = (Spinner) startMain().findViewById(R.id.spinnerProject);
		assertEquals(2, projects.getCount());
	}

	@Test
	public void newProjectIsMadeAndChosen() {
		MainActivity main = startMain();
		Spinner projects = (Spinner) main.findViewById(R.id.spinnerProject);
		EditText name = (EditText) main.findViewById(R.id.editText);
		assertEquals(View.GONE, name.getVisibility());

		// Position 1 is "- New -". It shows the name field prefilled with today's date; typing a
		// name and pressing Done creates the folder, selects it and hides the field again.
		projects.setSelection(1);
		idle();
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals(Helpers.getDate("yyyy-MM-dd"), name.getText().toString());
		type(name, "meadow");
		idle();

		assertEquals(View.GONE, name.getVisibility());
		assertEquals(Constants.APPFOLDERPATH + "/meadow", Constants.FOLDERPATH);
		assertTrue(new File(appFolder(), "meadow").isDirectory());
		assertEquals("meadow", projects.getSelectedItem());
	}

	@Test
	public void chosenProjectIsKeptOnlyWithKeepSettings() {
		assertTrue(new File(appFolder(), "plot1").mkdirs());
		Spinner projects = (Spinner) startMain().findViewById(R.id.spinnerProject);
		// Position 2 is plot1. Its index goes into lastUsedProject, and the next start selects it
		// again.
		projects.setSelection(2);
		idle();
		assertEquals(Constants.APPFOLDERPATH + "/plot1", Constants.FOLDERPATH);
		assertEquals(2, prefs().getInt("lastUsedProject", 0));
		assertEquals(2, ((Spinner) startMain().findViewById(R.id.spinnerProject)).getSelectedItemPosition());

		// With keepSettings off, the start ignores the stored index and a new choice is not stored
		// either.
		prefs().edit().putBoolean("keepSettings", false).putInt("lastUsedProject", 0).commit();
		projects = (Spinner) startMain().findViewById(R.id.spinnerProject);
		assertEquals(0, projects.getSelectedItemPosition());
		projects.setSelection(2);
		idle();
		assertEquals(0, prefs().getInt("lastUsedProject", 0));
	}

	@Test
	public void chosenMethodIsStored() {
		Spinner methods = (Spinner) startMain().findViewById(R.id.spinnerMethodSize);
		// The method index is stored under methodSize and restored on the next start.
		methods.setSelection(Constants.NONDESTRUCTIVE);
		idle();
		assertEquals(Constants.NONDESTRUCTIVE, prefs().getInt("methodSize", 0));
		assertEquals(Constants.NONDESTRUCTIVE, ((Spinner) startMain().findViewById(R.id.spinnerMethodSize)).getSelectedItemPosition());
	}

	@Test
	public void aboutShowsTheAppAndItsVersion() {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonAbout).performClick();
		// The about button starts Page_About; its first content view must name the app and its
		// version.
		Page_About about = open(Page_About.class, next(main)).get();
		ViewGroup content = about.findViewById(android.R.id.content);
		String text = ((TextView) content.getChildAt(0)).getText().toString();
		assertTrue(text, text.contains("LeafIt") && text.contains("0.6"));
	}
}
