package com.app.rtt.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does across screens: opens one from the main menu, signs in, taps preferences, rows,
 * buttons and the map; and waits for the tracker server's stand-in and the app's requests.
 */
final class Ui {
	private Ui() {
	}

	/** Starts the screen that from asked for last, with its intent, as the system does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Signs in, opens the screen behind this main menu entry and waits for its first requests. */
	static <T extends Activity> T open(int button, String login, String password) {
		signIn(login, password);
		T screen = Ui.<T>fromMenu(button).get();
		awaitProgress(screen);
		return screen;
	}

	/** Waits for the screen's progress bar to go, as it does when its requests are answered. */
	static void awaitProgress(Activity screen) {
		until(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	/** The list of the latest dialog: devices, zone sizes or alert types. */
	static ListView list() {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_devices);
	}

	/** Scrolls the latest dialog's list to the row (0 is the list's title) and taps it. */
	static void tapRow(int position) {
		ListView rows = list();
		rows.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		tap(rows.getChildAt(position - rows.getFirstVisiblePosition()));
	}

	/** The row of the tracker with this code in the latest dialog's device list. */
	static int rowOf(String code) {
		for (int i = 1; i < list().getCount(); i++)
			if (((Commons.DeviceInfo) list().getItemAtPosition(i)).GetHideCode().equals(code))
				return i;
		throw new AssertionError("no row for " + code);
	}

	/** Picks the screen's menu entries: Settings, then Help, which opens at the screen's own topic. */
	static void assertMenuOpensSettingsAndHelp(Activity screen, int where_from) {
		shadowOf(screen).clickMenuItem(R.id.action_settings);
		assertEquals(Activity_Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.action_info);
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity_Instruction.class.getName(), help.getComponent().getClassName());
		assertEquals(where_from, help.getIntExtra("where_from", -1));
	}

	/** The text of the TextView with this id in a screen's or a dialog's window. */
	static String text(Window window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	/** The tracker markers on the map. */
	static Overlay_DevicePoint markers(MapView map) {
		for (Overlay o : map.getOverlays())
			if (o instanceof Overlay_DevicePoint)
				return (Overlay_DevicePoint) o;
		throw new AssertionError("no markers");
	}

	/** Taps an entry of the main menu and starts the screen it opens. */
	static <T extends Activity> ActivityController<T> fromMenu(int button) {
		Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
		main.findViewById(button).performClick();
		return next(main);
	}

	/**
	 * Lets a second and a bit pass with the screen drawing the view's window, as the map's animations need;
	 * the map also takes its projection from the last drawing.
	 */
	static void draw(View view) {
		View root = view.getRootView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 12; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			root.draw(canvas);
		}
	}

	/** Touches the middle of the view on the drawn screen, as a finger does, and lets the taps' messages run. */
	static void tap(View view) {
		draw(view);
		View root = view.getRootView();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Signs in on the Settings screen, as a user does: another login there empties the cached devices. */
	static void signIn(String login, String password) {
		Activity_Settings settings = Ui.<Activity_Settings>fromMenu(R.id.btn_settings).get();
		type(settings, Constants.LOGIN, login);
		type(settings, Constants.PASSWORD, password);
	}

	/** Types text into the text preference's dialog and confirms it. */
	static void type(PreferenceActivity screen, String key, String text) {
		click(screen, key);
		((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference with this key in the screen's list. */
	static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == screen.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	static void server() {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
				return;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > deadline)
					fail("the tracker server's stand-in does not listen on 127.0.0.1:443");
				sleep(200);
			}
		}
	}

	/** Runs the main looper until done holds. */
	static void until(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
