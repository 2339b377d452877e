/*
 * Robolectric tests of the multi-tracker viewer screen, with fine location granted before each
 * test. Trackers are checked in a device list, up to the account's limit, and then applied. The
 * tests then check the markers' titles and colours, and the current tracker shown in the header
 * and at the map centre. They step through trackers with next, previous and a selection list, and
 * cover zoom-to-all and my-location following. Simulated GPS positions feed the distance path, and
 * the tests also cover the periodic auto-update with its off entry and the keep-screen-on and
 * offline-map settings. Checked codes are stored as a semicolon-terminated list, with the current
 * tracker under its own key.
 */
package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class Activity_ViewerTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Its shadow delivers the simulated GPS positions that the screen's location features receive.
	 */
	private final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

	@BeforeClass
	public static void server() {
		Ui.server();
	}

	@Before
	public void grantLocation() {
		// Granted before each test so the location features under test may receive positions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static Activity_Viewer open(String login, String password) {
		return Ui.open(R.id.btn_viewer, login, password);
	}

	/** Checks the trackers with these codes in the open device list. */
	private static void check(String... codes) {
		// Each tap toggles one row, so tapping a checked row unchecks it; a tap beyond the limit
		// is refused with a toast.
		for (String code : codes)
			Ui.tapRow(Ui.rowOf(code));
	}

	/** Checks these trackers in the open device list, applies them and waits for their positions. */
	private static Activity_Viewer apply(Activity_Viewer v, String... codes) {
		check(codes);
		// The apply button belongs to the device list dialog, so that list must still be the
		// latest dialog here.
		ShadowDialog.getLatestDialog().findViewById(R.id.apply_select).performClick();
		Ui.awaitProgress(v);
		return v;
	}

	/** Signs in as ivanov, whose limit is 2, and applies two trackers in the list that opens at first. */
	private static Activity_Viewer openWithTwo() {
		return apply(open("ivanov", "secret"), "100001", "100003");
	}

	private static MapView map(Activity_Viewer v) {
		return (MapView) v.findViewById(R.id.viewer_mapview);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void assertCentre(double lat, double lon, MapView map) {
		IGeoPoint centre = map.getMapCenter();
		assertEquals(lat, centre.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(lon, centre.getLongitudeE6() / 1e6, 1e-4);
	}

	private static void assertCurrent(Activity_Viewer v, String code, String name, double lat, double lon) {
		assertEquals(code, PreferenceManager.getDefaultSharedPreferences(v).getString(Constants.CURRENT_MULTIPLE_DEVICE, ""));
		assertEquals(name, Ui.text(v.getWindow(), R.id.viewer_device_name_text));
		assertCentre(lat, lon, map(v));
	}

	private Location fix(double lat, double lon) {
		// Accuracy, wall time and elapsed time are all set, since Android treats a location
		// lacking them as incomplete; the main looper is then idled so listeners run before this
		// returns.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		return fix;
	}

	@Test
	public void checkingStopsAtTheLimitAndApplyLoadsTitledMarkersOfTheChecked() {
		Activity_Viewer v = open("ivanov", "secret");
		// With a limit of 2, the third check is refused with a toast, so only the first two are
		// applied.
		check("100001", "100003", "100002");
		assertEquals(string(R.string.viewer_no_more_devices), ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().findViewById(R.id.apply_select).performClick();
		Ui.awaitProgress(v);

		// Codes are stored in check order, each followed by a semicolon.
		assertEquals("100001;100003;", prefs.getString(Constants.CHECKED_ITEMS, ""));
		// The first checked tracker becomes current and the map centres on it.
		assertCurrent(v, "100001", "Машина", 55.755814, 37.617635);
		assertEquals("GT-02", Ui.text(v.getWindow(), R.id.viewer_device_model_text));
		// The user field shows the mydevice text for this account's own tracker, while tracker
		// 100003 shows its owner's login instead.
		assertEquals(string(R.string.mydevice), Ui.text(v.getWindow(), R.id.viewer_device_user_text));
		Overlay_DevicePoint markers = Ui.markers(map(v));
		assertEquals(2, markers.size());
		assertEquals("Машина", markers.getItem(0).getTitle());
		assertEquals("Дача", markers.getItem(1).getTitle());
		assertEquals(R.drawable.sh_green, shadowOf(markers.getItem(0).getMarker(0)).getCreatedFromResId());
		assertEquals(R.drawable.sh_red, shadowOf(markers.getItem(1).getMarker(0)).getCreatedFromResId());
	}

	@Test
	public void aMarkerWithoutNameIsTitledByModel() {
		Activity_Viewer v = apply(open("ivanov", "secret"), "100002");
		// A tracker without a name takes its model as the marker title.
		assertEquals("TK-102", Ui.markers(map(v)).getItem(0).getTitle());
	}

	@Test
	public void applyWithNoneCheckedClearsTheCurrentTracker() {
		Activity_Viewer v = openWithTwo();
		v.findViewById(R.id.viewer_btn_select_devices).performClick();
		// Tapping both checked rows again unchecks them, so apply runs with none checked.
		check("100001", "100003");
		ShadowDialog.getLatestDialog().findViewById(R.id.apply_select).performClick();

		// Cleared keys must hold empty strings, because the null default would expose a removed
		// key.
		assertEquals("", prefs.getString(Constants.CHECKED_ITEMS, null));
		assertEquals("", prefs.getString(Constants.CURRENT_MULTIPLE_DEVICE, null));
		assertEquals("", Ui.text(v.getWindow(), R.id.viewer_device_name_text));
		assertEquals(0, Ui.markers(map(v)).size());
	}

	@Test
	public void tappingAMarkerOpensThatTrackersInfoPanel() {
		Activity_Viewer v = openWithTwo();
		// Next makes the second tracker current, and the info panel that opens must be that
		// tracker's.
		v.findViewById(R.id.btn_next).performClick();
		Ui.tap(map(v));

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Дача", Ui.text(info.getWindow(), R.id.device_name_text));
		// The latitude is shown to four places and rounded up: 55.833333 is shown as 55.8334, not
		// 55.8333.
		assertEquals("55.8334", Ui.text(info.getWindow(), R.id.text_lat));
		assertEquals(string(R.string.device_info_off), Ui.text(info.getWindow(), R.id.text_tracker));
	}

	@Test
	public void aFailedAnswerGivesTheErrorToast() {
		// sidorov's tracker stays checked after signing in as ivanov, who may not see it
		Activity_Viewer v = apply(open("sidorov", "12345"), "100004");
		// The single marker shows the check took effect while signed in with the owning login.
		assertEquals(1, Ui.markers(map(v)).size());

		v = open("ivanov", "secret");
		// Back closes the device list that opens at first, leaving the earlier checked tracker in
		// place.
		ShadowDialog.getLatestDialog().onBackPressed();
		v.findViewById(R.id.update_data).performClick();
		Ui.awaitProgress(v);
		// After the other login, the update must toast the position error and leave no markers.
		assertEquals(string(R.string.signalling_error_device_position), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Ui.markers(map(v)).size());
	}

	@Test
	public void zoomToAllSpansEveryCheckedTracker() {
		Activity_Viewer v = openWithTwo();
		v.findViewById(R.id.zoom_to_all).performClick();
		// The map is drawn before its bounding box is read, so the box reflects the zoom just
		// applied.
		Ui.draw(map(v));

		BoundingBoxE6 box = map(v).getBoundingBox();
		assertTrue(box.contains(new GeoPoint(55.755814, 37.617635)));
		assertTrue(box.contains(new GeoPoint(55.833333, 37.512345)));
	}

	@Test
	public void nextAndPreviousWrapAroundTheCheckedTrackers() {
		Activity_Viewer v = openWithTwo();
		// With two checked trackers, next and previous wrap: next from the first gives the second
		// and next again the first, while previous from the first gives the second.
		v.findViewById(R.id.btn_next).performClick();
		assertCurrent(v, "100003", "Дача", 55.833333, 37.512345);
		assertEquals("petrov", Ui.text(v.getWindow(), R.id.viewer_device_user_text));
		v.findViewById(R.id.btn_next).performClick();
		assertCurrent(v, "100001", "Машина", 55.755814, 37.617635);
		v.findViewById(R.id.btn_previouse).performClick();
		assertCurrent(v, "100003", "Дача", 55.833333, 37.512345);
		v.findViewById(R.id.btn_previouse).performClick();
		assertCurrent(v, "100001", "Машина", 55.755814, 37.617635);
	}

	@Test
	public void theSelectedListMakesTheChosenTrackerCurrent() {
		Activity_Viewer v = openWithTwo();
		v.findViewById(R.id.select_devices).performClick();
		// The list has three rows for two checked trackers, so row 2 is the second tracker;
		// choosing it must also close the list.
		assertEquals(3, Ui.list().getCount());
		Ui.tapRow(2);
		assertCurrent(v, "100003", "Дача", 55.833333, 37.512345);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void centreButtonCentresTheCurrentTracker() {
		Activity_Viewer v = openWithTwo();
		// Moving the map far away first means the centring can't pass by chance.
		map(v).getController().setCenter(new GeoPoint(59.9, 30.3));
		v.findViewById(R.id.btn_go_to_device).performClick();
		assertCentre(55.755814, 37.617635, map(v));
	}

	@Test
	public void findMeShowsAndFollowsMyLocationAndDeleteRemovesIt() {
		Activity_Viewer v = openWithTwo();
		View delete = v.findViewById(R.id.btn_del_find_me);
		// The first tap turns my location on. The map must centre on the first position, which may
		// come after a delay, and must move again for the next position.
		v.findViewById(R.id.btn_find_me).performClick();
		fix(55.76, 37.60);
		Ui.until(() -> Math.abs(map(v).getMapCenter().getLatitudeE6() / 1e6 - 55.76) < 1e-4); // centred on the first fix
		assertCentre(55.76, 37.60, map(v));
		fix(55.70, 37.55);
		Ui.draw(map(v));
		assertCentre(55.70, 37.55, map(v));

		// A second tap shows the delete button, which hides itself after a while; a third tap
		// shows it again so it can be clicked.
		v.findViewById(R.id.btn_find_me).performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		Ui.until(() -> delete.getVisibility() == View.GONE);

		v.findViewById(R.id.btn_find_me).performClick();
		delete.performClick();
		assertEquals(View.GONE, delete.getVisibility());
		// After delete, no my-location overlay may remain on the map.
		for (Overlay o : map(v).getOverlays())
			assertFalse(o instanceof Overlay_MyLocation);
	}

	/**
	 * Expected distance text: metres divided by 1000 and rounded up to one decimal, so 1234 m
	 * gives 1.3.
	 */
	private static String distance(Location me, double lat, double lon) {
		float[] metres = new float[1];
		Location.distanceBetween(me.getLatitude(), me.getLongitude(), lat, lon, metres);
		return String.valueOf(new BigDecimal(metres[0] / 1000).setScale(1, RoundingMode.UP).floatValue());
	}

	@Test
	public void thePathShowsTheDistanceToTheCurrentTrackerAndFollowsNewFixes() {
		Activity_Viewer v = openWithTwo();
		TextView shown = (TextView) v.findViewById(R.id.text_distance);
		// The path button turns the distance display on; each new position must rewrite the text,
		// and a second click hides it.
		v.findViewById(R.id.path).performClick();
		Location me = fix(55.70, 37.60);
		String title = string(R.string.viewer_distance_title) + " ";
		String km = " " + string(R.string.viewer_km);
		assertEquals(title + distance(me, 55.755814, 37.617635) + km, shown.getText().toString());
		me = fix(55.60, 37.40);
		assertEquals(title + distance(me, 55.755814, 37.617635) + km, shown.getText().toString());

		v.findViewById(R.id.path).performClick();
		assertEquals(View.GONE, shown.getVisibility());
	}

	@Test
	public void theAutoUpdateReloadsAfterItsPeriodAndItsFirstEntryTurnsItOff() {
		Activity_Viewer updating = openWithTwo();
		// The first entry of the period array is stored after the first screen opened, so that
		// screen keeps its period while a screen opened afterwards reads the first entry and stays
		// off.
		prefs.edit().putString(Constants.AUTO_UPDATE_POSITION, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.update_time)[0]).commit();
		Activity_Viewer off = Ui.<Activity_Viewer>fromMenu(R.id.btn_viewer).get();
		Ui.awaitProgress(off);
		// Markers are compared by identity: a reload puts new objects in place, so a different
		// object proves that the positions were fetched again.
		Object before = Ui.markers(map(updating)).getItem(0), offBefore = Ui.markers(map(off)).getItem(0);

		// The wait ends when the updating screen again has two markers and a new first one; the
		// off screen's first marker must still be the same object.
		Ui.until(() -> Ui.markers(map(updating)).size() == 2 && Ui.markers(map(updating)).getItem(0) != before);
		assertNotSame(before, Ui.markers(map(updating)).getItem(0));
		assertSame(offBefore, Ui.markers(map(off)).getItem(0));
	}

	@Test
	public void keepScreenOnAndOfflineMapTakeEffect() {
		// Both settings are stored before opening so the screen reads them at start: the window
		// must keep the screen on, and the tile provider must not use the data connection.
		prefs.edit().putBoolean(Constants.SCREEN_ON, true).putBoolean(Constants.OFFLINE_MAP, true).commit();
		Activity_Viewer v = openWithTwo();
		assertTrue((v.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertFalse(map(v).getTileProvider().useDataConnection());
	}

	@Test
	public void theMenuOpensSettingsAndTheViewerHelp() {
		Activity_Viewer v = openWithTwo();
		Ui.assertMenuOpensSettingsAndHelp(v, 1);
	}
}
