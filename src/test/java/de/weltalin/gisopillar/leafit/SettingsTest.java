/*
 * Drives the settings page and the debug options page through their check boxes and reads the
 * shared preferences after each click, so each assertion shows a box's value stored at once. The
 * tests open each page from the intent that the page before it fires, or from a fresh intent. The
 * keepSettings flag decides whether a page opened again keeps or clears the values stored before.
 */
package de.weltalin.gisopillar.leafit;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.weltalin.gisopillar.leafit.Pages.*;
import static org.junit.Assert.*;

/**
 * The settings and the debug options, each box stored when clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreStoredAndDebugModeShowsDebugOptions() {
		MainActivity main = startMain();
		main.findViewById(R.id.buttonSettings).performClick();
		Page_Settings settings = open(Page_Settings.class, next(main)).get();
		View debugOptions = settings.findViewById(R.id.buttonCustomDebug);
		// Debug options stay hidden while debugMode is off, as it is on a fresh start.
		assertEquals(View.GONE, debugOptions.getVisibility());

		settings.findViewById(R.id.checkBoxKeepPath).performClick();
		settings.findViewById(R.id.checkBoxKeepArea).performClick();
		settings.findViewById(R.id.cbDebugMode).performClick();
		SharedPreferences prefs = prefs();
		assertTrue(prefs.getBoolean("keepPath", false));
		assertTrue(prefs.getBoolean("keepArea", false));
		assertTrue(prefs.getBoolean("debugMode", false));
		// The same view reference turns visible once the debug box is clicked, without the page
		// being opened again.
		assertEquals(View.VISIBLE, debugOptions.getVisibility());

		debugOptions.performClick();
		// next(settings) returns the intent the last click fired: the debug button leads to the
		// debug page, and done leads back to the main activity.
		assertEquals(Page_Customize_Debug.class.getName(), next(settings).getComponent().getClassName());
		settings.findViewById(R.id.doneButton).performClick();
		assertEquals(MainActivity.class.getName(), next(settings).getComponent().getClassName());

		settings.findViewById(R.id.cbKeepSettings).performClick();
		// Reading false with a default of true shows that the box started checked and that one
		// click stored the unchecked value.
		assertFalse(prefs.getBoolean("keepSettings", true));
		// Without keepSettings the page resets the kept choices when it comes back.
		settings = open(Page_Settings.class, intent(Page_Settings.class)).get();
		// The page opened again shows the path box unchecked, and all three flags set earlier in
		// this test are cleared in storage too.
		assertFalse(((CheckBox) settings.findViewById(R.id.checkBoxKeepPath)).isChecked());
		assertFalse(prefs.getBoolean("keepPath", true));
		assertFalse(prefs.getBoolean("keepArea", true));
		assertFalse(prefs.getBoolean("debugMode", true));
	}

	@Test
	public void unkeepingPicturesStopsTheirLogs() {
		startMain();
		// Both keep flags and both log flags start true, so each click below unchecks a keep box.
		prefs().edit().putBoolean("keepPath", true).putBoolean("keepArea", true)
				.putBoolean("logAgent", true).putBoolean("logArea", true).commit();
		Page_Settings settings = open(Page_Settings.class, intent(Page_Settings.class)).get();
		settings.findViewById(R.id.checkBoxKeepPath).performClick();
		settings.findViewById(R.id.checkBoxKeepArea).performClick();
		// Unchecking the two keep boxes also clears both log flags, though no log box was touched.
		assertFalse(prefs().getBoolean("logAgent", true));
		assertFalse(prefs().getBoolean("logArea", true));
	}

	@Test
	public void debugOptionsAreStoredWithTheirCrossEffects() {
		startMain();
		Page_Customize_Debug debug = open(Page_Customize_Debug.class, intent(Page_Customize_Debug.class)).get();
		CheckBox edges = debug.findViewById(R.id.checkBoxEdge);
		SharedPreferences prefs = prefs();

		debug.findViewById(R.id.checkBoxGray).performClick();
		debug.findViewById(R.id.checkBoxBlur).performClick();
		assertTrue(prefs.getBoolean("saveGray", false));
		assertTrue(prefs.getBoolean("saveBlur", false));

		debug.findViewById(R.id.checkBoxLogAgent).performClick();
		// One click on logAgent also sets saveEdges and keepPath and checks the edges box on
		// screen.
		assertTrue(prefs.getBoolean("logAgent", false));
		assertTrue(prefs.getBoolean("saveEdges", false));
		assertTrue(prefs.getBoolean("keepPath", false));
		assertTrue(edges.isChecked());

		edges.performClick();
		// The link works the other way too: unchecking edges clears logAgent and unchecks its box.
		assertFalse(prefs.getBoolean("saveEdges", true));
		assertFalse(prefs.getBoolean("logAgent", true));
		assertFalse(((CheckBox) debug.findViewById(R.id.checkBoxLogAgent)).isChecked());

		debug.findViewById(R.id.checkBoxLogArea).performClick();
		assertTrue(prefs.getBoolean("logArea", false));
		// logArea likewise turns keepArea on.
		assertTrue(prefs.getBoolean("keepArea", false));

		debug.findViewById(R.id.doneButton).performClick();
		assertEquals(Page_Settings.class.getName(), next(debug).getComponent().getClassName());

		// Without keepSettings every debug option is cleared when the page comes back.
		prefs.edit().putBoolean("keepSettings", false).commit();
		debug = open(Page_Customize_Debug.class, intent(Page_Customize_Debug.class)).get();
		// With keepSettings false, the page opened again unchecks gray and clears saveGray and
		// logArea, which were set earlier in this test.
		assertFalse(((CheckBox) debug.findViewById(R.id.checkBoxGray)).isChecked());
		assertFalse(prefs.getBoolean("saveGray", true));
		assertFalse(prefs.getBoolean("logArea", true));
	}
}
