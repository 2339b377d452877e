/*
 * Robolectric tests of the single-tracker alarm screen; server() runs once before every test of
 * the class. The tests choose a tracker from the device list and check its marker colour, info
 * panel and map centre. They set and delete alert zones and check that the zones persist on the
 * server and are drawn again when the screen reopens. They also map each kind of answer, including
 * non-JSON and null answers, to its toast. Shared preferences hold the login, password, alert type
 * and current tracker, and several tests rewrite them between steps so that the next request fails
 * in a chosen way.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class Activity_SignallingTest {
	/**
	 * The application's default preferences: the tests read the screen's choices from them and
	 * write settings that the screen's next request picks up.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void server() {
		Ui.server();
	}

	private static Activity_Signalling open(String login, String password) {
		return Ui.open(R.id.btn_signalling, login, password);
	}

	/** Chooses the tracker in the device list and waits for its position and zone. */
	private static void choose(Activity_Signalling s, String code) {
		// The list must arrive before its rows exist, so one wait sits between the click and the
		// tap; the second wait covers the position and zone requests that the tap starts.
		s.findViewById(R.id.signalling_btn_select_device).performClick();
		Ui.awaitProgress(s);
		Ui.tapRow(Ui.rowOf(code));
		Ui.awaitProgress(s);
	}

	/** Sets a zone of the size at this row of the zone list. */
	private static void setZone(Activity_Signalling s, int size) {
		s.findViewById(R.id.set_signalling).performClick();
		// Row 0 of the zone list is its title, as theTitlesOfTheSizeAndAlertTypeListsChooseNothing
		// shows, so sizes start at row 1.
		Ui.tapRow(size);
		Ui.awaitProgress(s);
	}

	private static MapView map(Activity_Signalling s) {
		return (MapView) s.findViewById(R.id.signalling_mapview);
	}

	private static OverlayItem_Zone zone(Activity_Signalling s) {
		// Only the first zone overlay and its first item are looked at; null means no zone is
		// drawn, which several tests assert.
		for (Overlay o : map(s).getOverlays())
			if (o instanceof Overlay_ZoneArea)
				return ((Overlay_ZoneArea) o).getItem(0);
		return null;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertCorners(OverlayItem_Zone zone, double lat_tl, double lon_tl, double lat_rb, double lon_rb) {
		GeoPoint tl = zone.GetTopLeft(), rb = zone.GetRightBottom();
		// Corners are read in microdegrees and turned back to degrees; the 2e-6 tolerance absorbs
		// the E6 rounding of each coordinate.
		assertEquals(lat_tl, tl.getLatitudeE6() / 1e6, 2e-6);
		assertEquals(lon_tl, tl.getLongitudeE6() / 1e6, 2e-6);
		assertEquals(lat_rb, rb.getLatitudeE6() / 1e6, 2e-6);
		assertEquals(lon_rb, rb.getLongitudeE6() / 1e6, 2e-6);
	}

	/** A request to the server from elsewhere, as another phone of the account would make it. */
	private static String post(String url, String form) throws Exception {
		// setDoOutput makes the connection send the form as a POST body; the whole answer is then
		// read back as UTF-8 text.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// try-with-resources closes the answer stream even if reading it throws.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void choosingATrackerShowsItAndItsMarkerColouredByState() {
		Activity_Signalling s = open("ivanov", "secret");
		// codes[i] pairs with colours[i]: the three trackers must be drawn with the green, yellow
		// and red marker images in that order.
		String[] codes = {"100001", "100002", "100003"};
		int[] colours = {R.drawable.sh_green, R.drawable.sh_yellow, R.drawable.sh_red};
		for (int i = 0; i < codes.length; i++) {
			choose(s, codes[i]);
			assertEquals(codes[i], prefs.getString(Constants.CURRENT_DEVICE, ""));
			assertEquals(1, Ui.markers(map(s)).size());
			// getCreatedFromResId gives the drawable resource the marker image was built from, so
			// the colour is checked by resource id.
			assertEquals(colours[i], shadowOf(Ui.markers(map(s)).getItem(0).getMarker(0)).getCreatedFromResId());
		}
		// These fields follow the last tracker chosen in the loop, 100003.
		assertEquals("Дача", Ui.text(s.getWindow(), R.id.signalling_device_name_text));
		assertEquals("GT-02", Ui.text(s.getWindow(), R.id.signalling_device_model_text));
		assertEquals("petrov", Ui.text(s.getWindow(), R.id.signalling_device_user_text));
		// A tolerance of 1e-4 degrees, about 11 m of latitude, allows for the map centre being
		// kept in E6 units.
		assertEquals(55.833333, map(s).getMapCenter().getLatitudeE6() / 1e6, 1e-4);
		assertEquals(37.512345, map(s).getMapCenter().getLongitudeE6() / 1e6, 1e-4);

		// the list comes from the cache now, with the current tracker marked; its button fetches it anew
		s.findViewById(R.id.signalling_btn_select_device).performClick();
		// The cached dialog is kept so the test can show that the refresh replaced it.
		Dialog cached = ShadowDialog.getLatestDialog();
		ListView rows = Ui.list();
		assertTrue(((RadioButton) rows.getAdapter().getView(Ui.rowOf("100003"), null, rows).findViewById(R.id.radio_selected)).isChecked());
		// The refresh button sits in row 0 of the list; after the fetch, the cached dialog must be
		// closed and a new one showing with a count of 5.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_refresh_clubs_list).performClick();
		Ui.awaitProgress(s);
		assertFalse(cached.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(5, Ui.list().getCount());
	}

	@Test
	public void tappingTheMarkerOpensItsInfoPanel() {
		Activity_Signalling s = open("ivanov", "secret");
		choose(s, "100001");
		Ui.tap(map(s));

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Машина", Ui.text(info.getWindow(), R.id.device_name_text));
		assertEquals("55.7559", Ui.text(info.getWindow(), R.id.text_lat));
		assertEquals("37.6177", Ui.text(info.getWindow(), R.id.text_lon));
		assertEquals("16.12.2026 10:15:00", Ui.text(info.getWindow(), R.id.text_date));
		assertEquals("87%", Ui.text(info.getWindow(), R.id.text_battery));
		assertEquals(string(R.string.device_info_on), Ui.text(info.getWindow(), R.id.text_tracker));
		assertEquals("42 " + string(R.string.device_info_spd), Ui.text(info.getWindow(), R.id.text_speed));
		// rest[i] is the text expected in view ids[i], so both arrays keep the same order.
		String[] rest = {"90", "156", "250", "01", "7700", "12345"};
		int[] ids = {R.id.text_azimuth, R.id.text_altitude, R.id.text_mcc, R.id.text_mnc, R.id.text_lac, R.id.text_cellid};
		for (int i = 0; i < ids.length; i++)
			assertEquals(rest[i], Ui.text(info.getWindow(), ids[i]));
	}

	@Test
	public void aTrackerWithNoPositionGivesTheErrorToast() {
		Activity_Signalling s = open("ivanov", "secret");
		// Tracker 100005 is expected to have no position, so choosing it must give the position
		// error and leave the map without markers.
		choose(s, "100005");
		assertEquals(string(R.string.signalling_error_device_position), toast());
		assertEquals(0, Ui.markers(map(s)).size());
	}

	@Test
	public void aZoneSetAroundTheTrackerIsStoredAndDrawnAgainOnReopening() {
		Activity_Signalling s = open("ivanov", "secret");
		choose(s, "100002");
		setZone(s, 1);
		assertEquals(string(R.string.signalling_zone_added), toast());
		// Size row 1 spans 0.0023 degrees of latitude and 0.0045 of longitude each side of the
		// tracker, with top-left to the north-west; for example, the top-left latitude is
		// 55.751244 + 0.0023 = 55.753544.
		assertCorners(zone(s), 55.751244 + 0.0023, 37.618423 - 0.0045, 55.751244 - 0.0023, 37.618423 + 0.0045);

		// A new screen instance must load the stored zone again, so a zone kept only in the old
		// instance would not pass.
		s = open("ivanov", "secret");
		assertCorners(zone(s), 55.751244 + 0.0023, 37.618423 - 0.0045, 55.751244 - 0.0023, 37.618423 + 0.0045);
	}

	@Test
	public void deletingTheZoneRemovesItHereAndOnTheServer() {
		Activity_Signalling s = open("ivanov", "secret");
		choose(s, "100001");
		setZone(s, 3);
		// Size row 3 is wider: 0.014 degrees of latitude and 0.027 of longitude each side of
		// tracker 100001.
		assertCorners(zone(s), 55.755814 + 0.014, 37.617635 - 0.027, 55.755814 - 0.014, 37.617635 + 0.027);

		s.findViewById(R.id.delete_signalling).performClick();
		Ui.awaitProgress(s);
		assertEquals(string(R.string.signalling_zone_deleted), toast());
		assertNull(zone(s));
		// A freshly opened screen finding no zone shows the deletion reached the server, not just
		// this map.
		assertNull(zone(open("ivanov", "secret")));
	}

	@Test
	public void eachAnswerOfTheServerShowsItsToastAndOnlyStoredZonesAreDrawn() {
		// Columns 4 and 5 are written only after the tracker was chosen, so they affect only the
		// zone request; choosing still succeeds with the first login.
		String[][] cases = { // login, password, tracker, alert type, login and password at the time of the request
			{"petrov", "qwerty", "100003", "Email", "petrov", "qwerty"},
			{"sidorov", "12345", "100004", "SMS", "sidorov", "12345"},
			{"sidorov", "12345", "100004", "Email", "sidorov", "12345"}, // no phone needed for Email
			{"ivanov", "secret", "100001", "Email", "ivanov", "wrong"},
			{"ivanov", "secret", "100001", "Email", "sidorov", "12345"}};
		// toasts[i] and drawn[i] are the outcome of cases[i]; a zone must be drawn in the first
		// three cases, even though the first two toast an error, and must not be drawn in the last
		// two.
		int[] toasts = {R.string.signalling_error_zone_not_money, R.string.signalling_error_zone_not_number,
			R.string.signalling_zone_added, R.string.signalling_error_zone_login, R.string.signalling_error_zone__base};
		boolean[] drawn = {true, true, true, false, false};
		for (int i = 0; i < cases.length; i++) {
			Activity_Signalling s = open(cases[i][0], cases[i][1]);
			choose(s, cases[i][2]);
			prefs.edit().putString(Constants.SIGNALLING_ALERT_TYPE, cases[i][3])
					.putString(Constants.LOGIN, cases[i][4]).putString(Constants.PASSWORD, cases[i][5]).commit();
			setZone(s, 1);
			assertEquals(string(toasts[i]), toast());
			assertEquals(drawn[i], zone(s) != null);
		}
	}

	@Test
	public void theAskTypeOffersEmailOrSmsBeforeTheSizes() {
		Activity_Signalling s = open("sidorov", "12345");
		// Storing the custom entry's text as the alert type makes the zone button offer a type
		// list before the sizes.
		prefs.edit().putString(Constants.SIGNALLING_ALERT_TYPE, string(R.string.signalling_alert_type_custom)).commit();
		choose(s, "100004");
		s.findViewById(R.id.set_signalling).performClick();
		// The type list has three rows, a title row followed by the two types, so row 2 picks SMS.
		assertEquals(3, Ui.list().getCount());
		Ui.tapRow(2); // SMS
		assertEquals(string(R.string.signalling_get_zone_size), Ui.text(ShadowDialog.getLatestDialog().getWindow(), R.id.simple_title_text));
		Ui.tapRow(1);
		Ui.awaitProgress(s);
		// Tracker 100004 with SMS must end in the no-number error.
		assertEquals(string(R.string.signalling_error_zone_not_number), toast());
	}

	@Test
	public void theTitlesOfTheSizeAndAlertTypeListsChooseNothing() {
		Activity_Signalling s = open("sidorov", "12345");
		choose(s, "100004");
		s.findViewById(R.id.set_signalling).performClick();
		// Row 0 of the size list is its title: tapping it must send nothing, so no toast appears
		// and the list stays open.
		Ui.tapRow(0);
		Ui.awaitProgress(s);
		// getTextOfLatestToast returns null because no toast has been shown in this test.
		assertNull(toast()); // no zone was sent
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		prefs.edit().putString(Constants.SIGNALLING_ALERT_TYPE, string(R.string.signalling_alert_type_custom)).commit();
		s.findViewById(R.id.set_signalling).performClick();
		Dialog types = ShadowDialog.getLatestDialog();
		Ui.tapRow(0);
		// The same dialog still being the latest shows that tapping the type list's title opened
		// no size list.
		assertSame(types, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anAnswerThatIsNoJsonOrNoneAtAllGivesItsToast() {
		Activity_Signalling s = open("ivanov", "secret");
		// An HTML error page, which can't be parsed as JSON.
		String page = "<html><body>502 Bad Gateway</body></html>";
		// The handlers are called directly with the bad answer, so the toast each one gives for
		// unparsable input is checked without any request.
		s.processFinish(page);
		assertEquals(string(R.string.signalling_error_update_devices), toast());
		s.new TaskGetDevicesPosition().onPostExecute(page);
		assertEquals(string(R.string.signalling_error_device_position), toast());
		s.new TaskSetGeoZone().onPostExecute(null); // as a timeout leaves it
		assertEquals(string(R.string.signalling_error_zone_connection), toast());
	}

	@Test
	public void updateReloadsThePositionAndTheZone() throws Exception {
		Activity_Signalling s = open("ivanov", "secret");
		choose(s, "100003");
		// The zone is written by a separate request, with the bounds as top-left latitude and
		// longitude followed by right-bottom latitude and longitude, joined by semicolons; the
		// answer must be 1000.
		assertEquals("1000", post("https://geoserver.example/viewer_set_alarm.php",
				"username=ivanov&pass=secret&code=100003&type=1&b=55.84;37.50;55.82;37.52"));
		// Clearing the markers first makes the later count of 1 prove that the update reloaded the
		// position.
		Ui.markers(map(s)).Clear();

		s.findViewById(R.id.update_data).performClick();
		Ui.awaitProgress(s);
		assertEquals(1, Ui.markers(map(s)).size());
		// The corners must match the bounds sent above, so the update also reloaded the zone
		// written outside the screen.
		assertCorners(zone(s), 55.84, 37.50, 55.82, 37.52);
	}

	@Test
	public void aWrongLoginShowsItsToasts() {
		Activity_Signalling s = open("petrov", "wrong");
		s.findViewById(R.id.signalling_btn_select_device).performClick();
		Ui.awaitProgress(s);
		assertEquals(string(R.string.signalling_error_update_devices), toast());

		s = open("ivanov", "secret");
		choose(s, "100001");
		// Only the stored password changes, after choosing, so the update is the first request to
		// fail and must give the login error.
		prefs.edit().putString(Constants.PASSWORD, "wrong").commit();
		s.findViewById(R.id.update_data).performClick();
		Ui.awaitProgress(s);
		assertEquals(string(R.string.signalling_error_zone_login), toast());
	}

	@Test
	public void theMenuOpensSettingsAndHelpAndTheZoomButtonsShowWhileTouched() {
		Activity_Signalling s = open("ivanov", "secret");
		Ui.assertMenuOpensSettingsAndHelp(s, 0);

		View zoom = s.findViewById(R.id.zoomcontrols);
		long now = SystemClock.uptimeMillis();
		// A touch-down must show the zoom controls at once; after the touch-up they hide, but not
		// immediately, so the last check waits for GONE instead of asserting it.
		map(s).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, zoom.getVisibility());
		map(s).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Ui.until(() -> zoom.getVisibility() == View.GONE);
	}
}
