/*
 * Robolectric tests of the preferences screen, opened from the main menu's settings entry. One
 * test edits each kind of preference and checks both the shown summaries and the stored values.
 * The password summary must stay a fixed text while the real password is stored. The other test
 * checks that typing a different login blanks five cached device keys and that retyping the same
 * login keeps them.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class Activity_SettingsTest {
	/**
	 * Keys of device data kept for the signed-in account; a change of login must blank every one
	 * of them.
	 */
	private static final String[] CACHED = {Constants.CURRENT_DEVICE, Constants.CURRENT_MULTIPLE_DEVICE,
		Constants.DEVICES_LIST, Constants.DEVICE_POSITION, Constants.MULTIPLE_DEVICES_POSITION};

	/**
	 * Field initializers run once per test instance, so each test starts with a freshly opened
	 * screen and its own prefs handle.
	 */
	private Activity_Settings settings = Ui.<Activity_Settings>fromMenu(R.id.btn_settings).get();
	private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

	private void type(String key, String text) {
		Ui.type(settings, key, text);
	}

	/**
	 * Opens the list preference's dialog, taps the item at index and then idles the main looper so
	 * the choice is saved and the summary redrawn before any assertion.
	 */
	private void choose(String key, int index) {
		Ui.click(settings, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CharSequence summary(String key) {
		return settings.findPreference(key).getSummary();
	}

	@Test
	public void valuesShowAsSummariesButThePasswordsStaysFixed() {
		assertEquals("10 сек.", summary(Constants.AUTO_UPDATE_POSITION));
		assertEquals("Email", summary(Constants.SIGNALLING_ALERT_TYPE));

		type(Constants.LOGIN, "ivanov");
		type(Constants.PASSWORD, "secret");
		// Index 5 of the update period list must give 1 мин. below, and index 2 of the alert type
		// list the custom entry.
		choose(Constants.AUTO_UPDATE_POSITION, 5);
		choose(Constants.SIGNALLING_ALERT_TYPE, 2);
		Ui.click(settings, Constants.OFFLINE_MAP);
		Ui.click(settings, Constants.SCREEN_ON);

		assertEquals("ivanov", summary(Constants.LOGIN));
		assertEquals(settings.getString(R.string.pref_passwd_summary), summary(Constants.PASSWORD));
		assertEquals("1 мин.", summary(Constants.AUTO_UPDATE_POSITION));
		assertEquals(settings.getString(R.string.signalling_alert_type_custom), summary(Constants.SIGNALLING_ALERT_TYPE));
		assertEquals(settings.getString(R.string.pref_offline_map_summary), summary(Constants.OFFLINE_MAP));
		assertEquals("secret", prefs.getString(Constants.PASSWORD, ""));
		assertEquals("1 мин.", prefs.getString(Constants.AUTO_UPDATE_POSITION, ""));
		assertEquals(true, prefs.getBoolean(Constants.OFFLINE_MAP, false));
		assertEquals(true, prefs.getBoolean(Constants.SCREEN_ON, false));
	}

	private void cacheDevices() {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : CACHED)
			editor.putString(key, "cached");
		editor.commit();
	}

	@Test
	public void anotherLoginEmptiesTheCachedDevicesAndTheSameKeepsThem() {
		type(Constants.LOGIN, "ivanov");
		cacheDevices();
		// The screen is reopened so it starts from the stored login; typing that same login again
		// must then count as no change.
		settings = Ui.<Activity_Settings>fromMenu(R.id.btn_settings).get();

		type(Constants.LOGIN, "ivanov");
		for (String key : CACHED)
			assertEquals(key, "cached", prefs.getString(key, null));

		type(Constants.LOGIN, "petrov");
		// Blanked keys must hold empty strings: with a null default, a removed key would return
		// null and fail.
		for (String key : CACHED)
			assertEquals(key, "", prefs.getString(key, null));
	}
}
