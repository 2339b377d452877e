/*
 * Robolectric tests of the start menu. The first start writes default preferences but keeps an
 * alert type already stored. Each of the four button and label pairs greys its label and starts
 * its own screen, and a pause and resume turns the label black again. After a landscape
 * configuration change, the activity binds a horizontal layout whose labels still work. ENTRIES,
 * SCREENS and LABELS are parallel arrays indexed by entry.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class Activity_MainTest {
	/**
	 * Each row pairs a button id with its label id; row i belongs with SCREENS[i] and LABELS[i],
	 * so the three arrays must keep one order.
	 */
	private static final int[][] ENTRIES = {
		{R.id.btn_signalling, R.id.text_signalling}, {R.id.btn_viewer, R.id.text_viewer},
		{R.id.btn_info, R.id.text_info}, {R.id.btn_settings, R.id.text_settings}};
	private static final Class<?>[] SCREENS = {
		Activity_Signalling.class, Activity_Viewer.class, Activity_Instruction.class, Activity_Settings.class};
	private static final String[] LABELS = {"Охрана", "Наблюдение", "Помощь", "Настройки"};

	@Test
	public void firstStartSeedsPreferencesAndShowsFourLabelledEntries() {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(main);
		// The defaults are compared as exact stored strings, so rewording the seeded values fails
		// here.
		assertEquals("Email", settings.getString(Constants.SIGNALLING_ALERT_TYPE, ""));
		assertEquals("10 сек.", settings.getString(Constants.AUTO_UPDATE_POSITION, ""));
		for (int i = 0; i < ENTRIES.length; i++)
			assertEquals(LABELS[i], ((TextView) main.findViewById(ENTRIES[i][1])).getText().toString());
	}

	@Test
	public void seedingKeepsAnExistingChoice() {
		// commit writes synchronously, so the value is in place before the activity's first-start
		// seeding reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Constants.SIGNALLING_ALERT_TYPE, "SMS").commit();
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		assertEquals("SMS", PreferenceManager.getDefaultSharedPreferences(main).getString(Constants.SIGNALLING_ALERT_TYPE, ""));
	}

	@Test
	public void eachButtonAndLabelGreysTheLabelAndOpensItsScreen() {
		ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
		Activity_Main main = controller.get();
		for (int i = 0; i < ENTRIES.length; i++) {
			// Both the button and its label are clicked in turn, so every entry is checked twice.
			for (int view : ENTRIES[i]) {
				TextView label = (TextView) main.findViewById(ENTRIES[i][1]);
				main.findViewById(view).performClick();
				assertEquals(Color.GRAY, label.getCurrentTextColor());
				// getNextStartedActivity removes the recorded intent it returns, so each click's
				// intent is checked once and can't satisfy a later iteration.
				assertEquals(SCREENS[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
				// The pause and resume of the menu must set the greyed label back to black before
				// the next click.
				controller.pause().resume();
				assertEquals(Color.BLACK, label.getCurrentTextColor());
			}
		}
	}

	@Test
	public void turningTheDeviceRebindsTheOtherLayout() {
		ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
		// The +land qualifier makes the recreated activity inflate the landscape layout; the
		// copied Configuration carries that orientation into configurationChange.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(controller.get().getResources().getConfiguration());
		controller.configurationChange(land);
		Activity_Main main = controller.get();

		// The root is taken two parents above the viewer button, so the test depends on that
		// nesting in the landscape layout.
		LinearLayout root = (LinearLayout) main.findViewById(R.id.btn_viewer).getParent().getParent();
		assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
		main.findViewById(R.id.text_viewer).performClick();
		assertEquals(Color.GRAY, ((TextView) main.findViewById(R.id.text_viewer)).getCurrentTextColor());
		assertEquals(Activity_Viewer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
